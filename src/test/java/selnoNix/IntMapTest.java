/*
 * Checks PageCache through its IntMap type: a put of a new key returns null, and a put that
 * replaces returns the old value.
 */
package selnoNix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IntMapTest {

	@Test
	void putGetManyKeysWithCollisionsAndReplacement() {
		IntMap map = new PageCache();
		for ( int i = -500; i < 500; i++ )
			assertNull( map.put( i * 101, "v" + i ) );
		// 707 is 7 × 101, so this put replaces "v7".
		assertEquals( "v7", map.put( 707, "new" ) );
		for ( int i = -500; i < 500; i++ )
			assertEquals( i == 7 ? "new" : "v" + i, map.get( i * 101 ) );
		assertNull( map.get( 1 ) );
	}
}
