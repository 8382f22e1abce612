import java.io.DataInputStream;
import java.io.IOException;

/**
 * Text table: u16 count, then count strings as readUTF reads them. String i is text id i.
 */
public class TextTable {
    private DataInputStream in;
    private int size;
    private String[] texts = new String[0];

    public TextTable(DataInputStream in, int size) {
        this.in = in;
        this.size = size;
    }

    // Reads the whole table; the stream is dropped afterwards
    public void load() {
        if (in == null) return;
        try {
            int count = size < 2 ? 0 : in.readUnsignedShort();
            String[] table = new String[count];
            for (int i = 0; i < count; i++) {
                table[i] = in.readUTF();
            }
            texts = table;
        } catch (IOException e) {
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        in = null;
    }

    public int size() {
        return texts.length;
    }

    // Ids outside the table give ""
    public String getString(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) return "";
        return texts[id];
    }

    public String getText(int id) {
        return getString(id);
    }

    public String lookup(int id) {
        return getString(id);
    }

    public String get(int id) {
        return getString(id);
    }
}
