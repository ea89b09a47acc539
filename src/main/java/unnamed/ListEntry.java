/*
 * One row of a menu list. It draws its label, may own a submenu that it positions, opens and
 * closes, and turns a fire press into a command for its owner. Selection drives the submenu:
 * selecting shows it, and deselecting unfocuses and hides it. Keys reach the entry only while it
 * is selected and enabled, and an attached submenu sees each key first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListEntry {
    public String label;
    private int index;
    private KeyHandler owner;
    public boolean disabled = false;
    public MenuList subMenu = null;
    private MenuList parent = null;
    private boolean selected = false;
    private short x;
    private short y;

    public ListEntry(String text, KeyHandler owner, MenuList parent, int index) {
        this.label = text;
        this.index = index;
        this.owner = owner;
        this.parent = parent;

    }

    public final void setSelected(boolean selected) {
        // Setting the same value again does nothing, so the submenu is not toggled or repainted
        // twice.
        if (selected == this.selected) {
            return;
        }

        this.selected = selected;
        if (subMenu != null) {
            // Focus is dropped only on deselect. Selecting shows the submenu without focusing it;
            // RIGHT does that later in handleKey.
            if (!selected) {
                subMenu.setFocused(selected);
            }
            subMenu.setVisible(selected);
            GraphicsUtil.repaint(subMenu.originX, subMenu.originY, subMenu.itemWidth, subMenu.getContentHeight());
        }
    }

    public final void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
        if (subMenu != null) {
            short h = (short) subMenu.getContentHeight();
            // The submenu's bottom sits 10 px below this entry's bottom. With parent.originY 100,
            // y 60, itemHeight 16 and a height of 80, the top is 106; on a 160 px screen the
            // overflow of -26 lifts it to 80.
            short top = (short) (parent.originY + this.y + parent.itemHeight + 10 - h);
            short overflow = (short) (AppState.getInstance().getHeight() - (top + h));
            // Shift the submenu back onto the screen where it would stick out
            if (overflow < 0) {
                top += overflow;
            }
            // The submenu overlaps the parent's right edge by 5 px and is shifted left where its
            // own width would stick out.
            short left = (short) (parent.originX + parent.itemWidth - 5);
            overflow = (short) (AppState.getInstance().getWidth() - (left + subMenu.itemWidth));
            if (overflow < 0) {
                left += overflow;
            }
            subMenu.setOrigin(left, top);
        }
    }

    public final boolean handleKey(int key) {
        if (disabled || !selected) {
            return false;
        }
        if (subMenu != null) {
            if (subMenu.handleKey(key)) {
                return true;
            }
            if (key == AppState.KEY_RIGHT || key == AppState.KEY_LEFT) {
                // RIGHT opens and focuses an unfocused submenu, and LEFT closes a focused one. The
                // other direction returns false so that an enclosing list can use it.
                boolean handled = (subMenu.focused && key == AppState.KEY_LEFT) || (!subMenu.focused && key == AppState.KEY_RIGHT);
                if (handled) {
                    subMenu.setFocused(key == AppState.KEY_RIGHT);
                    subMenu.setVisible(key == AppState.KEY_RIGHT);
                }
                GraphicsUtil.repaint(subMenu.originX, subMenu.originY, subMenu.itemWidth, subMenu.getContentHeight());
                return handled;
            }
        } else if (key == AppState.KEY_FIRE) {
            this.owner.handleCommand(index);
        }
        // Fire is reported as handled even when a submenu ignored it.
        if (key == AppState.KEY_FIRE) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        g.setFont(AppState.getInstance().getFont(selected ? 1 : 0));
        int x = this.x + 1;
        int y = this.y;
        int right = x + parent.itemWidth - 3;
        if (selected) {
            g.setColor(0xA01C1A);
            g.fillRect(x + 2, y + 1, parent.itemWidth - 3 - 6, parent.itemHeight - 1);
            g.setColor(0x000000);
            g.drawRect(x + 2, y + 1, parent.itemWidth - 3 - 6, parent.itemHeight - 1);
        }
        g.setColor(disabled ? 0x999999 : selected ? 0xFFFFFF : 0x000000);
        // Centers the label vertically: the BOTTOM anchor sits half a font height below the middle
        // of the row.
        int ty = y + ((parent.itemHeight / 2) + g.getFont().getHeight() / 2);
        g.drawString(label, x + 10, ty, Graphics.BOTTOM | Graphics.LEFT);
        if (subMenu != null) {
            g.setColor(disabled ? 0x999999 : selected ? 0xFFFFFF : 0x000000);
            // A right-pointing arrow, 8 px tall and 4 px wide and centered on the row, marks
            // entries that have a submenu.
            int ay = y + (parent.itemHeight / 2) - 4;
            g.fillTriangle(right - 10, ay, right - 6, ay + 4, right - 10, ay + 8);
        }
    }

    public final void paintSubMenu(Graphics g){
        if(subMenu != null){
            subMenu.paint(g);
        }
    }
}
