/**
 * Plain holder for a position, a width and a flag byte.
 */
public class Record {
    public short x;
    public short y;
    public short width;
    public byte flags;
}
