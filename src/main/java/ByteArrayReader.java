public class ByteArrayReader
{
  protected byte[] buf;
  protected int    pos;
  protected int    mark = 0;
  protected int    count;

  // [ {public} ]
  
  public ByteArrayReader(final byte[] _buf)
  {
    buf = _buf;
    pos = 0;
    count = _buf.length;
  } // end of 1-arg constructor

  public synchronized int read()
  {
	// Bytes come back as 0..255, so -1 stays free to mark the end.
	return (pos < count) ? (buf[pos++] & 0xff) :  -1;
  } // end of read (1)

  public synchronized int read(final byte[] b, int off, int len)
  {
    if(pos >= count)
      return -1;
    // len is clipped to what is left: asking for 10 with 3 left copies 3.
    if(pos + len > count)
      len = count - pos;
    if(len <= 0)
      return 0;
    System.arraycopy(buf, pos, b, off, len);
    
    pos += len;
    return len;
  } // end of read (3)

} // end of class definition 'ByteArrayReader'.
