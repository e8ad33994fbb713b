package selnoNix;

import java.util.Arrays;
import java.util.Collection;

/** Debug formatting of arrays and collections, for asserts and messages. */
public final class PrintArray {

	public static String printArrayString( Object[] a ) {
		return Arrays.toString( a );
	}

	public static String printArrayString( int[] a ) {
		return Arrays.toString( a );
	}

	public static String printArrayString( Collection c ) {
		return String.valueOf( c );
	}
}
