package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A popup list of ListEntry rows. The rows are placed relative to the origin, and paint translates
 * to it; a row's submenu has its own screen origin and is drawn after the rows.
 */
public final class MenuList {
    public Vector items;
    public boolean visible = false;
    public boolean focused = false;
    public short originX;
    public short originY;
    public short itemWidth;
    public short itemHeight;
    private MenuListener listener;
    private int selected = -1;

    public MenuList(MenuListener listener, ListEntry parentEntry) {
        this.listener = listener;
        this.items = new Vector();
        // Row height is the height of font 1 plus 4 px.
        this.itemHeight = (short) (AppState.getInstance().getFont(1).getHeight() + 4);
    }

    public final void addItem(ListEntry entry) {
        this.items.addElement(entry);
        measure();
    }

    public final ListEntry getItem(int i) {
        return (ListEntry) this.items.elementAt(i);
    }

    /**
     * One px of frame above and below the rows.
     */
    public final int getContentHeight() {
        return this.items.size() * this.itemHeight + 2;
    }

    public final void setOrigin(int x, int y) {
        this.originX = (short) x;
        this.originY = (short) y;
        for (int i = 0; i < this.items.size(); i++) {
            // Rows sit at x 0 below a 1 px top frame. With itemHeight 18 they start at y 1, 19 and
            // 37, relative to the origin.
            getItem(i).setPosition((short) 0, (short) (1 + i * this.itemHeight));
        }
    }

    /**
     * Showing lets the listener update the entries, then selects the first enabled row. Hiding
     * deselects, which also hides the submenus.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            if (this.listener != null) {
                // The listener may add, drop or disable entries, so the width and the row
                // positions are redone after it.
                this.listener.updateMenuState(this);
            }
            measure();
            setOrigin(this.originX, this.originY);
            // From -1 with step 1 the search starts at row 0. With every row disabled, nothing is
            // selected.
            select(next(-1, 1));
        } else {
            select(-1);
        }
        repaint();
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        repaint();
    }

    /**
     * The selected row sees the key first. Up and down then move the selection over the enabled
     * rows, wrapping at the ends.
     */
    public final boolean handleKey(int key) {
        if (!this.visible || !this.focused) {
            return false;
        }
        // A row that takes the key itself keeps Up and Down from moving the selection.
        if (this.selected != -1 && getItem(this.selected).handleKey(key)) {
            return true;
        }
        if (key == AppState.KEY_UP || key == AppState.KEY_DOWN) {
            int step = key == AppState.KEY_UP ? -1 : 1;
            select(next(this.selected, step));
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        int h = getContentHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(this.originX, this.originY, this.itemWidth, h);
        g.setColor(this.focused ? 0x0F455C : 0x999999);
        // drawRect outlines one pixel more than its width and height, hence the -1 to stay on the
        // filled area.
        g.drawRect(this.originX, this.originY, this.itemWidth - 1, h - 1);
        g.translate(this.originX, this.originY);
        for (int i = 0; i < this.items.size(); i++) {
            getItem(i).paint(g);
        }
        g.translate(-this.originX, -this.originY);
        for (int i = 0; i < this.items.size(); i++) {
            getItem(i).paintSubMenu(g);
        }
    }

    private void select(int index) {
        // An unchanged selection skips the repaint.
        if (index == this.selected) {
            return;
        }
        // The old index may be past the end when the rows changed since it was set.
        if (this.selected != -1 && this.selected < this.items.size()) {
            getItem(this.selected).setSelected(false);
        }
        this.selected = index;
        if (index != -1) {
            getItem(index).setSelected(true);
        }
        repaint();
    }

    /**
     * The next enabled row from index in direction step, or -1 when every row is disabled.
     */
    private int next(int index, int step) {
        int count = this.items.size();
        for (int i = 1; i <= count; i++) {
            // The double modulo keeps negative sums in range: with 4 rows, index 0 and step -1,
            // the result is 3. The loop also reaches index itself, so a lone enabled row stays
            // selected. With no rows it returns -1 without dividing.
            int candidate = ((index + step * i) % count + count) % count;
            if (!getItem(candidate).disabled) {
                return candidate;
            }
        }
        return -1;
    }

    /**
     * Room for the widest bold label after the 10 px indent, plus the submenu arrow.
     */
    private void measure() {
        Font font = AppState.getInstance().getFont(1);
        int width = 0;
        for (int i = 0; i < this.items.size(); i++) {
            String label = getItem(i).label;
            if (label != null) {
                width = Math.max(width, font.stringWidth(label));
            }
        }
        // A widest label of 80 px gives 110, capped at the screen width less 2.
        this.itemWidth = (short) Math.min(width + 30, AppState.getInstance().getWidth() - 2);
    }

    private void repaint() {
        GraphicsUtil.repaint(this.originX, this.originY, this.itemWidth, getContentHeight());
    }
}
