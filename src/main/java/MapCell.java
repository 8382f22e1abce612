import java.util.Vector;

/**
 * One map tile: its terrain kind, the two unit layers (unitA in front, unitB the flagged back
 * slot), the owning side (-1 for none) and the per-turn marks the controller sets. Every tile is
 * built as a Cell.
 */
public class MapCell {
    ItemKind kind;
    // the same ItemKind as kind, under the names other files read it by
    ItemKind terrain;
    ItemKind itemKind;
    int x;
    int y;
    Unit unitA;
    Unit unitB;
    short owner = -1;
    boolean reachable;
    boolean targeted;
    boolean specialTarget;
    boolean targetFlag;
    // units whose attack / support range covers this cell
    Vector attackHighlights;
    Vector supportHighlights;
    int drawX;
    int drawY;
    short markValue;
}
