/*
 * Wraps a MIDP Graphics so callers draw in scaled coordinates. Every position and size passes
 * through toLogical, which divides by scale/16, before reaching the Graphics, and the clip and
 * translation getters convert back with toDevice. setZoom picks scale from a zoom level, and
 * ImageSprite reads clipping and forceDraw to decide whether to paint. Colors, fonts, text and
 * images pass through unscaled, so only their positions move.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics
{
  public Graphics graphics;
  private int translateX;
  private int translateY;
  public boolean clipping;
  public boolean forceDraw;
  public int zoomLevel;
  // fixed-point scale factor, 16 means 1:1
  public int scale;
  
  public ScaledGraphics(Graphics graphics)
  {
    this.clipping = true;
    this.forceDraw = true;
    this.zoomLevel = 1;
    this.scale = 16;
    this.graphics = graphics;
  }
  
  /**
   * Levels 1 to 3 set fixed scales of 16, 32 and 64, and level 4 fits the page width. Any other
   * level stores zoomLevel but keeps the old scale.
   */
  public final void setZoom(int zoomLevel)
  {
    this.zoomLevel = zoomLevel;
    switch( zoomLevel )
    {
      case 1:
        this.scale = 16;
        break;
      case 2:
        this.scale = 32;
        break;
      case 3:
        this.scale = 64;
        break;
      case 4:
        ObjectState state;
        if( (state = AppState.getInstance().currentScreen).page != null )
        {
          // Content width over inner width less 4, in sixteenths, then raised to the next multiple
          // of 16. For example, content 300 and inner 176 give 4800/172 = 27, which becomes
          // (1+1)<<4 = 32; an exact 32 also rises to 48.
          this.scale = (state.page.contentWidth << 4) / (state.getInnerWidth() - 4);
          this.scale = (this.scale >> 4) + 1 << 4;
          // The cap is 96 below an inner width of 200 and 64 otherwise; a value under the cap
          // returns early, already rounded.
          if( state.getInnerWidth() < 200 )
          {
            if( this.scale > 96 )
              this.scale = 96;
            else
              return;
          }
          else
          {
            if( this.scale <= 64 )
              return;
            this.scale = 64;
          }
        }
        else
        {
          // Without a page, scale falls back to 64.
          this.scale = 64;
        }
        break;
      default:
        return;
    }
  }
  
  public final int toLogical(int value)
  {
    if( this.scale == 16 )
      return value;
    // Integer division truncates: at scale 32, 7 becomes 3, and toDevice(3) gives 6, so a round
    // trip can lose a unit.
    return (value << 4) / this.scale;
  }
  
  public final int toDevice(int value)
  {
    if( this.scale == 16 )
      return value;
    return value * this.scale >> 4;
  }
  
  public final boolean isZoomed()
  {
    // Only the integer part counts, so scales 16 to 31 report not zoomed.
    if( this.scale >> 4 != 1 )
      return true;
    return false;
  }
  
  public final void setOrigin(int x, int y)
  {
    // Graphics.translate adds to the current translation, so only the difference is applied to
    // reach the stored absolute value.
    this.translateX = this.toLogical(x);
    this.translateY = this.toLogical(y);
    int translateX = this.graphics.getTranslateX();
    int translateY = this.graphics.getTranslateY();
    this.graphics.translate(this.translateX - translateX, this.translateY - translateY);
  }
  
  public final int getOriginX()
  {
    // Reads the value stored by setOrigin; getTranslatedX reads the Graphics itself, which differs
    // if something else translated it.
    return this.toDevice(this.translateX);
  }
  
  public final int getOriginY()
  {
    return this.toDevice(this.translateY);
  }
  
  public final int getTranslatedX()
  {
    return this.toDevice(this.graphics.getTranslateX());
  }
  
  public final int getTranslatedY()
  {
    return this.toDevice(this.graphics.getTranslateY());
  }
  
  /**
   * Clip getters return caller units, so Rect.dispatch can compare its own coordinates with them.
   */
  public final int getClipX()
  {
    return this.toDevice(this.graphics.getClipX());
  }
  
  public final int getClipY()
  {
    return this.toDevice(this.graphics.getClipY());
  }
  
  public final int getClipWidth()
  {
    return this.toDevice(this.graphics.getClipWidth());
  }
  
  public final int getClipHeight()
  {
    return this.toDevice(this.graphics.getClipHeight());
  }
  
  public final void setClip(int x, int y, int width, int height)
  {
    this.graphics.setClip(this.toLogical(x), this.toLogical(y), this.toLogical(width), this.toLogical(height));
  }
  
  public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    this.graphics.drawArc(this.toLogical(x), this.toLogical(y), this.toLogical(width), this.toLogical(height), startAngle, arcAngle);
  }
  
  public final void drawImage(Image image, int x, int y, int transform)
  {
    this.graphics.drawImage(image, this.toLogical(x), this.toLogical(y), transform);
  }
  
  public final void drawLine(int x1, int y1, int x2, int y2)
  {
    this.graphics.drawLine(this.toLogical(x1), this.toLogical(y1), this.toLogical(x2), this.toLogical(y2));
  }
  
  public final void drawRect(int x, int y, int width, int height)
  {
    // Adding (scale>>4)-1 before dividing rounds the size up: at scale 32, width 3 gives
    // toLogical(4) = 2 rather than 1. At scale 16 nothing is added.
    this.graphics.drawRect(this.toLogical(x), this.toLogical(y), this.toLogical(width + (this.scale >> 4) - 1), this.toLogical(height + (this.scale >> 4) - 1));
  }
  
  public final void drawString(String text, int x, int y, int anchor)
  {
    this.graphics.drawString(text, this.toLogical(x), this.toLogical(y), anchor);
  }
  
  public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    this.graphics.fillArc(this.toLogical(x), this.toLogical(y), this.toLogical(width), this.toLogical(height), startAngle, arcAngle);
  }
  
  public final void fillRect(int x, int y, int width, int height)
  {
    this.graphics.fillRect(this.toLogical(x), this.toLogical(y), this.toLogical(width + (this.scale >> 4) - 1), this.toLogical(height + (this.scale >> 4) - 1));
  }
  
  public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
  {
    this.graphics.fillTriangle(this.toLogical(x1), this.toLogical(y1), this.toLogical(x2), this.toLogical(y2), this.toLogical(x3), this.toLogical(y3));
  }
  
  /**
   * Arguments come in a different order from Graphics.drawRegion: destination first, source offset
   * last. Transform 0 draws untransformed, and anchor 0 is top-left.
   */
  public final void drawRegion(Image image, int destX, int destY, int width, int height, int srcX, int srcY)
  {
    this.graphics.drawRegion(image, this.toLogical(srcX), this.toLogical(srcY), this.toLogical(width), this.toLogical(height), 0, this.toLogical(destX), this.toLogical(destY), 0);
  }
  
  public final void setColor(int color)
  {
    this.graphics.setColor(color);
  }
  
  public final void setRgb(int red, int green, int blue)
  {
    this.graphics.setColor(red, green, blue);
  }
  
  public final int getColor()
  {
    return this.graphics.getColor();
  }
  
  public final void setFont(Font font)
  {
    this.graphics.setFont(font);
  }
}
