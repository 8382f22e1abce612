/*
 * Draws a sprite whose pixels are copied into an ARGB int array, so that a global alpha can fade
 * them and drawRgb can draw them. Pixels are transformed in place when a draw needs it. The global
 * alpha is folded into the array lazily just before drawing, tracked by comparing alpha with
 * lastAlpha. Transforms with bit 4 set are drawn from a second instance that is built on first
 * use, holds rotated pixels and has its alpha synced on each paint.
 */
import javax.microedition.lcdui.Graphics;

class AlphaSprite extends Sprite {
    /**
     * Requested opacity. -1 reads as 255 (fully opaque), and 0 means the sprite is not drawn at
     * all.
     */
    private byte alpha;
    /**
     * Opacity currently baked into pixels. The default 0 means the array has not been prepared
     * yet.
     */
    private byte lastAlpha;
    private byte transform;
    private int[] pixels;
    /**
     * Original per-pixel alpha, kept only when the image has partially transparent pixels, so each
     * fade scales from it instead of compounding on earlier fades.
     */
    private byte[] alphaChannel;
    private AlphaSprite transformedCopy;

    AlphaSprite(Sprite source) {
        alpha = -1;
        source.copyTo(this);
        initFrom(source);
    }

    private AlphaSprite() {
        alpha = -1;
    }

    private void copyFrom(AlphaSprite other) {
        other.copyTo(this);
        width = other.height;
        height = other.width;
        int savedAlpha = other.getAlpha();
        other.setSequence(255);
        other.applyAlpha();
        other.setTransform(0);
        // Rotated pixels are taken with the source at full opacity and transform 0. The saved
        // alpha is restored afterwards and is reapplied on the source's next draw.
        pixels = Sprite.rotatePixels90(other.pixels, other.width, other.height);
        Sprite.flipPixelsHorizontal(pixels, width, height);
        other.setSequence(savedAlpha);
    }

    private void initFrom(Sprite source) {
        ResourceLoader.reset();
        pixels = new int[width * height];
        GameCanvas2.getRgb(source.image, pixels, 0, width, source.srcX, source.srcY, width, height);
    }

    private void applyAlpha() {
        if (alpha == 0)
            return;

        if (lastAlpha == 0) {
            if ((alpha & 255) == 255)
                return;
            prepareAlpha();
            lastAlpha = -1;
        }
        
        if (alphaChannel != null) {
            // Addition binds before the shift, so this is (alpha + 1) * 65536. Multiplying by the
            // stored alpha and keeping the top byte scales it: stored 255 with alpha 128 gives 255
            // * 129 = 32895, and the top byte is 128.
            int alphaVal = (alpha & 255) + 1 << 16;
            int i = pixels.length - 1;
            while (i >= 0) {
                pixels[i] = (alphaChannel[i] & 255) * alphaVal & ~0xffffff | pixels[i] & 0xffffff;
                i--;
            }
        } else {
            // 0xff00ff marks fully transparent pixels and is left untouched
            int xorMask = (alpha ^ lastAlpha) << 24;
            int i = pixels.length - 1;
            while (i >= 0) {
                if (pixels[i] != 0xff00ff)
                    pixels[i] ^= xorMask;
                i--;
            }
        }
        
        lastAlpha = alpha;
    }

    private void prepareAlpha() {
        // Either keeps the alpha bytes in alphaChannel or, for images with only opaque and fully
        // transparent pixels, sets each pixel to alpha 255 or to the 0xff00ff marker that the XOR
        // path skips.
        boolean hasPartialAlpha = false;
        int i = pixels.length - 1;
        while (i >= 0) {
            int a = pixels[i] >>> 24;
            if (a != 0 && a != 255) {
                hasPartialAlpha = true;
                break;
            }
            i--;
        }
        
        if (hasPartialAlpha) {
            alphaChannel = new byte[pixels.length];
            i = pixels.length - 1;
            while (i >= 0) {
                alphaChannel[i] = (byte) (pixels[i] >>> 24);
                i--;
            }
        } else {
            i = pixels.length - 1;
            while (i >= 0) {
                int pixel = pixels[i];
                if ((pixel & ~0xffffff) != 0)
                    pixels[i] = 0xff000000 | pixel & 0xffffff;
                else
                    pixels[i] = 0xff00ff;
                i--;
            }
        }
    }

    public void paint(Graphics graphics, int destX, int destY, int transformType) {
        if (alpha == 0)
            return;

        int offsetX = getTransformedX(transformType);
        int offsetY = getTransformedY(transformType);
        int x = destX + offsetX;
        int y = destY + offsetY;
        AlphaSprite source = this;
        // Bit 4 selects the rotated copy, which is built once and then reused. Its width and
        // height are swapped, and swapFlipBits remaps the remaining flip bits.
        if ((transformType & 4) != 0) {
            if (transformedCopy == null) {
                transformedCopy = new AlphaSprite();
                transformedCopy.copyFrom(this);
            }
            source = transformedCopy;
            transformedCopy.alpha = alpha;
            transformType = Sprite.swapFlipBits(transformType);
        }
        
        source.drawTransformed(graphics, x, y, transformType);
    }

    private void drawTransformed(Graphics graphics, int x, int y, int transform) {
        if (this.transform != transform)
            setTransform(transform);
        if (alpha != lastAlpha)
            applyAlpha();
        GameCanvas2.drawRgb(graphics, pixels, 0, width, x, y, width, height, true);
    }

    public void setSequence(int sequence) {
        alpha = (byte) sequence;
    }

    public int getAlpha() {
        return alpha & 255;
    }

    public Sprite copy() {
        return this;
    }

    private void setTransform(int transform) {
        // The array stays in its current orientation, so only the XOR of the stored and requested
        // codes is passed on. alphaChannel is moved the same way so it stays aligned with pixels.
        Sprite.transformPixels(pixels, width, height, this.transform ^ transform);
        if (alphaChannel != null)
            Sprite.transformBytes(alphaChannel, width, height, this.transform ^ transform);
        this.transform = (byte) transform;
    }

    public final boolean isSolid() {
        return true;
    }
}
