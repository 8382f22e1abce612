import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Static access to packed resources: frame sets, images, raw bytes and
 * streams, all referenced by an integer resource id.
 */
public class ResourceLoader
{
  // [ {private} ]

  private static final ResourceReader imageCache = new ResourceReader();

  // header flags of the frame set being decoded
  static boolean[] flags;

  // per-field width: 0 - absent, 1 - byte, 2 - short
  static byte[] types;

  // decoded field values of the current frame
  static short[] values;

  private static int chunkOffset;

  private ResourceLoader()
  {
  }

  public static Sprite[] loadFrameSet(final int key)
  {
    return loadFrames(key, null);
  } // end of loadFrameSet

  public static Sprite[] loadFrames(final int key, final byte[] data)
  {
    Sprite[] re = null;
    
    try {
      final DataInputStream dis = openStream(key);
      // Header
      final char grayCode = dis.readChar(); 
      dis.readByte();
      // The length word includes the two header words that follow it, hence the 4 subtracted. A
      // length below 4 gives a negative size, and the method returns null.
      final byte[] bytes = new byte[dis.readShort() - 4];
      final char cs = dis.readChar();
      final char _packMask = dis.readChar();
      dis.readFully(bytes);

      // The decoding arrays are allocated on first use and reused by every later call.
      if(null == flags)
      {
        ResourceLoader.reset();
        flags  = new boolean[20];
        types  = new byte[10];
        values = new short[10];
      }

      // The top four bits of the second header word are flags 16..19.
      int packMask = 32768;
      for (int i = 0; i < 4; i++)
      {
        flags[16 + i] = (_packMask & packMask) != 0;
        packMask >>= 1;
      }

      // The low twelve bits hold the frame count.
      final int count = _packMask & 0xfff;

      for (int i = 0; i < 16; i++)
      {
        // A cleared bit sets the flag: cs = 0xFFFE sets only flag 0.
        flags[i] = (cs >> i & 1) == 0;
      }

      // Flags 0..2 mark three field groups as present. Flags from 5 on, one per present field in
      // order, choose short over byte. Group 0 has 2 fields and groups 1 and 2 have 4 each, ten in
      // all.
      int j = 5;
      int m = 0;

      for (int i = 0; i < 3; i++) 
      {
        for (int k = 0; k < (i == 0 ? 2 : 4); k++)
        {
          types[m++] = flags[i] ? (flags[j++] ? (byte)2 : (byte)1) : (byte)0;
        }
      }
      ResourceLoader.reset();

      re = new Sprite[count];

      for(int i = 0; i < count; i++)
        re[i] = new Sprite();

      Sprite.setImages(re, grayCode, data);

      // Field data is stored column-wise: all frames' values of one field follow each other.
      int v, k, s;

      for(int i = 0; i < count; i++) 
      {
        j = 0;

        for(k = 0; k < values.length; k++) 
        {
          v = 0;
          s = types[k] - 1;

          if (s >= 0) 
          {
            // Inside a field's column, frame i's value starts at i times the field width.
            int idx = j + (i << s);

            if (s == 0) 
            {
              // Read sign-extended; only fields 0, 1, 6 and 7 keep the sign.
              v = bytes[idx];
              // fields 0, 1, 6 and 7 are signed bytes
              if(k > 1 && k != 6 && k != 7)
                v &= 255;
            }
            else
              v = ((bytes[idx] & 255) << 8) | (bytes[idx + 1] & 255);

            // Moves j to the end of this column. Example: count 3, byte field at 0, i = 1 gives
            // idx 1 and j = 1 + 2 = 3.
            j = idx + ((count - i) << s);
          }

          // Absent fields are stored as 0.
          values[k] = (short) v;
        } // end of for

        re[i].setFrame(values);
      }
    }
    catch(Exception ex){
      // Any failure, including a truncated stream, gives null rather than partly built frames.
      re = null;
    } 

    return re;
  } // end of loadFrames (1)

  
  public static Image createImage(final byte[] createImage, final int imageoffset, final int h)
  {
	  ResourceLoader.reset();
	  final Image i = Image.createImage(createImage, imageoffset, h);
	  ResourceLoader.reset();
	  
	  return i;
  }
  
  public static Image getImage(final int resourceId)
  {
    return getCachedImage(resourceId, null);
  } // end of getImage (1)

  public static Image getCachedImage(final int resourceId, final byte[] imageBytes)
  {
    return imageCache.loadImage(resourceId, imageBytes);
  } // end of getCachedImage (2)
  
  /**
   * Swaps the bytes following the PNG palette (PLTE) chunk header in
   * {@code src} with the contents of {@code dst}.
   */
  public static void swapChunk(final byte[] src, final int offset, final byte[] dst) {
      // A null dst leaves src unchanged.
      if(dst == null)
          return;
      final DataInputStream srcDis = streamOf(src, offset, src.length - offset);
      try {
          final int length = findChunk(srcDis);
          if(length == -1) {
              return;
          }
          // Swaps byte for byte, so src gets the new palette and dst receives the old one. Calling
          // again with the same dst restores src.
          for(int i = 0, sp = offset + chunkOffset; i < dst.length; sp++) {
              byte tmp = src[sp];
              src[sp] = dst[i];
              dst[i++] = tmp;
          }
          
      } catch(Exception ex) {
      }
  }
  
  private static int findChunk(final DataInputStream srcDis) throws IOException {
      int length = -1;
      int tag;
      
      // signature.
      srcDis.skipBytes(8);
      // chunkOffset counts from offset. Example: a 13-byte first chunk gives 8 + 8 + 13 + 4 = 33,
      // and the PLTE header brings it to 41, the first palette byte.
      chunkOffset = 8;
      
      while(true) {
          int dataLength = srcDis.readInt();
          tag = srcDis.readInt();
          chunkOffset += 8;
          
          // Chunk types are four ASCII letters read as a big-endian int, per the PNG format.
          if(0x504C5445 == tag) {
              // PLTE
              length = dataLength;
              break;
              
          } else if(0x49454e44 == tag) {
              // IEND
              break;
          }
          
          // Skips the chunk data plus its 4-byte CRC.
          srcDis.skipBytes(dataLength + 4);
          chunkOffset += dataLength + 4;
      }
      
      // -1 when IEND comes before any PLTE chunk.
      return length;
  }
  
  public static byte[] readBytes(final int resourceId)
  {
    return imageCache.loadBytes(resourceId);
  } // end of readBytes (1)

  public static DataInputStream openStream(final int resourceId)
  {
    return imageCache.openStream(resourceId);
  } // end of openStream (1)

  public static byte readByte(final int resourceId)
  {
    return imageCache.getKind(resourceId);
  } // end of readByte (1)

  public static int readInt(final int resourceId)
  {
    return imageCache.getSize(resourceId);
  } // end of readInt (1)

  public static boolean decodeFlag(final DataInputStream in)
  {
    return imageCache.load(in, 0);
  } // end of decodeFlag
  
  public static DataInputStream streamOf(final byte[] data, final int offset, final int length){
      // The stream is bounded to length bytes starting at offset.
      return new DataInputStream(new ByteArrayInputStream(data, offset, length));
  }
  
  public static TextTable openReader(final int resourceId)
  {
    final DataInputStream dis = openStream(resourceId);
    // The size is read under the same id as the stream.
    final int size = readInt(resourceId);
    
    return new TextTable(dis, size);
  } // end of openReader (1)
  
  public static void reset() {
  } // end of reset
  

  public static boolean release(final DataInputStream in) { return decodeFlag(in); }

  public static Sprite[] createSprites(final int key, final byte[] data) { return loadFrames(key, data); }

  public static boolean releaseData(final byte[] data) { return decodeFlag(null); }
} // end of class definition 'ResourceLoader'.
