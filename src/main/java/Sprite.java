/*
 * Describes one frame cut from a shared Image: its source rectangle, its offset from the draw
 * point and its size, and paints it with Graphics.drawRegion under a transform. The getTransformed
 * methods report where the frame lands once the transform's mirror and axis-swap bits are applied,
 * so callers can place or measure it. Static helpers mirror, flip, reverse or rotate pixel and
 * byte buffers laid out row by row. setFrame loads the geometry from a ten-entry record, setImages
 * attaches one image to a whole set, and copy produces an AlphaSprite from this frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends SpriteBase {

   /**
    * Offset of the frame's top-left corner from the point passed to paint, before any transform.
    */
   public short offsetX;
   public short offsetY;
   public short width;
   public short height;
   public short unusedA;
   public short unusedB;
   public short unusedC;
   public short unusedD;
   /**
    * Top-left corner of the frame inside image.
    */
   short srcX;
   short srcY;
   private static int seedValue = 55524;
   Image image;
   static final short[] ROTATION_TABLE = new short[]{0, 16384, 8192, 24576, 16474, 270, 90, 16654};

   /**
    * Keeps only the two low bits and exchanges 1 and 2, so 0 and 3 come back unchanged. Example: 6
    * keeps 2 and returns 1.
    */
   static int swapFlipBits(int flipBits) {
      int swapped = flipBits & 3;
      if (swapped == 2) {
         swapped = 1;
      } else if (swapped == 1) {
         swapped = 2;
      }
      return swapped;
   }

   /**
    * Copies the geometry and the four spare fields, but not srcX, srcY or image.
    */
   void copyTo(Sprite target) {
      target.offsetX = offsetX;
      target.offsetY = offsetY;
      target.width = width;
      target.height = height;
      target.unusedA = unusedA;
      target.unusedB = unusedB;
      target.unusedC = unusedC;
      target.unusedD = unusedD;
   }

   public static boolean isRotated(int flags) {
      return (flags & 4) != 0 ? true : false;
   }

   /**
    * Bit 4 swaps the axes, bit 2 mirrors horizontally and bit 1 vertically, as in drawRegion's
    * transform codes; a mirrored axis moves the frame to the opposite side of the draw point.
    * Example: offsetX -5, width 20 and flags 2 give -15, so the frame covers -15 to 5 instead of
    * -5 to 15.
    */
   public int getTransformedX(int flags) {
      return (flags & 4) != 0 ? ((flags & 1) == 0 ? this.offsetY : -(this.offsetY + this.height)) : ((flags & 2) == 0 ? this.offsetX : -(this.offsetX + this.width));
   }

   /**
    * Same rule for the vertical position; with bit 4 set, the horizontal offset and width supply
    * it.
    */
   public int getTransformedY(int flags) {
      return (flags & 4) != 0 ? ((flags & 2) == 0 ? this.offsetX : -(this.offsetX + this.width)) : ((flags & 1) == 0 ? this.offsetY : -(this.offsetY + this.height));
   }

   public int getTransformedWidth(int flags) {
      return (flags & 4) == 0 ? this.width : this.height;
   }

   public int getTransformedHeight(int flags) {
      return (flags & 4) == 0 ? this.height : this.width;
   }

   /**
    * Buffers hold w*h entries row by row. Flip bits 3 mirror both ways, which equals reversing the
    * whole buffer; otherwise bit 2 reverses each row and bit 1 swaps rows top to bottom.
    */
   static void transformPixels(int[] pixels, int w, int h, int flipBits) {
      if (flipBits == 3) {
         reversePixels(pixels, w, h);
      } else {
         if ((flipBits & 2) != 0) {
            flipPixelsHorizontal(pixels, w, h);
         }

         if ((flipBits & 1) != 0) {
            flipPixelsVertical(pixels, w, h);
         }
      }

   }

   /**
    * w and h are not used here; the whole array is reversed end to end.
    */
   static void reversePixels(int[] arr, int w, int h) {
      int end = arr.length - 1;
      for (int start = 0; start < end; ++start, --end) {
         int temp = arr[start];
         arr[start] = arr[end];
         arr[end] = temp;
      }
   }

   static void flipPixelsHorizontal(int[] pixels, int w, int h) {
      int rowOffset = 0;
      for (int row = 0; row < h; row++) {
         int left = rowOffset;
         int right = rowOffset + w - 1;
         int half = w >>> 1;
         for (int i = 0; i < half; i++) {
            int temp = pixels[left];
            pixels[left] = pixels[right];
            pixels[right] = temp;
            left++;
            right--;
         }
         rowOffset += w;
      }
   }

   /**
    * Works column by column, swapping row r with row h-1-r; on an odd height the middle row stays
    * in place.
    */
   static void flipPixelsVertical(int[] arr, int w, int h) {
      for (int i = 0; i < w; ++i) {
         int top = i;
         int bottom = i + w * (h - 1);
         int half = h >>> 1;
         for (int j = 0; j < half; ++j) {
            int temp = arr[top];
            arr[top] = arr[bottom];
            arr[bottom] = temp;
            top += w;
            bottom -= w;
         }
      }
   }

   /**
    * Rotates clockwise into a buffer whose row width is srcH: the source pixel at (row, col) lands
    * at col*srcH + srcH-1-row. Example: with srcW 2 and srcH 3, the pixel at row 0, col 1 lands at
    * index 5.
    */
   static int[] rotatePixels90(int[] src, int srcW, int srcH) {
      ResourceLoader.reset();
      int[] dst = new int[srcH * srcW];
      int srcOffset = 0;
      for (int row = 0; row < srcH; ++row) {
         int i = srcH - 1;
         for (int col = 0; col < srcW; ++col) {
            dst[i - row] = src[srcOffset + col];
            i += srcH;
         }
         srcOffset += srcW;
      }
      return dst;
   }

   /**
    * Byte version of transformPixels, with the same bit meanings.
    */
   static void transformBytes(byte[] data, int w, int h, int flipBits) {
      if (flipBits == 3) {
         reverseBytes(data, w, h);
      } else {
         if ((flipBits & 2) != 0) {
            flipBytesHorizontal(data, w, h);
         }

         if ((flipBits & 1) != 0) {
            flipBytesVertical(data, w, h);
         }
      }

   }

   static void reverseBytes(byte[] arr, int w, int h) {
      int end = arr.length - 1;
      for (int start = 0; start < end; ++start, --end) {
         byte b = arr[start];
         arr[start] = arr[end];
         arr[end] = b;
      }
   }

   static void flipBytesHorizontal(byte[] arr, int w, int h) {
      int rowOffset = 0;
      for (int i = 0; i < h; ++i) {
         int left = rowOffset;
         int right = rowOffset + w - 1;
         int half = w >>> 1;
         for (int j = 0; j < half; ++j) {
            byte b = arr[left];
            arr[left] = arr[right];
            arr[right] = b;
            ++left;
            --right;
         }
         rowOffset += w;
      }
   }

   static void flipBytesVertical(byte[] arr, int w, int h) {
      for (int i = 0; i < w; ++i) {
         int top = i;
         int bottom = i + w * (h - 1);
         int half = h >>> 1;
         for (int j = 0; j < half; ++j) {
            byte b = arr[top];
            arr[top] = arr[bottom];
            arr[bottom] = b;
            top += w;
            bottom -= w;
         }
      }
   }

   /**
    * Anchor 20 is Graphics.TOP | LEFT, so drawX and drawY are the frame's top-left corner after
    * the transform; frames with zero or negative size draw nothing.
    */
   public void paint(Graphics g, int x, int y, int flags) {
      int drawX = x + getTransformedX(flags);
      int drawY = y + getTransformedY(flags);
      short w = width;
      short h = height;
      short sx = srcX;
      short sy = srcY;
      if (w > 0 && h > 0) {
         g.drawRegion(image, sx, sy, w, h, flags, drawX, drawY, 20);
      }
   }

   public void draw(Graphics g, int x, int y, int flags) {
      paint(g, x, y, flags);
   }

   /**
    * Every sprite in the array gets the same Image that the cache returns for count and data.
    */
   static void setImages(Sprite[] sprites, int count, byte[] data) {
      Image img = ResourceLoader.getCachedImage(count, data);
      for (int i = 0; i < sprites.length; ++i) {
         sprites[i].image = img;
      }
   }

   /**
    * data needs at least ten entries in this order: offsets, source corner, size, then the four
    * spare fields.
    */
   void setFrame(short[] data) {
      offsetX = data[0];
      offsetY = data[1];
      srcX = data[2];
      srcY = data[3];
      width = data[4];
      height = data[5];
      unusedA = data[6];
      unusedB = data[7];
      unusedC = data[8];
      unusedD = data[9];
   }

   /**
    * Works on a copy; setSequence here does nothing, so the result depends on the copy's own
    * setSequence.
    */
   public Sprite createTransformed(int sequence) {
      Sprite copied = this.copy();
      copied.setSequence(sequence);
      return copied;
   }

   /**
    * Returns an AlphaSprite built from this sprite rather than a plain Sprite.
    */
   public Sprite copy() {
      ResourceLoader.reset();
      return new AlphaSprite(this);
   }

   public void setSequence(int flags) {
   }

   public int getAlpha() {
      return 255;
   }

   public boolean isSolid() {
      return false;
   }

   Sprite() {
   }
}
