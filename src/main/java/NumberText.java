/**
 * MapData's name for GameCanvas2.appendNumber.
 */
public class NumberText {
    static void append(StringBuffer buf, int n) {
        GameCanvas2.appendNumber(buf, n);
    }
}
