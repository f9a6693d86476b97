/*
 * Steps a GameScreen built from the level data, with no canvas, through update and paint per
 * frame. Input is faked the way key handling does it: slot 2 jump or up, 4 left, 5 act, 6 right, 8
 * down, 10 star, 1/3/7/9 aim. Positions come from Curtain's tables. The camera holds the player at
 * screen x 83 between the stage ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play jobs 8 to 25: a GameScreen on the real level data, stepped frame by frame with held keys. */
public class PlayTest {
	GameScreen w;
	PlayerController p;

	/** A stage past its title and, on the first stage, past its opening dialog. */
	void play(int world, int stage) throws Exception {
		w = Emulator.world(world, stage);
		step(41);
		if (world == 0 && stage == 0) {
			step(26);
			for (int i = 0; i < 3; i++) {
				hold(10, 1);
				step(2);
			}
			step(26);
		}
		p = w.oneal_;
	}

	void step(int frames) {
		for (int i = 0; i < frames; i++) {
			w.update();
			w.paint();
		}
	}

	/** Holds a key slot, then lets go of it as GameCanvas.keyReleased does. */
	void hold(int slot, int frames) {
		w.selectedTool = slot;
		w.cooldowns[slot] = 0;
		step(frames);
		w.cooldowns[slot] = 10;
		w.toolDelayTable[slot] = 0;
		w.selectedTool = -1;
	}

	/** Steps until the check holds, at most the given frames, holding the slot unless it is -1. */
	boolean until(int slot, int frames, Emulator.Condition check) throws Exception {
		for (int i = 0; i < frames && !check.holds(); i++) {
			if (slot >= 0)
				hold(slot, 1);
			else
				step(1);
		}
		return check.holds();
	}

	void put(int x, int y) {
		p.posX = x;
		p.posY = y;
		step(2);
	}

	void enemiesAway() {
		for (int n = 0; n < w.enemies.length; n++) {
			w.enemies[n].positionX = -1000;
			w.enemies[n].ready = false;
		}
	}

	void laserAway() {
		w.lasers[0][0] = w.lasers[0][1] = w.lasers[0][3] = -1000;
	}

	int[][] table(String name) throws Exception {
		return (int[][]) Emulator.get(w, name);
	}

	@Test(timeout = 20000)
	public void aSheetThatCannotBeReadIsGivenUpAfterItsAttempts() throws Exception {
		assertNull(Emulator.world(0, 0).loadImageSheet("/new/oneal/none.png", 10, new int[] { 10 })[0]);
	}

	@Test
	public void walkMovesTheCameraAndBarriersPushBack() throws Exception {
		play(0, 0);
		enemiesAway();
		hold(6, 10);
		// Walking gains 3 px a frame: 20 + 10×3 = 50, then 50 + 50×3 = 200, camera at 83 − 200.
		assertEquals(50, p.posX);
		assertEquals(0, w.offsetX);
		hold(6, 50);
		assertEquals(200, p.posX);
		assertEquals(83 - 200, w.offsetX);
		hold(4, 10);
		assertEquals(170, p.posX);
		put(480, 159);
		// The camera stops at the stage end, 176 − 528 for 3 screens.
		assertEquals(176 - 528, w.offsetX);
		put(380, 159);
		hold(6, 20);
		// The barrier at x 420 stops the 24-px-wide player short of 425.
		assertTrue(p.posX + 24 < 425);
	}

	@Test
	public void jumpRisesThenLandsAndFallsLandOnStepsAndPosts() throws Exception {
		play(0, 0);
		enemiesAway();
		hold(2, 1);
		assertEquals(3, p.state);
		int top = p.posY;
		for (int i = 0; i < 6; i++) {
			step(1);
			top = Math.min(top, p.posY);
		}
		// The jump peaks 18 px up at 141 and lands at 159 within 6 frames.
		assertEquals(141, top);
		assertEquals(159, p.posY);
		assertEquals(0, p.state);
		p.facing = 0;
		hold(2, 1);
		assertEquals(8, p.state);
		// Walking left off the raised step (x 280–380, walked at 109) drops to the floor.
		put(290, 109);
		hold(4, 12);
		assertTrue(until(-1, 10, () -> p.posY == 159 && p.state == 0));
		play(0, 1);
		enemiesAway();
		// Dropped over the post at x 230, height 50, the player lands on 159 − 50 = 109.
		put(235, 60);
		assertTrue(until(-1, 10, () -> p.state == 0));
		assertEquals(109, p.posY);
	}

	@Test
	public void crouchAndStandButALowBarrierKeepsThePlayerDown() throws Exception {
		play(0, 0);
		enemiesAway();
		hold(8, 3);
		assertEquals(1, p.mainState);
		assertEquals(159 - 26, p.hitboxBounds[3]);
		hold(2, 3);
		assertEquals(0, p.mainState);
		hold(8, 3);
		int x = p.posX;
		hold(6, 12);
		// Crouched walking is 2 px a frame: 12 frames add 24.
		assertEquals(x + 24, p.posX);
		hold(2, 3);
		// Under the low barrier (x 420–452, y 105–125) jumping cannot stand the player up until he
		// walks out.
		put(400, 159);
		hold(8, 3);
		hold(6, 8);
		hold(2, 8);
		assertEquals(1, p.mainState);
		hold(6, 20);
		hold(2, 8);
		assertEquals(0, p.mainState);
	}

	@Test
	public void laddersClimbUpAtTheFootAndDownAtTheTop() throws Exception {
		play(0, 0);
		enemiesAway();
		// Climbing snaps x to the ladder at 300 and ends on top at 109; down climbs back to 159.
		put(290, 159);
		hold(2, 1);
		assertEquals(4, p.mainState);
		assertEquals(300, p.posX);
		assertTrue(until(2, 30, () -> p.mainState == 0 && p.posY == 109));
		hold(8, 2);
		assertEquals(4, p.mainState);
		assertTrue(until(8, 30, () -> p.mainState == 0));
		assertEquals(159, p.posY);
	}

	@Test
	public void barsAreGrabbedByARisingJumpAndLetGo() throws Exception {
		play(0, 1);
		enemiesAway();
		// A rising jump grabs the bar (x 100–164, y 107), hanging at 145; moving right past its
		// end drops the player beyond x 160.
		put(90, 159);
		hold(2, 1);
		step(2);
		assertEquals(2, p.mainState);
		assertEquals(145, p.posY);
		hold(6, 6);
		assertEquals(112, p.posX);
		assertTrue(until(6, 30, () -> p.mainState == 0));
		assertTrue(until(-1, 10, () -> p.posY == 159));
		assertTrue(p.posX > 160);
		put(90, 159);
		hold(2, 1);
		step(2);
		hold(8, 1);
		assertEquals(0, p.mainState);
		assertTrue(until(-1, 10, () -> p.posY == 159));
	}

	@Test
	public void ledgesOfStepsAndPostsAreCaughtAndClimbed() throws Exception {
		play(0, 0);
		enemiesAway();
		// From 244 a jump catches the step's ledge (mainState 3), and a second jump climbs it to
		// 118 − 9 = 109.
		put(244, 159);
		hold(2, 1);
		step(3);
		assertEquals(3, p.mainState);
		hold(2, 1);
		step(3);
		assertEquals(0, p.mainState);
		assertEquals(109, p.posY);
		play(0, 1);
		enemiesAway();
		put(203, 159);
		hold(2, 1);
		step(3);
		assertEquals(3, p.mainState);
		hold(2, 1);
		step(3);
		assertEquals(109, p.posY);
		assertEquals(0, p.mainState);
	}

	@Test
	public void doorsHideThePlayerFromEnemies() throws Exception {
		play(0, 0);
		w.enemies[0].positionX = 230;
		put(140, 159);
		hold(2, 1);
		assertTrue(p.guarding);
		// Up at the door hides the player at x 158; the passing enemy leaves frameCounter at 1,
		// where 0 or less means killed.
		assertEquals(158, p.posX);
		assertTrue(until(-1, 150, () -> w.enemies[0].positionX < 120));
		assertEquals(1, p.frameCounter);
		hold(8, 1);
		assertFalse(p.guarding);
	}

	@Test
	public void enemiesPatrolWaitTurnAndAttack() throws Exception {
		play(0, 0);
		final Sequencer enemy = w.enemies[0];
		// Enemy 0 patrols 100–236; at the left limit it waits 15 frames, turns to facing 1 and
		// walks back.
		assertTrue(until(-1, 300, () -> enemy.positionX <= 100));
		assertEquals(0, enemy.facing);
		assertTrue(until(-1, 3, () -> enemy.waitCount > 0));
		int x = enemy.positionX;
		step(15);
		assertEquals(x, enemy.positionX);
		assertTrue(until(-1, 10, () -> enemy.facing == 1));
		step(30);
		assertTrue(enemy.positionX > x);
		// 60 px ahead of the enemy, the player is killed (state 7).
		put(enemy.positionX + 60, 159);
		assertTrue(until(-1, 60, () -> p.frameCounter <= 0));
		assertEquals(7, p.state);
	}

	@Test
	public void captureFromBehindThrowsTheEnemy() throws Exception {
		play(0, 0);
		final Sequencer enemy = w.enemies[0];
		enemy.positionX = 200;
		// Behind the enemy facing 0, slot 5 captures it: hidden, thrown into state 4, defeated,
		// then removed to bottomY −1000.
		put(210, 159);
		hold(5, 1);
		assertEquals(5, p.state);
		assertEquals(0, enemy.visible);
		assertTrue(until(-1, 10, () -> enemy.visible == 1));
		assertEquals(4, enemy.currentState);
		assertTrue(until(-1, 3, () -> w.enemyDefeated));
		assertTrue(until(-1, 40, () -> enemy.bottomY == -1000));
		assertEquals(1, p.frameCounter);
	}

	@Test
	public void aLadderStrikeKnocksTheEnemyAboveAway() throws Exception {
		play(0, 0);
		w.enemies[0].positionX = -1000;
		final Sequencer enemy = w.enemies[1];
		put(290, 159);
		hold(2, 1);
		assertTrue(until(5, 100, () -> enemy.currentState == 5));
		assertTrue(until(-1, 40, () -> enemy.visible == 0));
	}

	@Test
	public void starSwitchesWeaponsAndTheHudIconFollows() throws Exception {
		play(0, 0);
		enemiesAway();
		// Without a carried mine star cycles toolMode 0, 2, 0; with landed set it goes 0, 1, 2,
		// and the HUD pixel shows the icon.
		hold(10, 1);
		step(2);
		assertEquals(2, p.toolMode);
		assertEquals(0xA0A0A0, Emulator.pixel(157, 187));
		hold(10, 1);
		step(2);
		assertEquals(0, p.toolMode);
		p.landed = true;
		hold(10, 1);
		step(2);
		assertEquals(1, p.toolMode);
		assertEquals(0xA0A03C, Emulator.pixel(157, 187));
		hold(10, 1);
		step(2);
		assertEquals(2, p.toolMode);
	}

	@Test
	public void theGunAimsFiresWearsEnemiesDownAndSetsOffMines() throws Exception {
		play(0, 1);
		laserAway();
		final Sequencer enemy = w.enemies[0];
		enemy.positionX = 460;
		enemy.ready = false;
		put(375, 159);
		hold(10, 1);
		step(2);
		// The aim line is drawn 42 px ahead of screen x 83; aimHit[0] is 1 on the enemy and 2
		// later on a mine.
		int line = Emulator.pixel(83 + 32 + 10, 129);
		assertTrue(line == 0xFF0000 || line == 0x9C0404);
		assertEquals(1, w.aimHit[0]);
		// Rows are slot, facing, variant; slot 6 levels the aim.
		int[][] aims = { { 3, 1, 1 }, { 7, 0, 2 }, { 1, 0, 1 }, { 9, 1, 2 } };
		for (int i = 0; i < aims.length; i++) {
			hold(aims[i][0], 1);
			step(1);
			assertEquals(aims[i][1], p.facing);
			assertEquals(aims[i][2], p.variant);
		}
		hold(6, 1);
		step(1);
		assertEquals(0, p.variant);
		// The first shot leaves health 1 in state 0; the second gives state 4.
		hold(5, 1);
		step(8);
		assertEquals(1, enemy.health);
		assertEquals(0, enemy.currentState);
		hold(5, 1);
		step(2);
		assertEquals(4, enemy.currentState);
		put(262, 159);
		hold(9, 1);
		step(2);
		assertEquals(2, w.aimHit[0]);
		hold(5, 1);
		step(3);
		assertEquals(-1, table("mines")[0][2]);
	}

	@Test
	public void aHandMineIsPickedUpAimedThrownAndExplodes() throws Exception {
		play(0, 1);
		enemiesAway();
		laserAway();
		put(40, 159);
		hold(6, 4);
		assertTrue(p.landed);
		assertEquals(-1000, table("minePickups")[0][0]);
		put(200, 159);
		hold(10, 1);
		step(2);
		assertEquals(1, p.toolMode);
		int[] aim = (int[]) Emulator.get(w, "aimPoint");
		// The aim point is 30 px ahead at y 125, drawn at aim x plus the camera offset.
		assertEquals(230, aim[0]);
		assertEquals(125, aim[1]);
		assertEquals(0xFF00FF, Emulator.pixel(aim[0] + w.offsetX + 2, aim[1] - 2));
		hold(5, 1);
		step(3);
		assertEquals(0, p.toolMode);
		assertFalse(p.landed);
		int[][] blasts = table("explosions");
		assertEquals(230, blasts[0][0]);
		assertTrue(blasts[0][2] > 0);
		// The blast at 230 removes the post there, moved to −10000.
		assertEquals(-10000, table("posts")[0][0]);
	}

	@Test
	public void floorMinesGoOffUnderfootAndBlastsChainAndKill() throws Exception {
		play(0, 1);
		laserAway();
		w.enemies[0].positionX = 318;
		w.enemies[0].facing = 1;
		w.enemies[0].ready = false;
		put(262, 159);
		// Both mines are spent, blasts at 295 and 303, killing enemy (state 4) and player (state
		// 7).
		hold(6, 8);
		step(2);
		assertEquals(-1, table("mines")[0][2]);
		assertEquals(-1, table("mines")[1][2]);
		assertEquals(295, table("explosions")[0][0]);
		assertEquals(318 - 15, table("explosions")[1][0]);
		assertEquals(4, w.enemies[0].currentState);
		assertEquals(7, p.state);
	}

	@Test
	public void lasersMoveBobAndFireOnAPlayerWhoIsNotHidden() throws Exception {
		play(0, 1);
		enemiesAway();
		int x = w.lasers[0][3];
		// In laser 0's track (x 340–420) the player is killed; hidden in the door at 380, it fires
		// and he survives.
		put(372, 159);
		assertTrue(w.lasers[0][3] != x);
		assertTrue(until(-1, 60, () -> p.frameCounter <= 0));
		play(0, 1);
		enemiesAway();
		put(372, 159);
		hold(2, 1);
		assertTrue(until(-1, 60, () -> w.lasers[0][5] > 0));
		step(30);
		assertEquals(1, p.frameCounter);
	}

	@Test
	public void glidersCarryThePlayerThrowHimOffAndKnockEnemies() throws Exception {
		play(1, 0);
		final int[] glider = table("gliders")[0];
		hold(2, 1);
		assertEquals(6, p.mainState);
		step(10);
		// Riding puts the player 6 px right of the glider; when it ends, dx is 5 and enemy 0 is in
		// state 5.
		assertEquals(glider[0] + 6, p.posX);
		assertTrue(until(-1, 200, () -> p.mainState != 6));
		assertEquals(5, glider[3]);
		assertEquals(5, w.enemies[0].currentState);
		assertTrue(until(-1, 10, () -> p.posY == 159));
	}

	@Test
	public void polesKnockAFallingPlayerBack() throws Exception {
		play(0, 0);
		enemiesAway();
		put(370, 109);
		// The pole at 390 pushes the falling player back to 390 − 14.
		assertTrue(until(6, 20, () -> p.isStrong));
		assertEquals(390 - 14, p.posX);
		assertTrue(until(-1, 10, () -> p.posY == 159));
	}

	@Test
	public void fallingOffTheScreenKillsAndTheLetterboxCloses() throws Exception {
		play(1, 0);
		enemiesAway();
		// With the glider retired, the gap at x 250–280 kills by falling; the letterbox then
		// blacks (88, 60).
		table("gliders")[0][2] = -1;
		put(240, 159);
		hold(6, 6);
		assertTrue(until(-1, 20, () -> p.state == 7));
		step(10);
		assertEquals(0, Emulator.pixel(88, 60));
		assertTrue(until(-1, 60, () -> w.respawned));
	}

	@Test
	public void theExitLeadsToTheNextStageAndTheLastOneToTheNextWorld() throws Exception {
		play(0, 0);
		enemiesAway();
		put(500, 159);
		assertTrue(until(6, 10, () -> w.stage == 1));
		step(1);
		assertEquals(20, p.posX);
		enemiesAway();
		laserAway();
		put(500, 159);
		// The last exit opens dialog index 0; two star presses page its groups and world 1 loads.
		assertTrue(until(6, 10, () -> w.dialogIndex == 0));
		step(30);
		assertEquals(0x3CC8C8, Emulator.pixel(510 + w.offsetX - 4, 150));
		for (int i = 0; i < 2; i++) {
			hold(10, 1);
			step(2);
		}
		assertTrue(until(-1, 40, () -> w.world == 1));
		assertTrue(w.worldChanged);
		step(1);
		assertEquals("第二关 峡谷", Emulator.get(w, "worldTitle"));
	}

	@Test
	public void holdingAKeyActsOnceAndOnlyPlainStepsAndPostsBlockOrCatch() throws Exception {
		play(0, 0);
		enemiesAway();
		int jumps = 0;
		// Held 15 frames, slot 2 jumps once and its delay count reaches 15.
		w.selectedTool = 2;
		for (int i = 0; i < 15; i++) {
			int state = p.state;
			step(1);
			if (p.state == 3 && state != 3)
				jumps++;
		}
		assertEquals(1, jumps);
		assertEquals(15, w.toolDelayTable[2]);
		// With 0 frames only the release applies.
		hold(2, 0);
		// Index 4 marks the step flipped, so its ledge is not caught.
		table("steps")[1][4] = 1;
		put(244, 159);
		hold(2, 1);
		step(6);
		assertEquals(0, p.mainState);
		assertEquals(159, p.posY);
		play(0, 1);
		enemiesAway();
		put(190, 159);
		hold(6, 15);
		assertEquals(230 - 3, p.hitboxBounds[1], 3);
		put(232, 109);
		hold(6, 8);
		assertEquals(109, p.posY);
		assertTrue(until(6, 10, () -> p.posY == 159));
	}

	@Test
	public void enemiesAttackOnlyInFrontWithinReachOfFiftyPixels() throws Exception {
		// The enemy at 200 faces left; from the player's right edge (x + 24) gaps of 52 and 40
		// leave only 40 within the 50-px reach, and the player at 230 is behind it.
		int[] playerX = { 230, 200 - 24 - 52, 200 - 24 - 40 };
		boolean[] killed = { false, false, true };
		for (int i = 0; i < playerX.length; i++) {
			play(0, 0);
			w.enemies[1].positionX = -1000;
			w.enemies[0].positionX = 200;
			w.enemies[0].ready = false;
			w.enemies[0].currentState = 0;
			put(playerX[i], 159);
			assertEquals(killed[i], until(-1, 60, () -> p.frameCounter <= 0));
		}
	}
}
