import javax.microedition.lcdui.Graphics;

/**
 * Common rendering contract implemented by every painter.
 */
public interface Painter
{
  // [ {public} ]
  
  public abstract void paint(final Graphics _g, 
                             final int x, final int y, 
                             final int w, final int h, 
                             final int dX);

  /**
   * Second variant: besides the area it takes a direction, an offset and a selection flag.
   * Implementers supply both overloads.
   */
  public abstract void paint(final Graphics _g, 
                             final int dX, final int dY, 
                             final int w, final int h, 
                             final int sDir,
                             final int dOffset, final boolean bSel);
  
} // end of interface definition 'Painter'.
