import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	private GameCanvas gameView;

	public GameMIDlet() {
		super();
		this.gameView = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(this.gameView);
		this.gameView.startThread();
	}
	
	public void pauseApp() {
		// if the game isnot go on,don't need to change
		if (this.gameView.world != null) {
			gameView.world.selectedTool = -1;
			// Clears the held key and the tool selection so that input from before the pause does
			// not carry over when play resumes.
			gameView.keyPressed = false;
		}
		gameView.resetPending = true;
	}
	
	public void startApp() {
		// if the game isnot go on,don't need to change
		if (this.gameView.world != null) {
			gameView.world.selectedTool = -1;
			gameView.keyPressed = false;
		}
		this.gameView.resetPending = true;
	}

	public void exitGame() {
		// The canvas thread is stopped before the display is cleared and the MIDlet is destroyed.
		this.gameView.stopThread();
		Display.getDisplay(this).setCurrent(null);
		// notify destory
		this.destroyApp(true);
	}
	
	public void destroyApp(boolean unconditional) {
		// The platform may destroy the MIDlet without exitGame, so the canvas thread is stopped here too.
		this.gameView.stopThread();
		this.notifyDestroyed();
	}
}
