/*
 * Holds one outline segment; vertical is set for segments whose two y values are equal.
 */
package unnamed;

public final class ShadowEdge
{
  public int x1;
  public int y1;
  public int x2;
  public int y2;
  public boolean vertical;
  
  public ShadowEdge(ShadowEdges owner, int x1, int y1, int x2, int y2, boolean vertical)
  {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.vertical = vertical;
  }
}
