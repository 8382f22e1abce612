/**
 * A plain holder. Nothing here sets or checks any field.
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
   // Second names, set beside every assignment of image (account), depth (team, flag),
   // width (playerIndex, sideIndex), kind (owner, faction, raceId) and height (ratingChange).
   public UserAccount account;
   public byte team;
   public byte flag;
   public short playerIndex;
   public int sideIndex;
   public int owner;
   public byte faction;
   public int raceId;
   public int ratingChange;
}
