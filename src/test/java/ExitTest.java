/*
 * Confirming the title entry reached by key -1 from the first destroys the MIDlet, seen as its
 * context clearing.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitDestroysTheMIDlet() throws Exception {
		Emulator.title();
		Emulator.key(-1);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-20);
		Emulator.waitFor(() -> MIDletBridge.getMIDletContext(Emulator.midlet) == null);
	}
}
