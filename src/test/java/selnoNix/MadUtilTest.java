/*
 * Checks that removeElement drops elements by equals, not identity, removing both equal strings
 * and returning a String array.
 */
package selnoNix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MadUtilTest {

	@Test
	void removeElementDropsEveryEqualElement() {
		String[] out = (String[]) MadUtil.removeElement( new String[] { "a", new String( "a" ), "b" }, "a", String.class );
		assertArrayEquals( new String[] { "b" }, out );
	}
}
