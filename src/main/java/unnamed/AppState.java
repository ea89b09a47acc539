package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and its single instance. Views render into the back buffer through
 * skin; paint copies the buffer to the view origin and draws the overlays on top: the view's bars,
 * the cursor, the line editor, the menus and the tooltip.
 */
public class AppState extends Canvas {
    // Own key codes. Digits, '*' and '#' keep their ASCII codes; -101 is a key release and -102
    // is reserved.
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_CLEAR = -8;
    public static final int KEY_BACK = -11;
    /**
     * Set by the constructor; getInstance returns null before that, which GraphicsUtil.repaint
     * checks for.
     */
    private static AppState instance = null;

    public ObjectState currentScreen = null;
    public TabbedPageScreen tabScreen = null;
    public CursorController cursor;
    public MainMenu mainMenu;
    public TextInputScreen editor = null;
    public ScaledGraphics skin;
    public Image buffer;
    /**
     * Tab index given to the next page the browser view stores.
     */
    public int activeIndex = 0;
    /**
     * -1 labels the start page's history row with strings[142] instead of strings[5].
     */
    public int sortKind = 0;
    private ObjectState previousScreen = null;
    private Tooltip tooltip;
    private Font[] fonts;
    private PopupMenu statusBar;
    private String statusText = null;

    /**
     * Constructors of the views and bars ask getInstance and getFont, so both are ready before
     * anything is built.
     */
    public AppState() {
        instance = this;
        createFonts();
        // skin is still null here, so the first buffer starts at zoom level 1.
        createBuffer(getWidth(), getHeight());
        this.cursor = new CursorController();
        // The zoom rectangle has the view's size at 1:1 until setZoom sizes it again
        this.cursor.cursorRect.set(0, 0, getWidth(), getHeight());
        this.tooltip = new Tooltip();
        this.mainMenu = new MainMenu();
        this.statusBar = new PopupMenu();
        this.statusBar.setVisible(true);
    }

    public static AppState getInstance() {
        return instance;
    }

    /**
     * Indexes outside 0..3 give the plain font.
     */
    public final Font getFont(int index) {
        // E.g. getFont(7) and getFont(-1) both give fonts[0].
        return this.fonts[index >= 0 && index < 4 ? index : 0];
    }

    public final Tooltip getTooltip() {
        return this.tooltip;
    }

    /**
     * Null until EvdeNix has built the browser view.
     */
    public final TabbedPageScreen getTabScreen() {
        return this.tabScreen;
    }

    /**
     * Opens the overlay line editor at once, so a key can be forwarded to it on the next line;
     * null closes it.
     */
    public final void setActiveScreen(TextInputScreen screen) {
        this.editor = screen;
        GraphicsUtil.repaint();
    }

    /**
     * The leaving view is deactivated while it is still current. keepPrevious remembers it for
     * refreshView; otherwise refreshView goes back to the browser view.
     */
    public final void openPage(ObjectState view, boolean activate, boolean keepPrevious) {
        ObjectState old = this.currentScreen;
        if (old != null && old != view) {
            old.setActive(false);
        }
        // Reopening the current view neither deactivates it nor remembers it as its own previous
        // view.
        this.previousScreen = keepPrevious && old != view ? old : null;
        this.currentScreen = view;
        // The cursor follows the view before anything in it reads the cursor.
        this.cursor.position = view;
        // Only the browser view zooms, and the shared skin takes the view's scroll.
        if (view != this.tabScreen) {
            this.skin.setZoom(1);
        }
        this.skin.setOrigin(-view.scrollX, -view.scrollY);
        if (activate) {
            view.setActive(true);
        }
        view.renderView();
        repaint();
    }

    /**
     * Back and the end of an edit: returns to the remembered view, or to the browser view.
     */
    public final void refreshView() {
        ObjectState view = this.previousScreen != null ? this.previousScreen : this.tabScreen;
        if (view != null) {
            openPage(view, true, false);
        }
    }

    /**
     * Moves the active tab's history by step (0 shows its current entry) and shows the browser
     * view. Its scroll is saved first, while the entry still holds the shown page.
     */
    public final void navigate(int step) {
        TabbedPageScreen tabs = this.tabScreen;
        // Needs the browser view; before it exists this throws NullPointerException.
        History history = tabs.tabs[tabs.activeTab];
        if (this.currentScreen == tabs) {
            tabs.saveScrollPosition();
        }
        // A step the history cannot take leaves the entry as it is; the browser view is still
        // shown.
        if (history.canMove(step)) {
            history.current += step;
        }
        if (this.currentScreen != tabs) {
            openPage(tabs, true, false);
        }
        tabs.restoreSelected();
    }

    /**
     * Bottom status bar, drawn while no view exists or the view is empty. A null text keeps the
     * current one; phase shifts the text by pixels.
     */
    public final void showStatus(String text, int percent, int phase) {
        if (text != null) {
            this.statusText = text;
        }
        this.statusBar.progress = percent;
        this.statusBar.setText(5 + phase, this.statusText, 0xFFFFFF);
    }

    /**
     * Ends the start-up phase: the status is cleared and no view, editor or menu remains.
     */
    public final void reset() {
        this.statusText = null;
        showStatus(null, 0, 0);
        dismissMenu();
        this.editor = null;
        this.previousScreen = null;
        this.currentScreen = null;
        this.cursor.position = null;
        repaint();
    }

    /**
     * Zoom level 1 to 4 of the browser view; -1 steps to the next level. The zoom rectangle gets
     * the view's size at 1:1.
     */
    public final void setZoom(int zoom) {
        // -1 cycles 1, 2, 3, 4, 1, since zoomLevel % 4 + 1 maps 4 to 1.
        this.skin.setZoom(zoom == -1 ? this.skin.zoomLevel % 4 + 1 : zoom);
        if (this.currentScreen != null) {
            this.skin.setOrigin(-this.currentScreen.scrollX, -this.currentScreen.scrollY);
            this.cursor.setZoomSize(this.currentScreen.getInnerWidth(), this.currentScreen.getInnerHeight());
        }
    }

    public final void dismissMenu() {
        this.mainMenu.onKey((byte) 2);
    }

    /**
     * Drops the field caret before the view changes.
     */
    public final void hideCursor() {
        this.cursor.setTarget(false, null);
    }

    /**
     * Size checks for platforms that change the size without calling sizeChanged.
     */
    private void updateLayout() {
        if (this.buffer.getWidth() != getWidth() || this.buffer.getHeight() != getHeight()) {
            sizeChanged(getWidth(), getHeight());
        }
    }

    /**
     * Public so views can rebuild the display with the current size, e.g. after the text size
     * setting changed.
     */
    public void sizeChanged(int w, int h) {
        // A zero or negative size leaves the buffer, fonts and views as they are.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Fonts are rebuilt before the views take the new size, so their layout uses the current
        // text size setting.
        createFonts();
        createBuffer(w, h);
        this.tooltip.onResize((short) w, (short) h);
        this.mainMenu.onResize(w, h);
        this.statusBar.clearBuffer();
        if (this.tabScreen != null) {
            // The browser view is resized even while another view is current, so it fits when
            // shown again.
            this.tabScreen.setSize((short) w, (short) h);
        }
        ObjectState view = this.currentScreen;
        if (view != null) {
            view.setSize((short) w, (short) h);
            if (view.progressBar != null) {
                view.progressBar.clearBuffer();
            }
            this.skin.setOrigin(-view.scrollX, -view.scrollY);
            view.renderView();
        }
        repaint();
    }

    /**
     * The index is the style: 0 plain, 1 bold, 2 italic, 3 bold italic. The large text setting
     * picks the size.
     */
    private void createFonts() {
        this.fonts = new Font[4];
        for (int i = 0; i < 4; i++) {
            this.fonts[i] = Font.getFont(Font.FACE_SYSTEM, i, GraphicsUtil.optionLargeText ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        }
    }

    /**
     * The buffer is screen-sized; a new skin keeps the zoom level of the old one.
     */
    private void createBuffer(int w, int h) {
        int zoom = this.skin != null ? this.skin.zoomLevel : 1;
        // Image.createImage rejects sizes below 1, so each side is at least 1 pixel.
        this.buffer = Image.createImage(Math.max(1, w), Math.max(1, h));
        this.skin = new ScaledGraphics(this.buffer.getGraphics());
        if (zoom != 1) {
            this.skin.setZoom(zoom);
        }
    }

    protected void paint(Graphics g) {
        updateLayout();
        ObjectState view = this.currentScreen;
        // Without a view or page content the buffer is not shown; the screen is cleared to white
        // and the status bar drawn instead.
        boolean empty = view == null || view.page == null || view.page.getFirstChild() == null;
        if (empty) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            // The buffer's corner goes to the view's position on screen.
            g.drawImage(this.buffer, view.x, view.y, Graphics.TOP | Graphics.LEFT);
        }
        if (view != null) {
            view.paint(g);
            this.cursor.paint(g);
        }
        if (empty) {
            this.statusBar.paint(g);
        }
        if (this.editor != null) {
            this.editor.paint(g);
        }
        if (this.mainMenu.isMenuOpen()) {
            this.mainMenu.paint(g);
        }
        this.tooltip.paint(g);
    }

    protected void keyPressed(int keyCode) {
        handleKey(translateKey(keyCode));
    }

    /**
     * A held key repeats its press; the cursor counts the presses to speed up.
     */
    protected void keyRepeated(int keyCode) {
        handleKey(translateKey(keyCode));
    }

    protected void keyReleased(int keyCode) {
        // Every release, whatever the key, reaches only the cursor, as -101.
        this.cursor.handleKey(-101);
    }

    /**
     * Digits, '*' and '#' first, since many phones give them game actions; then the soft, clear
     * and Back keys by their raw codes; then the game actions.
     */
    private int translateKey(int keyCode) {
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        switch (keyCode) {
        case -6:
            return KEY_SOFT_LEFT;
        case -7:
            return KEY_SOFT_RIGHT;
        case -8:
        // 8 is the ASCII backspace code, treated as clear.
        case 8:
            return KEY_CLEAR;
        case -11:
            return KEY_BACK;
        default:
            break;
        }
        int action = 0;
        // getGameAction throws IllegalArgumentException for a code that is no valid key; such a
        // key then has no game action.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        case UP:
            return KEY_UP;
        case DOWN:
            return KEY_DOWN;
        case LEFT:
            return KEY_LEFT;
        case RIGHT:
            return KEY_RIGHT;
        case FIRE:
            return KEY_FIRE;
        // Space and every code below it, unmapped negative codes included, become 0, which
        // handleKey ignores.
        default:
            // Other printable keys reach the editor as typed characters.
            return keyCode > 32 ? keyCode : 0;
        }
    }

    /**
     * Tooltip buttons, the editor and an open menu come first. The left soft key and '1' open the
     * menus before the view sees them; an empty menu lets the key through to the view's bar. '*'
     * that nothing uses shows the view's key help.
     */
    private void handleKey(int key) {
        ObjectState view = this.currentScreen;
        // 0 is a key with no meaning here; nothing is handled before a view exists.
        if (key == 0 || view == null) {
            return;
        }
        // The order of these checks is the priority: tooltip, editor, open menu, menu keys,
        // cursor, view.
        if (this.tooltip.handleKey(key)) {
            return;
        }
        if (this.editor != null && this.editor.handleKey(key)) {
            return;
        }
        if (this.mainMenu.isMenuOpen()) {
            this.mainMenu.handleKey(key);
            return;
        }
        if (key == KEY_SOFT_LEFT && this.mainMenu.openMenu(false)) {
            return;
        }
        if (key == '1' && this.mainMenu.openMenu(true)) {
            return;
        }
        if (this.cursor.handleKey(key)) {
            return;
        }
        if (!view.handleKey(key) && key == '*') {
            this.tooltip.wrapText = true;
            this.tooltip.show(view.getKeyHelp(), null, 6000, false, null);
        }
    }
}
