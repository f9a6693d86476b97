import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("mission", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	static void call(GameCanvas canvas, String name) throws Exception {
		Method method = GameCanvas.class.getDeclaredMethod(name, new Class[0]);
		method.setAccessible(true);
		method.invoke(canvas, new Object[0]);
	}

	@Test
	public void saveLevelStoresTheLevelCappedAtSixInRecordOne() throws Exception {
		Emulator.title();
		RecordStore.deleteRecordStore("mission");
		Emulator.canvas.openSaveStore();
		assertArrayEquals(new byte[] { 0 }, record());
		Emulator.canvas.saveLevel((byte) 3);
		assertArrayEquals(new byte[] { 3 }, record());
		Emulator.canvas.saveLevel((byte) 9);
		assertArrayEquals(new byte[] { 6 }, record());
	}

	@Test
	public void progressIsReadBackAndOnlyRisesToTheLastLevel() throws Exception {
		Emulator.title();
		GameCanvas canvas = Emulator.canvas;
		RecordStore.deleteRecordStore("mission");
		canvas.openSaveStore();
		call(canvas, "readProgress");
		assertEquals(0, canvas.levelProgress[0]);
		canvas.levelProgress[0] = 2;
		call(canvas, "saveProgress");
		canvas.levelProgress[0] = 0;
		call(canvas, "readProgress");
		assertEquals(2, canvas.levelProgress[0]);
		canvas.world = new GameScreen(176, 208, Image.createImage(176, 208).getGraphics());
		int[] worlds = { 1, 3, 4 };
		int[] saved = { 2, 3, 3 };
		for (int i = 0; i < worlds.length; i++) {
			canvas.world.world = worlds[i];
			canvas.world.worldChanged = true;
			call(canvas, "handleWorldEvents");
			assertEquals(saved[i], canvas.levelProgress[0]);
			assertArrayEquals(new byte[] { 0, 0, 0, (byte) saved[i] }, record());
		}
		canvas.closeMusic();
		canvas.world = null;
	}
}
