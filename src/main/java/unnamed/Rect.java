/*
 * A rectangle element with a fill color, storing x, y, width and height as signed 16-bit halves of
 * two ints. load reads geometry and color from a 16-byte record, and dispatch fills only the part
 * overlapping the current clip, restoring the previous color.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class Rect extends Group
{
  // x in the high 16 bits, y in the low 16 bits
  private int packedXY;
  // width in the high 16 bits, height in the low 16 bits
  private int packedWH;
  public int color;
  
  public Rect()
  {
    addFlags(256);
  }
  
  public Rect(int color, int x, int y, int width, int height)
  {
    addFlags(256);
    // Example: x -3 and y 5 pack as 0xFFFD0005; getX shifts back to -3 and getY gives 5. Values
    // outside the short range lose their upper bits.
    this.packedXY = (x << 16) + (y & 0xFFFF);
    this.packedWH = (width << 16) + (height & 0xFFFF);
    this.color = color;
  }
  
  public final short getX()
  {
    // The arithmetic shift keeps the sign of x.
    return (short)(this.packedXY >> 16);
  }
  
  public final short getY()
  {
    // The short cast turns a low half above 0x7FFF back into a negative y.
    return (short)(this.packedXY & 0xFFFF);
  }
  
  public final short getWidth()
  {
    return (short)(this.packedWH >> 16);
  }
  
  public final short getHeight()
  {
    return (short)(this.packedWH & 0xFFFF);
  }
  
  public final void setX(int x)
  {
    // y is masked as in setY, so a negative y does not borrow from the x half.
    this.packedXY = (x << 16) + (getY() & 0xFFFF);
  }
  
  public final void setY(int y)
  {
    // Keeps the x half and replaces only the y half.
    this.packedXY = (this.packedXY & 0xFFFF0000) + (y & 0xFFFF);
  }
  
  public final void setWidth(int width)
  {
    // Works like setX, masking height so a negative value does not borrow from width.
    this.packedWH = (width << 16) + (getHeight() & 0xFFFF);
  }
  
  public final void setHeight(int height)
  {
    this.packedWH = (this.packedWH & 0xFFFF0000) + (height & 0xFFFF);
  }
  
  public void dispatch(ScaledGraphics g)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // left and top take the later of the rect and clip starts, and the branches below take the
    // earlier of the two ends.
    int left = getX() > clipX ? getX() : clipX;
    int top = getY() > clipY ? getY() : clipY;
    int rx;
    int rw;
    if( getX() + getWidth() < clipX + clipW )
    {
      rx = getX();
      rw = getWidth();
    }
    else
    {
      rx = clipX;
      rw = clipW;
    }
    int right = rx + rw;
    int ry;
    int rh;
    if( getY() + getHeight() < clipY + clipH )
    {
      ry = getY();
      rh = getHeight();
    }
    else
    {
      ry = clipY;
      rh = clipH;
    }
    int bottom = ry + rh;
    // No overlap collapses to a zero-size fill; for example, a rect spanning 0 to 10 against a
    // clip from 20 to 40 gives left 20 and right 10.
    if( left >= right || top >= bottom )
    {
      left = 0;
      top = 0;
      right = 0;
      bottom = 0;
    }
    // The caller's color is restored so later drawing is unaffected.
    int oldColor = g.getColor();
    g.setColor(color);
    g.fillRect(left, top, right - left, bottom - top);
    g.setColor(oldColor);
  }
  
  public final boolean contains(int x, int y, int width, int height)
  {
    // Delegates to GraphicsUtil.intersects with this rect's bounds as the first four arguments.
    return GraphicsUtil.intersects(getX(), getY(), getWidth(), getHeight(), x, y, width, height);
  }
  
  public void load(DataInputStream stream) throws EOFException, IOException
  {
    stream.readInt();
    // Record: a skipped int, four shorts for x, y, width and height, then the color int. Java
    // evaluates operands left to right, so x is read before y.
    this.packedXY = (stream.readShort() << 16) + (stream.readShort() & 0xFFFF);
    this.packedWH = (stream.readShort() << 16) + (stream.readShort() & 0xFFFF);
    this.color = stream.readInt();
  }
}
