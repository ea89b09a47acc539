/*
 * Base for a scrollable page view. It owns the current page, the scroll offset, a horizontal and a
 * vertical bar 4 px thick and an optional bottom bar; subclasses supply rebuild and the key help
 * text. Keys go to the bottom bar first, then to a command hook, to activation of the focused
 * entry or to the text editor. Painting runs through renderArea, which draws the page, lays out
 * the bars again and repaints the matching screen area. setPage swaps the page and resets the
 * scroll unless a view of type 4 reloads the same address.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable view base. x, y, width and height are on-screen, while scroll values and page extents
 * are in page units; toPage maps screen pixels to page units (the skin's toDevice) and toScreen
 * the other way (toLogical).
 */
public abstract class ObjectState implements KeyListener {
    public AppState canvas = null;
    public Page page = null;
    public byte type = -1;
    public short scrollX;
    public short scrollY;
    public short x;
    public short y;
    public short width;
    public short height;
    public ScrollBar horizontalBar = null;
    public ScrollBar verticalBar = null;
    public PopupMenu progressBar = null;
    private Bounds bounds;

    public void onKey(byte b) {
    }

    public abstract void rebuild();

    public void onMessage(byte b) {
        layoutScrollbars();
        GraphicsUtil.repaint();
    }

    public boolean onRelease(int key) {
        return false;
    }

    public boolean onCommand(int command) {
        return false;
    }

    public boolean onEntry(MenuList menu) {
        return false;
    }

    public void setActive(boolean active) {
        // Leaving the view drops the entry selection, and the bottom bar's visibility follows the
        // active state.
        if (!active && this.page != null) {
            this.page.deselectEntry();
        }
        if (this.progressBar != null) {
            this.progressBar.setVisible(active);
        }
    }

    public void dispose() {
        // Expects a page: with none, the call throws NullPointerException before any field is
        // cleared.
        this.page.destroy();
        this.page = null;
        horizontalBar = null;
        verticalBar = null;
        progressBar = null;
        bounds = null;
    }

    public ObjectState(short x, short y, short w, short h, byte type) {
        this.canvas = AppState.getInstance();
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.type = type;
        this.horizontalBar = new ScrollBar(true);
        this.verticalBar = new ScrollBar(false);
        this.bounds = new Bounds();
    }

    public void setSize(short w, short h) {
        this.width = w;
        this.height = h;
        layoutScrollbars();
    }

    public final short getInnerHeight() {
        short h = this.height;
        // With a height of 200, the horizontal bar shown and a 20 px bottom bar, 176 px remain.
        if (this.horizontalBar.shown) {
            h = (short) (h - 4);
        }
        if (this.progressBar != null) {
            h = (short) (h - this.progressBar.height);
        }
        return h;
    }

    public final short getInnerWidth() {
        short w = this.width;
        if (this.verticalBar.shown) {
            w = (short) (w - 4);
        }
        return w;
    }

    public final ScaledGraphics getSkin() {
        return this.canvas.skin;
    }

    public boolean handleKey(int key) {
        if (this.progressBar != null && this.progressBar.visible && this.progressBar.handleKey(key)) {
            return true;
        }
        // Arrow, soft and back keys, and the raw codes -102 and -101, are not handled here and
        // return false.
        if (key != -102 && key != -101 && key != AppState.KEY_UP && key != AppState.KEY_DOWN && key != AppState.KEY_LEFT && key != AppState.KEY_RIGHT && key != AppState.KEY_SOFT_LEFT && key != AppState.KEY_SOFT_RIGHT && key != AppState.KEY_BACK) {
            // An entry counts as an editable field when flag 64 is set and isEditable holds. For
            // anything else, the command hook runs before fire activates the entry.
            if (this.page == null || this.page.activeEntry == null || (((Rect) this.page.activeEntry).getFlags() & 64) != 64 || !((Page.FormField) this.page.activeEntry).isEditable()) {
                if (onCommand(key)) {
                    return true;
                }
                if (key == AppState.KEY_FIRE) {
                    // Fire is consumed even when no entry is active.
                    activate(true, -1);
                    return true;
                }
            } else {
                // An editable field is focused: other keys go to the editor
                activate(key == AppState.KEY_FIRE, -1);
                // Every key activates the entry, but only fire submits. Other keys then go to the
                // editor, and without an editor they are still reported as handled.
                if (this.canvas.editor != null && key != AppState.KEY_FIRE) {
                    return this.canvas.editor.handleKey(key);
                }
                return true;
            }
        }
        return false;
    }

    public abstract String getKeyHelp();

    /**
     * Stores the offset and moves both bars only; the skin origin is not touched and nothing is
     * repainted.
     */
    public final void setOffset(short scrollX, short scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.verticalBar.setPosition(this.scrollY);
        this.horizontalBar.setPosition(this.scrollX);
    }

    public final void invalidate(int x, int y, int width, int height) {
        // Page to screen: subtract the scroll offset, map through toScreen, then add the view
        // origin.
        GraphicsUtil.repaint(this.x + toScreen(-this.scrollX + x), this.y + toScreen(-this.scrollY + y), toScreen(width), toScreen(height));
    }

    public final void paint(Graphics g) {
        this.horizontalBar.paint(g);
        this.verticalBar.paint(g);
        if (this.progressBar != null) {
            this.progressBar.paint(g);
        }
    }

    public final void renderView() {
        ScaledGraphics scaledG;
        // Renders from the negated skin translation across the inner size mapped to page units,
        // then repaints the whole screen.
        int w = (scaledG = getSkin()).getTranslatedX();
        int h = scaledG.getTranslatedY();
        renderArea(-w, -h, toPage(getInnerWidth()), toPage(getInnerHeight()));
        GraphicsUtil.repaint();
    }

    public final void renderArea(Bounds updateRect) {
        renderArea(updateRect.x, updateRect.y, updateRect.width, updateRect.height);
    }

    public final void renderArea(int x, int y, int w, int h) {
        try {
            if (this.page == null || this.page.getFirstChild() == null) {
                // With no page or an empty page, a status is shown instead, its last argument
                // alternating between 0 and 2 from tick to tick.
                AppState.getInstance().showStatus(null, 100, GraphicsUtil.getTick() % 2 == 0 ? 0 : 2);
            } else {
                this.page.paintFrame(getSkin(), x, y, w, h);
            }
        } catch (OutOfMemoryError e) {
        } catch (Exception e2) {
        }
        // The bars are laid out again after every frame paint, so they follow the scroll.
        layoutScrollbars();
        invalidate(x, y, w, h);
    }

    public final int toPage(int w) {
        return getSkin().toDevice(w);
    }

    public final int toScreen(int h) {
        return getSkin().toLogical(h);
    }

    /**
     * Returns one Bounds object reused by every call, so a caller that keeps it sees it change on
     * the next call.
     */
    public final Bounds getClipRect() {
        this.bounds.set(this.scrollX, this.scrollY, toPage(getInnerWidth()), toPage(getInnerHeight()));
        return this.bounds;
    }

    public final boolean activate(boolean submit, int tab) {
        // -1 means the active tab.
        if (tab == -1) {
            tab = this.canvas.getTabScreen().activeTab;
        }
        // Returns false when there is no page or no active entry.
        if (this.page != null && this.page.activeEntry != null) {
            Rect f = (Rect) this.page.activeEntry;
            // The entry's center point goes to the page first; the entry's link is followed only
            // when the page does not take it.
            int x = f.getX() + (f.getWidth() / 2);
            int y = f.getY() + (f.getHeight() / 2);
            if (!this.page.forwardKey(x, y, submit, tab)) {
                ServerRequest req = new ServerRequest((byte) 0);
                req.tab = tab;
                if (this.page.linkTable != null) {
                    String url;
                    // An entry without a link stops here with true and sends no request.
                    if ((url = this.page.linkTable.getLink(this.page.activeEntry.getId())) == null) {
                        return true;
                    }
                    // Links with the click: prefix send the entry id together with the page; other
                    // links are requested as a URL.
                    if (url.startsWith("click:")) {
                        req.sendRequest(this.page.activeEntry.getId(), this.page);
                    } else {
                        req.sendUrl(url);
                    }
                    this.page.deselectEntry();
                    GraphicsUtil.repaint();
                }
            }
            // True means an active entry existed, whether or not a request went out.
            return true;
        }
        return false;
    }

    public final short getCenterX() {
        // Page coordinate of the view's center: the scroll offset plus half the inner width in
        // page units.
        return (short) (this.scrollX + (toPage(getInnerWidth()) / 2));
    }

    public final short getCenterY() {
        return (short) (this.scrollY + (toPage(getInnerHeight()) / 2));
    }

    public void setPage(Page page) {
        Runtime.getRuntime().gc();
        boolean reloadView = false;
        // Only views of type 4 can keep their scroll, and only when the old page is not a message
        // page and both pages share a non-null address.
        if (this.type == 4 && page != null && this.page != null && !this.page.isMessageUrl()) {
            reloadView = this.page.url != null && this.page.url.equals(page.url);
        }
        this.page = page;
        ScaledGraphics g = getSkin();
        // Reloading the same page keeps the scroll position
        if (!reloadView) {
            this.scrollY = (short) 0;
            this.scrollX = (short) 0;
            g.setOrigin(-this.scrollX, -this.scrollY);
        }
        layoutScrollbars();
        CursorController nav;
        // The cursor is pulled back into view when it lies outside the new inner area.
        if ((nav = this.canvas.cursor).cursorX >= toPage(getInnerWidth()) || nav.cursorY >= toPage(getInnerHeight())) {
            nav.syncCursorToView();
        }
    }

    public final void relayout() {
        layoutScrollbars();
    }

    public final void layoutScrollbars() {
        // Clearing both flags first makes getInnerWidth and getInnerHeight return the size without
        // bar space. Each decision below therefore uses the full area, less only the bottom bar.
        this.verticalBar.shown = false;
        this.horizontalBar.shown = false;
        if (this.page == null) {
            return;
        }
        short measuredWidth = getInnerWidth();
        short h = getInnerHeight();
        short x = this.x;
        short y = this.y;
        // A bar shows when the content exceeds the mapped inner size.
        this.horizontalBar.shown = this.page.contentWidth > toPage(measuredWidth);
        this.verticalBar.shown = this.page.contentHeight > toPage(h);
        // With both bars shown, each is shortened by 4 to leave the corner free, both on screen
        // and in the page-unit length passed to setSizes.
        if (this.horizontalBar.shown && this.verticalBar.shown) {
            this.horizontalBar.bounds.set(x, (h - 4) + y, measuredWidth - 4, 4);
            this.horizontalBar.setSizes(toPage(measuredWidth) - 4, this.page.contentWidth);
            this.horizontalBar.setPosition(this.scrollX);
            this.verticalBar.bounds.set((measuredWidth - 4) + x, y, 4, h - 4);
            this.verticalBar.setSizes(toPage(h) - 4, this.page.contentHeight);
            this.verticalBar.setPosition(this.scrollY);
        } else if (this.horizontalBar.shown) {
            this.horizontalBar.bounds.set(x, (h - 4) + y, measuredWidth, 4);
            this.horizontalBar.setSizes(toPage(measuredWidth), this.page.contentWidth);
            this.horizontalBar.setPosition(this.scrollX);
        } else if (this.verticalBar.shown) {
            this.verticalBar.bounds.set((measuredWidth - 4) + x, y, 4, h);
            this.verticalBar.setSizes(toPage(h), this.page.contentHeight);
            this.verticalBar.setPosition(this.scrollY);
        }
    }

    public void onTick(long time) {
        // A tick hides both bars until the next layout.
        this.horizontalBar.shown = false;
        this.verticalBar.shown = false;
    }
}
