import java.util.Vector;

public class MapCommand
{
  public byte kind;

  public GridPosition position;

  public GridPosition targetPosition;
  
  public short value = -1;

  public short targetValue = -1;

  public short amount;
  
  public Vector extras;
  // Second name of extras, set beside its only assignment.
  public Vector removedUnits;

  public byte flag;

  public boolean done = false;

  public boolean boosted;

  public byte owner;
    

  // [ instance constructors ]

  public MapCommand(final byte x, final GridPosition action, 
             final short prio, final short offset)
  {
    this.kind = x;
    // Positions are copied, so later changes to the caller's GridPosition do not alter the
    // command.
    this.position = action.copy();
    this.amount = prio;
    // offset is narrowed to a byte, so values outside -128..127 wrap.
    this.owner = (byte)offset;
  } // end of 4-arg constructor (1)

  public MapCommand(final byte cmd, final GridPosition action) 
  { 
    this.kind = cmd;
    this.position = action.copy();
  } // end of 2-arg constructor (2)

  public MapCommand(final byte b0, final GridPosition e0, final GridPosition e1)
  {
    this.kind = b0;    
    this.position = e0.copy();
    this.targetPosition = e1.copy();
  } // end of 3-arg constructor (3)

  /**
   * Only kind is set here. emit reads position, so position must be assigned before emitting.
   */
  public MapCommand(final byte cmd)
  {
    this.kind = cmd;
  } // end of 1-arg constructor (4)

  // [ {public} ]

  public void emit(final int subject)
  {
    // Writes this command as a tagged block for the server protocol.
    ServerProtocol.openTag((short)194);
    ServerProtocol.writeNumber((short)111, subject);
    
    ServerProtocol.writeRequestHeader(ServerProtocol.idAttr, this.kind);

    // position
    ServerProtocol.openTag((short)164);
    ServerProtocol.writeNumber((short)23, position.x);     
    ServerProtocol.writeNumber((short)24, position.y);
    
    // The flag is written only when set; its absence means unflagged.
    if(position.flagged)
        ServerProtocol.writeNumber((short)25, 1);
    
    ServerProtocol.closeTag((short)164);

    // these kinds also carry a target position
    if(kind == 3 || kind == 7 ||
       kind == 4 || kind == 6) 
    {
      // Kinds 3, 4, 6 and 7 need a non-null targetPosition, or emit throws here.
      ServerProtocol.openTag((short)116);
      ServerProtocol.writeNumber((short)23, targetPosition.x);
      ServerProtocol.writeNumber((short)24, targetPosition.y);
      ServerProtocol.closeTag((short)116);
    }

    if(kind == 4)
    {
      // Both params default to -1, so they are written unless explicitly set to 0.
      if(value != 0)
        ServerProtocol.writeNumber((short)71, value);

      if(targetValue != 0)
        ServerProtocol.writeNumber((short)132, targetValue);
      
    }

    if(kind == 1)
    {
      // amount is sent only for kind 1. owner is never written here.
      ServerProtocol.writeNumber((short)152, amount);
      
    }
    
    // Closes the tag 194 opened at the start; the position and target tags nest inside it.
    ServerProtocol.closeTag((short)194);

  } // end of emit (1)
} // end of class definition 'MapCommand'.
