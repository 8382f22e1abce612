/**
 * Simple growable list of {@link Button}s.
 *
 * The backing array starts at 16 slots and doubles when full. Clearing
 * resets each slot to {@code null} and drops the count to zero, keeping the
 * backing array.
 */
public class ObjectList
{
  Button[] items;
  
  int      count;

  // [ {public} ]
  
  public ObjectList()
  {
    this.items = new Button[16];
    this.count = 0;
  } // end of default constructor

  /**
   * Append an item at the current tail, growing the backing array when it
   * is full.
   *
   * @param o child to append.
   */
  public void add(final Button o)
  {
    // grow runs only when every slot is full, so capacity goes 16, 32, 64 and so on.
    if(count >= this.items.length)
      this.grow();
    
    this.items[count] = o;
    this.count ++;
  } // end of add

  /**
   * Set every backing slot to {@code null} and drop the count to zero. The
   * backing array is kept.
   */
  public void clear()
  {
    // Every slot up to the array length is cleared, not just count, so no old reference stays
    // reachable from the array.
    for(int i = 0; i < this.items.length; i ++)
      items[i] = null;
    
    this.count = 0;
  } // end of clear

  /**
   * Index lookup. Returns {@code null} for negative indices or indices
   * from {@code count} up.
   *
   * @param i slot index.
   * @return the reference found, or {@code null}.
   */
  public Button get(final int i)
  {
    if(i >= count || i < 0)
    {
      return null;
    }
    return this.items[i];
  } // end of get

  /**
   * @return the number of items added since the last clear.
   */
  public int size()
  {
    return this.count;
  } // end of size

  // Second names of add and get, as other classes call them
  public void addItem(final Button o) { this.add(o); }
  public Button getButton(final int i) { return this.get(i); }
  public Button itemAt(final int i) { return this.get(i); }

  public boolean isEmpty()
  {
    if(this.count == 0)
      return true;
    return false;
  }

  /**
   * Double the backing array and copy the elements over.
   */
  private void grow()
  {
    // Shifting by one doubles the length: 16 slots become 32. The array never shrinks.
    final Button[] tmp = new Button[this.items.length << 1];

    System.arraycopy(this.items, 0, tmp, 0, this.items.length);
    this.items = tmp;

  } // end of grow

} // end of class definition 'ObjectList'.
