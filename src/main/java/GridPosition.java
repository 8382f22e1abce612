public class GridPosition
{
  // [ {public} ]
  
  public int x;
  public int y;

  public boolean flagged; 

  // [ instance constructors ]
  
  public GridPosition()
  {
  } // end of default constructor

  public GridPosition(final int x, final int y, final boolean b)
  {
    this.x = x;
    this.y = y;

    this.flagged = b;
  } // end of 3-arg constructor 

  /**
   * Equal only when x, y and the flag all match. Any argument that is not a GridPosition
   * (including null) is unequal.
   */
  public boolean equals(final Object o)
  {
    boolean re = false;
    if(!(o instanceof GridPosition))
      return re;
    final GridPosition _v = (GridPosition)o;

    if(_v.x == this.x && _v.y == this.y &&
       _v.flagged == this.flagged)
      re = true;

    return re;
  } // end of equals

  public GridPosition copy()
  {
    return new GridPosition(this.x, this.y, this.flagged);
  } // end of copy

  public void copyFrom(final GridPosition other)
  {
    if(other != null)
    {
      this.x = other.x;
      this.y = other.y;
      this.flagged = other.flagged;

    } // else nothing to copy

  } // end of copyFrom

  public String toString()
  {
    // Uses the shared GameScreen.logBuffer, which is cleared first. The parts have no separators,
    // e.g. "X: 3Y: 4U: true".
    GameScreen.logBuffer.setLength(0);
    
    GameScreen.logBuffer.append("X: ").append(x);
    GameScreen.logBuffer.append("Y: ").append(y);
    GameScreen.logBuffer.append("U: ").append(flagged);

    return GameScreen.logBuffer.toString();
  }

  public void set(final GridPosition other) { copyFrom(other); }
} // end of class definition 'GridPosition'.
