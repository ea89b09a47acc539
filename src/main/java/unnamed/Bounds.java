/*
 * Holds an axis-aligned rectangle as four short fields and changes it in place. intersect and
 * union clip or grow it against another rectangle given as x, y, width and height, and contains
 * tests a point. Every int argument is narrowed to short, so values outside the short range wrap.
 */
package unnamed;

public final class Bounds {
    public short x = 0;
    public short y = 0;
    public short width = 0;
    public short height = 0;

    public Bounds() {
    }

    public Bounds(int x, int y, int w, int h) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) w;
        this.height = (short) h;
    }

    /**
     * Adds in int, so the sum of two shorts cannot wrap here.
     */
    public final int getRight() {
        return this.x + this.width;
    }

    public final int getBottom() {
        return this.y + this.height;
    }

    public final void set(Bounds other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }

    public final void set(int x, int y, int w, int h) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) w;
        this.height = (short) h;
    }

    /**
     * The test is half-open: the left and top edges are inside, the right and bottom edges are
     * not. With x 10 and width 5, px 10 to 14 pass and 15 fails.
     */
    public final boolean contains(int px, int py) {
        if (px < x + width && px >= x && py < y + height && py >= y) {
            return true;
        }
        return false;
    }

    public final boolean matches(int x, int y, int w, int h) {
        if (this.x == x && this.y == y && this.width == w && this.height == h) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the overlap of both rectangles, so (0,0,10,10) with (5,5,10,10) becomes (5,5,5,5).
     */
    public final void intersect(int x, int y, int w, int h) {
        int nx = (this.x > x) ? this.x : x;
        int ny = (this.y > y) ? this.y : y;
        int r = (this.x + this.width < x + w) ? this.x + this.width : x + w;
        int b = (this.y + this.height < y + h) ? this.y + this.height : y + h;

        // With no overlap all four values become zero. Rectangles that only touch keep a zero
        // width or height at the shared edge.
        if (nx > r || ny > b) {
            nx = ny = r = b = 0;
        }

        this.x = (short) nx;
        this.y = (short) ny;
        this.width = (short) (r - nx);
        this.height = (short) (b - ny);
    }

    public final boolean isEmpty() {
        if (width == 0 || height == 0) return true;
        return false;
    }

    public final void union(int x, int y, int w, int h) {
        // An empty receiver takes the argument as it is, instead of stretching to include its own
        // origin.
        if (isEmpty()) {
            set(x, y, w, h);
            return;
        }

        int nx = (this.x < x) ? this.x : x;
        int ny = (this.y < y) ? this.y : y;
        int nr = (getRight() > x + w) ? getRight() : x + w;
        int nb = (getBottom() > y + h) ? getBottom() : y + h;

        this.x = (short) nx;
        this.y = (short) ny;
        this.width = (short) (nr - nx);
        this.height = (short) (nb - ny);
    }

    public final void union(Bounds other) {
        union(other.x, other.y, other.width, other.height);
    }

    /**
     * Corners may come in any order: (8,2) and (3,6) give x 3, y 2, width 5 and height 4.
     */
    public final void setFromCorners(int x1, int y1, int x2, int y2) {
        this.x = (short) ((x1 < x2) ? x1 : x2);
        this.y = (short) ((y1 < y2) ? y1 : y2);
        this.width = (short) Math.abs(x1 - x2);
        this.height = (short) Math.abs(y1 - y2);
    }
}
