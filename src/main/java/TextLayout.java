/*
 * Wraps a string into lines no wider than a pixel width, using a BitmapFont's glyph widths, and
 * stores each line as a (start, length) pair in lineBounds. Painting draws only the rows that
 * overlap the Graphics clip. layoutLines must run before paint, since paint relies on font and
 * lineBounds, while reset clears the text so paint draws nothing. wrap builds a new font from the
 * host's data on each call.
 */
import javax.microedition.lcdui.Graphics;

public class TextLayout {
    /**
     * These are the points where an overlong line may be split: a space is dropped at the split,
     * while '@' or '-' stays at the end of the line.
     */
    private static final char[] BREAK_CHARS = new char[]{' ', '@', '-'};
    private GameCanvas2 host;
    private int flags;
    private String text;
    /**
     * Holds pairs of start offset and length, one pair per line, so its length is twice the line
     * count.
     */
    private short[] lineBounds;
    private char[] breakChars;
    private int maxWidth;
    private BitmapFont font;
    private int lineHeight;
    private int alpha = 255;

    public TextLayout(GameCanvas2 c2) {
        host = c2;
        reset();
    }

    public void paint(Graphics g, int x, int y, int flags) {
        if (text != null) {
            if (!font.hasLayers() || alpha == 255)
                ;
            else
                applyAlpha(font.getLayers(), alpha);

            /* -- paint text lines -- */
            int xx;
            int yy = y;
            // HCENTER anchors x at half of maxWidth and RIGHT at maxWidth; the same flags go to
            // drawSubstring, which aligns each line around that x.
            if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
                xx = x + (maxWidth >> 1);
            } else if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
                xx = x + maxWidth;
            } else {
                xx = x;
            }

            int clipTop = g.getClipY();
            int clipBottom = clipTop + g.getClipHeight();

            int lh = getLineHeight();

            int i = 0;

            // skip lines above the clip area
            if (y < clipTop) {
                i = (clipTop - y) / lh;
                yy = y + (i * lh);
            }
            i <<= 1;

            int len = lineBounds.length;
            while (i < len) {
                if (yy > clipBottom)
                    break;
                short start = lineBounds[i];
                short l = lineBounds[i + 1];
                // Empty lines, such as between two newlines, draw nothing but still advance yy.
                if (l > 0)
                    font.drawSubstring(g, text, start, l, xx, yy, flags);

                yy += lh;
                i += 2;
            }
        }
    }

    public int wrap(String t, int maxWidth) {
        return layoutLines(new BitmapFont(host.getFontData()), t, maxWidth);
    }

    public int layoutLines(BitmapFont fnt, String t, int maxWidth) {
        text = t;
        this.maxWidth = maxWidth;
        int len = t.length();

        font = fnt;
        lineHeight = font.getHeight() + 0;
        short[] bounds = null;

        // first pass counts the lines, second pass fills the bounds
        for (int j = 0; j < 2; j++) {
            int c = 0;
            int start = 0;

            while (start < len) {
                int i = start;
                boolean lineBreak = false;
                int lbl = 1;
                // Adds glyph widths until the next glyph would exceed maxWidth; i stops at the
                // first character that does not fit.
                for (int width = 0; width <= maxWidth && i < len; i++) {
                    char ch = t.charAt(i);

                    // Only one leading space per line is dropped, by moving start past it.
                    if (start == i && ch == ' ') {
                        start++;
                        if (++i >= len)
                            break;
                        ch = t.charAt(i);
                    }
                    if (ch == '\n' || ch == '\r') {
                        lineBreak = true;
                        lbl = 1;
                        // "\r\n" ends the line as one break, and lbl = 2 skips both characters.
                        if (ch == '\r' && i + 1 < len && t.charAt(i + 1) == '\n')
                            lbl = 2;
                        break;
                    }

                    int cw = font.charWidth(ch);

                    if (width + cw > maxWidth)
                        break;

                    width += cw;
                }
                // a line narrower than one glyph still takes that glyph, so the text advances
                if (!lineBreak && i == start && i < len) {
                    i++;
                }

                // With text remaining, the line backs up to the last break character before i.
                // Example: "ab cd" where "ab c" fits gives a line "ab" of length 2, and the next
                // start skips the space at 2. A '-' stays on its line via end + 1.
                if (!lineBreak && i < len) {
                    int end = -1;
                    for (int p = 0; p < breakChars.length; p++) {
                        end = Math.max(t.lastIndexOf(breakChars[p], i), end);
                    }
                    if (end != -1 && end > start && end < i) {
                        lineBreak = (t.charAt(end) == ' ');
                        i = end + ((lineBreak) ? 0 : 1);
                    }
                }

                if (bounds != null) {
                    bounds[c] = (short) start;
                    bounds[c + 1] = (short) (i - start);
                }

                c += 2;
                // When a line ended on a break, start moves past the break characters; otherwise
                // the next line starts at i.
                start = i + (lineBreak ? lbl : 0);
            }
            if (bounds == null) {
                // Both passes run the same steps, so the count from pass one matches the pairs
                // filled in pass two.
                bounds = new short[c];
            }
        }
        lineBounds = bounds;

        return getLineCount();
    }

    public int getLineCount() {
        return lineBounds.length >> 1;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    // Second names of paint, wrap and the line getters, as other classes call them
    public void draw(Graphics g, int x, int y, int flags) { paint(g, x, y, flags); }
    public void setText(String t, int maxWidth) { wrap(t, maxWidth); }
    public int lineCount() { return getLineCount(); }
    public int lineHeight() { return getLineHeight(); }

    /**
     * Also restores the default break characters.
     */
    public void reset() {
        text = null;
        flags = 0;
        lineHeight = 0;
        maxWidth = 0;
        font = null;
        lineBounds = new short[0];
        breakChars = BREAK_CHARS;
    }

    /**
     * When entry 0 reports not solid, every slot is replaced with its copy() result;
     * setSequence(alpha) then runs on every slot either way, and an empty array does nothing.
     */
    private static void applyAlpha(Sprite[] renderSettings, int alpha) {
        if (renderSettings.length > 0) {
            if (!renderSettings[0].isSolid()) {
                for (int i = 0; i < renderSettings.length; i++) {
                    renderSettings[i] = renderSettings[i].copy();
                }
            }
        }
        for (int i = 0; i < renderSettings.length; i++) {
            renderSettings[i].setSequence(alpha);
        }
    }
}
