/*
 * Draws outlines around a set of rectangular obstacles, cutting away the parts of each side that
 * run into another obstacle. addObstacle grows each rectangle by 2 on every side and drops the
 * cached edges. paint rebuilds them when needed through buildEdges, which sends each side of every
 * obstacle through emitEdges; there, traceEdge cuts the side against the other obstacles, using
 * startX to endY as shared in-out fields. When the current screen has no page, renderShadow also
 * fills the obstacle areas with a constant pixel value before the outlines are drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import evdenix.EvdeNix;

public final class ShadowEdges
{
  /**
   * Expanded obstacle rectangles in insertion order; an index here is the skip value given to
   * emitEdges.
   */
  private Vector obstacles = new Vector(3);
  /**
   * Cached outline segments; an empty list means paint rebuilds them.
   */
  private Vector edges = new Vector(12);
  private Bounds bounds = new Bounds();
  /**
   * Segment passed into traceEdge and read back after it clips.
   */
  public int startX;
  public int startY;
  public int endX;
  public int endY;
  
  // 0: no overlap, 1: edge runs into the obstacle, 2: edge lies on the obstacle's band
  private static byte sideOf(int sx, int sy, int ex, int ey, Bounds bounds, boolean vertical)
  {
    byte side;
    // With vertical true (equal y), result 1 needs the x ranges to overlap and y strictly between
    // top and bottom. Otherwise any y from top to bottom inclusive gives 2, whatever x is. The
    // other orientation swaps the roles of x and y.
    if( (side = (byte)(vertical ? ex >= bounds.x && sx <= bounds.getRight() && sy > bounds.y && sy < bounds.getBottom() ? 1 : 0 : ey >= bounds.y && sy <= bounds.getBottom() && sx > bounds.x && sx < bounds.getRight() ? 1 : 0)) == 0 && (vertical && sy >= bounds.y && sy <= bounds.getBottom() || !vertical && sx >= bounds.x && sx <= bounds.getRight()) )
      side = (byte)2; 
    return side;
  }
  
  // Clips the current edge (startX..endY) against the obstacle and reports how it was cut
  private byte traceEdge(Bounds bounds)
  {
    byte side;
    // Only a result of 1 is cut; 0 and 2 both return 0 and leave the segment as it was.
    if( (side = sideOf(this.startX, this.startY, this.endX, this.endY, bounds, this.startY == this.endY)) != 1 )
      return (byte)0; 
    // Example: y 10 from x 0 to 50 against an obstacle with x 20, getRight() 30, y 5 and
    // getBottom() 15. sideOf gives 1, start 0 lies left of 20 and the end lies outside, so the
    // result is 4 and endX becomes 20.
    if( this.startY == this.endY ) 
      if( this.startX < bounds.x ) 
      {
        // 3 when the end lies inside the obstacle, 4 when the segment passes through it.
        side = (byte)(bounds.contains(this.endX, this.endY) ? 3 : 4);
        this.endX = bounds.x;
      }
      else if( this.startX == bounds.x )
      {
        // Starting at or inside the obstacle: 1 if the end stops before its far edge, meaning
        // fully covered; otherwise 2, with the start moved to that edge.
        if( this.endX <= bounds.getRight() )
          return (byte)1; 
        side = (byte)2;
        this.startX = (short)bounds.getRight();
      }
      else
      {
        if( this.endX <= bounds.getRight() )
          return (byte)1; 
        side = (byte)2;
        this.startX = (short)bounds.getRight();
      }
    else if( this.startY < bounds.y ) 
    {
      side = (byte)(bounds.contains(this.endX, this.endY) ? 3 : 4);
      this.endY = bounds.y;
    }
    else if( this.startY == bounds.y )
    {
      if( this.endY <= bounds.getBottom() )
        return (byte)1; 
      side = (byte)2;
      this.startY = (short)bounds.getBottom();
    }
    else
    {
      if( this.endY <= bounds.getBottom() )
        return (byte)1; 
      side = (byte)2;
      this.startY = (short)bounds.getBottom();
    }
    // Results: 0 untouched, 1 covered, 2 start moved past the obstacle, 3 end cut at entry, 4 end
    // cut with a remainder beyond it for the caller.
    return side;
  }
  
  private void emitEdges(int sx, int sy, int ex, int ey, short skip)
  {
    // Equal y here matches the orientation test in traceEdge.
    boolean vertical = sy == ey;
    // The original end is kept to rebuild the remainder after a split.
    int origEndX = ex;
    int origEndY = ey;
    // Records whether the uncut segment is already stored, so it is added only once.
    int emitted = 0;
    for( int i = 0; i < this.obstacles.size(); ++i )
    {
      Bounds obstacle = (Bounds)this.obstacles.elementAt(i);
      // skip is the index of the obstacle this side belongs to.
      if( i != skip )
      {
        this.startX = sx;
        this.startY = sy;
        this.endX = ex;
        this.endY = ey;
        byte side = traceEdge(obstacle);
        // Clipped coordinates carry over, so each obstacle cuts what earlier ones left.
        sx = this.startX;
        sy = this.startY;
        ex = this.endX;
        ey = this.endY;
        if( side > 0 )
        {
          for( int j = 0; j < this.edges.size(); ++j )
          {
            ShadowEdge existing = (ShadowEdge)this.edges.elementAt(j);
            // After a removal, slot j holds the next element and is checked again.
            if( existing.x1 == sx && existing.y1 == sy || existing.x2 == ex && existing.y2 == ey )
            {
              // Same-orientation edges sharing the clipped start or end are removed, such as an
              // uncut copy stored on an earlier pass.
              if( existing.vertical == vertical )
                this.edges.removeElementAt(j--);
            }
          }
          // A fully covered segment stores nothing.
          if( side <= 1 )
            return;
          this.edges.addElement(new ShadowEdge(this, sx, sy, ex, ey, vertical));
          // After a split, the stored part ends at the obstacle, and work continues with the rest;
          // in the example above, x 30 to 50.
          if( side == 4 )
          {
            if( vertical ) 
            {
              sx = (short)obstacle.getRight();
              ex = origEndX;
            }
            else         
            {
              sy = (short)obstacle.getBottom();
              ey = origEndY;
            }
            // The remainder is stored here when no other obstacle follows to clip it; else a
            // following obstacle that leaves it whole stores it.
            if( i == this.obstacles.size() - 1 || i == this.obstacles.size() - 2 && skip == i + 1 )
              this.edges.addElement(new ShadowEdge(this, sx, sy, ex, ey, vertical));
            // Reset so a later obstacle that leaves the remainder uncut stores it once.
            emitted = 0;
          }
        }
        else if( !(emitted != 0) )
        {
          // Uncut so far: stored once; any later cut replaces it through the removal above.
          emitted = 1;
          this.edges.addElement(new ShadowEdge(this, sx, sy, ex, ey, vertical));
        }
      }
    }
  }
  
  private void buildEdges()
  {
    // A single obstacle stores its four sides with no clipping.
    if( this.obstacles.size() == 1 )
    {
      Bounds obstacle = (Bounds)this.obstacles.elementAt(0);
      this.edges.addElement(new ShadowEdge(this, obstacle.x, obstacle.y, obstacle.getRight(), obstacle.y, true));
      this.edges.addElement(new ShadowEdge(this, obstacle.x, obstacle.getBottom(), obstacle.getRight(), obstacle.getBottom(), true));
      this.edges.addElement(new ShadowEdge(this, obstacle.x, obstacle.y, obstacle.x, obstacle.getBottom(), false));
      this.edges.addElement(new ShadowEdge(this, obstacle.getRight(), obstacle.y, obstacle.getRight(), obstacle.getBottom(), false));
      return;
    }
    // For each obstacle, top and bottom go in as equal-y segments, then left and right.
    short i = 0;
    while( i < this.obstacles.size() )
    {
      Bounds obstacle = (Bounds)this.obstacles.elementAt(i);
      emitEdges(obstacle.x, obstacle.y, obstacle.getRight(), obstacle.y, i);
      emitEdges(obstacle.x, obstacle.getBottom(), obstacle.getRight(), obstacle.getBottom(), i);
      emitEdges(obstacle.x, obstacle.y, obstacle.x, obstacle.getBottom(), i);
      emitEdges(obstacle.getRight(), obstacle.y, obstacle.getRight(), obstacle.getBottom(), i);
      ++i;
    }
  }
  
  public final void addObstacle(int x, int y, int width, int height)
  {
    for( int i = 0; i < this.obstacles.size(); ++i )
    {
      Bounds existing = (Bounds)this.obstacles.elementAt(i);
      // The expanded area is tested against already-expanded obstacles; an overlapping rectangle
      // is dropped entirely, not merged.
      if( GraphicsUtil.intersects(existing.x, existing.y, existing.width, existing.height, x - 2, y - 2, width + 4, height + 4) )
        return;
    }
    Bounds obstacle = new Bounds();
    obstacle.x = (short)(x - 2);
    obstacle.y = (short)(y - 2);
    obstacle.width = (short)(width + 4);
    obstacle.height = (short)(height + 4);
    this.obstacles.addElement(obstacle);
    // Cleared so the next paint rebuilds edges including the new obstacle.
    if( !this.edges.isEmpty() )
      this.edges.removeAllElements();
  }
  
  public final void paint(Graphics graphics)
  {
    if( this.obstacles.isEmpty() )
      return;
    if( this.edges.isEmpty() )
      buildEdges();
    // The fill runs only without a page; an OutOfMemoryError from it is swallowed, and the
    // outlines are still drawn.
    if( AppState.getInstance().currentScreen.page == null )
    {
      try
      {
        renderShadow(graphics);
      }
      catch( OutOfMemoryError ex )
      {
        
      }
    }
    ObjectState viewState = AppState.getInstance().currentScreen;
    AppState.getInstance().getWidth();
    // Maps page coordinates to the screen: the view position plus the scroll offset converted by
    // toScreen.
    int originX = viewState.x + viewState.toScreen(-viewState.scrollX);
    int originY = viewState.y + viewState.toScreen(-viewState.scrollY);
    graphics.setColor(4473924);
    for( int i = 0; i < this.edges.size(); ++i )
    {
      ShadowEdge edge = (ShadowEdge)this.edges.elementAt(i);
      short x1 = (short)(originX + edge.x1);
      short y1 = (short)(originY + edge.y1);
      short x2 = (short)(originX + edge.x2);
      short y2 = (short)(originY + edge.y2);
      // Lines whose x values differ get copies one pixel above and below, others one pixel left
      // and right, in one color; the edge itself is then drawn on top in a second color, giving a
      // three-pixel band.
      int horizontalFlag = x1 != x2 ? 1 : 0;
      GraphicsUtil.drawLine(graphics, x1 + (horizontalFlag != 0 ? 0 : 1), y1 + (horizontalFlag != 0 ? 1 : 0), x2 + (horizontalFlag != 0 ? 0 : 1), y2 + (horizontalFlag != 0 ? 1 : 0));
      GraphicsUtil.drawLine(graphics, x1 - (horizontalFlag != 0 ? 0 : 1), y1 - (horizontalFlag != 0 ? 1 : 0), x2 - (horizontalFlag != 0 ? 0 : 1), y2 - (horizontalFlag != 0 ? 1 : 0));
    }
    graphics.setColor(1744639);
    for( int i = 0; i < this.edges.size(); ++i )
    {
      ShadowEdge edge = (ShadowEdge)this.edges.elementAt(i);
      GraphicsUtil.drawLine(graphics, (short)(originX + edge.x1), (short)(originY + edge.y1), (short)(originX + edge.x2), (short)(originY + edge.y2));
    }
  }
  
  public final void clear()
  {
    // Until another obstacle is added, paint returns at once.
    this.obstacles.removeAllElements();
    this.edges.removeAllElements();
  }
  
  private void renderShadow(Graphics graphics)
  {
    // The union of all obstacles sets the pixel buffer's area.
    this.bounds.set((Bounds)this.obstacles.elementAt(0));
    for( int i = 1; i < this.obstacles.size(); ++i )
    {
      Bounds obstacle = (Bounds)this.obstacles.elementAt(i);
      this.bounds.union(obstacle);
    }
    // Areas above 20000 pixels are skipped; for example, 150 by 140 gives 21000.
    if( this.bounds.width * this.bounds.height > 20000 )
      return;
    int[] pixels;
    try
    {
      pixels = new int[this.bounds.width * this.bounds.height];
    }
    catch( OutOfMemoryError ex )
    {
      // Collects memory and retries once; a second failure reaches the catch in paint.
      EvdeNix.instance().collectMemory(this.bounds.width * this.bounds.height);
      pixels = new int[this.bounds.width * this.bounds.height];
    }
    for( int i = 0; i < this.obstacles.size(); ++i )
    {
      Bounds obstacle = (Bounds)this.obstacles.elementAt(i);
      // index starts at the obstacle's top-left within the buffer, and after each row it jumps
      // ahead by the union width minus the obstacle width. Pixels outside all obstacles stay 0.
      int index = (obstacle.y - this.bounds.y) * this.bounds.width + (obstacle.x - this.bounds.x);
      for( int row = 0; row < obstacle.height; ++row )
      {
        for( int col = 0; col < obstacle.width; ++col )
          pixels[index++] = 1355599052;
        index += this.bounds.width - obstacle.width;
      }
    }
    ObjectState viewState = AppState.getInstance().currentScreen;
    AppState.getInstance().getWidth();
    int i = 0;
    int originX = viewState.x + viewState.toScreen(-viewState.scrollX);
    int originY = viewState.y + viewState.toScreen(-viewState.scrollY);
    short x = (short)(originX + this.bounds.x);
    short y = (short)(originY + this.bounds.y);
    // The buffer is drawn at the screen position of the union's top-left, with a scan length equal
    // to its width.
    GraphicsUtil.drawRgb(graphics, pixels, 0, this.bounds.width, x, y, this.bounds.width, this.bounds.height, true);
  }
}
