import java.util.Vector;

/**
 * The tile class every map is built from (see MapCell for the fields).
 */
public class Cell extends MapCell {
    public Cell(ItemKind kind, int x, int y) {
        this.kind = kind;
        this.terrain = kind;
        this.itemKind = kind;
        this.x = x;
        this.y = y;
        attackHighlights = new Vector();
        supportHighlights = new Vector();
    }
}
