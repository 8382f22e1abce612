import java.util.Vector;

/**
 * Record describing a single item kind, looked up by kind number from
 * {@link MapData#stageTypes}.
 */
public class ItemKind
{
  // [ {public} ]

  public byte kind;
  public java.lang.String description;

  public boolean isBuilding;
  public boolean isCity;
  public boolean canAttack;

  public short level;
  
  public java.util.Vector effects;

  // Second name of effects, set beside its only assignment.
  public java.util.Vector buildable;

  // [ {private} ]

  private int index;

  // [ instance constructors ]

  public ItemKind(final byte b)
  {
    kind = b;
    effects = new java.util.Vector();
    buildable = effects;
  } // end of 1-arg constructor

  // [ accessors ]

  public int getIndex()
  {
	return index;
  }

  /**
   * Kinds outside 1..9 leave index as it was, which is 0 if it was never set.
   */
  public void computeIndex()
  {
	// Maps kinds 1..9 to indices 0..8.
	switch(kind)
	{
	  case 1:
		index = 0;
		break;
	  case 2:
		index = 1;
		break;
	  case 3:
		index = 2;
		break;
	  case 4:
		index = 3;
		break;
	  case 5:
		index = 4;
		break;
	  case 6:
		index = 5;
		break;
	  case 7:
		index = 6;
		break;
	  case 8:
		index = 7;
		break;
	  case 9:
		index = 8;
		break;

	} // end of switch.
  	
  } // end of computeIndex

  // [ queries ]

  public static ItemKind of(final byte _kind)
  {
    // The kind byte is used directly as the array index, so kind 0 reads slot 0 and a negative
    // kind throws.
    return MapData.stageTypes[_kind];
  }

  // MapScreen's name for getIndex (one-line alias).
  public int getSpriteIndex() { return getIndex(); }
} // end of class definition 'ItemKind'.
