/*
 * Maps int keys to values in a chained hash table. The bucket array grows to 2n+1 once the entry
 * count reaches three quarters of it, and get and put share one lock.
 */
package selnoNix;

import java.io.Serializable;

/** Hashtable with int keys, chained in buckets of {@link IntHashEntry}. */
public class IntMap implements Serializable {
	private IntHashEntry[] buckets = new IntHashEntry[101];
	private int count;

	public final synchronized Object get( int key ) {
		// The mask clears the sign bit, so a negative key still gives a bucket index in range.
		for ( IntHashEntry e = buckets[(key & 0x7FFFFFFF) % buckets.length]; e != null; e = e.next )
			if ( e.key == key )
				return e.value;
		return null;
	}

	/** Returns the value that <code>key</code> had before, or null. */
	public final synchronized Object put( int key, Object value ) {
		int index = (key & 0x7FFFFFFF) % buckets.length;
		for ( IntHashEntry e = buckets[index]; e != null; e = e.next )
			if ( e.key == key ) {
				Object old = e.value;
				e.value = value;
				return old;
			}
		// With 101 buckets, the 76th new key sees a count of 75 and first grows the table to 203.
		// Replacing a value never grows it.
		if ( count >= buckets.length * 3 / 4 ) {
			rehash();
			index = (key & 0x7FFFFFFF) % buckets.length;
		}
		IntHashEntry e = new IntHashEntry();
		e.hash = key;
		e.key = key;
		e.value = value;
		e.next = buckets[index];
		buckets[index] = e;
		count++;
		return null;
	}

	private void rehash() {
		IntHashEntry[] old = buckets;
		buckets = new IntHashEntry[old.length * 2 + 1];
		for ( int i = old.length; i-- > 0; )
			for ( IntHashEntry e = old[i], next; e != null; e = next ) {
				next = e.next;
				// Entries move to new buckets as they are; none are copied, and count stays
				// unchanged.
				int index = (e.hash & 0x7FFFFFFF) % buckets.length;
				e.next = buckets[index];
				buckets[index] = e;
			}
	}
}
