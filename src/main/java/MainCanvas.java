import javax.microedition.lcdui.Canvas;

public abstract class MainCanvas extends Canvas {
}
