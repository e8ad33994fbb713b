/*
 * Decides whether a query node may be selected or dragged, given flags.
 */
package viz;

interface SelectionTest {
	boolean canSelect(QueryNode node, int flags);
	boolean canDrag(QueryNode node, int flags);

	boolean canSelectWith(QueryNode node, boolean ctrl, int flags);
}
