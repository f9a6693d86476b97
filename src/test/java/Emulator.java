import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator once per test JVM with GameMIDlet, and drives the game the way a player does:
 * key codes to the current canvas, or a GameScreen stepped frame by frame.
 */
public class Emulator {
	static GameMIDlet midlet;
	static GameCanvas canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
			waitFor(new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
							&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas;
				}
			});
			midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
			canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		}
		return canvas;
	}

	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	static Object get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	static int state() throws Exception {
		return ((Integer) get(canvas, "state")).intValue();
	}

	static void waitState(final int state) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return state() == state;
			}
		});
	}

	/** Presses and releases a key, then waits until the run loop has taken it. */
	static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		waitFor(new Condition() {
			public boolean holds() {
				return !canvas.keyPressed;
			}
		});
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(450);
	}

	/** A world as GameCanvas.createWorld builds it, on an off-screen display image. */
	static GameScreen world(int world, int stage) throws Exception {
		start();
		GameScreen screen = new GameScreen(176, 208, Image.createImage(176, 208).getGraphics());
		screen.world = world;
		screen.stage = stage;
		return screen;
	}
}
