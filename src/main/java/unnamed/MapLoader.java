/*
 * Builds a tree of elements rooted at a Page from a binary tag stream, repainting step by step
 * while it reads. update reads a header byte and the root page; run then consumes tag bytes until
 * the stream ends or fails, nesting elements under parent, the container currently open. Areas of
 * newly loaded rectangles collect in dirty. flush clips dirty to the visible page and merges it
 * into view, and a 50 ms Timer calls timerCallback to render view once, so flushes within that
 * window share one render. init must be called before update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;

import evdenix.EvdeNix;

public final class MapLoader implements TimerListener
{
  private DataInputStream input;
  public Page root = null;
  private Element current = null;
  private ChildList parent = null;
  private int tagColor = 0;
  private short tagCount = 0;
  private short threshold;
  private Timer timer = null;
  private byte finished = 0;
  
  private ObjectState host;
  public Bounds view = new Bounds();
  /**
   * An x of -1 marks dirty as empty; the first qualifying rectangle seeds it instead of being
   * unioned with the sentinel.
   */
  public Bounds dirty = new Bounds(-1, -1, -1, -1);
  
  public final void init(DataInputStream stream, ObjectState host)
  {
    input = stream;
    this.host = host;
  }
  
  public final void update()
  {
    // A failed header skips the tag loop, but flush still runs.
    if( readHeader() )
      run();
    flush();
  }
  
  private boolean readHeader()
  {
    try
    {
      finished = 0;
      threshold = 32;
      tagColor = 0;
      // Any stream whose first byte is not 32, or any read failure below, makes update skip the
      // tag loop.
      if( input.readUnsignedByte() != 32 )
        return false;
      root = new Page(host);
      root.load(input);
      host.setPage(root);
      current = root;
      parent = root;
      return true;
    }
    catch( Exception e )
    {
      return false;
    }
  }
  
  private synchronized void run()
  {
    if( root == null )
      return;
    // Fills the application buffer with one fixed color over its full width and height before
    // loading.
    Graphics graphics = AppState.getInstance().buffer.getGraphics();
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, AppState.getInstance().getWidth(), AppState.getInstance().getHeight());
    try
    {
      while( true )
      {
        // The loop ends only by an exception: EOFException at the stream's end, or any other read,
        // load or cast failure, all caught below.
        int tag = input.readUnsignedByte();
        try
        {
          current = createTag(tag);
        }
        catch( OutOfMemoryError ex )
        {
          // Memory is collected and creation retried once; a second OutOfMemoryError is an Error,
          // not an Exception, so it leaves run.
          EvdeNix.instance().collectMemory(256);
          current = createTag(tag);
        }
        if( current == null )
        {
          // A tag with no element (104) carries data that handleTag reads directly.
          handleTag(tag, input);
        }
        else if( (current.getFlags() & 0x1000) == 4096 )
        {
          // closing tag: step back up to the enclosing container
          parent = ((Element)parent).parent;
        }
        else if( (current.getFlags() & 0x400) == 1024 )
        {
          // Flag 0x400 marks containers: each is appended to the open parent and then becomes the
          // parent itself, so later elements nest inside it.
          parent.append(current);
          parent = (ChildList)current;
        }
        else
        {
          parent.append(current);
          // Flag 0x100 marks Rect elements, which take the color set by the most recent tag 104.
          if( (current.getFlags() & 0x100) == 256 )
            ((Rect)current).color = tagColor;
        }
        if( finished == 1 )
          return;
        try
        {
          if( current != null )
            current.load(input);
        }
        catch( OutOfMemoryError ex )
        {
          // After this retry path, the iteration restarts without the dirty check, without
          // clearing current and without counting the tag.
          EvdeNix.instance().collectMemory(512);
          continue;
        }
        short flags;
        // Only Rect elements without flags 0x80 and 8 count, and only when x, y, width and height
        // are all positive.
        if( current != null && ((flags = (short)current.getFlags()) & 0x100) == 256 && (flags & 0x80) != 128 && (flags & 8) != 8 )
        {
          short rectX = ((Rect)current).getX();
          short rectY = ((Rect)current).getY();
          short rectW = ((Rect)current).getWidth();
          short rectH = ((Rect)current).getHeight();
          if( rectX > 0 && rectY > 0 && rectW > 0 && rectH > 0 )
          {
            if( dirty.x == -1 )
            {
              dirty.x = rectX;
              dirty.y = rectY;
              dirty.width = rectW;
              dirty.height = rectH;
            }
            dirty.union(rectX, rectY, rectW, rectH);
          }
        }
        current = null;
        // repaint after a growing number of tags
        if( ++tagCount > threshold )
        {
          // Repaints space out: with threshold at 32, a flush comes after the 33rd tag, then after
          // 65 more, then after 129 more, each followed by a 100 ms pause.
          threshold *= 2;
          tagCount = 0;
          flush();
          Thread.sleep(100L);
        }
      }
    }
    catch( Exception e )
    {
      return;
    }
  }
  
  private Element createTag(int tag)
  {
    switch( tag )
    {
      case 33:
        return new Box();
      case 36:
        return new TileLayer(root, (byte)0);
      case 37:
        return new TileLayer(root, (byte)1);
      case 38:
        return new TileLayer(root, (byte)2);
      case 41:
        return new TileLayer(root, (byte)3);
      case 101:
        return new TextItem();
      case 103:
        return new Rect();
      case 104:
        return null;
      case 106:
        return new ImageSprite(root);
      case 108:
        return new CountedItem(root);
      case 109:
        return new PageRecord(root);
      case 111:
        // Tag 111 yields a form field of type 9; tag 112 keeps the default type.
        Page.FormField field;
        (field = new Page.FormField(root)).type = 9;
        return field;
      case 112:
        return new Page.FormField(root);
      case 127:
        return new Spacer();
      // Any tag not listed above yields a plain Group.
      default:
        return new Group();
    }
  }
  
  private void handleTag(int tag, DataInputStream stream) throws EOFException, IOException
  {
    switch( tag )
    {
      case 104:
        // Payload of tag 104: a skipped int, then the color for Rect elements that follow; other
        // tags reaching here carry no payload.
        stream.readInt();
        tagColor = stream.readInt();
        return;
      default:
        return;
    }
  }
  
  public final void timerCallback(int id)
  {
    // view and timer are shared with flush on the loader thread
    synchronized( view )
    {
      // Renders the collected area, resets view to zero, and cancels the timer; clearing timer
      // lets the next flush schedule a fresh one.
      host.renderArea(view);
      view.set(0, 0, 0, 0);
      timer.cancel();
      timer = null;
    }
  }
  
  private void flush()
  {
    // Clips to the visible window: the scroll position plus the inner size converted to page
    // units.
    dirty.intersect(host.scrollX, host.scrollY, host.toPage(host.getInnerWidth()), host.toPage(host.getInnerHeight()));
    if( !dirty.isEmpty() )
    synchronized( view )
    {
      // A pending view grows to cover both areas; otherwise dirty seeds it.
      if( !view.isEmpty() )
        view.union(dirty);
      else
        view.set(dirty.x, dirty.y, dirty.width, dirty.height);
      // Only one timer is pending at a time, so flushes within 50 ms merge into one render.
      if( timer == null )
      {
        timer = new Timer();
        timer.schedule(new CallbackTask(this, 0), 50L);
      }
    }
    // dirty returns to the -1 sentinel even when nothing was scheduled, so the next rectangle
    // seeds it afresh.
    dirty.set(-1, -1, -1, -1);
  }
}
