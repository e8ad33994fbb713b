/*
 * Walks an array of entry chains from the last bucket down to the first, yielding keys as Integer
 * or values depending on returnKeys.
 */
package selnoNix;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class IntHashtableEnumerator implements Enumeration {
	boolean returnKeys;
	int index;
	IntHashEntry[] buckets;
	IntHashEntry nextEntry;

	IntHashtableEnumerator( IntHashEntry[] buckets, boolean returnKeys ) {
		this.buckets = buckets;
		this.returnKeys = returnKeys;
		index = buckets.length;
	}
	
	public final boolean hasMoreElements() {
		if ( nextEntry != null )
			return true;
		
		// index starts at buckets.length and is decremented before each read, so every bucket is
		// checked once, highest index first.
		while ( index-- > 0 ) 
			if ( (nextEntry = buckets[index]) != null )
				return true;

		return false;
	}

	public final Object nextElement() {
		if ( nextEntry == null )
			while ( (index-- > 0) && ((nextEntry = buckets[index]) == null) ) { }

		if ( nextEntry != null ) {
			IntHashEntry e = nextEntry;
			nextEntry = e.next;

			if ( returnKeys )
				return new Integer( e.key );

			return e.value;
		}
		throw new NoSuchElementException( "IntHashtableEnumerator" );
	}
};
