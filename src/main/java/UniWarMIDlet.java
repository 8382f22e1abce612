/*
 * Drives the MIDlet lifecycle: the first startApp only launches a start-up GameCanvas and bumps
 * the static launchCount, while later starts go through showMainScreen. pauseApp and destroyApp
 * forward to the main canvas only once it exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class UniWarMIDlet extends MIDlet {
	public static int launchCount;
	private GameCanvas2 mainCanvas;

	public UniWarMIDlet() {
	}

	public void startApp() {
		// The first start runs the start-up screen; later starts show or resume the main screen.
		if (launchCount == 0) {
			new GameCanvas(this, 0).start2();
			launchCount++;
			return;
		}
		showMainScreen();
	}

	public void destroyApp(boolean unconditional) {
		if (this.mainCanvas != null) {
			this.mainCanvas.setState(3);
		}
	}

	public void pauseApp() {
		if (this.mainCanvas != null) {
			this.mainCanvas.hideNotify();
		}
	}

	public void prepareAssets() {
	}

	public void showMainScreen() {
		// The GameScreen is built and made current once; later calls only re-notify the existing
		// one.
		if (mainCanvas == null) {
			this.mainCanvas = new GameScreen(this);
			Display.getDisplay(this).setCurrent(mainCanvas);
		} else {
			this.mainCanvas.showNotify();
		}

	}

	public void restartGame() {
		this.prepareAssets();
	}

	public void resumeGame() {
		this.showMainScreen();
	}
}
