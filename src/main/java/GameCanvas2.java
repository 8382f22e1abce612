import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas2 extends GameCanvas {
	public GameCanvas2(MIDlet midlet) {
		super(midlet, 1);
	}
}
