import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator once per test JVM with GameMIDlet, and drives the game the way a player does:
 * key codes to the current canvas, or a GameScreen stepped frame by frame.
 */
public class Emulator {
	static GameMIDlet midlet;
	static GameCanvas canvas;
	static Image screen;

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

	static void call(Object target, String name) throws Exception {
		Method method = target.getClass().getDeclaredMethod(name, new Class[0]);
		method.setAccessible(true);
		method.invoke(target, new Object[0]);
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

	/** Presses a menu key, waits until the run loop has taken it, releases it and waits out the key cooldown. */
	static void key(int code) throws Exception {
		set(canvas, "lastKey", Integer.valueOf(0));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return ((Integer) get(canvas, "lastKey")).intValue() != 0 && !canvas.keyPressed;
			}
		});
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(state() == 6 ? 450 : 100);
	}

	/** Holds a key down for some milliseconds, as in play. */
	static void hold(int code, int millis) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/** The title screen with its first entry selected, brought back there if a failed test left it elsewhere. */
	static void title() throws Exception {
		start();
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return state() != 0;
			}
		});
		if (state() != 6 || ((Integer) get(canvas, "subState")).intValue() != 0) {
			canvas.keyPressed = false;
			set(canvas, "world", new GameScreen(176, 208, Image.createImage(176, 208).getGraphics()));
			call(canvas, "returnToMenu");
		}
		waitState(6);
		assertEquals(0, ((Byte) get(canvas, "cursor")).byteValue());
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** A world as GameCanvas.createWorld builds it, on an off-screen display image. */
	static GameScreen world(int world, int stage) throws Exception {
		start();
		screen = Image.createImage(176, 208);
		GameScreen game = new GameScreen(176, 208, screen.getGraphics());
		game.world = world;
		game.stage = stage;
		return game;
	}
}
