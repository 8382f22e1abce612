/*
 * Fills rectangles through Nokia DirectGraphics, either flat at a chosen alpha or with a two-color
 * linear gradient dithered to the screen's native pixel format. The gradient is computed once into
 * a strip up to four pixels thick that spans its full length, packed as ints or shorts in that
 * format. The strip is then drawn repeatedly across the rectangle under a temporary clip. The
 * threshold table and both buffers are static, so all instances share them and reuse them between
 * calls.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class DitheredGradient implements Painter {

    /**
     * Loaded on the first gradient and read as unsigned thresholds; the index combines the
     * position along the run modulo 8 with the row within the strip, reaching at most 59.
     */
    private static byte[] ditherThresholds;
    private static int[] argbBuffer;
    private static short[] shortBuffer;

    public void paint(Graphics g, int x, int y, int w, int h, int alpha) {
        fillRectAlpha(g, x, y, w, h, alpha);
    }

    public void paint(Graphics g, int gx, int gy, int gw, int gh, int colorStart, int colorEnd, boolean horizontal) {
        drawGradient(g, gx, gy, gw, gh, colorStart, colorEnd, horizontal);
    }

    public void fillRectAlpha(Graphics g, int x, int y, int w, int h, int alpha) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Only the alpha changes for the fill; the current RGB is kept, and the earlier alpha is
        // put back afterwards with that same RGB.
        int oldAlpha = dg.getAlphaComponent();
        int color = g.getColor() & 0xFFFFFF;
        dg.setARGBColor((alpha << 24) | color);
        g.fillRect(x, y, w, h);
        dg.setARGBColor((oldAlpha << 24) | color);
    }

    public void drawGradient(Graphics g, int gx, int gy, int gw, int gh,
                             int colorStart, int colorEnd, boolean horizontal) {
        if (gw == 0 || gh == 0) {
            return;
        }

        if (ditherThresholds == null) {
            ditherThresholds = GameCanvas2.readBytes("");
        }

        int effectiveW;
        int effectiveH;
        if (horizontal) {
            effectiveW = gw;
            effectiveH = gh;
        } else {
            effectiveW = gh;
            effectiveH = gw;
        }

        // The strip spans the whole run and at most four pixels across it, e.g. a 100x30
        // horizontal gradient gets a 100x4 strip drawn eight times.
        int bandSize = Math.min(4, effectiveH);
        int packedSize = effectiveW * bandSize;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int pixelFormat = dg.getNativePixelFormat();

        // bitsR and its masks serve both red and blue; only green may have a different depth, as
        // in 565. The shifts place each channel's masked top bits into the 16-bit word.
        int bitsR = 4, bitsG = 4;
        int maskAnd = 0xF0;
        int shiftR = 4;
        int shiftG = 0, maskG = 0xF0;
        int shiftB = 4;

        if (pixelFormat == 888 || pixelFormat == 8888) {
            // 32-bit or 24-bit — use argbBuffer
            if (argbBuffer == null || argbBuffer.length < packedSize) {
                argbBuffer = new int[packedSize];
            }
            bitsR = 8;
            bitsG = 8;
        } else {
            // 16-bit — use shortBuffer
            if (shortBuffer == null || shortBuffer.length < packedSize) {
                shortBuffer = new short[packedSize];
            }
            if (pixelFormat == 1555 || pixelFormat == 565 || pixelFormat == 555) {
                bitsR = 5;
                maskAnd = 0xF8;
                shiftB = 3;
                bitsG = 5;
                if (pixelFormat == 1555 || pixelFormat == 555) {
                    shiftR = 7;
                    shiftG = 2;
                    maskG = 0xF8;
                } else {
                    bitsG = 6;
                    shiftR = 8;
                    shiftG = 3;
                    maskG = 0xFC;
                }
            } else {
                // any other format is drawn as 444: bitsR=4, bitsG=4
                pixelFormat = 444;
            }
        }

        // lsb is how many low bits of an 8-bit channel the format drops; for 5-bit red that gives
        // step 8, in-step mask 7 and top mask 0xF8.
        int lsbR = 8 - bitsR;
        int stepR = 1 << lsbR;
        int maskWithinR = stepR - 1;
        int topMaskR = 0xFF & ~maskWithinR; // this builds the step-boundary mask

        int lsbG = 8 - bitsG;
        int stepG = 1 << lsbG;
        int maskWithinG = stepG - 1;
        int topMaskG = 0xFF & ~maskWithinG;

        int startR = (colorStart >> 16) & topMaskR;
        int startG = (colorStart >> 8) & topMaskG;
        int startB = colorStart & topMaskR;
        int endR = (colorEnd >> 16) & topMaskR;
        int endG = (colorEnd >> 8) & topMaskG;
        int endB = colorEnd & topMaskR;

        int deltaR = endR - startR;
        int deltaG = endG - startG;
        int deltaB = endB - startB;

        int idx = 0;

        // Horizontal strips are stored row by row with the run as width; vertical strips have
        // width bandSize, so the run goes down the buffer.
        int bandStride = horizontal ? 1 : bandSize;
        int pixelStride = horizontal ? effectiveW : 1;

        for (int i = 0; i < effectiveW; i++) {
            // Interpolates over positions 0 to W-1, so the last position gets exactly the end
            // color; max guards a one-pixel run.
            int denom = Math.max(1, effectiveW - 1);
            int outR = startR + deltaR * i / denom;
            int outG = startG + deltaG * i / denom;
            int outB = startB + deltaB * i / denom;
            // Example in 565: red 77 splits into base 72 and remainder 5, scaled to 160, so a
            // pixel gets 80 where its threshold is below 160 and 72 elsewhere.
            int lowR = outR & maskWithinR;
            int lowG = outG & maskWithinG;
            int lowB = outB & maskWithinR;
            int baseR = outR - lowR;
            int baseG = outG - lowG;
            int baseB = outB - lowB;
            // For 32-bit formats the remainder is zero, so no pixel rounds up and the gradient is
            // drawn undithered.
            int scaledR = lowR << (8 - lsbR);
            int scaledG = lowG << (8 - lsbG);
            int scaledB = lowB << (8 - lsbR);

            for (int j = 0; j < bandSize; j++) {
                int colIdx = horizontal ? (i & 7) + (j << 3) : j + ((i & 7) << 3);
                int threshold = ditherThresholds[colIdx] & 0xFF;
                int r = baseR + (scaledR > threshold ? stepR : 0);
                int gr = baseG + (scaledG > threshold ? stepG : 0);
                int b = baseB + (scaledB > threshold ? stepR : 0);
                if (bitsR == 8) {
                    argbBuffer[idx] = 255 << 24
                            | (r <= 255 ? r : 255) << 16
                            | (gr <= 255 ? gr : 255) << 8
                            | (b <= 255 ? b : 255);
                } else {
                    // Rounding up from the top step overflows the channel, e.g. 248 plus 8 is 256
                    // at 5 bits, so the value is pinned back to 248.
                    if (r > topMaskR) r = topMaskR;
                    if (gr > topMaskG) gr = topMaskG;
                    if (b > topMaskR) b = topMaskR;
                    shortBuffer[idx] = (short) ((r & maskAnd) << shiftR
                            | (gr & maskG) << shiftG
                            | (b & maskAnd) >> shiftB);
                    if (pixelFormat == 1555) {
                        // Sets the top bit, which is the alpha bit of the 1555 layout.
                        shortBuffer[idx] |= -1 << 15;
                    }
                }
                idx += pixelStride;
            }
            // Undoes the inner walk and moves to the next run position: in a horizontal strip of
            // width W, idx goes from i to i+W*bandSize and back to i+1.
            idx = idx - pixelStride * bandSize + bandStride;
        }

        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        // clipRect intersects with the caller's clip and trims the last strip when bandSize does
        // not divide the thickness; the saved clip is restored at the end.
        g.clipRect(gx, gy, gw, gh);

        int drawW = gw;
        int drawH = gh;
        if (horizontal) {
            drawH = bandSize;
        } else {
            drawW = bandSize;
        }

        int spanLeft = gx;
        int spanTop = gy;
        int spanLen = effectiveH;
        // Each copy is identical because the thresholds depend only on the row within the strip,
        // so copies tile without seams.
        while (spanLen > 0) {
            if (bitsR == 8) {
                dg.drawPixels(argbBuffer, false, 0, drawW,
                        spanLeft, spanTop, drawW, drawH, 0, pixelFormat);
            } else {
                dg.drawPixels(shortBuffer, false, 0, drawW,
                        spanLeft, spanTop, drawW, drawH, 0, pixelFormat);
            }
            spanLen -= bandSize;
            if (horizontal) {
                spanTop += bandSize;
            } else {
                spanLeft += bandSize;
            }
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
}
