package selnoNix;

import java.util.HashMap;

/** Performs single quoting of strings, escaping backslashes and
	single quotes.
*/
public class QuotedString 
{
	private String text;

	private static final HashMap cache = new HashMap();
	
	/** Returns a single quoted <var>str</var>.
	*/
	public static String quote( String str ) {
		// Backslashes must be doubled before quotes are escaped. Otherwise the backslash added
		// before each quote would be doubled too. For example, a'b\ becomes 'a\'b\\'.
		String stripSlashes = str.replaceAll( "\\\\", "\\\\\\\\" );
		String escapeInternalSingleQuotes = stripSlashes.replaceAll( "'", "\\\\'" );
		return "'"+ escapeInternalSingleQuotes +"'";
	}
	
	
	public String toString() {
		return text;
	}
}
