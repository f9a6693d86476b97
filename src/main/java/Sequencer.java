/**
 * Plays the frame lists in sequences, taking one frame every period calls of update and applying
 * the state's movement each time a frame is taken. play changes state only after the current
 * sequence has wrapped around. finished already turns true when the last frame is shown, one frame
 * earlier than the wrap.
 */
public class Sequencer {
	public final byte standState = 0;
	public final byte walkState = 1;
	public final byte runState = 2;
	public final byte jumpState = 3;
	public final byte fallState = 4;
	public final byte hitState = 5;
	public byte frame;
	public byte step;
	public int tick;
	public int health;
	public int speed;
	public byte frameDelay = 50;
	public byte period = 3;
	public int visible = 1;
	public int positionX;
	public int bottomY;
	public int leftLimit;
	public int rightLimit;
	public byte currentState;
	public boolean ready = true;
	public byte facing;
	public boolean finished = true;
	public byte waitCount = 0;
	public byte waitCycles;
	public byte lastState;
	public byte[][] sequences = { { 6 }, { 4, 5, 6 }, { 4, 5, 6 }, { 6, 6, 0, 0, 0, 6, 6, 0, 0, 0 }, { 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 },{6} };
	public final byte firstState;
	public final byte lastState1;
	// set once the running sequence has wrapped around; only then can a new one be played
	private boolean cycleDone;

	public Sequencer() {
		this.firstState = 0;
		this.lastState1 = 1;
		this.cycleDone = true;
		reset();
	}
	
	public void reset() {
		this.health = 2;
		this.speed = 3;
		this.ready = false;
		System.gc();
	}
	
	public void play(byte state) {
		if (cycleDone) {
			setState(state);
			update();
		}
	}
	
	/**
	 * step is not reset, so the new sequence goes on from the current step; if that step is past
	 * the sequence's end, update wraps it to 0.
	 */
	public void setState(byte state) {
		this.currentState = state;
		this.tick = 0;
		this.finished = false;
	}
	
	public void update() {
		if (tick == 0) {
			// The wrap happens on the frame after the last one: the 3-frame walk sequence with
			// period 3, started at step 0, wraps on the tenth call.
			if (step >= sequences[currentState].length) {
				step = 0;
				cycleDone = true;
			} else {
				cycleDone = false;
			}
			frame = sequences[currentState][step];
			// 步子进一位
			step=(byte) (step + 1);
			// 如果是某种状态，那么执行
			applyEffect();
		}
		tick++;
		if (!finished) {
			checkFinished();
		}
		// 条件循环
		if (tick >= period) {
			tick = 0;
		}
	}
	
	private void applyEffect() {
		switch (currentState) {
		case walkState:
			// speed is 3 after reset, so walk moves left 3 and run moves right 3 per frame.
			positionX = (positionX - speed);
			break;
		case runState:
			positionX = (positionX + speed);
			break;
		// The hit sequence has one frame, so bottomY grows by 15 every period calls.
		case hitState:
			bottomY = bottomY + 15;
			break;
		}
	}
	
	private void checkFinished() {
		if (step >= sequences[currentState].length) {
			finished = true;
		} else {
			finished = false;
		}
	}
}
