/*
 * Wraps a string into lines that fit a pixel width, measuring characters through the host canvas,
 * and paints the visible lines, drawing a highlighted prefix on lines that begin at a marker.
 * layout runs the wrap twice, first to count lines and then to fill lineSpans with start/length
 * pairs, and it records where each '$' marker segment begins; paint then walks those spans from
 * the first line inside the clip. allocateMarkers must run before layout or paint, since both read
 * markers, and setMarker supplies the highlighted lengths. The host's icon set and state in force
 * at layout time are installed on the host for each paint and the previous ones put back
 * afterwards.
 */
import javax.microedition.lcdui.Graphics;

public class MarkedTextLayout {

    private GameCanvas2 host;
    private int flags;
    private String text;
    /**
     * Pairs of start offset and character count, one pair per wrapped line; they are stored as
     * shorts, so they hold values only up to 32767.
     */
    private short[] lineSpans;
    /**
     * Characters a too-long line may be broken after; reset leaves this empty.
     */
    private char[] breakChars;
    private int maxWidth;
    /**
     * Icon set the host had when layout ran, put back on the host while painting; altIconSet is
     * installed only for the marked prefix of a line.
     */
    private Sprite[] iconSet;
    private Sprite[] altIconSet;
    /**
     * Host icon state captured together with iconSet; altIconState is captured instead when the
     * host had no icon set.
     */
    private int iconState;
    private int altIconState;
    private int lineHeight;
    /**
     * Pairs of marker start offset and highlighted length: layout writes the starts from the
     * front, setMarker writes whole pairs counted from the back.
     */
    private int[] markers;

    private static final char[] EMPTY_CHARS = new char[0];

    public MarkedTextLayout(GameCanvas2 host) {
        this.host = host;
        reset();
    }

    /**
     * Leaves host null; layout and paint both call host methods.
     */
    protected MarkedTextLayout() {
        this.host = null;
        reset();
    }

    public void paint(Graphics g, int x, int y, int flags) {
        if (text != null) {
            // Remember the host's current icon settings so they can be put back after drawing;
            // which of the two is saved depends on whether the host has an icon set right now.
            Sprite[] savedIconSet = host.getIconSet();
            int savedIconState = 0;
            int savedAltIconState = 0;
            if (savedIconSet != null) {
                savedIconState = host.getIconState();
            } else {
                savedAltIconState = host.getAltIconState();
            }
            if (iconSet != null) {
                host.setIconSet(iconSet);
                host.setIconState(iconState);
            } else {
                host.setAltIconState(altIconState);
            }
            int textY = y;
            int textX = x;
            // Bits 1 and 8 match the Graphics HCENTER and RIGHT anchors, so the anchor x moves to
            // the middle or right edge of the layout width. Example: x 10 and maxWidth 100 with
            // HCENTER give textX 60.
            if ((flags & 0x1) == 1) {
                textX = x + (maxWidth >> 1);
            } else if ((flags & 0x8) == 8) {
                textX = x + maxWidth;
            }
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int rowHeight = getLineHeight();
            int clipBottom = clipY + clipHeight;
            int firstLine;
            // Skip whole lines above the clip. Example: y 10, clipY 50 and row height 12 give
            // firstLine 3 and textY 46, the last row start not below the clip top.
            if (y < clipY) {
                firstLine = (clipY - y) / rowHeight;
                textY = y + firstLine * rowHeight;
            } else {
                firstLine = 0;
            }
            int spanIndex = firstLine << 1;
            int spanCount = lineSpans.length;
            int markerIndex = 0;
            // When starting partway down, pick the first marker whose start is at or after the
            // first drawn line's start, so markers on skipped lines are not matched.
            if (firstLine > 0) {
                int markerCount = markers.length;
                for (int i = 0; i < markerCount; i += 2) {
                    if (lineSpans[spanIndex] <= markers[i]) {
                        markerIndex = i;
                        break;
                    }
                }
            }
            // Stop after the last span or once a row starts below the clip.
            while (spanIndex < spanCount && textY <= clipBottom) {
                int start = lineSpans[spanIndex];
                int length = lineSpans[spanIndex + 1];
                if (markerIndex < markers.length) {
                    // A line beginning exactly at a marker start draws its first markedLength
                    // characters with altIconSet, then the rest in the normal set, shifted right
                    // by the measured width of that prefix.
                    if (start == markers[markerIndex]) {
                        int markedLength = markers[markerIndex + 1];
                        if (altIconSet != null) {
                            host.setIconSet(altIconSet);
                        }
                        if (length > 0) {
                            host.drawSubstring(g, text, start, markedLength, textX, textY, flags);
                            int markedWidth = host.getSubstringWidth(text, start, markedLength);
                            start += markedLength;
                            host.setIconSet(iconSet);
                            host.drawSubstring(g, text, start, length - markedLength, textX + markedWidth, textY, flags);
                        }
                        // The marker is consumed even for an empty line, keeping markerIndex in
                        // step with line order.
                        markerIndex += 2;
                    } else if (length > 0) {
                        host.drawSubstring(g, text, start, length, textX, textY, flags);
                    }
                } else if (length > 0) {
                    host.drawSubstring(g, text, start, length, textX, textY, flags);
                }
                textY += rowHeight;
                spanIndex += 2;
            }
            // Restore the host settings saved at the start of paint.
            if (iconSet != null) {
                host.setIconSet(savedIconSet);
                host.setIconState(savedIconState);
            } else {
                host.setAltIconState(savedAltIconState);
            }
        }
    }

    /**
     * Wraps s to maxWidth pixels and returns the line count; altIconSet replaces the stored one
     * only when it is non-null.
     */
    public int layout(String s, int maxWidth, Sprite[] altIconSet) {
        text = s;
        this.maxWidth = maxWidth;
        int length = s.length();
        lineHeight = host.getFontHeight();
        short[] lineSpans = null;
        // first pass counts the lines, second pass fills the spans
        for (int i = 0; i < 2; i++) {
            // Each pass restarts all counters so both passes produce the same spans; in the first
            // pass lineSpans is null and only spanPos advances.
            int spanPos = 0;
            int lineStart = 0;
            int markerPos = 0;
            int markerStart = 0;
            while (lineStart < length) {
                int pos = lineStart;
                int skipBreak = 0;
                int markerHit = 0;
                int charWidth;
                // Adds characters while they fit. Example: maxWidth 20 with 6-pixel characters
                // fits three (18 pixels); the fourth would reach 24, so pos stops on it and the
                // line holds three characters.
                for (int lineWidth = 0; lineWidth <= maxWidth && pos < length; lineWidth += charWidth, ++pos) {
                    char c = s.charAt(pos);
                    // One space at the start of a line is dropped by moving lineStart past it.
                    if (lineStart == pos && c == ' ') {
                        ++lineStart;
                        if (++pos >= length) {
                            break;
                        }
                        c = s.charAt(pos);
                    }
                    // A '$' ends the line like a newline and records where the current marker
                    // segment began. It is replaced by '\n' in s, so the second pass sees only a
                    // newline and leaves markers as the first pass wrote them; offsets still match
                    // text because the length does not change.
                    if (c == '$') {
                        if (markerPos < markers.length) {
                            markers[markerPos] = markerStart;
                            markerHit = 1;
                        }
                        markerPos += 2;
                        s = new StringBuffer(s).deleteCharAt(pos).insert(pos, '\n').toString();
                        skipBreak = 1;
                        break;
                    }
                    if (c == '\n' || c == '\r') {
                        skipBreak = 1;
                        break;
                    }
                    charWidth = host.getCharWidth(c);
                    if (lineWidth + charWidth > maxWidth) {
                        break;
                    }
                }
                // Only an overflowing line is moved back to a break character: the last one at or
                // before pos that lies after lineStart. A space break is dropped from both lines,
                // while any other break character stays at the end of the current line. With
                // breakChars empty the line splits at the overflowing character.
                if (skipBreak == 0 && pos < length) {
                    int breakPos = -1;
                    for (int k = 0; k < breakChars.length; ++k) {
                        breakPos = Math.max(s.lastIndexOf(breakChars[k], pos), breakPos);
                    }
                    if (breakPos != -1 && breakPos > lineStart && breakPos < pos) {
                        pos = breakPos;
                        if (s.charAt(breakPos) == ' ') {
                            skipBreak = 1;
                        } else {
                            ++pos;
                            skipBreak = 0;
                        }
                    }
                }
                if (lineSpans != null) {
                    lineSpans[spanPos] = (short) lineStart;
                    lineSpans[spanPos + 1] = (short) (pos - lineStart);
                }
                spanPos += 2;
                // Step past the newline, marker or space that ended the line; after a marker, the
                // next segment starts here.
                lineStart = pos + ((skipBreak != 0) ? 1 : 0);
                if (markerHit != 0) {
                    markerStart = lineStart;
                }
            }
            // After the counting pass, allocate exactly two shorts per line for the filling pass.
            if (lineSpans == null) {
                lineSpans = new short[spanPos];
            }
        }
        this.lineSpans = lineSpans;
        // Capture the host's icon settings now so paint can reproduce them later.
        if ((iconSet = host.getIconSet()) != null) {
            iconState = host.getIconState();
        } else {
            altIconState = host.getAltIconState();
        }
        if (altIconSet != null) {
            this.altIconSet = altIconSet;
        }
        return lineCount();
    }

    public int lineCount() {
        // Valid only after layout has set lineSpans.
        return lineSpans.length >> 1;
    }

    public int getLineHeight() {
        return lineHeight + 0;
    }

    // Second names of paint, layout, lineCount and the marker setters, as other classes call them
    public void draw(Graphics g, int x, int y, int flags) { paint(g, x, y, flags); }
    public void setText(String s, int maxWidth, Sprite[] altIconSet) { layout(s, maxWidth, altIconSet); }
    public int getLineCount() { return lineCount(); }
    public void setLineCount(int count) { allocateMarkers(count); }
    public void setSpan(int index, int start, int length) { setMarker(index, start, length); }

    /**
     * Clears the laid-out text and captured settings; host and markers are kept.
     */
    public void reset() {
        text = null;
        lineHeight = (flags = 0);
        maxWidth = 0;
        iconSet = null;
        altIconSet = null;
        altIconState = (iconState = 0);
        lineSpans = null;
        iconSet = null;
        breakChars = EMPTY_CHARS;
    }

    /**
     * Two ints per marker; this must run before layout and paint.
     */
    public void allocateMarkers(int count) {
        markers = new int[count << 1];
    }

    public void setMarker(int index, int start, int length) {
        // Index 0 maps to the last pair. Example: with three markers (six ints), index 0 writes
        // slots 4 and 5, and index 2 writes slots 0 and 1.
        index = markers.length - ((index + 1) << 1);
        markers[index] = start;
        markers[index + 1] = length;
    }
}
