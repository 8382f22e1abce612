/**
 * Holds a byte type, up to four grid positions, a short index and the MoveAdvisor passed at
 * construction.
 */
class TrackState {
   public byte type;
   public GridPosition primary;
   public GridPosition secondary;
   public GridPosition tertiary;
   public GridPosition quaternary;
   public short index;
   final MoveAdvisor parent;

   public TrackState(MoveAdvisor parent, byte type, GridPosition position) {
      this.parent = parent;
      this.type = type;
      primary = position;
   }
}
