/**
 * Touch zone. kind is the event id InputState reports while the pointer hits the zone.
 */
public class Button {
    public int x;
    public int y;
    public int width;
    public int height;

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public byte kind;

    // Written by ListMenu beside kind; nothing reads it.
    public byte actionId;
}
