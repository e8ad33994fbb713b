package selnoNix;

import java.io.Serializable;
import java.util.Comparator;

/** Compares two objects in understanding that {@link #sortKey} should
	derive a descending sort order int value from each object. In
	comparisons, subclasses of this abstract class will used highest
	int value to lowest. If this comparator's {@link #sortKey} function
	returned the same int value for each object, they will be
	regarded as equal.
*/
public abstract class ReverseKeyComparator implements Comparator, Serializable
{
	/**
	 * Higher keys sort first: if o1 has key 5 and o2 has key 3, the result is 3 - 5 = -2, so o1
	 * comes first.
	 */
	public int compare( Object o1, Object o2 ) {
		return sortKey( o2 ) - sortKey( o1 );
	}

	public abstract int sortKey( Object o );
}
