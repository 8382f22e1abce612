public class ByteOutputBuffer
{
  protected byte[] buf;
  protected int count;

  // [ {public} ]
  
  public ByteOutputBuffer()
  {
    this(32);
  } // end of default constructor (1)

  public ByteOutputBuffer(int size)
  {
    buf = new byte[size];
  } // end of 1-arg constructor (2)

  public synchronized void write(int b)
  {
    int newcount = count + 1;
    if(newcount > buf.length) {
        // Doubles the length, or grows to exactly the needed size when doubling falls short. A
        // zero-length buffer goes 0 to 1.
        byte[] newbuf = new byte[Math.max(buf.length << 1, newcount)];
        System.arraycopy(buf, 0, newbuf, 0, count);
        buf = newbuf;
    }
    // Only the low 8 bits of b are stored.
    buf[count] = (byte)b;
    count = newcount;
  } // end of write (1)

  public synchronized byte[] toByteArray()
  {
    // Returns a copy trimmed to count, so later writes do not change it.
    byte newbuf[] = new byte[count];
    System.arraycopy(buf, 0, newbuf, 0, count);
    return newbuf;
  } // end of toByteArray

} // end of class definition 'ByteOutputBuffer'.
