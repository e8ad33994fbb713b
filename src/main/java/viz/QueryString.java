package viz;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <code>QueryString</code> class is used to simplify the processing of GET query strings passed to the
 * application as arguments.
 */
public final class QueryString {

    private String query = null; // holds the query String

    private Hashtable params = null; // holds the name/value pairs

    /**
     * Accepts the String in GET format needed
     * 
     * @param query
     *            "item=value&item2=value2..."
     */
    public QueryString(final String query) {
        this.query = query;
    }

    /**
     * Returns the value of a name in a name/value pair in the query string. If there's more than one value for the
     * name, the first value is returned.
     * 
     * @param name
     *            the name of the parameter
     * @return the value of the specified parameter
     */
    public final String getParam(final String name) {
        // A missing name and a name with no value both yield "", never null.
        if (parseParams() == null) return "";
        Vector param;
        if ((param = (Vector) params.get(name)) == null || param.size() < 1) return "";
        else return (String) param.elementAt(0);
    }

    /** Parses the query string into a hashtable of names/values */
    private Hashtable parseParams() {
        // Parsed once on first use and cached; later calls reuse the table.
        if (params != null) return params;
        String name = null;
        String value = null;
        String pair = null;
        int pos;
        Vector values = null;

        final Hashtable ht = new Hashtable();

        // Empty pieces between '&' are skipped, so "a=1&&b=2" gives two pairs.
        final StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreElements()) {
            pair = (String) st.nextElement();
            if ((pos = pair.indexOf("=")) == -1) {
                // Add it as a name with an empty value
                name = pair;
                value = "";
            } else {
                // Split at the first '=', so "a=b=c" gives name "a" and value "b=c". Only the
                // value is URL-decoded, with '+' becoming a space. A value that does not decode,
                // such as "50%", is kept as written.
                name = pair.substring(0, pos);
                try {
                    value = URLDecoder.decode(pair.substring(pos + 1), "UTF-8"); // decode in UTF8
                } catch (final UnsupportedEncodingException | IllegalArgumentException ignored) {
                    value = pair.substring(pos + 1);
                }
            }

            // If we've seen this name before, lengthen the list of values
            if (ht.containsKey(name)) {
                values = (Vector) ht.get(name);
                values.addElement(value);
            }
            // Else, make a new list of values
            else {
                values = new Vector();
                values.addElement(value);
                ht.put(name, values);
            }
        }
        params = ht;
        return params;
    }

    /**
     * Returns the query string in name=value&name=value format.
     */
    @Override
    public final String toString() {
        return query;
    }
}
