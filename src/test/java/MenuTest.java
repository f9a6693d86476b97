import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
	@Test
	public void startShowsSplashThenTitle() throws Exception {
		Emulator.start();
		Emulator.waitState(6);
		assertEquals(0, ((Byte) Emulator.get(Emulator.canvas, "cursor")).byteValue());
	}
}
