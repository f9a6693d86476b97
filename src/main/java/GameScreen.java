/*
 * Runs one playable screen of a side-scrolling game on a MIDP Graphics: update() advances one
 * frame of simulation and paint() draws that frame to the Graphics passed in at construction.
 * Stage layout arrives from Curtain tables as int rows per world and stage; these rows are shared
 * by the update steps and the draw calls, and some steps write back into them. The player lives in
 * oneal_, a PlayerController, and the enemies are Sequencer objects; syncEntityTable copies both
 * into spriteTable each frame, and drawEntities reads only that table. Loading happens in two
 * phases: loading makes the next update read world info, and needReload makes it rebuild the
 * stage. checkStageEnd sets these flags at the end of an update, so the new stage is built at the
 * start of the next one.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen {
	/**
	 * Holds a Curtain only while loadWorldInfo or loadStageTables reads from it; both set it back
	 * to null once they have taken what they need.
	 */
	Curtain levelData;

	Graphics canvas;
	Graphics offscreen;
	PlayerController oneal_;
	/**
	 * Indexed by key code 0 to 11, the same values selectedTool takes. handleInput tests
	 * toolDelayTable[selectedTool] == 0 so that a key acts once at the start of a hold, and lets
	 * key 4 act only while the count is 20 or less.
	 */
	public int[] toolDelayTable;
	public int[] cooldowns;
	/**
	 * Key code held this frame, or -1 for none; handleInput handles -1 in its first branch, before
	 * any array is indexed by selectedTool.
	 */
	public int selectedTool;
	private int screenWidth;
	private int screenHeight;
	private final int TOOL_COUNT = 4;
	/**
	 * loading makes the next update run finishLoading for world-level data, and needReload then
	 * makes loadLevel build the stage. Both start true, so the first update loads world 0, stage
	 * 0, and paint shows only the plain black screen until both are false.
	 */
	public boolean loading = true;
	public boolean needReload = true;
	public boolean gameOver = false;
	public boolean paused = false;
	public boolean ending = false;
	public boolean hangOut = false;
	public byte gameState = 0;
	public int menuIndex;
	public boolean inputReady;
	public final byte STATE_MENU = 0;
	public final byte STATE_PLAY = 1;
	public final byte STATE_PAUSE = 2;
	public final byte STATE_HELP = 3;
	public final byte STATE_ABOUT = 4;
	public final byte STATE_OVER = 5;
	public final byte STATE_END = 6;
	public final byte FACING_LEFT = 0;
	public final byte FACING_RIGHT = 1;
	Image backgroundImage;
	Sequencer[] enemies;
	// one row per enemy plus a last row for the player
	int[][] spriteTable;
	/**
	 * Camera offset added to world x when drawing. updateCamera keeps it at or below -leftBound,
	 * so with leftBound 0 it is never positive; offsetY is set to 0 on loading and is otherwise
	 * only read.
	 */
	int offsetX;
	int offsetY;
	int points = 0;
	public int world;
	public int stage = 0;
	/**
	 * handlePlayerState takes one life per respawn and sets gameOver when lives reaches 0.
	 */
	int lives = 10000;
	/**
	 * Set to 8 on each respawn and lowered by one per update until it is 0.
	 */
	byte respawnTimer = 0;
	int frameTick;
	/**
	 * Frame count for the title sequence: paint shows the title card while the count is above 32,
	 * then the band wipe down to 0, and handleInput ignores keys until it reaches 0.
	 */
	int titleTimer = 40;
	int exitTimer = 0;
	int fadeTimer;
	int animCounter = -1;
	int scrollStep;
	int backgroundWidth;
	/**
	 * Set per world by loadWorldInfo; drawTitle shows both, and drawHud shows the subtitle again.
	 */
	String worldTitle;
	String worldSubtitle;
	int stageCount;
	/**
	 * Stage widths in pixels, one per stage of the current world; clampPlayerPosition and
	 * updateCamera use stageWidths[stage] as the right edge.
	 */
	int[] stageWidths;
	/**
	 * Left edge of the playable area. loadWorldInfo sets it to 0, and both the clamp and the
	 * camera treat it as the leftmost x.
	 */
	int leftBound;
	int minAltitude;
	int maxAltitude;
	final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	int[][] doors;
	int[][] emptyTable = new int[0][];
	int[][] lasers;
	int[][] spareTable;
	/**
	 * Vertical bob in pixels for lasers, indexed by laser column 7, which updateMovers keeps
	 * within 0 to 2; the emitter image and its beam both add it.
	 */
	int[] bobOffsets = new int[] { 3, 0, -3 };
	int[][] walls;
	private int[][] steps;
	private int[][] plants;
	private int[][] gliders;
	private int[][] barriers;
	private boolean canClimb = true;
	private int[][] windows;
	private int[][] ladders;
	private int[][] posts;
	private int[][] bars;
	private int[][] poles;
	private int aimBlink = 0;
	private int[][] mines;
	private int[][] minePickups;
	/**
	 * Landing point of a throw, in world x and screen y. computeAimPath computes it, drawAimMarker
	 * draws it and depositItem explodes there; it starts at -100, -100 until the first
	 * computation.
	 */
	private int[] aimPoint = new int[] { -100, -100 };
	/**
	 * Four explosion slots, each holding x, bottom y and age. Age 0 marks a free slot; shoot
	 * starts a slot at age 1, and updateShots frees it after age 6.
	 */
	int[][] explosions = new int[4][3];
	/**
	 * onPost and onStep record, per update, whether checkPostCollisions or checkStepContact found
	 * support under the player; checkStepContact starts a fall when both are false.
	 */
	boolean onPost = false;
	boolean onLadder = false;
	boolean onStep = false;
	public boolean respawned = false;
	public boolean hurtFlash = false;
	public boolean enemyDefeated = false;
	public boolean enemyAttacking = false;
	/**
	 * Set to true by handleInput on a capture ([0]), a throw ([1]) or a shot ([2]); nothing in
	 * this class clears them.
	 */
	public boolean[] toolUsed = new boolean[] { false, false, false };
	/**
	 * curtain[0] is the height in pixels of the black bars at the top and bottom. curtain[1] is 1
	 * while they grow, -1 while they shrink and 0 when they are still; updateBanner moves [0] by 2
	 * per update.
	 */
	int[] curtain = new int[] { 0, 0 };
	/**
	 * Index into dialogs of the newest line shown; -1 until a dialog starts, and handleInput
	 * advances it on key 10.
	 */
	byte dialogIndex = -1;
	String[][] dialogs;
	/**
	 * Pixel sizes for tests: DOOR_WIDTH and LADDER_WIDTH span doors and ladders, CLIMB_RANGE is
	 * the horizontal tolerance for grabbing a step end, and BANNER_MARGIN feeds the bar height
	 * limit in updateBanner.
	 */
	private final byte DOOR_WIDTH = 22;
	private final byte BANNER_MARGIN = 25;
	private final byte LADDER_WIDTH = 15;
	private final byte CLIMB_RANGE = 6;
	public boolean worldChanged = false;
	Image[] playerFrames;
	Image[] enemyFrames;
	Image fxImage;
	Image[] mineImages;
	Image aimImage;
	Image[] bombImages;
	Image[] weaponIcons;
	Image gliderImage;
	Image barImage;
	Image poleImage;
	Image[] windowImages;
	Image[] postImages;
	Image plantImage;
	Image ladderImage;
	Image doorImage;
	Image[] laserImages;
	Image hudLineImage;
	Image stepImage;
	Image[] wallImages;
	Image sunImage;
	Image mountainImage;
	int mountainWidth;
	Image playerPortrait;
	Image captainPortrait;
	Image handMineImage;
	Image computerImage;
	int[] touchPoint = new int[] { -1, -1 };
	/**
	 * Far end of the aim ray, rewritten by drawAimLine on every paint while the player is aiming.
	 */
	int[] aimEnd = new int[2];
	/**
	 * aimHit[0] is -1 when the last traced point stopped on scenery, 1 on an enemy and 2 on a
	 * mine; aimHit[1] is the index into enemies or mines. isBlocked writes it, and damageEnemy and
	 * triggerMines read it.
	 */
	byte[] aimHit = new byte[] { -1, -1 };
	/**
	 * Exit position as x and bottom y, taken by placePlayer from the Curtain tables for the
	 * current stage.
	 */
	int[] exitPoint;
	/**
	 * On the last stage, reachedExit sets this on the first touch so that the closing dialog opens
	 * only once; loadLevel clears it for each new stage.
	 */
	boolean exitDialogShown = false;
	public Random random = new Random();

	public GameScreen(int width, int height, Graphics graphics) {
		// Collects garbage and yields before the large allocations, the same pairing this class
		// repeats after each load step.
		System.gc();
		Thread.yield();
		// Twelve counters, one per key code that selectedTool can hold.
		toolDelayTable = new int[12];
		cooldowns = new int[12];
		oneal_ = new PlayerController();
		oneal_.reset(0);

		screenWidth = width;
		screenHeight = height;

		canvas = graphics;
		stage = 0;
		oneal_.chance = 50;
		// laserImages and wallImages must exist before loadAllImages runs, because loadToolImages
		// stores into their elements without allocating the arrays.
		laserImages = new Image[3];
		wallImages = new Image[3];
		enterBlank();
		gameOver = false;
		paused = false;
		ending = false;
		// Images load once here. loadActorImages and loadEnemyImages skip the sheet when its first
		// frame is already present.
		loadAllImages();
	}

	/**
	 * Draws in a fixed order, so each later call paints over the earlier ones: the world first,
	 * then the HUD and goal, then the death bars, the aim line and the dialog bars, and finally
	 * the title card or wipes on top.
	 */
	void paint() {
		// While either load flag is set, the screen is cleared to black with one centred text line
		// near the bottom, because the stage tables that the draw calls read may not exist yet.
		if (loading || needReload) {
			canvas.setColor(0x000000);
			canvas.fillRect(0, 0, screenWidth, screenHeight);
			canvas.setColor(0xffffff);
			canvas.setFont(font);
			canvas.drawString("载入中……", screenWidth >> 1, screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (loading && world == 0) {
			canvas.setColor(0xffffff);
			canvas.setFont(font);
			canvas.drawString("载入中……", screenWidth >> 1, screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM);
		} else if (!loading && !needReload) {
			drawBackground();
			drawSky();
			drawColumns();
			drawEntities();
			drawMines();
			drawGliders();
			drawShots();
			drawItems();
			drawAimMarker();
			drawHud();
			drawGoal();
			drawLetterbox();
			drawAimLine();
			drawBanner();
		}
		// The title card covers the whole screen while titleTimer counts from 40 down to 33, eight
		// frames in all.
		if (titleTimer > 32) {
			canvas.setColor(0x000000);
			canvas.fillRect(0, 0, screenWidth, screenHeight);
			drawTitle(canvas);
			titleTimer--;
		} else if (titleTimer <= 32 && titleTimer > 0) {
			// Mode 1 with start 17 and progress 50 - titleTimer makes band n 37 - n - progress
			// pixels tall. At titleTimer 32 (progress 18), band 0 is 19 px and band 9 is 10 px;
			// once progress reaches 37, at titleTimer 13, no band is drawn.
			drawWipe(screenWidth, screenHeight, 1, 17, 50 - titleTimer);
			titleTimer--;
			// Only world 0, stage 0 opens a dialog here, on the frame the timer reaches 0;
			// prepareStage loaded dialog set 0 for that stage.
			if (titleTimer == 0 && world == 0 && stage == 0) {
				curtain[1] = 1;
				dialogIndex = 0;
			}
		}
		// Mode 0 makes band n exitTimer - 49 - n pixels tall, so a band shows only once exitTimer
		// passes 49 + n.
		if (exitTimer > 38)
			drawWipe(screenWidth, screenHeight, 0, 39, exitTimer);
	}

	/**
	 * The two loaders run first, so a reload requested by checkStageEnd at the end of one update
	 * is built at the start of the next, before anything reads the new tables. With loading set,
	 * finishLoading clears it and loadLevel then runs in the same call. Input and enemy AI choose
	 * states before tick advances animations and resolves contacts, and clamping and the camera
	 * follow the movement.
	 */
	void update() {
		finishLoading();
		loadLevel();
		handleInput();
		updateEnemies();
		tick();
		syncEntities();
		constrainPlayer();
		handlePlayerState();
		updateTimers();
		checkStageEnd();
	}

	public void tick() {
		oneal_.advanceFrame();
		// resize the player's bounding box to the current animation frame
		oneal_.updateBounds(playerFrames[oneal_.frame].getWidth(), playerFrames[oneal_.frame].getHeight());

		// The contact and hit checks after this loop see every enemy after its Sequencer.update
		// for this frame.
		checkEnemyAttacks();
		for (int n = 0; n < enemies.length; n++) {
			enemies[n].update();
		}
		updateFlags();
		handleWorldEvents();
		updateHold();
		checkHazards();
		boardGlider();
		releaseEnemy();
		checkColumnHit();
		damageEnemy();
		triggerMines();
		checkShotHits();
		collectItems();
		computeAimPath();
		depositItem();
	}

	void finishLoading() {
		if (loading) {
			loadWorldInfo();
			offsetX = 0;
			offsetY = 0;
			// Restarts the 40-frame title sequence for the new world, which also holds off input
			// until it ends.
			titleTimer = 40;
			loading = false;
			System.gc();
			Thread.yield();
		}
	}

	void loadLevel() {
		if (!loading && needReload) {
			// prepareStage fills the stage tables and dialogs first; placePlayer then reads the
			// start row and the exit point for the same world and stage.
			prepareStage();
			loadBackground();
			placePlayer();
			// Refreshes the bounds at once, so the first collision checks use the new start
			// position and not the box left over from the previous stage.
			oneal_.updateBounds(playerFrames[oneal_.frame].getWidth(), playerFrames[oneal_.frame].getHeight());
			// A provisional value; updateCamera replaces it during the first clamp.
			offsetX = leftBound;
			// spawnEntities sizes spriteTable to enemies plus one row, so it must run before
			// syncEntityTable.
			spawnEntities();
			syncEntityTable();
			needReload = false;
			exitDialogShown = false;
			animCounter = -1;
			System.gc();
			Thread.yield();
		}
	}

	private void constrainPlayer() {
		clampPlayerPosition();
	}

	public void syncEntities() {
		syncEntityTable();
	}

	public boolean reachedExit() {
		boolean exitReached = false;
		// Tests the player box, with its bottom extended by 2 px, against an 8-by-4 px box sitting
		// on the exit point: x from exitPoint[0] - 4 to exitPoint[0] + 4, y from exitPoint[1] - 4
		// to exitPoint[1].
		if (overlaps(oneal_.hitboxBounds[0], oneal_.hitboxBounds[1], oneal_.hitboxBounds[2] + 2,
				oneal_.hitboxBounds[3], exitPoint[0] - 4, exitPoint[0] + 4, exitPoint[1], exitPoint[1] - 4)) {
			if (stage == stageCount - 1) {
				// the last stage shows the closing dialog before leaving
				if (!exitDialogShown) {
					curtain[0] = 1;
					curtain[1] = 1;
					dialogIndex = 0;
					exitDialogShown = true;
					oneal_.state = 0;
				} else if (curtain[0] <= 0 && curtain[1] == 0 && exitDialogShown) {
					curtain[0] = 0;
					curtain[1] = 0;
					exitReached = true;
				}
			} else {
				exitReached = true;
			}
		}
		return exitReached;
	}

	public void nextLevel() {
		// With exitTimer at 0 on entry, the increment makes it 1, so the block runs in this same
		// call and returns exitTimer to 0. stage-- undoes the stage++ from checkStageEnd before
		// stage is set to 0 in the next world.
		exitTimer++;
		stage--;
		if (exitTimer == 1) {
			exitTimer = 0;
			world++;
			worldChanged = true;
			stage = 0;
			loading = true;
			needReload = true;
			// Dropping every per-stage table and image lets the collector reclaim them before
			// finishLoading and loadLevel build the next world.
			enemies = null;
			dialogs = null;
			spriteTable = null;
			backgroundImage = null;
			enemies = null;
			spriteTable = null;
			offscreen = null;

			walls = null;
			steps = null;
			barriers = null;
			gliders = null;
			windows = null;
			ladders = null;
			posts = null;
			bars = null;
			poles = null;
			minePickups = null;
			mines = null;
			doors = null;
			lasers = null;
			plants = null;

			System.gc();
			Thread.yield();
		}
	}

	private void clampPlayerPosition() {
		if (oneal_.posX <= leftBound)
			oneal_.posX = leftBound;
		// Keeps posX 15 px inside the stage's right edge, for example at most 689 on a 704-px
		// stage.
		if (oneal_.posX >= stageWidths[stage] - 15)
			oneal_.posX = stageWidths[stage] - 15;

		if (oneal_.altitude <= minAltitude)
			oneal_.altitude = minAltitude;
		if (oneal_.altitude >= maxAltitude)
			oneal_.altitude = maxAltitude;

		updateCamera();
	}

	private void updateCamera() {

		// Three camera cases, shown for a 176-px screen (half 88) and a 704-px stage. In the
		// middle, with posX - leftBound above 82 and at least 86 px left to the right edge, the
		// player is held at screenX 83, so posX 300 gives offsetX -217. Near the left edge,
		// offsetX is -leftBound. Near the right edge, offsetX is 176 - 704 = -528.
		if (oneal_.posX - leftBound > (screenWidth >> 1) - 6 && stageWidths[stage] - oneal_.posX >= (screenWidth >> 1) - 2) {
			oneal_.screenX = (screenWidth >> 1) - 5;
			offsetX = oneal_.screenX - oneal_.posX;
		} else if (oneal_.posX - leftBound <= (screenWidth >> 1) - 6) {
			offsetX = -leftBound;
			oneal_.screenX = offsetX + oneal_.posX;
		} else if (stageWidths[stage] - oneal_.posX < (screenWidth >> 1) - 2) {
			offsetX = screenWidth - stageWidths[stage];
			oneal_.screenX = offsetX + oneal_.posX;
		}

		// Never lets the camera show anything left of leftBound.
		if (offsetX >= -leftBound) {
			offsetX = -leftBound;
		}
		// On a ladder (mainState 4) with the hitbox top at 3 or above, posY is reset to the frame
		// height plus 5, which puts the climber's top about 5 px below the screen's upper edge.
		if (oneal_.hitboxBounds[3] <= 3 && oneal_.mainState == 4)
			oneal_.posY = playerFrames[oneal_.frame].getHeight() + 5;
	}

	private void handlePlayerState() {
		for (byte n = 0; n < enemies.length; n++) {
			if (enemies[n].visible == 1) {
				// State 4 enemies go at step 8, and state 5 ones once their bottom is below the
				// screen. bottomY -1000 lifts them far above the screen.
				if (enemies[n].currentState == 4) {
					if (enemies[n].step == 8) {
						enemies[n].visible = 0;
						enemies[n].bottomY = -1000;
					}
				} else if (enemies[n].currentState == 5 && enemies[n].bottomY >= screenHeight + 5) {
					enemies[n].visible = 0;
					enemies[n].bottomY = -1000;
				}
			}
		}
		// frameCounter at 0 or below starts the death count. chance, which every hit sets to 50,
		// drops by one per update while lives remain, and drawLetterbox grows its bars from it.
		if (oneal_.frameCounter <= 0) {
			oneal_.active = 0;
			if (oneal_.state != 7) {
				oneal_.frameLength = -1;
				oneal_.mainState = 0;
				oneal_.enterState((byte) 7);
			}
			if (lives > 0) {
				if (oneal_.chance > 0) {
					oneal_.chance--;
					oneal_.active = 1;
				}
				// At chance 0 the player respawns: reset(0), frameCounter back to 1, respawnTimer
				// 8 and one life lost. Starting from 50, this takes 50 updates.
				if (oneal_.chance == 0) {
					oneal_.reset(0);
					respawnTimer = 8;
					oneal_.frameCounter = 1;
					oneal_.frameLength = -1;
					oneal_.repeatCount = 0;
					lives--;
					respawned = true;
				}
			}
			if (lives == 0) {
				gameOver = true;
				System.gc();
				Thread.yield();
			}
		} else if (oneal_.hitboxBounds[3] >= screenHeight + 5) {
			// fell out of the screen
			if (oneal_.state != 7) {
				oneal_.mainState = 0;
				oneal_.state = 7;
				oneal_.frameCounter--;
				oneal_.active = 1;
				oneal_.chance = 50;
			}
		}
	}

	public void updateTimers() {
		if (respawnTimer > 0)
			respawnTimer--;
		if (animCounter >= 100000)
			animCounter = 0;

		// toolDelayTable counts frames the current key is held, so tests against 0 act only at the
		// start of a hold. cooldowns counts down for keys not held.
		for (byte key = 0; key < 12; key++) {
			if (selectedTool != key && cooldowns[key] > 0)
				cooldowns[key]--;
			if (selectedTool == key)
				toolDelayTable[key]++;
		}
		updateSpare();

		// jumpX and score each decay by one per update until they reach 0.
		if (oneal_.jumpX > 0)
			oneal_.jumpX--;
		if (oneal_.score > 0)
			oneal_.score--;
		// Stage objects advance only after the key counters, so handleInput in the next update
		// sees counts that already include this frame.
		updateMovers();
		updateGliders();
		updateBanner();
		updateMines();
		updateShots();
	}

	private void loadWorldInfo() {
		levelData = new Curtain();
		worldTitle = levelData.worldTitles[world];
		worldSubtitle = levelData.worldSubtitles[world];
		stageCount = levelData.stageCounts[world];
		stageWidths = new int[levelData.stageWidths[world].length];
		for (byte n = 0; n < levelData.stageWidths[world].length; n++) {
			// Stage widths are stored in screen widths; for example, 4 on a 176-px screen gives
			// 704 px.
			stageWidths[n] = levelData.stageWidths[world][n] * screenWidth;
		}
		leftBound = 0;
		levelData = null;
		System.gc();
		Thread.yield();
	}

	private void prepareStage() {
		loadStageTables(world, stage);
		// Dialog set 0 belongs to world 0, stage 0, opened by paint after the title, and set world
		// + 1 belongs to each world's last stage, opened by reachedExit. Other stages keep dialogs
		// null, because checkStageEnd and nextLevel clear it.
		if (world == 0 && stage == 0)
			loadSubtitles(0);
		else if (stage == stageCount - 1)
			loadSubtitles(world + 1);
		System.gc();
		Thread.yield();
	}

	public void syncEntityTable() {
		for (int n = 0; n < enemies.length; n++) {
			// Column 0 is 10 for enemy rows and 0 for the player row, and drawEntities uses it to
			// pick enemyFrames or playerFrames. Columns 1 to 6 are frame, facing, x, bottom y,
			// visible and state.
			spriteTable[n][0] = 10;
			spriteTable[n][2] = enemies[n].facing;
			spriteTable[n][1] = enemies[n].frame;
			spriteTable[n][3] = enemies[n].positionX;
			spriteTable[n][4] = enemies[n].bottomY;
			spriteTable[n][5] = enemies[n].visible;
			spriteTable[n][6] = enemies[n].currentState;
		}

		int length = enemies.length;
		// The player always takes the last row, at index enemies.length.
		spriteTable[length][0] = 0;
		spriteTable[length][2] = oneal_.facing;
		spriteTable[length][1] = oneal_.frame;
		spriteTable[length][3] = oneal_.posX;
		spriteTable[length][4] = oneal_.posY;
		spriteTable[length][5] = oneal_.active;
		spriteTable[length][6] = oneal_.state;
	}

	private void checkStageEnd() {
		if (reachedExit()) {
			stage++;
			// When the last stage is done, nextLevel moves to the next world: it loads if the new
			// world number is below 4, and otherwise ending is set instead.
			if (stage == stageCount) {
				nextLevel();
				if (world < 4 && exitTimer == 0) {
					loading = true;
					needReload = true;
				} else if (world >= 4 && exitTimer == 0) {
					ending = true;
				}
			} else {
				// Within a world, only stage data is dropped. loading stays false, so loadLevel
				// rebuilds the stage without rereading world info or replaying the title.
				dialogs = null;
				needReload = true;
				enemies = null;
				spriteTable = null;
				backgroundImage = null;
				offscreen = null;
				System.gc();
				Thread.yield();
			}
		}
	}

	public void loadBackground() {
		try {
			// One background image serves every stage; its width drives the tiling in
			// drawBackground.
			backgroundImage = Image.createImage("/new/back/0.png");
			backgroundWidth = backgroundImage.getWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	public void loadAllImages() {
		// An exception escaping one loader skips the loaders after it, and it is only printed.
		try {
			loadActorImages();
			loadEnemyImages();
			loadToolImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		offscreen = null;
		System.gc();
		Thread.yield();
	}

	private void drawTitle(Graphics g) {
		g.setColor(255, 0, 0);
		// The title is drawn at y 40 and the subtitle at y 65, both centred horizontally.
		g.drawString(worldTitle, screenWidth >> 1, 40, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFC04);
		g.drawString(worldSubtitle, screenWidth >> 1, 65, Graphics.HCENTER | Graphics.TOP);
	}

	private void drawWipe(int width, int height, int mode, int start, int progress) {
		// Ten black bands start height / 10 + 1 pixels apart, for example every 21 px on a 208-px
		// screen. mode picks the height formula, and bands of height 0 or less are skipped.
		int[] bandY = new int[10];
		int[] bandHeight = new int[10];
		canvas.setColor(0);

		for (int n = 0; n < 10; n++) {
			bandY[n] = n * (height / 10 + 1);
			if (mode == 0)
				bandHeight[n] = progress - start - 10 - n;
			else if (mode == 1)
				bandHeight[n] = 10 - n + 10 - (progress - start);
			if (bandHeight[n] > 0) {
				canvas.fillRect(0, bandY[n], width, bandHeight[n]);
			}
		}
	}

	private void drawBackground() {
		// Draws screenWidth / backgroundWidth + 2 copies, starting at offsetX % backgroundWidth,
		// which is 0 or negative. With a 176-px screen, a 100-px image and offsetX -250, copies
		// land at -50, 50 and 150, covering the screen while it scrolls.
		for (byte n = 0; n <= screenWidth / backgroundWidth + 1; n++) {
			canvas.drawImage(backgroundImage, offsetX % backgroundWidth + backgroundWidth * n, 0,
					Graphics.LEFT | Graphics.TOP);
		}
		// The sun stays fixed at the corner and does not scroll.
		canvas.drawImage(sunImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	private void enterBlank() {
	}

	public int absDiff(int p, int q) {
		return p >= q ? p - q : q - p;
	}

	public int mirrorX(int x, int windowX, int leftWidth, int rightWidth) {
		// Mirrors x about the window: x 10, windowX 100, leftWidth 20 and rightWidth 30 give 140.
		return windowX + rightWidth - x + leftWidth;
	}

	private void drawEntities() {
		// Runs from the last row (the player) to row 0, so enemies are painted over the player.
		// The byte counter limits the table to 127 rows.
		for (byte row = (byte) (spriteTable.length - 1); row >= 0; row--) {
			// Left-facing rows are drawn mirrored and right-anchored at x plus the frame width, so
			// the mirror covers the same span as an unmirrored image at x. They are culled 50 px
			// beyond either screen edge, and a bottom y of 0 or less, such as -1000, is never
			// drawn.
			if (spriteTable[row][2] == FACING_LEFT && spriteTable[row][5] == 1) {
				// facing left: drawn mirrored, anchored at the right edge
				int topY = spriteTable[row][4] + offsetY;
				if (spriteTable[row][3] + offsetX < screenWidth + 50 && spriteTable[row][3] + offsetX > -50
						&& spriteTable[row][4] > 0) {
					if (spriteTable[row][0] != 0) {
						int right = spriteTable[row][3] + offsetX + enemyFrames[spriteTable[row][1]].getWidth();
						// Enemy rows index enemies[row] directly, which matches because
						// syncEntityTable writes enemy n into row n.
						if (enemies[row].currentState != 5) {
							drawImageRegion(enemyFrames[spriteTable[row][1]], right, topY, Graphics.RIGHT | Graphics.BOTTOM);
						} else {
							// State 5 enemies are drawn 4 px lower than their stored bottom.
							drawImageRegion(enemyFrames[spriteTable[row][1]], right, topY + 4, Graphics.RIGHT | Graphics.BOTTOM);
						}
					} else {
						int right = spriteTable[row][3] + offsetX + playerFrames[spriteTable[row][1]].getWidth();
						drawImageRegion(playerFrames[spriteTable[row][1]], right, topY, Graphics.RIGHT | Graphics.BOTTOM);
					}
				}
			}
			if (spriteTable[row][2] == FACING_RIGHT && spriteTable[row][5] == 1) {
				int left = spriteTable[row][3] + offsetX;
				int right = left - 25;
				int topY = spriteTable[row][4] + offsetY;
				// Right-facing rows are drawn only when x is on screen and the point 25 px to its
				// left does not pass the right edge.
				if (right <= screenWidth && left >= 0 && spriteTable[row][4] > 0) {
					if (spriteTable[row][0] != 0) {
						if (enemies[row].currentState != 5) {
							canvas.drawImage(enemyFrames[spriteTable[row][1]], left, topY, Graphics.LEFT | Graphics.BOTTOM);
						} else {
							// With TRANS_ROT180 a right-facing enemy in state
							// 5 is drawn upside down, ending 25 px left of its x.
							canvas.drawRegion(enemyFrames[spriteTable[row][1]], 0, 0,
									enemyFrames[spriteTable[row][1]].getWidth(),
									enemyFrames[spriteTable[row][1]].getHeight(), Sprite.TRANS_ROT180, right, topY + 4,
									Graphics.RIGHT | Graphics.BOTTOM);
						}
					} else {
						int playerX = spriteTable[row][3] + offsetX;
						canvas.drawImage(playerFrames[spriteTable[row][1]], playerX, topY, Graphics.LEFT | Graphics.BOTTOM);
					}
				}
			}
		}
	}

	private void loadStageTables(int worldIndex, int stageIndex) {
		levelData = new Curtain();
		// These first arrays take their sizes from the parameters; the assignments below then
		// replace them with the rows for world and stage.
		walls = new int[levelData.walls[worldIndex][stageIndex].length][];
		steps = new int[levelData.steps[worldIndex][stageIndex].length][];
		barriers = new int[levelData.barriers[worldIndex][stageIndex].length][];
		windows = new int[levelData.windows[worldIndex][stageIndex].length][];
		ladders = new int[levelData.ladders[worldIndex][stageIndex].length][];
		posts = new int[levelData.posts[worldIndex][stageIndex].length][];
		bars = new int[levelData.bars[worldIndex][stageIndex].length][];
		minePickups = new int[levelData.minePickups[worldIndex][stageIndex].length][];
		poles = new int[levelData.poles[worldIndex][stageIndex].length][];
		mines = new int[levelData.mines[worldIndex][stageIndex].length][];
		doors = new int[levelData.doors[worldIndex][stageIndex].length][];
		lasers = new int[levelData.lasers[worldIndex][stageIndex].length][];
		plants = new int[levelData.plants[worldIndex][stageIndex].length][];
		gliders = new int[levelData.gliders[worldIndex][stageIndex].length][];

		// The assigned arrays are the Curtain's own row arrays, not copies, so changes made during
		// play, such as a destroyed post or a spent mine, are written into them. Walls hold x,
		// bottom y, width, height and image index. Steps hold x, bottom y, width, a grabbed flag,
		// and 1 in column 4 for a flipped step that is drawn rotated and cannot be grabbed.
		walls = levelData.walls[world][stage];
		steps = levelData.steps[world][stage];
		// Barriers hold x, bottom y, width and height; windows hold x, bottom y and image index;
		// ladders hold x, bottom y, height and an in-use flag that the ladder searches set.
		barriers = levelData.barriers[world][stage];
		windows = levelData.windows[world][stage];
		ladders = levelData.ladders[world][stage];
		// Pickups hold x and bottom y, with x at 0 or below once collected; bars hold x, y, width
		// and a held flag; poles hold x, bottom y and height.
		minePickups = levelData.minePickups[world][stage];
		posts = levelData.posts[world][stage];
		bars = levelData.bars[world][stage];
		poles = levelData.poles[world][stage];
		// Mines hold x, bottom y, -1 in column 2 once set off, and a blink counter in column 3;
		// doors hold x and bottom y.
		mines = levelData.mines[world][stage];
		doors = levelData.doors[world][stage];
		// Laser columns: 0 and 1 are the patrol limits, 2 bottom y, 3 current x, 4 direction (0
		// left, 1 right, -1 fixed), 5 firing frames left, 6 bob direction, 7 bob index and 8 pause
		// frames.
		lasers = levelData.lasers[world][stage];
		plants = levelData.plants[world][stage];
		// Gliders hold x, bottom y, -1 in column 2 once retired, per-update x and y steps in
		// columns 3 and 4, and in column 5 the x where the rider is launched. Plants hold x and
		// bottom y.
		gliders = levelData.gliders[world][stage];

		levelData = null;
		System.gc();
		Thread.yield();
	}

	private void updateSpare() {
	}

	/**
	 * Enemy rows: 0 x, 1 bottom y (kept in bottomY), 2 left patrol limit, 3 right patrol limit, 4
	 * ready when 1, 5 starting facing, 6 wait cycles.
	 */
	public void spawnEntities() {
		Curtain data = new Curtain();
		int length = data.enemies[world][stage].length;
		enemies = new Sequencer[length];
		// One row per enemy plus one for the player.
		spriteTable = new int[length + 1][7];
		int[][] rows = data.enemies[world][stage];
		for (byte n = 0; n < enemies.length; n++) {
			enemies[n] = new Sequencer();
			enemies[n].positionX = rows[n][0];
			enemies[n].bottomY = rows[n][1];
			enemies[n].leftLimit = rows[n][2];
			enemies[n].rightLimit = rows[n][3];
			if (rows[n][4] == 1)
				enemies[n].ready = true;
			enemies[n].facing = (byte) rows[n][5];
			enemies[n].waitCycles = (byte) rows[n][6];
			enemies[n].currentState = 0;
		}
		System.gc();
	}

	/**
	 * An enemy attacks (play 3) when finished, the player is not guarding, and the two overlap
	 * vertically with the player's top at least 15 px above the enemy's bottom. The player must
	 * also be within 50 px in front. Otherwise a ready enemy patrols: it walks left (state 1)
	 * until x <= leftLimit, or right (state 2) until x >= rightLimit + frame width. It then stands for
	 * waitCycles finished cycles and turns.
	 */
	private void updateEnemies() {
		int reach = 50;
		for (byte n = 0; n < enemies.length; n++) {
			boolean attacked = false;
			if (enemies[n].visible == 1) {
				// State 5 enemies skip the AI. Once their bottom passes twice the screen height,
				// they are hidden, parked at x -1000 and given health -10, so no later check
				// selects them.
				if (enemies[n].currentState != 5) {
					if (enemies[n].health > 0) {
						if (enemies[n].finished && !oneal_.guarding
								&& oneal_.hitboxBounds[3] <= enemies[n].bottomY - 15
								&& oneal_.hitboxBounds[2] >= enemies[n].bottomY - enemyFrames[enemies[n].frame].getHeight()
								&& oneal_.frameCounter > 0) {
							if (enemies[n].facing == FACING_RIGHT) {
								if (oneal_.hitboxBounds[1] >= enemies[n].positionX + enemyFrames[enemies[n].frame].getWidth()
										&& oneal_.hitboxBounds[0] <= enemies[n].positionX + reach
												+ enemyFrames[enemies[n].frame].getWidth()) {
									enemies[n].play((byte) 3);
									attacked = true;
								}
							} else if (oneal_.hitboxBounds[0] <= enemies[n].positionX
									&& oneal_.hitboxBounds[1] >= enemies[n].positionX - reach) {
								enemies[n].play((byte) 3);
								attacked = true;
							}
						}
						// Patrol runs only when no attack started this update and the enemy's
						// current sequence has finished.
						if (!attacked && enemies[n].ready && enemies[n].finished) {
							if (enemies[n].finished && enemies[n].waitCount == 0) {
								// walk towards the patrol bound, then wait
								if (enemies[n].facing == FACING_LEFT) {
									if (enemies[n].positionX > enemies[n].leftLimit) {
										enemies[n].currentState = 1;
									} else {
										// At the patrol bound, the enemy stands and loads
										// waitCount from waitCycles.
										enemies[n].waitCount = enemies[n].waitCycles;
										enemies[n].currentState = 0;
									}
								} else if (enemies[n].facing == FACING_RIGHT) {
									if (enemies[n].positionX < enemies[n].rightLimit + enemyFrames[enemies[n].frame].getWidth()) {
										enemies[n].currentState = 2;
									} else {
										enemies[n].waitCount = enemies[n].waitCycles;
										enemies[n].currentState = 0;
									}
								}
							} else if (enemies[n].finished) {
								if (enemies[n].waitCount != 0) {
									enemies[n].waitCount--;
									enemies[n].currentState = 0;
								}
								if (enemies[n].waitCount == 0) {
									if (enemies[n].facing == FACING_LEFT) {
										enemies[n].facing = FACING_RIGHT;
										enemies[n].currentState = 2;
									} else {
										enemies[n].facing = FACING_LEFT;
										enemies[n].currentState = 1;
									}
								}
							} else {
								enemies[n].currentState = 0;
							}
						}
					}
				} else {
					enemies[n].currentState = 5;
					if (enemies[n].bottomY >= 2 * screenHeight) {
						enemies[n].health = -10;
						enemies[n].positionX = -1000;
						enemies[n].visible = 0;
					}
				}
			}
		}
	}

	public byte[] readBytes(String path, int offset, int length) {
		// Each call opens the resource again. On an exception the trace is printed and the array
		// is returned as filled so far, with zeros elsewhere.
		byte[] data = new byte[length];
		try {
			InputStream in = getClass().getResourceAsStream(path);
			// skip may skip fewer bytes than asked; the rest are read past
			for (long skipped = in.skip(offset); skipped < offset; skipped++)
				in.read();
			in.read(data);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public byte[][] readRecords(String path, int offset, byte recordLength, byte recordCount) {
		byte[][] records = new byte[recordCount][recordLength];
		for (byte n = 0; n < recordCount; n++)
			records[n] = readBytes(path, offset + recordLength * n, recordLength);
		return records;
	}

	public byte[][] readVariableRecords(String path, int offset, byte[] lengths) {
		int position = 0;
		int count = lengths.length;
		byte[][] records = new byte[count][];
		for (int n = 0; n < count; n++) {
			records[n] = new byte[lengths[n]];
			records[n] = readBytes(path, offset + position, lengths[n]);
			// Offsets accumulate: lengths 2, 5 and 3 from offset 0 read at 0, 2 and 7.
			position += lengths[n];
		}
		return records;
	}

	public void handleInput() {
		int newState = -1;
		int newMainState = -1;
		// Keys are read only after the title, while alive and not in state 7 or 9, once the
		// previous sequence is done, and when not riding a glider (mainState 6).
		if (titleTimer <= 0 && oneal_.state != 7 && inputReady && oneal_.frameCounter > 0 && oneal_.sequenceDone
				&& oneal_.state != 9 && oneal_.frameCounter > 0 && oneal_.mainState != 6) {
			// curtain[0] at 0 or below means no dialog bars are showing, so keys drive the player;
			// otherwise the key can only advance the dialog below.
			if (curtain[0] <= 0) {
				input: {
					// No key held returns the player to state 0.
					if (selectedTool == -1) {
						newState = 0;
					} else if (selectedTool == 2) {
						if (!oneal_.guarding) {
							if (oneal_.state == 11)
								oneal_.state = 0;
							// Key 2 on the first frame of a hold from mainState 0 starts state 8
							// when facing left and state 3 when facing right; a ladder found above
							// overrides both with a climb.
							if (oneal_.mainState == 0 && toolDelayTable[selectedTool] == 0) {
								if (oneal_.facing == FACING_LEFT) {
									newState = 8;
								} else if (oneal_.facing == FACING_RIGHT) {
									newState = 3;
								}
								if (findLadderUp()) {
									newMainState = 4;
									newState = 0;
								}
							} else if (oneal_.mainState == 4) {
								newState = 1;
							} else if (oneal_.mainState == 3) {
								climbUp();
							} else if (oneal_.mainState == 1 && canClimb) {
								newState = 0;
								newMainState = 0;
							}
							// A door overrides everything above: the player stands at the door and
							// guarding is set. While guarding, key 2 does nothing and key 8 clears
							// guarding.
							if (enterDoor()) {
								newMainState = 0;
								newState = 0;
								oneal_.guarding = true;
							}
						}
						oneal_.toolMode = 0;
					} else if (selectedTool == 8) {
						if (!oneal_.guarding) {
							if (oneal_.mainState == 0) {
								newMainState = 1;
								newState = 0;
								oneal_.toolMode = 0;
							} else if (oneal_.mainState == 4) {
								newState = 2;
							} else if (oneal_.mainState == 2) {
								oneal_.mainState = 0;
								oneal_.startJump(0, 15, false);
								for (byte n = 0; n < bars.length; n++) {
									if (bars[n][3] == 1) {
										bars[n][3] = 0;
										n = 100;
									}
								}
							}
							// From mainState 1, a ladder top underfoot starts a climb down
							// (mainState 4, state 4).
							if (oneal_.mainState == 1 && findLadderDown()) {
								newMainState = 4;
								newState = 4;
							}
						} else {
							oneal_.guarding = false;
						}
					} else if (selectedTool == 4 && !oneal_.guarding && toolDelayTable[selectedTool] <= 20) {
						if (oneal_.mainState != 0 && oneal_.mainState != 1 && oneal_.mainState != 2)
							break input;
						if (oneal_.toolMode != 2) {
							newState = 1;
							oneal_.facing = FACING_LEFT;
							oneal_.toolMode = 0;
						} else {
							oneal_.variant = 0;
						}
					} else if (selectedTool == 6 && !oneal_.guarding) {
						if (oneal_.mainState != 0 && oneal_.mainState != 1 && oneal_.mainState != 2)
							break input;
						if (oneal_.toolMode != 2) {
							newState = 2;
							oneal_.facing = FACING_RIGHT;
							oneal_.toolMode = 0;
						} else {
							oneal_.variant = 0;
						}
					} else if (selectedTool == 5 && !oneal_.guarding && toolDelayTable[selectedTool] == 0) {
						if (oneal_.mainState == 0) {
							// Key 5 tries a capture first, then fires in toolMode 2 (state 4) or
							// throws in toolMode 1 (state 6). A throw clears landed, so another
							// pickup is needed before toolMode 1 can be chosen again.
							if (captureEnemy()) {
								newState = 5;
								toolUsed[0] = true;
							}
							if (newState == -1) {
								if (oneal_.toolMode == 2) {
									newState = 4;
									toolUsed[2] = true;
								} else if (oneal_.toolMode == 1) {
									newState = 6;
									oneal_.landed = false;
									toolUsed[1] = true;
								}
							}
						} else if (oneal_.mainState == 4 && liftEnemy()) {
							newState = 3;
						}
					} else if (selectedTool != 1 && selectedTool != 9 && selectedTool != 3 && (selectedTool != 7 || oneal_.guarding)) {
						if (selectedTool == 10 && toolDelayTable[selectedTool] == 0 && oneal_.mainState == 0) {
							// cycle the tool mode
							if (oneal_.toolMode == 0) {
								if (oneal_.landed) {
									oneal_.toolMode = 1;
								} else {
									oneal_.toolMode = 2;
								}
							} else if (oneal_.toolMode == 1) {
								oneal_.toolMode = 2;
							} else if (oneal_.toolMode == 2) {
								oneal_.toolMode = 0;
							}
							aimHit[0] = -1;
						}
					} else if (oneal_.toolMode == 2) {
						// Diagonal aiming in toolMode 2: keys 1 and 7 face left and keys 3 and 9
						// face right; keys 1 and 3 pick variant 1 (up), and keys 7 and 9 pick
						// variant 2 (down).
						if (oneal_.mainState != 0 && oneal_.mainState != 1)
							break input;
						newMainState = 0;
						newState = 0;
						if (selectedTool != 1 && selectedTool != 7) {
							oneal_.facing = FACING_RIGHT;
						} else {
							oneal_.facing = FACING_LEFT;
						}
						if (selectedTool != 1 && selectedTool != 3) {
							oneal_.variant = 2;
							oneal_.toolMode = 2;
						} else {
							oneal_.variant = 1;
							oneal_.toolMode = 2;
						}
					}
				}
				// Applies the chosen states. Clearing sequenceDone closes the gate above until it
				// is true again, so one press starts at most one new sequence.
				if (newMainState != -1)
					oneal_.mainState = (byte) newMainState;
				if (newState != -1)
					oneal_.enterState((byte) newState);
				System.out.println("oneal.state=========" + oneal_.state);
				if (newState != -1)
					oneal_.sequenceDone = false;
				return;
			}
			// while the dialog curtain is open the key advances the dialog
			if (selectedTool == 10 && toolDelayTable[selectedTool] == 0) {
				dialogIndex++;
				if (dialogIndex >= dialogs.length) {
					dialogIndex--;
					curtain[1] = -1;
					return;
				}
			}
			return;
		}
		// Reached whenever the gate fails, so a false inputReady delays reading keys by one update
		// at most.
		inputReady = true;
	}

	private boolean findLadderDown() {
		// The centre x must lie within the ladder's 15-px span, and posY within 2 px of its top
		// (bottom y minus height). Ladder x 100, y 200, height 60 gives top 140, so posY 141 with
		// centre 110 matches.
		int centerX = oneal_.posX + (playerFrames[oneal_.frame].getWidth() >> 1);
		boolean found = false;
		for (byte n = 0; n < ladders.length; n++) {
			if (Math.abs(oneal_.posY - (ladders[n][1] - ladders[n][2])) <= 2 && centerX >= ladders[n][0]
					&& centerX <= ladders[n][0] + LADDER_WIDTH) {
				found = true;
				ladders[n][3] = 1;
				n += ladders.length;
			}
		}
		return found;
	}

	private boolean findLadderUp() {
		int x = oneal_.posX;
		boolean found = false;
		for (byte n = 0; n < ladders.length; n++) {
			// posY must be within 2 px of the ladder's bottom and posX between ladder x - 20 and
			// ladder x + 15; on a match the player snaps to ladder x.
			if (Math.abs(oneal_.posY - ladders[n][1]) <= 3 && x <= ladders[n][0] + LADDER_WIDTH && x + 20 >= ladders[n][0]) {
				found = true;
				oneal_.posX = ladders[n][0];
				ladders[n][3] = 1;
				n += ladders.length;
			}
		}
		return found;
	}

	private void finishClimb() {
		int newMainState = -1;
		int newState = -1;
		if (oneal_.mainState == 4) {
			byte ladder = 0;
			// Uses the ladder marked in column 3, or index 0 if none is marked.
			for (byte n = 0; n < ladders.length; n++) {
				if (ladders[n][3] == 1) {
					ladder = n;
					n += ladders.length;
				}
			}
			if (oneal_.state == 1) {
				// Climbing up ends when the sprite top is within 6 px of the ladder top minus one
				// ladder tile. With bottom 200, height 60, tile 10 and a 30-px frame, the target
				// is 130, the climb ends once posY is 166 or less, and the player stands at 130 in
				// state 10.
				if (oneal_.posY - playerFrames[oneal_.frame].getHeight()
						- (ladders[ladder][1] - ladders[ladder][2] - ladderImage.getHeight()) <= 6) {
					newMainState = 0;
					newState = 10;
					oneal_.posY = ladders[ladder][1] - ladders[ladder][2] - ladderImage.getHeight();
				}
			} else if (oneal_.state == 2) {
				// Climbing down ends once posY is within 5 px of the ladder bottom.
				if (isNear(ladders[ladder][1], oneal_.posY, 6)) {
					newMainState = 0;
					newState = 0;
					oneal_.posY = ladders[ladder][1];
				}
			}
			if (newMainState != -1) {
				oneal_.mainState = (byte) newMainState;
				oneal_.changeState((byte) newState);
			}
		}
	}

	/**
	 * Captures the first drawn enemy whose bottom is within 3 px of the player's and which
	 * overlaps horizontally. visible 0 hides it.
	 */
	private boolean captureEnemy() {
		boolean found = false;
		for (byte n = 0; n < enemies.length; n++) {
			if (enemies[n].visible == 1) {
				if (isNear(enemies[n].bottomY, oneal_.posY, 3)
						&& oneal_.hitboxBounds[0] <= enemies[n].positionX + enemyFrames[enemies[n].frame].getWidth()
						&& oneal_.hitboxBounds[1] >= enemies[n].positionX) {
					if (oneal_.facing == FACING_LEFT) {
						found = true;
					} else if (oneal_.facing == FACING_RIGHT) {
						found = true;
					}
				}
				if (found) {
					enemies[n].visible = 0;
					// n = 100 ends the scan after the first match for any table with fewer than
					// 100 rows, the same idiom the other scans in this class use.
					n = 100;
				}
			}
		}
		return found;
	}

	/**
	 * At frame 6 of capture state 5, the first hidden enemy with health above 0 returns in
	 * state 4 with health 0.
	 */
	private void releaseEnemy() {
		if (oneal_.state == 5 && oneal_.mainState == 0 && oneal_.frameIndex == 6) {
			for (byte n = 0; n < enemies.length; n++) {
				// Takes the lowest-index hidden enemy whose health is above 0.
				if (enemies[n].health > 0 && enemies[n].visible == 0) {
					enemies[n].currentState = 4;
					enemies[n].visible = 1;
					enemies[n].health = 0;
					n = 100;
					oneal_.state = 0;
				}
			}
		}
	}

	private boolean liftEnemy() {
		boolean found = false;
		for (byte n = 0; n < enemies.length; n++) {
			if (enemies[n].currentState != 5 && enemies[n].visible == 1) {
				// Compares a box from the player's top up to 20 px above it against the enemy box
				// from its bottom down to 10 px below; a hit carries the enemy in state 5, 6 px
				// left of posX and 5 px above the player's top.
				if (oneal_.mainState == 4 && overlaps(oneal_.hitboxBounds[0], oneal_.hitboxBounds[1],
						oneal_.hitboxBounds[3], oneal_.hitboxBounds[3] - 20, enemies[n].positionX,
						enemies[n].positionX + enemyFrames[enemies[n].frame].getWidth(), enemies[n].bottomY + 10,
						enemies[n].bottomY)) {
					found = true;
					enemies[n].currentState = 5;
					enemies[n].positionX = oneal_.posX - 6;
					enemies[n].bottomY = oneal_.hitboxBounds[3] - 5;
					n = 100;
				}
			}
		}
		return found;
	}

	private boolean enterDoor() {
		boolean found = false;
		for (byte n = 0; n < doors.length; n++) {
			// posY must be within 2 px of the door's bottom, and the player span must touch the
			// 22-px door. There is no early exit, so the last matching door sets posX to its x +
			// 8.
			if (isNear(oneal_.posY, doors[n][1], 3) && oneal_.posX <= doors[n][0] + DOOR_WIDTH
					&& oneal_.posX + playerFrames[oneal_.frame].getWidth() >= doors[n][0]) {
				found = true;
				oneal_.posX = doors[n][0] + 8;
			}
		}
		return found;
	}

	public void loadActorImages() {
		// Byte lengths of the images packed one after another in the sheet; total, their sum,
		// sizes the read buffer.
		int[] sizes = new int[] { 350, 379, 300, 340, 403, 354, 441, 431, 434, 419, 445, 433, 440, 441, 442, 439, 437,
				411, 374, 476, 431, 407, 430, 432, 423, 394, 483, 481, 419, 403, 364, 386, 399 };
		int total = 0;
		if (playerFrames == null) {
			playerFrames = new Image[sizes.length];
		}

		if (playerFrames[0] == null) {
			for (byte n = 0; n < sizes.length; n++) {
				total += sizes[n];
			}
			playerFrames = loadImageSheet("/new/oneal/m.png", total, sizes);
		}
		offscreen = null;
		System.gc();
		Thread.yield();
	}

	private void loadEnemyImages() {
		int[] sizes = new int[] { 457, 435, 439, 305, 437, 457, 429 };
		int total = 0;
		if (enemyFrames == null) {
			enemyFrames = new Image[sizes.length];
		}

		if (enemyFrames[0] == null) {
			for (byte n = 0; n < sizes.length; n++) {
				total += sizes[n];
			}
			enemyFrames = loadImageSheet("/new/oneal/e.png", total, sizes);
		}
		offscreen = null;
		System.gc();
		Thread.yield();
	}

	private void updateMovers() {
		for (byte i = 0; i < lasers.length; i++) {

			// Idle (column 5 at 0): pause frames in column 8 count down first. Otherwise the
			// emitter moves 7 px toward its limit and bounces: from x 20 with limit 10 moving
			// left, 20 becomes 13, then 6, which is clamped to 10 and turns right.
			if (lasers[i][5] == 0) {
				if (lasers[i][8] == 0) {
					if (lasers[i][4] != -1) {
						if (lasers[i][4] == 0)
							lasers[i][3] -= 7;
						else
							lasers[i][3] += 7;
						if (lasers[i][3] < lasers[i][0]) {
							lasers[i][4] = 1;
							lasers[i][3] = lasers[i][0];
						} else if (lasers[i][3] > lasers[i][1]) {
							lasers[i][4] = 0;
							lasers[i][3] = lasers[i][1];
						}
					}

					// The bob index moves one step per move, between 0 and 2; reaching 0 while
					// moving down starts 6 firing frames. Any move that ends on an even x pauses
					// for 3 updates.
					if (lasers[i][6] != -1) {
						if (lasers[i][6] == 0)
							lasers[i][7]--;
						else
							lasers[i][7]++;
						if (lasers[i][7] < 0) {
							lasers[i][6] = 1;
							lasers[i][7] = 1;
						} else if (lasers[i][7] > 2) {
							lasers[i][6] = 0;
							lasers[i][7] = 2;
						}
						if (lasers[i][7] == 0)
							lasers[i][5] = 6;
					}
					if (lasers[i][3] % 2 == 0)
						lasers[i][8] = 3;
				} else {
					lasers[i][8]--;
				}
			} else {
				// the beam is firing
				lasers[i][5]--;
				// Firing: the beam hits a player box narrowed by 5 px each side when its vertical
				// line at x + 13 crosses the box between the emitter and y 150, unless the player
				// is guarding or already in state 7.
				if (oneal_.state != 7 && !oneal_.guarding
						&& overlaps(oneal_.hitboxBounds[0] + 5, oneal_.hitboxBounds[1] - 5, oneal_.hitboxBounds[2],
								oneal_.hitboxBounds[3], lasers[i][3] + 13, lasers[i][3] + 13, 150,
								lasers[i][2] + bobOffsets[lasers[i][7]])) {
					oneal_.mainState = 0;
					oneal_.state = 7;
					oneal_.frameCounter--;
					oneal_.active = 1;
					oneal_.chance = 50;
				}
			}
		}
	}

	private void drawMovers() {
		for (byte i = 0; i < lasers.length; i++) {
			int image;
			// The emitter image alternates between 0 and 1 with the parity of x, which changes on
			// each 7-px move; image 2 shows while firing.
			if (lasers[i][3] % 2 == 1) {
				image = 0;
			} else {
				image = 1;
			}
			// While firing, a beam line runs from the emitter to y 500, and its colour alternates
			// with the parity of the countdown.
			if (lasers[i][5] != 0) {
				image = 2;
				if (lasers[i][5] % 2 == 0)
					canvas.setColor(15469323);
				else
					canvas.setColor(8783366);
				canvas.drawLine(lasers[i][3] + offsetX + 13, lasers[i][2] + bobOffsets[lasers[i][7]] + offsetY,
						lasers[i][3] + offsetX + 13, 500);
			}
			canvas.drawImage(laserImages[image], lasers[i][3] + offsetX,
					lasers[i][2] + bobOffsets[lasers[i][7]] + offsetY, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	private void updateHold() {
	}

	public void loadToolImages() {
		try {
			// Any failure ends the sequence at that image, and the later fields stay as they were.
			String path = "/new/tool/";
			gliderImage = Image.createImage(path + "huaxiangji.png");
			windowImages = new Image[2];
			windowImages[0] = Image.createImage(path + "window-0.png");
			windowImages[1] = Image.createImage(path + "window_1.png");
			postImages = new Image[2];
			postImages[0] = Image.createImage(path + "xxx.png");
			postImages[1] = Image.createImage(path + "xx.png");
			plantImage = Image.createImage(path + "zhiwu.png");
			ladderImage = Image.createImage(path + "ladder.png");
			doorImage = Image.createImage(path + "men.png");
			barImage = Image.createImage(path + "Henggan.png");
			poleImage = Image.createImage(path + "Zhonggan.png");
			for (byte i = 0; i < 3; i++) {
				laserImages[i] = Image.createImage("/new/tool/laser_" + i + ".png");
			}
			fxImage = Image.createImage(path + "fx.png");
			wallImages[0] = Image.createImage(path + "wall0.png");
			wallImages[1] = Image.createImage(path + "wall1.png");
			wallImages[2] = Image.createImage(path + "wall2.png");
			sunImage = Image.createImage(path + "sun.png");
			stepImage = Image.createImage(path + "Taijie.png");
			mountainImage = Image.createImage(path + "shan.png");
			mountainWidth = mountainImage.getWidth();
			playerPortrait = Image.createImage(path + "onealtx.png");
			captainPortrait = Image.createImage(path + "captiontx.png");
			mineImages = new Image[3];
			mineImages[0] = Image.createImage(path + "lei_red.png");
			mineImages[1] = Image.createImage(path + "lei_green.png");
			mineImages[2] = Image.createImage(path + "lei_bottom.png");
			weaponIcons = new Image[2];
			weaponIcons[0] = Image.createImage(path + "lei.png");
			weaponIcons[1] = Image.createImage(path + "gun.png");
			hudLineImage = Image.createImage(path + "llx.png");
			bombImages = new Image[3];
			bombImages[0] = Image.createImage(path + "bomb0.png");
			bombImages[1] = Image.createImage(path + "bomb1.png");
			bombImages[2] = Image.createImage(path + "bomb2.png");
			handMineImage = Image.createImage(path + "hand_lei.png");
			computerImage = Image.createImage(path + "diannao.png");
			aimImage = Image.createImage(path + "zx.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawSky() {
		if (mountainImage != null) {
			// Fills everything below y 106 and tiles the mountain image with its bottom on y 106,
			// scrolling with offsetX like the background. The scenery calls after it draw in
			// order, so lasers overlap everything before them.
			canvas.setColor(3289658);
			canvas.fillRect(0, 106, screenWidth, screenHeight);

			for (byte n = 0; n <= screenWidth / mountainWidth + 1; n++) {
				canvas.drawImage(mountainImage, offsetX % mountainWidth + mountainWidth * n, 106,
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		drawWalls();
		drawWindows();
		drawSteps();
		drawDoors();
		drawRails();
		drawLadders();
		drawPlants();
		drawPosts();
		drawMovers();
	}

	private void drawSteps() {
		for (byte n = 0; n < steps.length; n++) {
			int x = steps[n][0] + offsetX;
			int y = steps[n][1] + offsetY;
			if (isVisibleX(x, steps[n][2]) && isVisibleX(y, 25)) {
				int width = stepImage.getWidth();
				int height = stepImage.getHeight();
				// Whole tiles first, then one tile aligned to the right end to cover the rest:
				// width 50 with 16-px tiles draws at 0, 16 and 32, plus one at 34.
				int count = steps[n][2] / width;
				byte tile = 0;
				if (steps[n][4] == 0) {
					for (; tile < count; tile++) {
						canvas.drawImage(stepImage, x + tile * width, y, Graphics.LEFT | Graphics.BOTTOM);
					}
					canvas.drawImage(stepImage, x + steps[n][2] - width, y, Graphics.LEFT | Graphics.BOTTOM);

					// For unflipped steps, a 1-px clip slice of the wall image is drawn just past
					// each end as an edge; the clip is restored to the full screen after each
					// slice.
					canvas.setClip(x + steps[n][2], y - height, 1, height);
					canvas.drawImage(wallImages[2], x + steps[n][2], y, Graphics.LEFT | Graphics.BOTTOM);
					canvas.setClip(0, 0, screenWidth, screenHeight);
					canvas.setClip(x - 1, y - height, 1, height);
					canvas.drawImage(wallImages[2], x, y, Graphics.RIGHT | Graphics.BOTTOM);
					canvas.setClip(0, 0, screenWidth, screenHeight);
				} else {
					for (; tile < count; tile++) {
						canvas.drawRegion(stepImage, 0, 0, stepImage.getWidth(), stepImage.getHeight(), Sprite.TRANS_ROT180,
								x + tile * width, y, Graphics.LEFT | Graphics.BOTTOM);
					}
					canvas.drawRegion(stepImage, 0, 0, stepImage.getWidth(), stepImage.getHeight(), Sprite.TRANS_ROT180,
							x + steps[n][2] - width, y, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
		}
	}

	private void drawPosts() {
		for (byte n = 0; n < posts.length; n++) {
			int x = posts[n][0] + offsetX;
			int y = posts[n][1] + offsetY;
			if (isVisibleX(x, postImages[0].getWidth()) && isVisibleX(y, posts[n][3])) {
				// The body repeats postImages[1] every 6 px up from the base, height / image
				// height times, then the cap postImages[0] hangs from the top. Destroyed posts at
				// -10000 fail the visibility test.
				int count = posts[n][3] / postImages[0].getHeight();
				for (byte tile = 0; tile < count; tile++) {
					canvas.drawImage(postImages[1], x, y - tile * 6, Graphics.LEFT | Graphics.BOTTOM);
				}
				canvas.drawImage(postImages[0], x, y - posts[n][3], Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void drawPlants() {
		for (byte n = 0; n < plants.length; n++) {
			int x = plants[n][0] + offsetX;
			int y = plants[n][1] + offsetY;
			if (isVisibleX(x, plantImage.getWidth()) && isVisibleX(y, plantImage.getHeight())) {
				canvas.drawImage(plantImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}

	private void drawDoors() {
		for (byte n = 0; n < doors.length; n++) {
			int x = doors[n][0] + offsetX;
			int y = doors[n][1] + offsetY;
			if (isVisibleX(x, DOOR_WIDTH) && isVisibleX(y, doorImage.getHeight())) {
				canvas.drawImage(doorImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}

	private void drawLadders() {
		for (byte n = 0; n < ladders.length; n++) {
			int x = ladders[n][0] + offsetX;
			int y = ladders[n][1] + offsetY;
			if (isVisibleX(x, ladderImage.getWidth()) && isVisibleY(y, ladders[n][2])) {
				int height = ladderImage.getHeight();
				// Whole ladder tiles are stacked up from the bottom, and one top-anchored tile at
				// the full height covers any remainder.
				int count = ladders[n][2] / height;
				for (byte tile = 0; tile < count; tile++) {
					canvas.drawImage(ladderImage, x, y - tile * height, Graphics.LEFT | Graphics.BOTTOM);
				}
				canvas.drawImage(ladderImage, x, y - ladders[n][2], Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void drawWalls() {
		for (byte n = 0; n < walls.length; n++) {
			int x = walls[n][0] + offsetX;
			int y = walls[n][1] + offsetY;
			if (isVisibleX(x, walls[n][2]) && isVisibleY(y, walls[n][3])) {
				// 16-px columns; a width of 40 draws columns at 0 and 16, plus a right-anchored
				// column ending at 40. wallImages[2] then edges both sides, just outside x and x +
				// width.
				int columns = walls[n][2] / 16;
				int rows = walls[n][3] / 16;
				for (byte column = 0; column < columns; column++) {
					drawWallColumn(walls[n][4], rows, n, y, x + column * 16, Graphics.LEFT | Graphics.BOTTOM,
							Graphics.LEFT | Graphics.TOP, 16);
				}
				if (walls[n][2] != columns * 16) {
					drawWallColumn(walls[n][4], rows, n, y, x + walls[n][2], Graphics.RIGHT | Graphics.BOTTOM,
							Graphics.RIGHT | Graphics.TOP, 16);
				}
				// edges
				drawWallColumn(2, rows, n, y, x, Graphics.RIGHT | Graphics.BOTTOM, Graphics.RIGHT | Graphics.TOP, 16);
				drawWallColumn(2, rows, n, y, x + walls[n][2], Graphics.LEFT | Graphics.BOTTOM,
						Graphics.LEFT | Graphics.TOP, 16);
			}
		}
	}

	private void drawWallColumn(int image, int rows, byte wall, int bottomY, int x, int anchor, int topAnchor,
			int tileSize) {
		// Rows are stacked 16 px up from the bottom; if the height is not a multiple of 16, one
		// top-anchored tile at the full height covers the rest.
		for (byte row = 0; row < rows; row++) {
			canvas.drawImage(wallImages[image], x, bottomY - row * tileSize, anchor);
		}
		if (rows * tileSize != walls[wall][3]) {
			canvas.drawImage(wallImages[image], x, bottomY - walls[wall][3], topAnchor);
		}
	}

	private void drawWindows() {
		for (byte n = 0; n < windows.length; n++) {
			int x = windows[n][0] + offsetX;
			int y = windows[n][1] + offsetY;
			if (isVisibleX(x, windowImages[0].getWidth()) && isVisibleY(y, windowImages[0].getHeight())) {
				// Column 2 of the window row picks image 0 or 1.
				canvas.drawImage(windowImages[windows[n][2]], x, y, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}

	private boolean isVisibleX(int x, int width) {
		boolean visible = false;
		// True when the span from x to x + width touches 0 to screenWidth.
		if (x <= screenWidth && x + width >= 0) {
			visible = true;
		}
		return visible;
	}

	private boolean isVisibleY(int y, int height) {
		boolean visible = false;
		// y is a bottom edge: true when it is at 0 or below, and y - height is no more than the
		// screen height.
		if (y >= 0 && y - height <= screenHeight) {
			visible = true;
		}
		return visible;
	}

	protected Image[] loadImageSheet(String path, int total, int[] sizes) {
		Image[] images = new Image[sizes.length];
		int offset = 0;
		int attempts = 5;
		byte[] buffer = new byte[total];
		InputStream in = null;
		// Up to five attempts. The loaded images are sliced from the buffer in order by the sizes
		// array; if every attempt fails, the array returns with null entries for images not
		// created.
		while (attempts > 0) {
			try {
				in = getClass().getResourceAsStream(path);
				// every byte of the sheet is stored shifted by one
				for (int n = 0; n < total; n++) {
					buffer[n] = (byte) (in.read() - 1);
				}

				for (int n = 0; n < sizes.length; n++) {
					images[n] = Image.createImage(buffer, offset, sizes[n]);
					offset += sizes[n];
				}
				in.close();
				buffer = null;
				attempts = 0;
				System.gc();
				Thread.yield();
			} catch (Exception e) {
				e.printStackTrace();
				// The failed stream is closed before the next of the five attempts.
				try {
					in.close();
				} catch (Exception closeFailed) {
				}
				attempts--;
			}
		}
		return images;
	}

	private void handleWorldEvents() {
		// Riding a glider (mainState 6) skips every ground contact. Posts run before steps because
		// checkStepContact reads onPost, and finishClimb and releaseBar run after the grabs.
		if (oneal_.mainState != 6) {
			checkPostCollisions();
			grabBar();
			grabStepEdge();
			if (!onPost && oneal_.mainState != 2 && oneal_.state != 8 && oneal_.state != 3) {
				checkStepContact();
			}
			finishClimb();
			releaseBar();
		}
	}

	/**
	 * Post rows: 0 x, 1 bottom y, 2 held, 3 height. The contact box is widened 3 px all round.
	 * jumpX survives only in state 9.
	 */
	private void checkPostCollisions() {
		onPost = false;
		int width = postImages[0].getWidth();
		if (oneal_.state != 9) {
			oneal_.jumpX = 0;
		}
		System.out.println("Oneal.===state====" + oneal_.state);
		for (byte n = 0; n < posts.length; n++) {
			if (oneal_.frameCounter > 0 && oneal_.hitboxBounds[0] <= posts[n][0] + width + 3
					&& oneal_.hitboxBounds[1] >= posts[n][0] - 3
					&& oneal_.hitboxBounds[2] >= posts[n][1] - posts[n][3] - 3
					&& oneal_.hitboxBounds[3] <= posts[n][1] + 3) {

				switch (oneal_.mainState) {
				case 0:
					switch (oneal_.state) {
					// Standing, and the states from 4 to 6 and 11, only count as support.
					case 0:
						onPost = true;
						break;
					// Walking left into a post's right side at floor level pushes the player 3 px
					// back, while a bottom near the post top counts as standing on it; case 2
					// mirrors this for walking right.
					case 1:
						if (isNear(oneal_.hitboxBounds[0], posts[n][0] + width, 4)
								&& isNear(oneal_.hitboxBounds[2], posts[n][1], 5)) {
							oneal_.posX += 3;
							n = 100;
							onPost = true;
						} else if (isNear(oneal_.posY, posts[n][1] - posts[n][3], 6)) {
							onPost = true;
						}
						break;
					case 2:
						if (isNear(oneal_.hitboxBounds[1], posts[n][0], 4)
								&& isNear(oneal_.hitboxBounds[2], posts[n][1], 5)) {
							oneal_.posX -= 3;
							onPost = true;
						} else if (isNear(oneal_.hitboxBounds[2], posts[n][1] - posts[n][3], 5)) {
							onPost = true;
						}
						break;
					// Jumping right (state 3): if the bottom is more than 10 px below the post top
					// and the top is within 19 px of it, the player hangs on the left side
					// (mainState 3) and the post is flagged. Otherwise the player falls off the
					// left side.
					case 3:
						if (oneal_.hitboxBounds[2] > posts[n][1] - posts[n][3] + 10
								&& isNear(oneal_.hitboxBounds[3], posts[n][1] - posts[n][3], 20)) {
							oneal_.mainState = 3;
							oneal_.changeState((byte) 0);
							oneal_.posY = posts[n][1] - posts[n][3] + playerFrames[oneal_.frame].getHeight() - 2;
							oneal_.posX = posts[n][0] + 4 - playerFrames[oneal_.frame].getWidth();
							posts[n][2] = 1;
							n = 100;
							onPost = true;
						} else {
							oneal_.posX = posts[n][0] - playerFrames[oneal_.frame].getWidth();
							oneal_.startJump(0, 15, false);
							n = 100;
						}
						break;
					case 4:
						onPost = true;
						break;
					case 5:
						onPost = true;
						break;
					case 6:
						onPost = true;
						break;
					// State 8 mirrors state 3 on the post's right side, but falls only when the
					// bottom is within 16 px of the post base.
					case 8:
						if (oneal_.hitboxBounds[2] > posts[n][1] - posts[n][3] + 10
								&& isNear(oneal_.hitboxBounds[3], posts[n][1] - posts[n][3], 20)) {
							oneal_.mainState = 3;
							oneal_.changeState((byte) 0);
							oneal_.posX = posts[n][0] + width;
							oneal_.posY = posts[n][1] - posts[n][3] + playerFrames[oneal_.frame].getHeight() - 2;
							posts[n][2] = 1;
							onPost = true;
							n = 100;
						} else if (isNear(oneal_.hitboxBounds[2], posts[n][1], 17)) {
							oneal_.posX = posts[n][0] + width;
							oneal_.startJump(0, 15, false);
							n = 100;
						}
						break;
					// A fall lands on top within 20 px, or is pushed off the side given by
					// jumpX.
					case 9:
						if (isNear(oneal_.hitboxBounds[2], posts[n][1] - posts[n][3], 20)) {
							oneal_.state = 0;
							oneal_.posY = posts[n][1] - posts[n][3];
							onPost = true;
							n = 100;
						} else if (oneal_.jumpX > 0) {
							oneal_.posX = posts[n][0] - playerFrames[oneal_.frame].getWidth() - 3;
							oneal_.startJump(0, 15, false);
							n = 100;
						} else if (oneal_.jumpX < 0) {
							oneal_.posX = posts[n][0] + width + 3;
							oneal_.startJump(0, 15, false);
							n = 100;
						}
						break;
					case 11:
						onPost = true;
						break;
					default:
						break;
					}
					break;
				// In mainState 1, the same walk pushback applies, skipped on frames 1 and 3.
				case 1:
					switch (oneal_.state) {
					case 0:
						onPost = true;
						break;
					case 1:
						if (isNear(oneal_.hitboxBounds[2], posts[n][1], 5)) {
							if (oneal_.frameIndex != 1 && oneal_.frameIndex != 3) {
								oneal_.posX += 3;
							}
							onPost = true;
						} else if (isNear(oneal_.hitboxBounds[2], posts[n][1] - posts[n][3], 5)) {
							onPost = true;
						}
						break;
					case 2:
						if (isNear(oneal_.hitboxBounds[2], posts[n][1], 5)) {
							if (oneal_.frameIndex != 1 && oneal_.frameIndex != 3) {
								oneal_.posX -= 3;
							}
							onPost = true;
						} else if (isNear(oneal_.hitboxBounds[2], posts[n][1] - posts[n][3], 5)) {
							onPost = true;
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	private void checkStepContact() {
		onStep = false;
		for (byte n = 0; n < steps.length; n++) {
			if (oneal_.hitboxBounds[0] < steps[n][0] + steps[n][2] && oneal_.hitboxBounds[1] > steps[n][0]) {
				// Outside states 7 and 9, the bottom snaps to the step surface, 9 px above its y,
				// when within 2 px, which keeps a walker on top.
				if (oneal_.state != 9 && oneal_.state != 7) {
					if (isNear(oneal_.hitboxBounds[2], steps[n][1] - 9, 3)) {
						oneal_.posY = steps[n][1] - 9;
						onStep = true;
					}
					continue;
				}
				// Falling or hit states land within 13 px of the surface or 7 px of the step's y;
				// state 9 then returns to state 0.
				if (isNear(oneal_.hitboxBounds[2], steps[n][1] - 9, 14) || isNear(oneal_.hitboxBounds[2], steps[n][1], 8)) {
					oneal_.posY = steps[n][1] - 9;
					onStep = true;
					if (oneal_.state != 7)
						oneal_.changeState((byte) 0);
				}
			}
		}
		// nothing underfoot: start falling
		if (!onPost && !onStep) {
			// A fall starts only from a finished sequence that is not already falling, climbing or
			// hanging.
			if (oneal_.state != 9 && oneal_.mainState != 4 && oneal_.sequenceDone && oneal_.mainState != 3) {
				oneal_.startJump(0, 15, false);
			}
		}
	}

	private boolean isNear(int first, int second, int tolerance) {
		boolean near = false;
		// The tolerance is exclusive: tolerance 3 accepts differences from 0 to 2.
		if (Math.abs(first - second) < tolerance) {
			near = true;
		}
		return near;
	}

	private void drawRails() {
		int width = barImage.getWidth();

		for (byte n = 0; n < bars.length; n++) {
			// Whole bar tiles, then one right-anchored tile ending at x + width to cover the
			// remainder.
			int count = bars[n][2] / width;

			for (byte tile = 0; tile < count; tile++) {
				canvas.drawImage(barImage, offsetX + bars[n][0] + tile * width, bars[n][1] + offsetY,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			canvas.drawImage(barImage, offsetX + bars[n][0] + bars[n][2], bars[n][1] + offsetY,
					Graphics.RIGHT | Graphics.BOTTOM);

			// The end caps are drawn inside a 14-px clip strip starting 8 px above the bar, and
			// the clip is then restored.
			canvas.setClip(0, bars[n][1] + offsetY - 8, screenWidth, 14);
			canvas.drawImage(wallImages[2], offsetX + bars[n][0] + bars[n][2], bars[n][1] + offsetY - 8,
					Graphics.RIGHT | Graphics.TOP);
			drawImageRegion(wallImages[2], offsetX + bars[n][0], bars[n][1] + offsetY - 8,
					Graphics.RIGHT | Graphics.BOTTOM);
			canvas.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	private void grabBar() {
		if (oneal_.mainState == 0) {
			if (oneal_.state != 8 && oneal_.state != 3) {
				return;
			}
			for (byte n = 0; n < bars.length; n++) {
				// Jumping (states 8 and 3) with the top between 10 px above and 6 px below the bar
				// grabs it (mainState 2), hanging from frame 22's height. There is no early exit,
				// so the last match wins.
				if (oneal_.hitboxBounds[0] <= bars[n][0] + bars[n][2] && oneal_.hitboxBounds[1] >= bars[n][0]
						&& oneal_.hitboxBounds[3] <= bars[n][1] + 6 && oneal_.hitboxBounds[3] >= bars[n][1] - 10) {
					oneal_.mainState = 2;
					oneal_.changeState((byte) 0);
					oneal_.posY = bars[n][1] - 2 + playerFrames[22].getHeight();
					bars[n][3] = 1;
				}
			}
		}
	}

	private void releaseBar() {
		byte bar = -1;
		if (oneal_.mainState == 2) {
			for (byte n = 0; n < bars.length; n++) {
				if (bars[n][3] == 1) {
					bar = n;
					n = 100;
				}
			}
			// let go when moving past either end of the bar
			if (!(oneal_.hitboxBounds[0] >= bars[bar][0] + bars[bar][2] - 3 && oneal_.state == 2)) {
				if (oneal_.hitboxBounds[1] > bars[bar][0] + 3) {
					return;
				}
				if (oneal_.state != 1) {
					return;
				}
			}
			oneal_.mainState = 0;
			oneal_.startJump(0, 15, false);
			bars[bar][3] = 0;
		}
	}

	private void grabStepEdge() {
		if (oneal_.mainState == 0) {
			if (oneal_.state == 8) {
				for (byte n = 0; n < steps.length; n++) {
					// State 8 grabs the right end of an unflipped step: the top must be between 12
					// px above and 3 px below the step's y, and the left edge within 5 px of the
					// end. The player hangs at the end minus 4. State 3 mirrors this on the left
					// end.
					if (oneal_.hitboxBounds[3] >= steps[n][1] - 9 - 3 && oneal_.hitboxBounds[3] <= steps[n][1] + 3
							&& isNear(oneal_.hitboxBounds[0], steps[n][0] + steps[n][2], CLIMB_RANGE) && steps[n][4] != 1) {
						oneal_.mainState = 3;
						oneal_.changeState((byte) 0);
						oneal_.posY = steps[n][1] - 9 + playerFrames[oneal_.frame].getHeight();
						oneal_.posX = steps[n][0] + steps[n][2] - 4;
						steps[n][3] = 1;
						n = 100;
					}
				}
			} else if (oneal_.state == 3) {
				for (byte n = 0; n < steps.length; n++) {
					if (oneal_.hitboxBounds[3] >= steps[n][1] - 9 - 3 && oneal_.hitboxBounds[3] <= steps[n][1] + 3
							&& isNear(oneal_.hitboxBounds[1], steps[n][0], CLIMB_RANGE) && steps[n][4] != 1) {
						oneal_.mainState = 3;
						oneal_.changeState((byte) 0);
						oneal_.posY = steps[n][1] - 9 + playerFrames[oneal_.frame].getHeight();
						oneal_.posX = steps[n][0] + 4 - playerFrames[oneal_.frame].getWidth();
						steps[n][3] = 1;
						n = 100;
					}
				}
			}
		}
	}

	private void climbUp() {
		byte n;
		for (n = 0; n < steps.length; n++) {
			if (steps[n][3] == 1) {
				oneal_.mainState = 0;
				oneal_.changeState((byte) 11);
				oneal_.posY = steps[n][1] - 9;
				steps[n][3] = 0;
				n = 100;
				System.out.println("kkkkkkkk11111111111111111111111");
			}
		}
		// n ends at steps.length when no step is flagged, or past 100 after a climb, so posts are
		// tried only when no step was held.
		if (n < 100) {
			for (byte p = 0; p < posts.length; p++) {
				if (posts[p][2] == 1) {
					oneal_.mainState = 0;
					oneal_.changeState((byte) 11);
					oneal_.posY = posts[p][1] - posts[p][3];
					if (oneal_.facing == FACING_LEFT) {
						oneal_.posX -= 4;
					} else {
						oneal_.posX += 4;
					}
					posts[p][2] = 0;
					p = 100;
					System.out.println("kkkkkkkkkk222222222222222222222222");
				}
			}
		}
	}

	private void checkEnemyAttacks() {
		for (byte n = 0; n < enemies.length; n++) {
			if (enemies[n].health > 0 && enemies[n].visible == 1) {
				// Each attacking enemy costs one frameCounter per update, so two attackers drain
				// it twice as fast; reaching 0 enters state 7 with chance 50.
				if (enemies[n].currentState == 3 && oneal_.frameCounter > 0 && oneal_.state != 7) {
					oneal_.frameCounter--;
					if (oneal_.frameCounter <= 0) {
						oneal_.mainState = 0;
						oneal_.state = 7;
						oneal_.active = 1;
						oneal_.chance = 50;
					}
				}
			}
		}
	}

	public void placePlayer() {
		Curtain data = new Curtain();
		// The start row holds x, bottom y, mainState and state.
		int[] start = data.playerStarts[world][stage];
		exitPoint = new int[2];
		exitPoint = data.exitPoints[world][stage];
		oneal_.posX = start[0];
		oneal_.posY = start[1];
		oneal_.mainState = (byte) start[2];
		oneal_.state = (byte) start[3];
		oneal_.active = 1;
		// Facing is set only on a world's first stage, toward the middle: x above 88 faces left.
		// Later stages keep the previous facing.
		if (stage == 0) {
			if (oneal_.posX > 88) {
				oneal_.facing = FACING_LEFT;
			} else {
				oneal_.facing = FACING_RIGHT;
			}
		}
		System.out.println("yyyyyyyyyyyy===" + oneal_.posY);
		System.gc();
	}

	private void drawLetterbox() {
		if (oneal_.frameCounter <= 0 && oneal_.chance >= 0) {
			canvas.setColor(0);
			// During the death count, the bars are 54 + (50 - chance) px tall: 54 at chance 50 and
			// 104 at chance 0, with a line drawn on each bar edge.
			canvas.fillRect(0, 0, screenWidth, 54 + (50 - oneal_.chance));
			canvas.fillRect(0, screenHeight - (54 + (50 - oneal_.chance)), screenWidth, screenHeight >> 1);
			canvas.setColor(16712708);
			canvas.drawLine(0, 104 - oneal_.chance, screenWidth, 104 - oneal_.chance);
			canvas.drawLine(0, screenHeight - (104 - oneal_.chance), screenWidth, screenHeight - (104 - oneal_.chance));
		}
	}

	private void drawAimLine() {
		if (oneal_.state == 0 && oneal_.toolMode == 2) {
			aimBlink++;
			if (aimBlink >= 10000) {
				aimBlink = 0;
			}
			// Tracing here also rewrites aimHit through isBlocked, so damageEnemy and triggerMines
			// act on what the last painted ray reached.
			int[] direction = aimDirection();
			int[] origin = aimOrigin();
			aimEnd = traceRay(origin, direction, 60);
			if (aimBlink % 2 != 0) {
				canvas.setColor(16711680);
			} else {
				canvas.setColor(10224644);
			}
			canvas.drawLine(origin[0] + offsetX, origin[1], aimEnd[0] + offsetX, aimEnd[1]);
		}
	}

	private int[] aimOrigin() {
		// Muzzle offsets per variant, as x from the left edge and y above the bottom. Facing left
		// uses the left edge without the x offset: variant 0 facing right starts at left + 32,
		// bottom - 30.
		int[][] muzzleOffsets = new int[][] { { 32, 30 }, { 30, 36 }, { 30, 16 } };
		int[] origin = new int[] { -1, -1 };
		if (oneal_.facing == FACING_LEFT) {
			origin[0] = oneal_.hitboxBounds[0];
			origin[1] = oneal_.hitboxBounds[2] - muzzleOffsets[oneal_.variant][1];
		} else {
			origin[0] = oneal_.hitboxBounds[0] + muzzleOffsets[oneal_.variant][0];
			origin[1] = oneal_.hitboxBounds[2] - muzzleOffsets[oneal_.variant][1];
		}
		return origin;
	}

	private int[] traceRay(int[] start, int[] direction, int maxSteps) {
		int[] point = new int[2];
		boolean hit = false;
		point[0] = start[0];
		point[1] = start[1];
		// Moves one unit of direction per step and stops on the first blocked point or after
		// maxSteps: direction (1, -1) with 60 steps reaches at most 60 px right and 60 px up.
		for (int n = maxSteps; n != 0 && !hit; n--) {
			hit = isBlocked(point, true);
			if (!hit) {
				point[0] += direction[0];
				point[1] += direction[1];
			}
		}
		return point;
	}

	private int[] aimDirection() {
		int dx = 0;
		int dy = 0;
		int[] direction = new int[2];
		// Variant 0 aims level, 1 aims up (dy -1, y grows downward) and 2 aims down.
		switch (oneal_.variant) {
		case 0:
			if (oneal_.facing == FACING_LEFT) {
				dx = -1;
			} else {
				dx = 1;
			}
			dy = 0;
			break;
		case 1:
			if (oneal_.facing == FACING_LEFT) {
				dx = -1;
			} else {
				dx = 1;
			}
			dy = -1;
			break;
		case 2:
			if (oneal_.facing == FACING_LEFT) {
				dx = -1;
			} else {
				dx = 1;
			}
			dy = 1;
			break;
		default:
			break;
		}
		direction[0] = dx;
		direction[1] = dy;
		return direction;
	}

	private boolean isBlocked(int[] point, boolean checkTargets) {
		// Checks posts, then steps, then, with checkTargets, enemies and then mines; the first hit
		// wins. aimHit is left unchanged when nothing blocks.
		boolean blocked = false;
		int postWidth = 30;
		int stepHeight = stepImage.getHeight();
		int mineHeight = 5;
		int mineWidth = 7;
		// A post blocks points from its x to 29 px right of it, between its top and its bottom.
		for (byte n = 0; n < posts.length && !blocked; n++) {
			if (point[0] >= posts[n][0] && isNear(point[0], posts[n][0], postWidth)
					&& point[1] >= posts[n][1] - posts[n][3] && point[1] <= posts[n][1]) {
				blocked = true;
				aimHit[0] = -1;
			}
		}
		for (byte n = 0; n < steps.length && !blocked; n++) {
			// A step blocks points over its span, from its y up to just under one step-image
			// height above it.
			if (point[0] >= steps[n][0] && point[0] <= steps[n][0] + steps[n][2] && point[1] <= steps[n][1]
					&& isNear(point[1], steps[n][1], stepHeight)) {
				blocked = true;
				aimHit[0] = -1;
			}
		}
		for (byte n = 0; n < enemies.length && !blocked && checkTargets; n++) {
			if (point[0] >= enemies[n].positionX
					&& point[0] <= enemies[n].positionX + enemyFrames[enemies[n].frame].getWidth()
					&& point[1] <= enemies[n].bottomY
					&& point[1] >= enemies[n].bottomY - enemyFrames[enemies[n].frame].getHeight()) {
				blocked = true;
				aimHit[0] = 1;
				aimHit[1] = n;
			}
		}
		for (byte n = 0; n < mines.length && !blocked && checkTargets; n++) {
			if (mines[n][2] != -1 && point[0] >= mines[n][0] && point[0] <= mines[n][0] + mineWidth
					&& point[1] >= mines[n][1] - mineHeight && point[1] <= mines[n][1]) {
				blocked = true;
				aimHit[0] = 2;
				aimHit[1] = n;
			}
		}
		return blocked;
	}

	/**
	 * Applies only on frame 1 of firing state 4, so once per shot. health at 0 or below knocks
	 * the enemy into state 4.
	 */
	private void damageEnemy() {
		if (oneal_.mainState == 0 && oneal_.state == 4 && oneal_.frameIndex == 1 && aimHit[0] == 1) {
			// aimHit[1] is the enemy index recorded by the last traced ray.
			enemies[aimHit[1]].health--;
			if (enemies[aimHit[1]].health <= 0) {
				enemies[aimHit[1]].currentState = 4;
				enemies[aimHit[1]].visible = 1;
			}
		}
	}

	private void drawGliders() {
		for (byte n = 0; n < gliders.length; n++) {
			// Drawn while x lies between -10 and four screen widths, so retired gliders at -10000
			// are skipped.
			if (gliders[n][0] > -10 && gliders[n][0] < screenWidth << 2) {
				canvas.drawImage(gliderImage, gliders[n][0] + offsetX, gliders[n][1], Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	private void updateGliders() {
		for (byte n = 0; n < gliders.length; n++) {
			if (gliders[n][2] != -1) {
				gliders[n][0] += gliders[n][3];
				gliders[n][1] += gliders[n][4];
				// On the single update when x comes within one step below column 5, the rider is
				// launched, the vertical step becomes -(dy + 5) (2 becomes -7), and the x step
				// grows by 3. With column 5 at 300 and an x step of 4, x 297 triggers.
				if (gliders[n][0] < gliders[n][5] && isNear(gliders[n][0], gliders[n][5], gliders[n][3])) {
					oneal_.startJump(1, 15, false);
					gliders[n][4] = -(gliders[n][4] + 5);
					gliders[n][3] += 3;
				} else if (gliders[n][0] < gliders[n][5]) {
					// Before launch, a rider (mainState 6) is carried 6 px right of the glider at
					// its bottom y.
					if (oneal_.mainState == 6) {
						oneal_.posX = gliders[n][0] + 6;
						oneal_.posY = gliders[n][1];
					}
				}
				// A glider is retired once it is two screen widths right of the camera.
				if (gliders[n][0] + offsetX >= 2 * screenWidth) {
					gliders[n][2] = -1;
					gliders[n][0] = -10000;
				}
				// Any live enemy overlapping the glider is knocked into state 5.
				for (byte e = 0; e < enemies.length; e++) {
					if (enemies[e].positionX <= gliders[n][0] + gliderImage.getWidth()
							&& enemies[e].positionX + enemyFrames[enemies[e].frame].getWidth() >= gliders[n][0]
							&& enemies[e].bottomY >= gliders[n][1] - gliderImage.getHeight()
							&& enemies[e].bottomY - enemyFrames[enemies[e].frame].getHeight() <= gliders[n][1]
							&& enemies[e].health > 0) {
						if (enemies[e].currentState != 5) {
							enemies[e].currentState = 5;
						}
					}
				}
			}
		}
	}

	private void boardGlider() {
		if (oneal_.mainState == 0) {
			if (oneal_.state != 8 && oneal_.state != 3) {
				return;
			}
			for (byte n = 0; n < gliders.length; n++) {
				// Jumping (states 8 and 3) into a glider's box boards it: mainState 6, facing
				// right, and column 2 set to 0.
				if (oneal_.hitboxBounds[0] <= gliders[n][0] + gliderImage.getWidth()
						&& oneal_.hitboxBounds[1] >= gliders[n][0] && oneal_.hitboxBounds[3] <= gliders[n][1]
						&& oneal_.hitboxBounds[2] >= gliders[n][1] - gliderImage.getHeight()) {
					oneal_.mainState = 6;
					oneal_.state = 0;
					oneal_.facing = FACING_RIGHT;
					gliders[n][2] = 0;
				}
			}
		}
	}

	private void updateBanner() {
		if (curtain[1] != 0) {
			if (curtain[1] == -1) {
				curtain[0] -= 2;
			} else {
				curtain[0] += 2;
			}
			// Stops growing at (BANNER_MARGIN + screenWidth) >> 2, which is 50 on a 176-px screen,
			// reached after 25 updates, and stops shrinking at 0.
			if (curtain[0] <= 0 || curtain[0] >= (BANNER_MARGIN + screenWidth) >> 2) {
				curtain[1] = 0;
			}
		}
	}

	private void drawBanner() {
		if (curtain[0] != 0) {
			canvas.setColor(0);
			canvas.fillRect(0, 0, screenWidth, curtain[0]);
			canvas.fillRect(0, screenHeight - curtain[0], screenWidth, curtain[0]);
			canvas.setColor(16318978);
			canvas.drawLine(0, curtain[0], screenWidth, curtain[0]);
			canvas.drawLine(0, screenHeight - curtain[0], screenWidth, screenHeight - curtain[0]);
		}
		// Text shows only with the bars fully open and a dialog line selected.
		if (dialogIndex >= 0 && curtain[1] == 0 && curtain[0] != 0) {
			// odd lines belong to the captain at the top, even lines to the player at the bottom
			int[][] textPositions = new int[][] { { playerPortrait.getWidth() + 1, screenHeight - curtain[0] + 1 },
					{ captainPortrait.getWidth() + 1, 1 } };
			byte line = dialogIndex;
			canvas.drawImage(captainPortrait, 0, 0, Graphics.TOP | Graphics.LEFT);
			canvas.drawImage(playerPortrait, 0, screenHeight - curtain[0], Graphics.TOP | Graphics.LEFT);
			canvas.setColor(581350);
			canvas.setFont(font);
			// Two passes draw the current line and then the one before it, so both speakers stay
			// visible; at index 0 only one line is drawn. Each string of a line sits 16 px below
			// the previous one.
			for (byte pass = 0; pass < 2; pass++) {
				for (byte n = 0; n < dialogs[line].length; n++) {
					canvas.drawString(dialogs[line][n], textPositions[line % 2][0], textPositions[line % 2][1] + n * 16,
							Graphics.TOP | Graphics.LEFT);
				}
				if (dialogIndex == 0) {
					pass = 100;
				} else {
					line--;
				}
			}
			// The prompt is centred and bottom-anchored on the lower bar's top edge.
			canvas.setColor(16756224);
			canvas.drawString("按 * 继续!", screenWidth >> 1, screenHeight - curtain[0] + 1,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	private void updateMines() {
		for (byte n = 0; n < mines.length; n++) {
			if (mines[n][2] != -1) {
				mines[n][3]++;
				// The blink counter cycles from 0 to 7.
				if (mines[n][3] >= 8) {
					mines[n][3] = 0;
				}
			}
		}
	}

	private void drawMines() {
		for (byte n = 0; n < mines.length; n++) {
			if (mines[n][2] != -1) {
				canvas.drawImage(mineImages[2], mines[n][0] + offsetX, mines[n][1], Graphics.LEFT | Graphics.BOTTOM);
				int light;
				// Light image 0 shows for counts 0 to 3 and image 1 for counts 4 to 7, four
				// updates each.
				if (mines[n][3] <= 3) {
					light = 0;
				} else {
					light = 1;
				}
				canvas.drawImage(mineImages[light], mines[n][0] + 1 + offsetX, mines[n][1] - 1 + offsetY,
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}

	private void triggerMines() {
		int height = 2;
		int width = 2;
		for (byte n = 0; n < mines.length; n++) {
			boolean shot = false;
			boolean stepped = false;
			if (mines[n][2] != -1) {
				// Touching a 2-by-2 px area at the mine's lower-left sets it off.
				if (oneal_.hitboxBounds[0] <= mines[n][0] + width && oneal_.hitboxBounds[1] >= mines[n][0]
						&& oneal_.hitboxBounds[2] >= mines[n][1] - height && oneal_.hitboxBounds[3] <= mines[n][1]) {
					stepped = true;
				} else if (oneal_.toolMode == 2 && aimHit[0] == 2) {
					if (oneal_.state == 4 && aimHit[1] == n) {
						shot = true;
					}
				}
				if (stepped) {
					mines[n][2] = -1;
					shoot(mines[n][0] - 5, mines[n][1]);
				}
				if (shot) {
					mines[n][2] = -1;
					shoot(mines[n][0] - 5, mines[n][1]);
				}
			}
		}
	}

	private byte findFreeShot() {
		// Returns the first slot with age 0, or slot 0 when all four are busy, overwriting that
		// explosion.
		byte free = 0;
		for (byte i = 0; i < explosions.length; i++) {
			if (explosions[i][2] == 0) {
				free = i;
				i = 100;
			}
		}
		return free;
	}

	private void updateShots() {
		for (byte i = 0; i < explosions.length; i++) {
			if (explosions[i][2] != 0) {
				// Ages run from 1 to 6; at 7 the slot is freed.
				explosions[i][2]++;
				if (explosions[i][2] >= 7)
					explosions[i][2] = 0;
			}
		}
	}

	private void checkShotHits() {
		int blastWidth = 30;
		int blastHeight = 24;
		int postWidth = 30;
		int mineHeight = 5;
		int mineWidth = 7;
		int[] area = new int[4];
		for (byte n = 0; n < explosions.length; n++) {
			if (explosions[n][2] != 0) {
				// The blast is 30 px wide and 24 px tall, with its bottom-left at the explosion
				// point.
				area[0] = explosions[n][0];
				area[1] = explosions[n][0] + blastWidth;
				area[2] = explosions[n][1];
				area[3] = explosions[n][1] - blastHeight;
				// Hurts the player, whose box is narrowed by 5 px on the left, unless already in
				// state 7, so a blast costs at most one hit.
				if (oneal_.state != 7 && overlaps(oneal_.hitboxBounds[0] + 5, oneal_.hitboxBounds[1],
						oneal_.hitboxBounds[2], oneal_.hitboxBounds[3], area[0] + 5, area[1], area[2], area[3])) {
					oneal_.mainState = 0;
					oneal_.frameCounter--;
					oneal_.state = 7;
					oneal_.active = 1;
					oneal_.chance = 50;
				}

				// Live enemies in a box widened 15 px left and 10 px right are knocked into state
				// 4 with health 0.
				for (byte e = 0; e < enemies.length; e++) {
					if (enemies[e].health > 0 && enemies[e].currentState != 4 && enemies[e].currentState != 5
							&& enemies[e].visible == 1
							&& overlaps(enemies[e].positionX,
									enemies[e].positionX + enemyFrames[enemies[e].frame].getWidth(), enemies[e].bottomY,
									enemies[e].bottomY - enemyFrames[enemies[e].frame].getHeight(), area[0] - 15,
									area[1] + 10, area[2], area[3])) {
						enemies[e].currentState = 4;
						enemies[e].visible = 1;
						enemies[e].health = 0;
					}
				}
				// Posts in the widened area are moved to -10000, which culls and skips them from
				// then on.
				for (byte p = 0; p < posts.length; p++) {
					if (posts[p][0] >= 0 && overlaps(posts[p][0], posts[p][0] + postWidth, posts[p][1],
							posts[p][1] - posts[p][3], area[0] - 10, area[1] + 8, area[2] + 5, area[3])) {
						posts[p][0] = -10000;
						posts[p][1] = -10000;
					}
				}
				// Mines caught in the blast set each other off, each starting a new explosion at x
				// - 15.
				for (byte m = 0; m < mines.length; m++) {
					if (mines[m][2] != -1 && overlaps(mines[m][0], mines[m][0] + mineWidth, mines[m][1],
							mines[m][1] - mineHeight, area[0] - 8, area[1] + 8, area[2], area[3])) {
						mines[m][2] = -1;
						shoot(mines[m][0] - 15, mines[m][1]);
						System.out.println("tttttttttttbbbbbbbbbbbbooooooommmmbb");
					}
				}
			}
		}
	}

	private void shoot(int x, int y) {
		byte slot = findFreeShot();
		explosions[slot][0] = x;
		explosions[slot][1] = y;
		explosions[slot][2] = 1;
	}

	private void drawShots() {
		int frame = 0;
		for (byte n = 0; n < explosions.length; n++) {
			if (explosions[n][2] != 0) {
				// Age 1 or 2 shows frame 0, age 3 frame 1, and ages 4 to 6 frame 2.
				if (explosions[n][2] <= 2) {
					frame = 0;
				} else if (explosions[n][2] <= 3 && explosions[n][2] <= 4) {
					frame = 1;
				} else if (explosions[n][2] >= 4 && explosions[n][2] <= 6) {
					frame = 2;
				}
				canvas.drawImage(bombImages[frame], explosions[n][0] + offsetX, explosions[n][1] + offsetY,
						Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	private void drawItems() {
		if (oneal_.toolMode == 1 && oneal_.state == 0 && oneal_.mainState == 0) {
			int side;
			if (oneal_.facing == FACING_RIGHT) {
				side = 0;
			} else {
				side = 1;
			}
			// The held mine is drawn at the player's top, 23 px further right when facing left.
			canvas.drawImage(handMineImage, oneal_.hitboxBounds[0] + side * 23 + offsetX, oneal_.hitboxBounds[3],
					Graphics.TOP | Graphics.LEFT);
		}
		for (byte n = 0; n < minePickups.length; n++) {
			if (minePickups[n][0] > 0) {
				canvas.drawImage(handMineImage, minePickups[n][0] + offsetX, minePickups[n][1],
						Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	private void collectItems() {
		for (byte n = 0; n < minePickups.length; n++) {
			if (minePickups[n][0] > 0 && overlaps(oneal_.hitboxBounds[0], oneal_.hitboxBounds[1],
					oneal_.hitboxBounds[2], oneal_.hitboxBounds[3], minePickups[n][0], minePickups[n][0] + 6,
					minePickups[n][1], minePickups[n][1] - 6)) {
				// A 6-by-6 px pickup sets landed, the flag key 10 needs for toolMode 1, and is
				// moved to -1000.
				oneal_.landed = true;
				minePickups[n][0] = -1000;
				minePickups[n][1] = -1000;
			}
		}
	}

	private void computeAimPath() {
		int stepY = 1;
		boolean hit = false;
		boolean grounded = false;
		// Starts at the front foot of the player's top edge, then steps up to 35 px diagonally
		// forward and down, then straight down until blocked or at the screen height. Only posts
		// and steps stop it, since targets are not checked.
		if (oneal_.toolMode == 1 && oneal_.state == 0 && oneal_.mainState == 0) {
			int stepX;
			if (oneal_.facing == FACING_LEFT) {
				aimPoint[0] = oneal_.hitboxBounds[0];
				aimPoint[1] = oneal_.hitboxBounds[3];
				stepX = -1;
			} else {
				aimPoint[0] = oneal_.hitboxBounds[1];
				aimPoint[1] = oneal_.hitboxBounds[3];
				stepX = 1;
			}
			// diagonal throw first, then drop straight down
			for (byte n = 0; n < 35 && !hit; n++) {
				hit = isBlocked(aimPoint, false);
				if (!hit) {
					aimPoint[0] += stepX;
					aimPoint[1] += stepY;
				}
			}
			while (!hit && !grounded && aimPoint[1] < screenHeight) {
				grounded = isBlocked(aimPoint, false);
				if (!grounded) {
					aimPoint[1] += stepY;
				}
			}
		}
	}

	private void drawAimMarker() {
		if (oneal_.toolMode == 1 && oneal_.state == 0 && oneal_.mainState == 0) {
			canvas.drawImage(aimImage, aimPoint[0] + offsetX, aimPoint[1], Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private void depositItem() {
		// On frame 3 of the throw (state 6), an explosion starts at aimPoint and the player
		// returns to toolMode 0 and state 0.
		if (oneal_.toolMode == 1 && oneal_.state == 6 && oneal_.mainState == 0 && oneal_.frameIndex == 3) {
			shoot(aimPoint[0], aimPoint[1]);
			oneal_.toolMode = 0;
			oneal_.state = 0;
		}
	}

	// rectangles given as left, right, bottom, top
	private boolean overlaps(int left1, int right1, int bottom1, int top1, int left2, int right2, int bottom2,
			int top2) {
		boolean overlap = false;
		// Edges are inclusive and y grows downward: boxes 0 to 10 and 10 to 20 wide, both between
		// y 5 and y 15, overlap at x 10.
		if (left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2) {
			overlap = true;
		}
		return overlap;
	}

	private void checkHazards() {
		boolean clear = true;
		// Standing in mainState 0, a barrier pushes jumpers 4 px back and starts a fall, and
		// pushes walkers 3 px back.
		if (oneal_.mainState == 0) {
			for (byte n = 0; n < barriers.length; n++) {
				if (overlaps(oneal_.hitboxBounds[0], oneal_.hitboxBounds[1], oneal_.hitboxBounds[2],
						oneal_.hitboxBounds[3], barriers[n][0], barriers[n][0] + barriers[n][2], barriers[n][1],
						barriers[n][1] - barriers[n][3])) {
					if (oneal_.state == 8) {
						oneal_.posX += 4;
						oneal_.startJump(0, 15, false);
					} else if (oneal_.state == 3) {
						oneal_.posX -= 4;
						oneal_.startJump(0, 15, false);
					} else if (oneal_.state == 1) {
						System.out.println("kkkkkkkkkkllllllllllllleeeeeeeeeffffffffftttt");
						oneal_.posX += 3;
					} else if (oneal_.state == 2) {
						System.out.println("kkkkkRRRRRRRRRRRRRRRRRRRReeeeeeeeffffffffftttt");
						oneal_.posX -= 3;
					}
				}
			}
		} else if (oneal_.mainState == 1) {
			for (byte n = 0; n < barriers.length && clear; n++) {
				if (overlaps(oneal_.hitboxBounds[0], oneal_.hitboxBounds[1], oneal_.hitboxBounds[2],
						oneal_.hitboxBounds[3], barriers[n][0], barriers[n][0] + barriers[n][2], barriers[n][1] + 30,
						barriers[n][1] - barriers[n][3] + 30)) {
					clear = false;
				}
			}
		}
		canClimb = clear;
	}

	private void checkColumnHit() {
		// A fall (state 9) without isStrong that touches a pole's 2-px centre line bounces off,
		// ending 7 px left of the pole when facing left and 14 px when facing right.
		if (oneal_.mainState == 0 && oneal_.state == 9 && !oneal_.isStrong) {
			byte[] offsets = new byte[] { 7, 14 };
			for (byte n = 0; n < poles.length; n++) {
				if (overlaps(oneal_.hitboxBounds[0], oneal_.hitboxBounds[1], oneal_.hitboxBounds[2],
						oneal_.hitboxBounds[3], poles[n][0] - 1, poles[n][0] + 1, poles[n][1],
						poles[n][1] - poles[n][2])) {
					oneal_.startJump(0, 15, true);
					oneal_.posX = poles[n][0] - offsets[oneal_.facing];
					n = 100;
				}
			}
		}
	}

	private void drawColumns() {
		int height = poleImage.getHeight();
		for (byte n = 0; n < poles.length; n++) {
			// Whole pole tiles stack up from the bottom, and a top-anchored tile covers the
			// remainder.
			int count = poles[n][2] / height;
			int x = offsetX + poles[n][0];
			for (byte tile = 0; tile < count; tile++) {
				canvas.drawImage(poleImage, x, poles[n][1] + offsetY - tile * height, Graphics.LEFT | Graphics.BOTTOM);
			}
			canvas.drawImage(poleImage, x, poles[n][1] + offsetY - poles[n][2], Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawHud() {
		int icon = 0;
		// Icon 0 shows while toolMode is 1, and icon 1 otherwise.
		if (oneal_.toolMode != 1) {
			icon = 1;
		}
		canvas.setColor(0);
		// A 34-px HUD strip sits 5 px above the bottom edge, with the subtitle centred in it.
		canvas.fillRect(0, screenHeight - 35 - 5, screenWidth, 34);
		canvas.setColor(6923121);
		canvas.drawRect(0, screenHeight - 35 - 5, screenWidth, 33);
		canvas.drawImage(playerPortrait, 2, screenHeight - 2 - 5, Graphics.BOTTOM | Graphics.LEFT);
		canvas.setColor(6923121);

		canvas.drawRect(screenWidth - 1 - 37, screenHeight - 2 - 30 - 5, 37, 30);
		canvas.drawImage(weaponIcons[icon], screenWidth - 2, screenHeight - 2 - 5, Graphics.BOTTOM | Graphics.RIGHT);
		canvas.drawImage(hudLineImage, playerPortrait.getWidth() + 2 + 5, screenHeight - 2 - 12 - 5,
				Graphics.BOTTOM | Graphics.LEFT);

		canvas.drawImage(hudLineImage, screenWidth - 1 - 5 - 37, screenHeight - 2 - 12 - 5,
				Graphics.BOTTOM | Graphics.RIGHT);

		canvas.drawString(worldSubtitle, (screenWidth >> 1) - 3, screenHeight - 2 - 15 - 4,
				Graphics.HCENTER | Graphics.BOTTOM);
	}

	private void drawGoal() {
		// The goal image shows only on the world's last stage, right-anchored at the exit point.
		if (stage == stageCount - 1) {
			canvas.drawImage(computerImage, exitPoint[0] + offsetX, exitPoint[1], Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	private void loadSubtitles(int index) {
		Curtain data = new Curtain();
		// The dialog set is taken by reference from the Curtain table.
		dialogs = new String[data.dialogs[index].length][];
		dialogs = data.dialogs[index];
		System.gc();
		Thread.yield();
	}

	private void updateFlags() {
		boolean defeated = false;
		boolean attacking = false;
		// The scan stops once both flags are found. Each flag is true only on step 1 of the
		// enemy's state, so it lasts one update per sequence.
		for (byte n = 0; n < enemies.length && !(defeated && attacking); n++) {
			if (enemies[n].currentState == 4) {
				if (enemies[n].step == 1) {
					defeated = true;
				}
			} else if (enemies[n].currentState == 3 && enemies[n].step == 1) {
				attacking = true;
			}
		}
		enemyDefeated = defeated;
		enemyAttacking = attacking;
		// During the death count, which lowers chance by one per update, hurtFlash is true only
		// for the update where chance is 48.
		if (oneal_.state == 7 && oneal_.chance == 48) {
			hurtFlash = true;
		} else {
			hurtFlash = false;
		}
	}

	// draws the image mirrored horizontally
	protected void drawImageRegion(Image image, int x, int y, int anchor) {
		canvas.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
	}
}
