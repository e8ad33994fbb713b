/*
 * A singly linked chain entry holding an int key, its hash and a value; clone copies the whole
 * chain but shares the values.
 */
package selnoNix;

import java.io.Serializable;

final class IntHashEntry implements Serializable 
{
	int hash;
	int key;
	Object value;
	IntHashEntry next;

	protected final Object clone() {
		IntHashEntry entry = new IntHashEntry();
		entry.hash = hash;
		entry.key = key;
		entry.value = value;
		entry.next = (next != null) ? (IntHashEntry)next.clone() : null;
		return entry;
	}
}
