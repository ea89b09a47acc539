/*
 * Draws a positioned region of an image, taken either from a fixed Image or from the animation's
 * image for the current scale, and loads its geometry and source offsets from a binary record.
 * load reads the record and then registers the sprite with its owning Page, and destroy drops the
 * image and owner before detaching. dispatch decides each frame whether to draw, records a skip in
 * hidden, and limits the drawn region to the part of the image left past the source offsets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageSprite extends Rect
{
  public int value;
  private short offsetX;
  private short offsetY;
  private Page owner;
  private Image image;
  public HitResult animation;
  public boolean hidden;
  
  public ImageSprite(Page owner)
  {
    this.value = 0;
    this.animation = null;
    this.hidden = false;
    this.owner = owner;
    this.image = null;
    // MapLoader leaves elements carrying flag 8 out of its dirty-area tracking.
    addFlags(8);
  }
  
  public ImageSprite(Page owner, short x, short y, Image image)
  {
    this.value = 0;
    this.animation = null;
    this.hidden = false;
    this.owner = owner;
    this.image = image;
    this.animation = null;
    addFlags(8);
    setX(x);
    setY(y);
    // Without an image, the size and source offsets keep their defaults.
    if( image == null )
      return;
    short width = (short)image.getWidth();
    short height = (short)image.getHeight();
    setWidth(width);
    setHeight(height);
    this.offsetX = 0;
    this.offsetY = 0;
  }
  
  public final void dispatch(ScaledGraphics g)
  {
    if( this.animation == null && this.image == null )
      return;
    boolean shouldDraw = g.clipping || (this.animation != null && this.animation.image != null && this.animation.scale == g.scale);
    // Quality 1 overrides the test above, so only forceDraw decides.
    if( this.animation != null && this.animation.quality == 1 )
      shouldDraw = g.forceDraw;
    if( shouldDraw )
    {
      this.hidden = false;
      if( this.animation != null )
        this.image = this.animation.getScaled(g.scale);
      if( this.image == null )
        return;
      Bounds bounds = new Bounds(getX(), getY(), getWidth(), getHeight());
      g.getClipX();
      g.getClipY();
      g.getClipWidth();
      g.getClipHeight();
      int dx = this.offsetX + bounds.x - getX();
      int dy;
      // extend by one scaled pixel when rounding would leave a gap below the image
      if( (dy = this.offsetY + bounds.y - getY()) == 0 && bounds.height < g.toDevice(this.image.getHeight()) && g.toLogical(bounds.y) + g.toLogical(bounds.height) < g.toLogical(bounds.y + bounds.height) )
        bounds.height += g.scale >> 4;
      try
      {
        // Width and height are capped at what remains of the device-sized image past dx and dy.
        // For example, a 40-wide image at scale 32 is 80 wide, so with dx 10 at most 70 is drawn.
        // Exceptions from the draw are dropped, and the frame goes on.
        g.drawRegion(this.image, bounds.x, bounds.y, Math.min(bounds.width, g.toDevice(this.image.getWidth()) - dx), Math.min(bounds.height, g.toDevice(this.image.getHeight()) - dy), dx, dy);
      }
      catch( Exception e )
      {
        
      }
      if( this.animation != null )
        this.image = null;
    }
    else
    {
      this.hidden = true;
    }
  }
  
  public final void load(DataInputStream stream) throws EOFException, IOException
  {
    // Record layout: a skipped int, value, then eight shorts of which the last two are skipped, 24
    // bytes in all.
    stream.readInt();
    this.value = stream.readInt();
    setX(stream.readShort());
    setY(stream.readShort());
    setWidth(stream.readShort());
    setHeight(stream.readShort());
    this.offsetX = stream.readShort();
    this.offsetY = stream.readShort();
    stream.readShort();
    stream.readShort();
    // Registration comes after every field is read, so the page receives the final geometry.
    this.owner.attachSprite(this);
  }
  
  public final void destroy()
  {
    this.image = null;
    this.owner = null;
    detach();
  }
}
