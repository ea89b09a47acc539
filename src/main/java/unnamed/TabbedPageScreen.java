/*
 * Page screen holding two independent navigation histories (tabs), with activeTab choosing which
 * one key and menu actions use. rebuild creates the page and both histories and must run before
 * anything that reads tabs. Numeric commands scroll by page, switch cursor speed, move sideways
 * and zoom, while back-type keys step back in the active history. setPage, setActive and
 * restoreSelected keep each history entry's scroll position in step with the shown page.
 * scheduleRedraw renders at once and queues a 50 ms timer whose callback paints the page, and
 * writeHistory writes out the loaded pages.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Image;

import evdenix.EvdeNix;

public final class TabbedPageScreen extends ObjectState implements TimerListener {
   /**
    * Two histories indexed by activeTab, created in rebuild.
    */
   public History[] tabs;
   private Image feedIcon = null;
   public int activeTab = 0;
   /**
    * Non-null only while a delayed paint is pending; timerCallback clears it.
    */
   private Timer redrawTimer = null;

   public TabbedPageScreen(short x, short y, short width, short height) {
      super(x, y, width, height, (byte) 4);
   }

   public final void rebuild() {
      this.page = new Page(this);
      this.setOffset((short)0, (short)0);
      this.tabs = new History[2];
      this.tabs[0] = new History();
      this.tabs[1] = new History();
   }

   private History currentTabList() {
      return this.tabs[this.activeTab];
   }

   /**
    * The 4/6 line is shown only at 1:1 zoom, matching onCommand, which ignores 52 and 54
    * when zoomed.
    */
   public final String getKeyHelp() {
      return " 2/8: " + GraphicsUtil.strings[109]
            + "\n"
            + (super.canvas.skin.isZoomed()
                  ? ""
                  : " 4/6: " + GraphicsUtil.strings[110]
                        + "\n")
            + " 3: " + GraphicsUtil.strings[111]
            + "\n 5: " + GraphicsUtil.strings[112]
            + "\n 7: " + GraphicsUtil.strings[5] + "\n";
   }

   /**
    * Selecting the tab already active does nothing, not even the tooltip; this does not load the
    * other tab's page.
    */
   public final void setActiveTab(int tabIndex) {
      if (this.activeTab == tabIndex) {
         return;
      }

      this.activeTab = tabIndex;
      AppState.getInstance()
            .getTooltip()
            .show("Switching to "
                  + (this.activeTab == 0 ? "1st" : "2nd") + " tab",
                  null, 3000, true, null);
   }

   public final boolean onCommand(int command) {
      CursorController cursor = super.canvas.cursor;
      int offset;
      int base;
      short cursorX;
      CursorController target;
      switch(command) {
      // Page up (50) and down (56) do nothing while already at the top or bottom. The cursor keeps
      // its offset in the viewport: scrollY 100, cursorY 150, step 200 gives scrollY 300, cursorY
      // 350. Scrolling down stops at contentHeight minus one page.
      case 50:
      case 56:
         if ((command != 50 || this.scrollY != 0)
               && (command != 56 || this.scrollY
                     + this.toPage(this.getInnerHeight()) < this.page.contentHeight)) {
            short pageStep = (short)this.toPage(this.getInnerHeight());
            offset = cursor.cursorY - this.scrollY;
            cursor.scrollTo(
                  super.scrollX,
                  (short)(command == 56
                        ? Math.min(this.scrollY + pageStep,
                              this.page.contentHeight - pageStep)
                        : this.scrollY
                              - this.toPage(this.getInnerHeight())),
                  false);
            base = this.scrollY;
            target = cursor;
            cursorX = cursor.cursorX;
            offset += base;
         } else {
            // At the top or bottom the cursor jumps to the edge instead: command 50 puts it at 0,
            // and command 56 with content height 1000 and cursor height 16 puts it at 984.
            target = cursor;
            cursorX = cursor.cursorX;
            base = command == 50 ? 0
                  : this.page.contentHeight - cursor.cursorRect.height;
            offset = base;
         }

         target.setPosition(cursorX, (short)offset);
         this.page.deselectEntry();
         cursor.tryDirectionalMove((byte)4);
         GraphicsUtil.repaint();
         return true;
      // Flips the fast cursor and shows string 135 when it turns on or 136 when it turns off, for
      // 2 seconds.
      case 51:
         cursor.fastCursor = !cursor.fastCursor;
         Tooltip tip = super.canvas.getTooltip();
         int stringIndex = cursor.fastCursor ? 135
               : 136;
         tip.show(GraphicsUtil.strings[stringIndex], null, 2000, true,
               null);
         return true;
      case 52:
      case 54:
         // When zoomed, 52 and 54 are swallowed and reported handled.
         if (super.canvas.skin.isZoomed()) {
            return true;
         }

         // The cursor's offset inside the viewport is taken before beginMove and re-applied to the
         // new scrollX, so it stays at the same spot on screen.
         offset = cursor.cursorX - super.scrollX;
         cursor
               .beginMove((byte)(command == 52
                     ? 2
                     : 3));
         this.page.deselectEntry();
         cursor.setPosition((short)(super.scrollX + offset),
               cursor.cursorY);
         return true;
      case 53:
         this.scheduleRedraw(-1);
         return true;
      // Command 55 navigates and still returns false, as does any command without a case.
      case 55:
         super.canvas.navigate(0);
         break;
      }

      return false;
   }

   public final boolean handleKey(int key) {
      AppState state = AppState.getInstance();
      // Back, the right soft key, and up and down (these only when the cursor has no page) step
      // back in the current tab. If that fails, a hint is shown when the
      // other tab has history; otherwise page type 0 opens.
      if (key == AppState.KEY_UP || key == AppState.KEY_DOWN || key == AppState.KEY_BACK || key == AppState.KEY_SOFT_RIGHT) {
         // Pages with message urls swallow these keys without navigating.
         if (this.page != null && this.page.isMessageUrl()) {
            return true;
         }

         if (this.currentTabList().canMove(-1)) {
            state.navigate(-1);
         } else if (this.tabs[1 - this.activeTab].items.size() > 0) {
            state.getTooltip().show(
                  GraphicsUtil.strings[122], null, 3000, true, null);
         } else {
            state.openPage(
                  GraphicsUtil.createPage((byte) 0),
                  true, false);
         }

         return true;
      } else if (key == AppState.KEY_FIRE
            && super.canvas.skin.isZoomed()) {
         // Fire while zoomed redraws at zoom value 1.
         this.scheduleRedraw(1);
         return true;
      } else {
         return super.handleKey(key);
      }
   }

   public final void setActive(boolean active) {
      super.setActive(active);
      if (!active) {
         // Losing focus stores the scroll position in the matching history entry.
         this.saveScrollPosition();
      }

   }

   public final void setPage(Page page) {
      if (this.page != null) {
         this.page.releaseImages(true);
         this.page.deselectEntry();
         // saveScrollPosition finds its entry by comparing with this.page, so it must run before
         // super.setPage replaces the page.
         this.saveScrollPosition();
      }

      super.setPage(page);
      // An automatic redraw at zoom 4 runs only while the network is busy, auto-fit is on and the
      // zoom level is not already 4.
      if (EvdeNix.instance().m_networkController.busy
            && GraphicsUtil.autoFit
            && this.getSkin().zoomLevel != 4) {
         this.scheduleRedraw(4);
      }

      GraphicsUtil.repaint();
   }

   public final void restoreSelected() {
      History history = this.currentTabList();
      // Without a valid current entry the screen shows no page; a loaded page has its scroll
      // restored, and the skin origin is set to the negated offsets.
      if (history.canMove(0)) {
         History.Entry entry = (History.Entry)history.items
               .elementAt(history.current);
         super.setPage(entry.page);
         if (entry.page != null) {
            super.setOffset(entry.scrollX, entry.scrollY);
            this.getSkin().setOrigin(-entry.scrollX, -entry.scrollY);
         } else {
            // A page freed for memory is requested again by its address.
            ServerRequest request = new ServerRequest((byte)0);
            // The reply is tagged with the tab that asked, so it goes back to that tab's history.
            request.tab = this.activeTab;
            request.sendUrl(entry.url);
         }
      } else {
         super.setPage((Page)(null));
      }

      this.renderView();
      GraphicsUtil.repaint();
   }

   /**
    * After the superclass tick, string 116 is shown for 4 seconds when the status check below
    * holds.
    */
   public final void onTick(long time) {
      super.onTick(time);
      if (GraphicsUtil.statusCode == "0000") {
         super.canvas
               .getTooltip()
               .show(GraphicsUtil.strings[116],
                     null, 4000, true, null);
      }

   }

   public final void onMessage(byte type) {
      if (this.page == null) {
         return;
      }

      // Message and auth pages are left out of tab history and feed alerts.
      if (this.page.url != null
            && (this.page.url.startsWith("msg://") || this.page.url
                  .startsWith("auth://"))) {
         return;
      }

      // pageIndex must be set before super.onMessage and update.
      this.page.pageIndex = super.canvas.activeIndex;
      super.onMessage(type);
      this.currentTabList().update(this.page);
      // Feed alerts need message type 1, feed data on the page and the feed alert setting; a page
      // with feed links shows their count before string 117, otherwise string 118 is shown.
      if (type == 1
            && (this.page.feedLinks != null || this.page.hasFeed)
            && GraphicsUtil.showFeedAlerts) {
         Tooltip tip = super.canvas.getTooltip();
         String content = null;
         if (this.page.feedLinks != null) {
            String count = (new Integer(this.page.feedLinks.countFields()))
                  .toString();
            content = count
                  + GraphicsUtil.strings[117];
         } else {
            content = GraphicsUtil.strings[118];
         }

         try {
            if (this.feedIcon == null) {
               // If loading the icon fails, feedIcon stays null and the alert shows without an
               // image.
               this.feedIcon = Image.createImage("/evdenix/res/feeds_icon.png");
            }
         } catch (Exception exception) {
            ;
         }

         tip.wrapText = true;
         tip.show(content, this.feedIcon, 3500, false, null);
         // The icon is dropped after each alert, so the next alert loads it again.
         this.feedIcon = null;
      }

   }

   /**
    * Does nothing unless this screen is current. The active tab's current entry is tried first,
    * then the other tab's; scroll is written only to an entry that holds the shown page, so
    * nothing is stored when neither does.
    */
   public final void saveScrollPosition() {
      if (super.canvas.currentScreen != this) {
         return;
      }

      History current = this.tabs[this.activeTab];
      History.Entry selection = null;
      if (current.items.size() > 0) {
         selection = (History.Entry)current.items.elementAt(current.current);
      }

      if (selection == null || selection.page != this.page) {
         current = this.tabs[1 - this.activeTab];
         if (current.items.size() > 0) {
            selection = (History.Entry)current.items
                  .elementAt(current.current);
         }
      }

      if (selection != null && selection.page == this.page) {
         selection.scrollX = super.scrollX;
         selection.scrollY = super.scrollY;
      }

   }

   /**
    * Clipping is off only during renderView. Any pending timer is cancelled so one 50 ms paint is
    * queued at a time.
    */
   private void scheduleRedraw(int zoomValue) {
      if (this.page == null) {
         return;
      }

      // Zoom and scrollbars are set before rendering so the render uses the new layout.
      super.canvas.setZoom(zoomValue);
      this.layoutScrollbars();
      ScaledGraphics graphics = this.getSkin();
      graphics.clipping = false;
      this.renderView();
      graphics.clipping = true;
      if (this.redrawTimer != null) {
         this.redrawTimer.cancel();
      }

      this.redrawTimer = new Timer();
      this.redrawTimer.schedule(new CallbackTask(this, 0), 50L);
   }

   /**
    * eventType is not used. Paints the part of the page under the viewport, starting at the
    * negated translation and sized by the inner area in page units.
    */
   public final void timerCallback(int eventType) {
      if (this.redrawTimer != null) {
         this.redrawTimer.cancel();
      }

      this.redrawTimer = null;
      ScaledGraphics graphics = this.getSkin();
      if (this.page != null) {
         this.page
               .paint(graphics, -graphics.getTranslatedX(),
                     -graphics.getTranslatedY(),
                     this.toPage(this.getInnerWidth()),
                     this.toPage(this.getInnerHeight()), false);
      }

      GraphicsUtil.repaint();
   }

   /**
    * Two passes over both tabs in tab and history order: the first counts entries whose page is
    * still loaded, and the second writes image ids for those same entries. Freed pages are skipped
    * in both, so a first tab with three entries, one freed, plus two loaded in the second writes a
    * count of 4 followed by four records.
    */
   public final void writeHistory(DataOutputStream target) throws IOException {
      int count = 0;

      int i;
      int j;
      int k;
      for(i = 0; i < this.tabs.length; ++i) {
         History history = this.tabs[i];

         for(j = 0; j < history.items.size(); ++j) {
            History.Entry item = (History.Entry)history.items
                  .elementAt(j);
            if (item.page != null) {
               ++count;
            }
         }
      }

      target.writeInt(count);

      for(i = 0; i < this.tabs.length; ++i) {
         History hist = this.tabs[i];

         for(k = 0; k < hist.items.size(); ++k) {
            History.Entry entry = (History.Entry)hist.items
                  .elementAt(k);
            if (entry.page != null) {
               entry.page.writeImageIds(target);
            }
         }
      }

   }
}
