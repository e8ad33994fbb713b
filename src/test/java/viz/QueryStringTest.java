/*
 * Checks that getParam gives the first decoded value of a name (%20 and + both become spaces) and
 * gives "" for missing or valueless names. A value that fails to decode is kept as written.
 */
package viz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QueryStringTest {
    @Test
    void givesTheFirstDecodedValueAndEmptyForMissingNames() {
        QueryString q = new QueryString("a=1&a=2&&b=x%20y+z=w&c");
        assertEquals("1", q.getParam("a"));
        assertEquals("x y z=w", q.getParam("b"));
        assertEquals("", q.getParam("c"));
        assertEquals("", q.getParam("d"));
        assertEquals("50%", new QueryString("a=50%&b=1").getParam("a"), "a value that does not decode stays as written");
    }
}
