package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scroll indicator of a view. bounds is the on-screen track, set by ObjectState.layoutScrollbars,
 * while the sizes and the position are in page units.
 */
public final class ScrollBar {
    public boolean shown = false;
    public Bounds bounds;
    private boolean horizontal;
    private int viewLength;
    private int contentLength;
    private int position;

    public ScrollBar(boolean horizontal) {
        this.horizontal = horizontal;
        this.bounds = new Bounds();
    }

    public final void setSizes(int viewLength, int contentLength) {
        this.viewLength = viewLength;
        this.contentLength = contentLength;
    }

    public final void setPosition(int scroll) {
        this.position = scroll;
    }

    /**
     * The thumb covers the visible share of the content: track 200, view 100 and content 400 give
     * a 50 px thumb, placed at 25 for scroll 50.
     */
    public final void paint(Graphics g) {
        // This also keeps the divisions below from dividing by zero.
        if (!this.shown || this.contentLength <= 0) {
            return;
        }
        int track = this.horizontal ? this.bounds.width : this.bounds.height;
        // The thumb is at least 4 px, so a long page still shows one, and it is never longer than
        // the track.
        int thumb = Math.max(4, Math.min(track, track * this.viewLength / this.contentLength));
        // Clamped so the thumb stays on the track when the position runs past the end.
        int offset = Math.max(0, Math.min(track - thumb, track * this.position / this.contentLength));
        g.setColor(0xDDDDDD);
        g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        g.setColor(0x2F657C);
        if (this.horizontal) {
            // The thumb leaves the track's first pixel row uncovered; the vertical bar leaves its
            // first column.
            g.fillRect(this.bounds.x + offset, this.bounds.y + 1, thumb, this.bounds.height - 1);
        } else {
            g.fillRect(this.bounds.x + 1, this.bounds.y + offset, this.bounds.width - 1, thumb);
        }
    }
}
