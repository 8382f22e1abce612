/*
 * Declares the sprite drawing contract: paint at a position with flags, and report the bounds
 * those flags transform.
 */
import javax.microedition.lcdui.Graphics;

public abstract class SpriteBase {

    protected SpriteBase() {
    }

    public abstract void paint(Graphics g, int x, int y, int flags);

    public abstract int getTransformedX(int flags);

    public abstract int getTransformedY(int flags);

    public abstract int getTransformedWidth(int flags);

    public abstract int getTransformedHeight(int flags);
}
