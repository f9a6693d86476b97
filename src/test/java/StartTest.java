/*
 * Checks that startup shows state 0, then that title keys move the cursor.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void theSplashLeadsToTheTitleWhosePadKeysCycleTheSixEntries() throws Exception {
		Emulator.start();
		assertEquals(0, Emulator.state());
		Emulator.title();
		// Pairs with cursors: -6 steps forward, -1 back wrapping 0 to 5, -6 wraps 5 to 0.
		int[] keys = { -6, -6, -1, -1, -1, -6, -2, -5 };
		int[] cursors = { 1, 2, 1, 0, 5, 0, 1, 0 };
		for (int i = 0; i < keys.length; i++) {
			Emulator.key(keys[i]);
			assertEquals(cursors[i], ((Byte) Emulator.get(Emulator.canvas, "cursor")).byteValue());
		}
	}
}
