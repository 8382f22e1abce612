import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends MainCanvas {
	public GameCanvas(MIDlet midlet, int mode) {
	}

	protected void paint(Graphics g) {
	}
}
