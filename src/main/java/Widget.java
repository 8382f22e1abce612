/**
 * UI element contract: enabling, bounds, position and integer state.
 */
public interface Widget {

    void setEnabled(boolean enabled);
    void setBounds(int x, int y, int width, int height);
    void setPosition(int x, int y);
    void setState(int state);
    boolean hasState(int state);
}
