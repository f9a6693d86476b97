/**
 * Drives a sprite's animation and movement as a two-level state machine: mainState picks a group
 * in animTable and state picks a frame sequence within it. changeState or enterState starts a
 * sequence, and advanceFrame is then called once per tick. When it takes a new frame, it applies
 * that state's movement to posX and posY. applyStateRules and startJump rewrite entries of
 * animTable in place, so later sequences read the changed table. At the end of a sequence,
 * checkSequenceEnd can chain into a jump, and updateBounds derives a box from the current
 * position.
 */
public class PlayerController {
	public byte mainState;

	public final byte idleState = 0;
	public final byte walkState = 1;
	public final byte runState = 2;
	public final byte jumpState = 3;
	public final byte fallState = 4;
	public final byte hitState = 5;
	public final byte deadState = 6;

	public final byte subIdle = 0;
	public final byte subWalk = 1;
	public final byte subRun = 2;
	public final byte subJump = 3;
	public final byte subFall = 4;
	public final byte subHit = 5;
	public final byte subDead = 6;
	public final byte subAttack = 7;
	public final byte subGuard = 8;
	public final byte subSpecial = 9;
	public final byte subBlock = 10;
	public final byte subRecover = 11;

	public byte toolMode = 0;
	public byte variant = 0;

	public byte jumpX;
	public byte jumpY;

	public byte facing = 1;
	public byte active;
	public int altitude;
	public boolean isStrong = false;

	public final byte dirNone = 0;
	public final byte dirUp = 1;
	public final byte dirDown = 2;
	public final byte dirLeft = 3;
	public final byte dirRight = 4;
	
	public final byte typeA=0;
	public final byte typeB=1;
	public final byte typeC=2;
	public final byte typeNone=0;
	public final byte typeD=1;
	public final byte typeE=2;
	public final byte kindZero = typeNone;
	public final byte kindOne = typeNone;
	public final byte phaseZero = dirNone;
	public final byte phaseOne = dirUp;
 
	byte hitCount = 0;
	public boolean guarding = false;
	private byte guardValue = 3;

	 boolean stunned = false;
	 int stunTimer;

	public byte moveType;
	public byte lastMove;
	public final byte frameZero = typeA;
	public final byte frameOne = typeB;
	public int screenX;
	public int posY;
	public int velocity;
	public int posX;
	public int timer;
	public int shootTimer;
	public int hp;
	public int maxHp;
	public int energy;
	public byte state;
	public int frameLength;
	public byte speed;
	public int frameCounter = 1;
	public byte animSpeed;
	public byte repeatCount = 1;
	public byte hitbox;
	public byte chance = 50;
	public byte target = -1;
	public byte step = 1;
	public byte comboCount = 0;
	public int score = 0;
	public int level = 0;
	public boolean invincible;
	public byte frame;
	public byte frameIndex;
	public int frameTick;
	public byte frameRate = 1;
	private byte[][] guardFrames;
	boolean guardToggle = false;
	public byte cooldown = typeB - typeB;
	private byte[][] attackFrames;
	private byte[][] hurtFrames;
	public boolean landed;
	public boolean sequenceDone = true;
	private byte[] comboTable;
	byte[][][] animTable;

	public PlayerController() {
		guardFrames = new byte[][] { { 6, 7 }, { 8, 9 } };
		attackFrames = new byte[][] { { 6, 6, 6 }, { 19, 19, 19 },
				{ 10, 12, 14 } };
		hurtFrames = new byte[][] { { 10, 13, 13 }, { 12, 11, 11 },
				{ 14, 15, 15 } };
		// Vertical offsets read at the already-incremented frameIndex, so a sequence of n frames
		// uses entries 1..n; for the 8-frame sequence of state 8 they sum to -18+0+18+0 = 0.
		comboTable = new byte[] { 0, -6, -6, -6, 0, 6, 6, 6, 0 };
		// Indexed [mainState][state]; the empty rows in group 0 are filled by applyStateRules
		// before they are played, and startJump rewrites the first frame at [0][9].
		animTable = new byte[][][] {
				{ { 6 }, new byte[0], new byte[0], { 16, 17, 17, 17, 17 },
						new byte[0], { 26, 26, 26, 27, 27, 27, 27 },
						{ 19, 20, 20, 20, 20 },
						{ 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
								2, 2, 2, 2, 2, 2, 2, 2, 2 },
						{ 16, 17, 17, 17, 18, 18, 18, 16 }, { 17 },
						new byte[] { 25, 30, 6 }, { 4, 31, 6 } },
				{ { 30 }, { 31, 31, 32, 32 }, { 30, 31, 31, 31, 32, 32 } },
				{ { 21 }, { 22, 23 }, { 22, 23 } }, { { 0 } },
				{ { 24 }, { 25, 24 }, { 25, 24 }, { 29, 29, 29 },
						new byte[] { 4, 6, 24 } }, { { 28 } }, { { 5 } } };
		frameCounter = 1;
		step = 1;
	}
	
	/**
	 * Puts the counters back to their constructor values; speed keeps only the low byte of i.
	 */
	public void reset(int i) {
		speed = (byte) i;
		frameCounter = 1;
		step = 1;
		chance = 50;
	}
	
	/**
	 * Entering the same state again is ignored, so a running sequence is not restarted, while a
	 * new one shows its first frame at once.
	 */
	public void changeState(byte b) {
		if (b != state) {
			enterState(b);
			advanceFrame();
		}
	}
	
	public void enterState(byte b) {
		state = b;
		frameIndex = 0;
		frameTick = 0;
		// Must run before frameLength is computed, because it may swap the sequence being
		// measured: state 4 of group 0 starts empty and becomes a 3-frame hurt sequence, so with
		// frameRate 1 frameLength is 3.
		applyStateRules();
		System.out.println("main_state==" + mainState);
		System.out.println("state==" + state);
		frameLength = frameRate * animTable[mainState][state].length;
	}
	
	public void advanceFrame() {
		// A frame is taken only when frameTick is 0, so each frame lasts frameRate calls, and
		// frameIndex wraps to 0 so the sequence loops.
		if (frameTick == 0) {
			if (frameIndex >= animTable[mainState][state].length) {
				frameIndex = 0;
			}
			frame = animTable[mainState][state][frameIndex];
			frameIndex++;
			applyStateMovement();
		}
		frameTick++;
		if (frameTick >= frameRate) {
			frameTick = 0;
		}
		if (!sequenceDone) {
			checkSequenceEnd();
		}
		applyDrift();
	}
	
	private void applyStateMovement() {
		switch (mainState) {
		case idleState:
			switch (state) {
			case idleState:
				// toolMode and variant must both be within 0..2. While guarding, frame 3 replaces
				// the attack frame.
				frame = attackFrames[toolMode][variant];
				if (guarding) { frame = guardValue; }
				break;
			case walkState:
				posX -= 3;
				break;
			case runState:
				posX += 3;
				break;
			case jumpState:
				posY += comboTable[frameIndex];
				posX += 4;
				break;
			case subGuard:
				posY += comboTable[frameIndex];
				posX -= 4;
				break;
			case subSpecial:
				hitCount=(byte) (hitCount+phaseOne);
				posX += jumpX;
				posY += jumpY;
				break;
			}
			break;
		case walkState:
			switch (state) {
			case walkState:
				// frameIndex is already incremented, so in the 4-frame walk sequence only the 2nd
				// and 4th frames move, 6 pixels per pass.
				if (frameIndex == 1 || frameIndex == 3) { break; }
				posX = (posX - 3);
				break;
			case runState:
				if (frameIndex == 1 || frameIndex == 3) { break; }
				posX = (posX + 3);
				break;
			}
			break;
			case runState:
				switch (state) {
				case walkState:
	
					posX = (posX - 3);
					break;
				case runState:
	
					posX = (posX + 3);
					break;
				}
				break;
			case jumpState:
				switch (state) {
				case subRecover:
					posX = (posX + 3);
					break;
				}
				break;
			case fallState:
				switch (state) {
				case walkState:
	
					posY = (posY - 3);
					break;
				case runState:
	
					posY = (posY + 3);
					break;
				}
				break;
			case hitState:
				posY = (posY + 3);
				break;
		}
	}
	
	private void applyStateRules() {
		if (mainState == idleState) {
			if (state == subFall) {
				animTable[mainState][state] = null;
				// variant picks the hurt sequence and must be 0..2.
				animTable[mainState][state] = hurtFrames[variant];
			}
			
			// walking alternates between the two guard frame sets
			if (state == walkState || state == runState) {
				animTable[mainState][state] = null;
				// guardToggle starts false, so the first walk or run entry gets {8, 9}, the next
				// {6, 7}, and so on; entering any other state restarts this alternation.
				if(guardToggle) {
					animTable[mainState][state] = guardFrames[0];
					guardToggle = false;
				} else {
					animTable[mainState][state] = guardFrames[1];
					guardToggle = true;
				}
			} else {
				guardToggle = false;
			}
		}
	}
	
	private void checkSequenceEnd() {
		// At the end of state 8 or 3 in group 0, the sequence chains into a jump that adds -4 or 4
		// to posX and 15 to posY on each frame.
		if (frameIndex >= animTable[mainState][state].length) {
			sequenceDone = true;
			if (mainState == idleState) {
				if (state == subGuard) {
					startJump(-4, 15, false);
				} else if (state == jumpState) {
					startJump(4, 15, false);
				}
			}
		} else
			sequenceDone = false;
	}
	
	/**
	 * Switches to state 9 of group 0 and stores the per-frame step that applyStateMovement adds to
	 * posX and posY. The first frame of that sequence is overwritten in the shared table: 28 for a
	 * strong jump and 17 otherwise.
	 */
	public void startJump(int dx, int dy, boolean strong) {
		this.isStrong = strong;
		this.state = this.subSpecial;
		this.mainState = this.idleState;
		this.jumpX = (byte) dx;
		this.jumpY = (byte) dy;
		if (strong) {
			animTable[idleState][subSpecial][0] = 28;
		} else {
			animTable[idleState][subSpecial][0] = 17;
		}
		enterState(subSpecial);
	}
	
	public int[] hitboxBounds = new int[] { 0, 0, 0, 0 };
	/**
	 * Fills hitboxBounds with the left edge, right edge, posY and posY minus height; for example,
	 * posX 10, posY 50 and a 20 by 30 size give {10, 30, 50, 20}.
	 */
	public void updateBounds(int width, int height) {
		hitboxBounds[0] = posX;
		hitboxBounds[1] = posX + width;
		hitboxBounds[2] = posY;
		hitboxBounds[3] = posY - height;
	}
	
	private void applyDrift() {
		// Only when a sequence is done in state 4 of group 4 does each call add 25 to posY.
		if (mainState == fallState && state == fallState && sequenceDone) {
			posY = (posY + 25);
		}
	}
}
