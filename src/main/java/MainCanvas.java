import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing half of the framework: sprite fonts and text, clip, plain shapes, and the animation
 * slots that play the entries of layer groups.
 */
public abstract class MainCanvas extends Canvas {
    // Layer group id -> int[][]: per entry the pairs (frame, ticks) of its steps.
    private Hashtable layerGroups = new Hashtable();
    // Per slot: the group and entry bound, the entry's steps, the current step and the time spent
    // in it, and when its blinking ends.
    private int[] slotGroup = new int[0];
    private int[] slotEntry = new int[0];
    private int[][] slotSteps = new int[0][];
    private int[] slotStep = new int[0];
    private int[] slotTime = new int[0];
    private long[] slotFlash = new long[0];

    private Sprite[] font;
    // font as a BitmapFont, made again when the font changes
    private BitmapFont spriteFont;
    private int glyphSpacing;
    private Font systemFont = Font.getDefaultFont();
    private int systemFontId;
    private int textColor = -1;

    boolean fullRedraw = true;

    // ---- layer groups and slots ----

    /**
     * Reads layer group resource id: u8 entryCount, then per entry u8 n and n steps of (u16 frame,
     * u8 ticks). A missing or short resource leaves the group out.
     */
    public void loadLayerGroup(int id) {
        try {
            byte[] data = ResourceLoader.readBytes(id);
            int pos = 0;
            int count = data[pos++] & 255;
            int[][] entries = new int[count][];
            for (int e = 0; e < count; e++) {
                int n = data[pos++] & 255;
                int[] steps = new int[n << 1];
                for (int s = 0; s < n; s++) {
                    steps[s << 1] = (data[pos] & 255) << 8 | data[pos + 1] & 255;
                    steps[(s << 1) + 1] = data[pos + 2] & 255;
                    pos += 3;
                }
                entries[e] = steps;
            }
            layerGroups.put(new Integer(id), entries);
            for (int i = 0; i < slotGroup.length; i++) {
                if (slotGroup[i] == id) {
                    slotSteps[i] = null;
                }
            }
        } catch (Exception e) {
        }
    }

    public void loadResource(int id) {
        loadLayerGroup(id);
    }

    /**
     * A disabled group is dropped; enabling loads it again when it is not held.
     */
    public void enableLayerGroup(int id, boolean enabled) {
        if (enabled) {
            if (layerGroups.get(new Integer(id)) == null) {
                loadLayerGroup(id);
            }
        } else {
            layerGroups.remove(new Integer(id));
            for (int i = 0; i < slotGroup.length; i++) {
                if (slotGroup[i] == id) {
                    slotSteps[i] = null;
                }
            }
        }
    }

    /**
     * Makes room for count slots and restarts every slot; bindings stay.
     */
    public void resetLayers(int count) {
        ensureSlots(count - 1);
        for (int i = 0; i < slotGroup.length; i++) {
            slotStep[i] = 0;
            slotTime[i] = 0;
            slotFlash[i] = 0;
        }
    }

    private void ensureSlots(int slot) {
        if (slot < slotGroup.length) {
            return;
        }
        int n = Math.max(slot + 1, slotGroup.length << 1);
        int[] group = new int[n];
        int[] entry = new int[n];
        int[][] steps = new int[n][];
        int[] step = new int[n];
        int[] time = new int[n];
        long[] flash = new long[n];
        int old = slotGroup.length;
        System.arraycopy(slotGroup, 0, group, 0, old);
        System.arraycopy(slotEntry, 0, entry, 0, old);
        System.arraycopy(slotSteps, 0, steps, 0, old);
        System.arraycopy(slotStep, 0, step, 0, old);
        System.arraycopy(slotTime, 0, time, 0, old);
        System.arraycopy(slotFlash, 0, flash, 0, old);
        for (int i = old; i < n; i++) {
            group[i] = -1;
        }
        slotGroup = group;
        slotEntry = entry;
        slotSteps = steps;
        slotStep = step;
        slotTime = time;
        slotFlash = flash;
    }

    /**
     * Binds a slot to entry of a layer group and starts it at its first step.
     */
    public void bindSlot(int slot, int group, int entry) {
        if (slot < 0) {
            return;
        }
        ensureSlots(slot);
        slotGroup[slot] = group;
        slotEntry[slot] = entry;
        slotSteps[slot] = null;
        slotStep[slot] = 0;
        slotTime[slot] = 0;
        slotFlash[slot] = 0;
    }

    public void registerFrame(int slot, int group, int entry) {
        bindSlot(slot, group, entry);
    }

    public void showPrompt(int slot, int group, int entry) {
        bindSlot(slot, group, entry);
    }

    public void setStyle(int slot, int group, int entry) {
        bindSlot(slot, group, entry);
    }

    public void playAnimation(int slot, int group, int entry) {
        bindSlot(slot, group, entry);
    }

    /**
     * The steps of a slot's entry, looked up when first needed (the group may be loaded after the
     * bind).
     */
    private int[] stepsOf(int slot) {
        if (slot < 0 || slot >= slotGroup.length || slotGroup[slot] == -1) {
            return null;
        }
        if (slotSteps[slot] == null) {
            int[][] entries = (int[][]) layerGroups.get(new Integer(slotGroup[slot]));
            int e = slotEntry[slot];
            if (entries != null && e >= 0 && e < entries.length && entries[e].length > 0) {
                slotSteps[slot] = entries[e];
                if (slotStep[slot] << 1 >= entries[e].length) {
                    slotStep[slot] = 0;
                }
            }
        }
        return slotSteps[slot];
    }

    public void resetAnimation(int slot, int step) {
        if (slot < 0) {
            return;
        }
        ensureSlots(slot);
        int[] steps = stepsOf(slot);
        slotStep[slot] = steps != null && step << 1 >= steps.length ? 0 : step;
        slotTime[slot] = 0;
    }

    public void setFrame(int slot, int step) {
        resetAnimation(slot, step);
    }

    public void loadFrame(int slot, int step) {
        resetAnimation(slot, step);
    }

    public void setSpriteVisible(int slot, int step) {
        resetAnimation(slot, step);
    }

    /**
     * Moves a slot on by ms milliseconds: each step lasts its ticks times 10 ms, the entry loops,
     * and a step of 0 ticks holds.
     */
    public void updateAnimation(int slot, int ms) {
        int[] steps = stepsOf(slot);
        if (steps == null) {
            return;
        }
        int time = slotTime[slot] + ms;
        int step = slotStep[slot];
        int n = steps.length >> 1;
        while (true) {
            int length = steps[(step << 1) + 1] * 10;
            if (length <= 0 || time < length) {
                break;
            }
            time -= length;
            step = (step + 1) % n;
        }
        slotStep[slot] = step;
        slotTime[slot] = time;
    }

    public void advanceAnimation(int slot, int ms) {
        updateAnimation(slot, ms);
    }

    public void stepAnimation(int slot, int ms) {
        updateAnimation(slot, ms);
    }

    public void drawSprite(int slot, int ms) {
        updateAnimation(slot, ms);
    }

    /**
     * The current step of a slot (0 for a slot that shows nothing).
     */
    public int countSprite(int slot) {
        return stepsOf(slot) == null ? 0 : slotStep[slot];
    }

    /**
     * Makes a slot blink for ms milliseconds (visible and hidden by turns of 250 ms).
     */
    public void flashFrame(int slot, int ms) {
        if (slot < 0) {
            return;
        }
        ensureSlots(slot);
        slotFlash[slot] = System.currentTimeMillis() + ms;
    }

    /**
     * The frame a slot shows now out of frames, or null.
     */
    private Sprite slotFrame(Sprite[] frames, int slot) {
        int[] steps = stepsOf(slot);
        if (frames == null || steps == null) {
            return null;
        }
        int frame = steps[slotStep[slot] << 1];
        return frame < frames.length ? frames[frame] : null;
    }

    public void drawFrame(Graphics g, Sprite[] frames, int slot, int x, int y, int transform) {
        Sprite f = slotFrame(frames, slot);
        long left = f == null ? 0 : slotFlash[slot] - System.currentTimeMillis();
        if (f != null && (left <= 0 || left / 250 % 2 == 0)) {
            f.paint(g, x, y, transform);
        }
    }

    public void drawSpriteFrame(Graphics g, Sprite[] frames, int slot, int x, int y, int transform) {
        drawFrame(g, frames, slot, x, y, transform);
    }

    public void drawIconCell(Graphics g, Sprite[] frames, int slot, int x, int y, int transform) {
        drawFrame(g, frames, slot, x, y, transform);
    }

    /**
     * Writes x, y, width and height of the slot's current frame drawn at x, y into bounds (all 0
     * when the slot shows nothing).
     */
    public void getFrameBounds(Sprite[] frames, int slot, int x, int y, int transform, int[] bounds) {
        Sprite f = slotFrame(frames, slot);
        if (f == null) {
            bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
            return;
        }
        bounds[0] = x + f.getTransformedX(transform);
        bounds[1] = y + f.getTransformedY(transform);
        bounds[2] = f.getTransformedWidth(transform);
        bounds[3] = f.getTransformedHeight(transform);
    }

    // ---- fonts ----

    /**
     * Selects a sprite font: glyph of char c is frame (Windows-1252 byte of c) - 32.
     */
    public void setFont(Sprite[] frames) {
        font = frames;
    }

    public void selectSpriteFont(Sprite[] frames) {
        setFont(frames);
    }

    public void setSprites(Sprite[] frames) {
        setFont(frames);
    }

    public void setIconSet(Sprite[] frames) {
        setFont(frames);
    }

    public Sprite[] getFont() {
        return font;
    }

    public Sprite[] currentFont() {
        return font;
    }

    public Sprite[] getFontData() {
        return font;
    }

    public Sprite[] getIconSet() {
        return font;
    }

    /**
     * Selects a system font instead of a sprite font; id holds Font face, style and size bits.
     */
    public void selectFont(int id) {
        font = null;
        systemFontId = id;
        systemFont = Font.getFont(id & (Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL), id & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED), id & (Font.SIZE_SMALL | Font.SIZE_LARGE));
    }

    public void setAltIconState(int id) {
        selectFont(id);
    }

    public int getAltIconState() {
        return systemFontId;
    }

    /**
     * Extra pixels after every sprite glyph.
     */
    public void setIconState(int spacing) {
        glyphSpacing = spacing;
    }

    public int getIconState() {
        return glyphSpacing;
    }

    /**
     * Colour of system-font text; -1 keeps the Graphics colour.
     */
    public void setColor(int color) {
        textColor = color;
    }

    public Sprite glyphFor(char c) {
        return BitmapFont.glyphOf(font, c);
    }

    private BitmapFont spriteFont() {
        if (spriteFont == null || spriteFont.getLayers() != font) {
            spriteFont = new BitmapFont(font);
        }
        spriteFont.spacing = glyphSpacing;
        return spriteFont;
    }

    public int getFontHeight() {
        return font == null ? systemFont.getHeight() : spriteFont().getHeight();
    }

    public int fontHeight() {
        return getFontHeight();
    }

    public int getLineHeight() {
        return getFontHeight();
    }

    public int rowHeight() {
        return getFontHeight();
    }

    public int fontAscent() {
        return font == null ? systemFont.getBaselinePosition() : getFontHeight();
    }

    public int getCharWidth(char c) {
        if (font == null) {
            return systemFont.charWidth(c);
        }
        Sprite glyph = glyphFor(c);
        if (glyph == null) {
            return c == ' ' && font.length > 0 && font[0] != null ? font[0].width + glyphSpacing : 0;
        }
        return glyph.width + glyphSpacing;
    }

    public int getSubstringWidth(String text, int start, int length) {
        if (font == null) {
            return systemFont.substringWidth(text, start, length);
        }
        int w = 0;
        for (int i = start; i < start + length; i++) {
            w += getCharWidth(text.charAt(i));
        }
        return w;
    }

    public int stringWidth(String text) {
        return text == null ? 0 : getSubstringWidth(text, 0, text.length());
    }

    public int getTextWidth(String text) {
        return stringWidth(text);
    }

    public int bufferWidth(StringBuffer text) {
        if (font == null) {
            return stringWidth(text.toString());
        }
        int w = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            w += getCharWidth(text.charAt(i));
        }
        return w;
    }

    public int textWidth(StringBuffer text) {
        return bufferWidth(text);
    }

    public int getStringWidth(StringBuffer text) {
        return bufferWidth(text);
    }

    /**
     * Height of the tallest glyph in the text.
     */
    public int measureBuffer(StringBuffer text) {
        if (font == null) {
            return systemFont.getHeight();
        }
        int h = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            Sprite glyph = glyphFor(text.charAt(i));
            if (glyph != null && glyph.height > h) {
                h = glyph.height;
            }
        }
        return h;
    }

    // ---- text ----

    /**
     * Draws text[start, start + length) with a Graphics anchor (0 is TOP|LEFT).
     */
    public void drawSubstring(Graphics g, String text, int start, int length, int x, int y, int anchor) {
        if (font != null) {
            spriteFont().drawSubstring(g, text, (short) start, (short) length, x, y, anchor);
            return;
        }
        if (textColor >= 0) {
            g.setColor(textColor);
        }
        g.setFont(systemFont);
        int h = anchor & (Graphics.HCENTER | Graphics.RIGHT), v = anchor & (Graphics.BOTTOM | Graphics.BASELINE);
        g.drawSubstring(text, start, length, x, (anchor & Graphics.VCENTER) != 0 ? y - (systemFont.getHeight() >> 1) : y, (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v));
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text != null) {
            drawSubstring(g, text, 0, text.length(), x, y, anchor);
        }
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y, anchor);
    }

    public void drawText(Graphics g, StringBuffer text, int x, int y, int anchor) {
        drawBuffer(g, text, x, y, anchor);
    }

    public void drawBuffer(Graphics g, StringBuffer text, int x, int y, int anchor) {
        if (text != null) {
            drawString(g, text.toString(), x, y, anchor);
        }
    }

    /**
     * Draws n in decimal, padded with zeros to at least minDigits digits.
     */
    public void drawNumber(Graphics g, int n, int minDigits, int x, int y, int anchor) {
        StringBuffer sb = new StringBuffer(12);
        if (n < 0) {
            sb.append('-');
            n = -n;
        }
        String digits = Integer.toString(n);
        for (int i = digits.length(); i < minDigits; i++) {
            sb.append('0');
        }
        sb.append(digits);
        drawString(g, sb.toString(), x, y, anchor);
    }

    public void drawBar(Graphics g, int n, int minDigits, int x, int y, int anchor) {
        drawNumber(g, n, minDigits, x, y, anchor);
    }

    // ---- clip and shapes ----

    public void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Narrows the current clip to the rectangle.
     */
    public void clipTo(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public void resetClip(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Lays the Graphics colour over the rectangle with the given alpha (0..255).
     */
    public void fillShade(Graphics g, int x, int y, int w, int h, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        int argb = (alpha & 255) << 24 | g.getColor() & 0xffffff;
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    public void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Restores the plain (black) background under a rectangle.
     */
    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    /**
     * A one pixel border round the rectangle in the text colour.
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        if (textColor >= 0) {
            g.setColor(textColor);
        }
        g.drawRect(x, y, w - 1, h - 1);
    }

    public void clearScreen(Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawImageRegion(Image image, int srcX, int srcY, int w, int h, Graphics g, int x, int y) {
        if (w > 0 && h > 0) {
            g.drawRegion(image, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void getRgb(Image image, int[] rgb, int offset, short scanLength, short x, short y, short w, short h) {
        image.getRGB(rgb, offset, scanLength, x, y, w, h);
    }

    public static void drawRgb(Graphics g, int[] rgb, int offset, short scanLength, int x, int y, short w, short h, boolean alpha) {
        // MIDP clips drawRGB; the host's drawRGB does not (it throws outside its image), so the
        // rectangle is cut to the clip here
        int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth()), bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        g.drawRGB(rgb, offset + (top - y) * scanLength + (left - x), scanLength, left, top, right - left, bottom - top, alpha);
    }

    // ---- repaint state ----

    public boolean needsFullRedraw() {
        return fullRedraw;
    }

    public boolean needsFullRepaint() {
        return fullRedraw;
    }

    public boolean isRedrawRequested() {
        return fullRedraw;
    }

    /**
     * Asks the host to repaint a rectangle.
     */
    public void markRegionDirty(int x, int y, int w, int h) {
        repaint(x, y, w, h);
    }

    /**
     * Opens the whole screen to the overlays drawn next.
     */
    public void paintOverlay(Graphics g) {
        resetClip(g);
    }
}
