/*
 * Tests that level progress survives in record 1 of the "mission" record store, written and read
 * through the game canvas. Each test reaches the title screen, deletes the store, then reopens it
 * with openSaveStore, which leaves record 1 holding a single zero byte. Both tests share the
 * static Emulator.canvas, so the second clears its world and closes music at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
	/**
	 * Opens without creating, so this fails unless openSaveStore ran first.
	 */
	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("mission", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void saveLevelStoresTheLevelCappedAtSixInRecordOne() throws Exception {
		Emulator.title();
		RecordStore.deleteRecordStore("mission");
		Emulator.canvas.openSaveStore();
		assertArrayEquals(new byte[] { 0 }, record());
		Emulator.canvas.saveLevel((byte) 3);
		assertArrayEquals(new byte[] { 3 }, record());
		// Nine is above the cap, so six is stored.
		Emulator.canvas.saveLevel((byte) 9);
		assertArrayEquals(new byte[] { 6 }, record());
	}

	@Test
	public void progressIsReadBackAndOnlyRisesToTheLastLevel() throws Exception {
		Emulator.title();
		GameCanvas canvas = Emulator.canvas;
		RecordStore.deleteRecordStore("mission");
		canvas.openSaveStore();
		Emulator.call(canvas, "readProgress");
		assertEquals(0, canvas.levelProgress[0]);
		canvas.levelProgress[0] = 2;
		Emulator.call(canvas, "saveProgress");
		// Zeroing the field first shows the 2 comes back from the store.
		canvas.levelProgress[0] = 0;
		Emulator.call(canvas, "readProgress");
		assertEquals(2, canvas.levelProgress[0]);
		canvas.world = new GameScreen(176, 208, Image.createImage(176, 208).getGraphics());
		// Progress stays 2 at world 1, becomes 3 at world 3 and stays 3 at world 4, held in the
		// record's fourth byte.
		int[] worlds = { 1, 3, 4 };
		int[] saved = { 2, 3, 3 };
		for (int i = 0; i < worlds.length; i++) {
			canvas.world.world = worlds[i];
			canvas.world.worldChanged = true;
			Emulator.call(canvas, "handleWorldEvents");
			assertEquals(saved[i], canvas.levelProgress[0]);
			assertArrayEquals(new byte[] { 0, 0, 0, (byte) saved[i] }, record());
		}
		canvas.closeMusic();
		canvas.world = null;
	}
}
