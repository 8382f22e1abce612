/**
 * Plain record of public fields with no methods, so other code fills and reads it.
 */
public class FrameData {
   public UserAccount image;
   public byte kind;
   public int offset;
   public byte format;
   public byte count;
   public short width;
   public short height;
   public byte colorMode;
   public byte depth;
   public int length;
   public byte version;
}
