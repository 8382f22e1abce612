import javax.microedition.lcdui.Graphics;

/**
 * Sprite font: the glyph of char c is frame (Windows-1252 byte of c) - 32. A char whose frame is
 * outside the set, or null, has no glyph and is skipped.
 */
public class BitmapFont {
    private Sprite[] glyphs;
    private int height;
    int spacing;

    public BitmapFont(Sprite[] glyphs) {
        this.glyphs = glyphs;
        if (glyphs != null) {
            for (int i = 0; i < glyphs.length; i++) {
                if (glyphs[i] != null && glyphs[i].height > height) height = glyphs[i].height;
            }
        }
    }

    public Sprite glyphFor(char c) {
        return glyphOf(glyphs, c);
    }

    static Sprite glyphOf(Sprite[] glyphs, char c) {
        if (glyphs == null) return null;
        int index = (Windows1252Codec.toCp1252Byte(c) & 255) - 32;
        if (index < 0 || index >= glyphs.length) return null;
        return glyphs[index];
    }

    public int charWidth(char c) {
        Sprite glyph = glyphFor(c);
        return glyph == null ? 0 : glyph.width + spacing;
    }

    public int substringWidth(String text, int start, int length) {
        int width = 0;
        for (int i = start; i < start + length; i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean hasLayers() {
        return glyphs != null && glyphs.length > 0;
    }

    public Sprite[] getLayers() {
        return glyphs;
    }

    /**
     * anchor as in Graphics: HCENTER or RIGHT place x at the middle or the end of the text,
     * VCENTER or BOTTOM (or BASELINE) place y likewise; otherwise x, y is the top left corner.
     */
    public void drawSubstring(Graphics g, String text, short start, short length, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= substringWidth(text, start, length) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= substringWidth(text, start, length);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        for (int i = start; i < start + length; i++) {
            Sprite glyph = glyphFor(text.charAt(i));
            if (glyph != null) {
                glyph.paint(g, x, y, 0);
                x += glyph.width + spacing;
            }
        }
    }
}
