/*
 * Drives the running GameMIDlet through Emulator with key codes and checks states, cursors, saved
 * progress and music. Each test starts on the title through the @Before hook; tests that change
 * progress set it back to 0, and tests that play leave through quitPlay. Helpers wait on canvas
 * and GameScreen fields instead of fixed sleeps, since the game advances on its own. States seen:
 * 2 level select, 3 play, 4 game over, 5 ending story, 6 title, 7 pause, 8 interrupted, 9
 * congratulations, 11 death curtain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2 to 6 and 24 to 29: GameMIDlet in the emulator, driven by key codes. */
public class MenuTest {
	GameCanvas canvas;

	@Before
	public void toTitle() throws Exception {
		Emulator.title();
		canvas = Emulator.canvas;
	}

	int cursor() throws Exception {
		return ((Byte) Emulator.get(canvas, "cursor")).byteValue();
	}

	int subState() throws Exception {
		return ((Integer) Emulator.get(canvas, "subState")).intValue();
	}

	/**
	 * Writes record 1 as a 4-byte big-endian int, matching readInt in savedProgress; only the low
	 * byte is set, so levels 0 to 127 fit.
	 */
	static void progress(int level) throws Exception {
		RecordStore store = RecordStore.openRecordStore("mission", true);
		store.setRecord(1, new byte[] { 0, 0, 0, (byte) level }, 0, 4);
		store.closeRecordStore();
	}

	static int savedProgress() throws Exception {
		RecordStore store = RecordStore.openRecordStore("mission", true);
		int level = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		store.closeRecordStore();
		return level;
	}

	/**
	 * A stopped or missing player counts as silent.
	 */
	boolean musicPlays() {
		return canvas.player != null && canvas.player.getState() == Player.STARTED;
	}

	/** Confirms the selected entry and waits for play to start on the loaded stage, after its title. */
	GameScreen play() throws Exception {
		Emulator.key(-20);
		Emulator.waitState(3);
		// Play is on once the world exists, loading is done and the stage title has run out.
		Emulator.waitFor(() -> canvas.world != null && !canvas.world.loading && canvas.world.titleTimer <= 0);
		return canvas.world;
	}

	/** Waits for the open dialog and steps through its lines with the star key. */
	void dialog(final GameScreen world, int lines) throws Exception {
		// Ready when curtain[0] has opened to 50 or more and curtain[1] is 0; 42 is the star key.
		Emulator.waitFor(() -> world.curtain[0] >= 50 && world.curtain[1] == 0);
		for (int line = 1; line <= lines; line++) {
			final int next = line;
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(42);
			// Each press must advance dialogIndex or, on the last line group, start the closing
			// (curtain[1] of -1).
			Emulator.waitFor(() -> world.dialogIndex == next || world.curtain[1] == -1);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(42);
			Thread.sleep(200);
		}
		Emulator.waitFor(() -> world.curtain[0] <= 0 && world.curtain[1] == 0);
	}

	/** Walks the player out of reach of the enemies and, on the exit. */
	void reachExit(final GameScreen world) throws Exception {
		Emulator.waitFor(() -> !world.needReload);
		for (int n = 0; n < world.enemies.length; n++) {
			world.enemies[n].positionX = -1000;
			world.enemies[n].ready = false;
		}
		for (int n = 0; n < world.lasers.length; n++)
			world.lasers[n][0] = world.lasers[n][1] = world.lasers[n][3] = -1000;
		// x 490 is 20 short of the exit at 510, so 600 ms of key -5 walks onto it.
		world.oneal_.posX = 490;
		Emulator.hold(-5, 600);
	}

	void die(final GameScreen world) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
		// Key -5 walks right into the first enemy until the player is gone or in state 7.
		Emulator.waitFor(() -> world.oneal_ == null || world.oneal_.state == 7);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
	}

	/**
	 * Key -21 opens pause on cursor 7; three -6 presses reach 8, the entry that quits to the
	 * title.
	 */
	void quitPlay() throws Exception {
		if (Emulator.state() == 3)
			Emulator.key(-21);
		Emulator.waitState(7);
		for (int i = 0; i < 3; i++)
			Emulator.key(-6);
		Emulator.key(-20);
		Emulator.waitState(6);
	}

	@Test
	public void startLoadsTheFirstStageWithItsTitleDialogMusicAndPlay() throws Exception {
		GameScreen world = play();
		assertEquals(0, world.world);
		assertEquals(0, world.stage);
		assertEquals("第一关 营区", Emulator.get(world, "worldTitle"));
		dialog(world, 3);
		assertTrue(musicPlays());
		int x = world.oneal_.posX;
		Emulator.hold(-5, 600);
		assertTrue(world.oneal_.posX > x);
		quitPlay();
	}

	@Test
	public void levelSelectMovesOverUnlockedLevelsAndStartsTheChosenOne() throws Exception {
		// With progress 2: -5 moves the cursor 0 to 1 to 2 and stops, -6 keeps it, -1 returns to
		// 0, -21 goes back to the title.
		progress(2);
		Emulator.key(-6);
		Emulator.key(-20);
		Emulator.waitState(2);
		assertEquals(2, canvas.levelProgress[0]);
		int[] keys = { -5, -5, -5, -6, -1, -21 };
		int[] cursors = { 1, 2, 2, 2, 0, 0 };
		for (int i = 0; i < keys.length; i++) {
			Emulator.key(keys[i]);
			assertEquals(cursors[i], cursor());
		}
		Emulator.waitState(6);
		Emulator.key(-6);
		Emulator.key(-20);
		Emulator.waitState(2);
		Emulator.key(-5);
		Emulator.key(-5);
		Emulator.key(-20);
		Emulator.waitState(3);
		assertEquals(2, canvas.world.world);
		quitPlay();
		progress(0);
	}

	@Test
	public void soundIsSwitchedOnTheTitleAndInThePauseMenu() throws Exception {
		// Title entry 2 opens the sound page (subState 1) on 5; -5 moves to 6, and confirming
		// returns with music off.
		Emulator.key(-6);
		Emulator.key(-6);
		Emulator.key(-20);
		assertEquals(1, subState());
		assertEquals(5, cursor());
		Emulator.key(-5);
		assertEquals(6, cursor());
		Emulator.key(-20);
		assertEquals(0, subState());
		assertEquals(0, cursor());
		GameScreen world = play();
		dialog(world, 3);
		assertFalse(musicPlays());
		// Pause entry 10 opens the same page on 6; -2 and confirm return to pause, whose confirm
		// resumes with music on.
		Emulator.key(-21);
		Emulator.key(-6);
		Emulator.key(-6);
		Emulator.key(-20);
		assertEquals(6, cursor());
		Emulator.key(-2);
		Emulator.key(-20);
		assertEquals(7, Emulator.state());
		Emulator.key(-20);
		assertEquals(3, Emulator.state());
		assertTrue(musicPlays());
		quitPlay();
	}

	@Test
	public void helpTurnsItsThreePagesAndReturns() throws Exception {
		// Entry 3 is help: -6 turns pages 0 to 2 and stops, -1 goes back one.
		for (int i = 0; i < 3; i++)
			Emulator.key(-6);
		Emulator.key(-20);
		assertEquals(2, subState());
		int[] keys = { -6, -6, -6, -1 };
		int[] pages = { 1, 2, 2, 1 };
		for (int i = 0; i < keys.length; i++) {
			Emulator.key(keys[i]);
			assertEquals(pages[i], ((Byte) Emulator.get(canvas, "helpPage")).byteValue());
		}
		Emulator.key(-21);
		assertEquals(0, subState());
		play();
		// Pause entry 9 is help; -21 there returns to pause, not the title.
		Emulator.key(-21);
		Emulator.key(-6);
		Emulator.key(-20);
		assertEquals(2, subState());
		Emulator.key(-21);
		assertEquals(7, Emulator.state());
		quitPlay();
	}

	@Test
	public void aboutOpensAndReturns() throws Exception {
		for (int i = 0; i < 4; i++)
			Emulator.key(-6);
		Emulator.key(-20);
		assertEquals(3, subState());
		Emulator.key(-21);
		assertEquals(0, subState());
	}

	@Test
	public void theDeathCurtainRestartsTheStageKeepingTheMineOrReturns() throws Exception {
		GameScreen world = play();
		dialog(world, 3);
		// landed marks a carried hand mine; the restart keeps it and puts the player at the start
		// x 20.
		world.oneal_.landed = true;
		die(world);
		Emulator.waitState(11);
		// Confirm only once the curtain is down to y 54 or less.
		Emulator.waitFor(() -> ((Byte) Emulator.get(canvas, "curtainY")).byteValue() <= 54);
		Emulator.key(-20);
		assertEquals(3, Emulator.state());
		Emulator.waitFor(() -> !canvas.world.needReload);
		assertTrue(world.oneal_.landed);
		assertEquals(20, world.oneal_.posX);
		die(world);
		Emulator.waitState(11);
		Emulator.key(-21);
		Emulator.waitState(6);
	}

	@Test
	public void theLastExitRunsTheDialogLoadsTheNextWorldAndSavesProgress() throws Exception {
		final GameScreen world = play();
		dialog(world, 3);
		reachExit(world);
		// The last stage's exit runs the two-group closing dialog, then world 1 loads and progress
		// 1 is kept in memory and in the store.
		Emulator.waitFor(() -> world.stage == 1);
		reachExit(world);
		dialog(world, 2);
		Emulator.waitFor(() -> world.world == 1 && !world.needReload);
		assertEquals(1, canvas.levelProgress[0]);
		assertEquals(1, savedProgress());
		assertTrue(musicPlays());
		quitPlay();
		Emulator.key(-6);
		Emulator.key(-20);
		Emulator.waitState(2);
		Emulator.key(-5);
		assertEquals(1, cursor());
		Emulator.key(-21);
		progress(0);
	}

	@Test
	public void theEndingStoryScrollsThenCongratulatesAndLevelSelectKeepsFourLevels() throws Exception {
		// From progress 3 the last world is played; after its dialog the ending scrolls (scrollY
		// falls) until key 53 jumps to state 9.
		progress(3);
		Emulator.key(-6);
		Emulator.key(-20);
		Emulator.waitState(2);
		for (int i = 0; i < 3; i++)
			Emulator.key(-5);
		final GameScreen world = play();
		assertEquals(3, world.world);
		reachExit(world);
		dialog(world, 2);
		Emulator.waitState(5);
		final int scroll = ((Integer) Emulator.get(canvas, "scrollY")).intValue();
		Emulator.waitFor(() -> ((Integer) Emulator.get(canvas, "scrollY")).intValue() < scroll);
		Emulator.key(53);
		assertEquals(9, Emulator.state());
		Emulator.key(-20);
		Emulator.waitState(6);
		Emulator.key(-6);
		Emulator.key(-20);
		Emulator.waitState(2);
		assertEquals(3, canvas.levelProgress[0]);
		// Four -5 presses stop at 3, the last of four levels.
		for (int i = 0; i < 4; i++)
			Emulator.key(-5);
		assertEquals(3, cursor());
		Emulator.key(-21);
		progress(0);
	}

	@Test
	public void whenLivesRunOutTheGameIsOver() throws Exception {
		GameScreen world = play();
		dialog(world, 3);
		// With one life left, the curtain's confirm leads to game over instead of a restart.
		world.lives = 1;
		die(world);
		Emulator.waitState(11);
		Emulator.key(-20);
		Emulator.waitState(4);
		Emulator.key(-20);
		Emulator.waitState(6);
	}

	@Test
	public void thePauseMenuStopsTheMusicAndResumes() throws Exception {
		play();
		Emulator.key(-21);
		assertEquals(7, Emulator.state());
		// Down from 7 goes 9, 10, 8; up retraces 10, 9, 7.
		assertEquals(7, cursor());
		assertFalse(musicPlays());
		int[] keys = { -6, -6, -6, -1, -1, -1 };
		int[] cursors = { 9, 10, 8, 10, 9, 7 };
		for (int i = 0; i < keys.length; i++) {
			Emulator.key(keys[i]);
			assertEquals(cursors[i], cursor());
		}
		Emulator.key(-20);
		assertEquals(3, Emulator.state());
		assertTrue(musicPlays());
		Emulator.key(-21);
		Emulator.key(-21);
		assertEquals(3, Emulator.state());
		quitPlay();
	}

	@Test
	public void interruptionsPauseAndResumeAndClearHeldKeys() throws Exception {
		final GameScreen world = play();
		// hideNotify pauses into state 8 and stops music; the enemy x must hold for 300 ms.
		canvas.hideNotify();
		assertEquals(8, Emulator.state());
		assertFalse(musicPlays());
		final int x = world.enemies[0].positionX;
		Thread.sleep(300);
		assertEquals(x, world.enemies[0].positionX);
		canvas.showNotify();
		assertEquals(3, Emulator.state());
		assertTrue(musicPlays());
		Emulator.waitFor(() -> world.enemies[0].positionX != x);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
		Emulator.waitFor(() -> world.selectedTool == 6);
		// pauseApp drops held input though -5 is still down; the release waits until resetPending
		// clears.
		Emulator.midlet.pauseApp();
		assertFalse(canvas.keyPressed);
		assertEquals(-1, world.selectedTool);
		Emulator.waitFor(() -> !canvas.resetPending);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
		quitPlay();
	}

	@Test
	public void heldKeysSelectTheirSlotsCountTheHoldAndReleaseStartsACooldown() throws Exception {
		final GameScreen world = play();
		// Digits 49 to 57 select slots 1 to 9, and -1, -6, -2, -5 select 2, 8, 4, 6. While held,
		// the delay count passes 1 with no cooldown; release clears both and starts a cooldown.
		int[] codes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -6, -2, -5 };
		final int[] slots = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 2, 8, 4, 6 };
		for (int i = 0; i < codes.length; i++) {
			final int slot = slots[i];
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(codes[i]);
			Emulator.waitFor(() -> world.selectedTool == slot && world.toolDelayTable[slot] > 1);
			assertEquals(0, world.cooldowns[slot]);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(codes[i]);
			Emulator.waitFor(() -> world.selectedTool == -1);
			assertEquals(0, world.toolDelayTable[slot]);
			assertTrue(world.cooldowns[slot] > 0);
		}
		quitPlay();
	}
}
