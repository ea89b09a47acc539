/*
 * Draws a bar along the bottom of the screen into an off-screen image: a three-line top edge, a
 * progress fill, a status text and up to three soft-key labels. Changing the text or labels
 * redraws the image at once, and hiding the bar drops the image. paint rebuilds a missing image
 * before copying it to the bottom rows. handleKey turns the left, right, back and fire keys into
 * the byte codes given with the labels and passes them to the listener, with -127 meaning no code.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupMenu {
    private String text;
    public KeyListener listener;
    private int color;
    private short x;
    public short height;
    public boolean visible;
    private String leftText;
    private String rightText;
    private String centerText;
    private byte leftKey = -127;
    private byte rightKey = -127;
    private byte centerKey = -127;
    private Image buffer;
    private Graphics bufferGraphics;
    public int progress;

    public PopupMenu() {
        // The default height is the normal font's height plus 8 px.
        this.height = (short) getDefaultHeight();
        this.color = 0xFFFFFF;
        this.visible = false;
    }
    public static int getDefaultHeight() {
        return AppState.getInstance().getFont(0).getHeight() + 8;
    }

    public final void clearBuffer() {
        buffer = null;
        bufferGraphics = null;
    }

    /**
     * Hiding frees the buffer, which is rebuilt on the next paint or change.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (!this.visible) {
            buffer = null;
            bufferGraphics = null;
        }
    }

    public final void setText(int x, String text, int color) {
        this.color = color;
        this.text = text;
        this.x = (short) x;
        redraw();
    }

    public final void setLabels(String left, byte leftKey, String center, byte centerKey, String right, byte rightKey) {
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.centerKey = centerKey;
        this.leftText = left;
        this.rightText = right;
        this.centerText = center;
        redraw();
    }

    public final boolean handleKey(int key) {
        if (listener != null && visible) {
            byte mapped = -127;
            if (key == AppState.KEY_SOFT_LEFT) {
                mapped = leftKey;
            } else if (key == AppState.KEY_SOFT_RIGHT || key == AppState.KEY_BACK) {
                mapped = rightKey;
            } else if (key == AppState.KEY_FIRE) {
                mapped = centerKey;
            }
            if (mapped != -127) {
                listener.onKey(mapped);
                GraphicsUtil.repaint();
                return true;
            } else if (key == AppState.KEY_SOFT_LEFT || key == AppState.KEY_SOFT_RIGHT) {
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            buffer = null;
            bufferGraphics = null;
            return;
        }
        if (buffer == null) {
            redraw();
        }
        // Copies the whole buffer so that its top row lands height px above the bottom of the
        // screen.
        GraphicsUtil.drawImage(g, buffer, 0, 0, buffer.getWidth(), buffer.getHeight(), 0, AppState.getInstance().getHeight() - height);
    }

    private void redraw() {
        AppState canvas;
        int width = (canvas = AppState.getInstance()).getWidth();

        if (buffer == null) {
            // The buffer spans the full screen width at the bar's height.
            buffer = GraphicsUtil.createImage(canvas.getWidth(), height, 0xFFFFFFFF);
            bufferGraphics = buffer.getGraphics();
        }
        // When no image could be created, nothing is drawn and no repaint is requested.
        if (buffer == null) {
            return;
        }
        try {
            int fontHeight;
            bufferGraphics.setColor(0x999999);
            bufferGraphics.drawLine(0, 0, width, 0);
            bufferGraphics.setColor(0x555555);
            bufferGraphics.drawLine(0, 1, width, 1);
            bufferGraphics.setColor(0x111111);
            bufferGraphics.drawLine(0, 2, width, 2);
            // Progress is a percentage of the width less 2 px. With a width of 240 and progress 50
            // the fill is 119 px, and the dark background covers only the remainder.
            int barWidth = (width - 2) * this.progress / 100;
            bufferGraphics.setColor(0x2F657C);
            bufferGraphics.fillRect(0 + barWidth, 3, width - barWidth, height - 3);
            Font font = canvas.getFont(0);
            int textY = (height / 2) + (font.getHeight() / 2) + 2;
            // With a center label the bar holds three slots, otherwise two
            boolean hasCenter = this.centerText != null && this.centerText.length() != 0;
            int slotWidth = hasCenter ? width / 3 : width / 2;
            // With a center label, each slot is a third of the width less 10 px; otherwise it is
            // half the width less a sixth. At a width of 240 that gives 70 or 80 px.
            int slotSpacing = hasCenter ? 10 : width / 6;
            int slotWidth2 = slotWidth - slotSpacing;
            int slotHeight = font.getHeight();
            int slotY = textY - slotHeight;
            int slotY2 = slotHeight - 1;
            boolean hasLeft = this.leftText != null && this.leftText.length() > 0;
            boolean hasCenterText = this.centerText != null && this.centerText.length() > 0;
            boolean hasRight = this.rightText != null && this.rightText.length() > 0;
            bufferGraphics.setColor(0x0F455C);
            if (hasLeft) {
                // Slots sit 5 px in from the left, at the center, and 5 px in from the right.
                bufferGraphics.fillRect(5, slotY, slotWidth2, slotY2);
            }
            if (hasCenterText) {
                bufferGraphics.fillRect((width / 2) - (slotWidth2 / 2), slotY, slotWidth2, slotY2);
            }
            if (hasRight) {
                bufferGraphics.fillRect((width - 5) - slotWidth2, slotY, slotWidth2, slotY2);
            }

            if (this.progress > 0) {
                // The gradient is drawn after the slots, so it covers any slot under the filled
                // part.
                GraphicsUtil.fillGradient(bufferGraphics, 1, 1 + 3, barWidth, height - 1);
            }
            Font boldFont = canvas.getFont(1);
            bufferGraphics.setFont(boldFont);
            bufferGraphics.setColor(this.color);
            if (this.text != null) {
                fontHeight = bufferGraphics.getFont().getHeight();
                // The status text uses the bold font and its own color, at the x given to setText,
                // and is centered vertically like the labels.
                bufferGraphics.drawString(this.text, this.x, (height / 2) + (fontHeight / 2) + 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            bufferGraphics.setFont(font);
            bufferGraphics.setColor(0xFFFFFF);
            if (hasLeft) {
                // Labels are white in the normal font: the left one 10 px in, the center one
                // centered by its width, and the right one ending 10 px before the edge.
                bufferGraphics.drawString(this.leftText, 10, textY, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (hasCenterText) {
                fontHeight = font.stringWidth(this.centerText);
                bufferGraphics.drawString(this.centerText, (width / 2) - (fontHeight / 2), textY, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (hasRight) {
                fontHeight = font.stringWidth(this.rightText);
                bufferGraphics.drawString(this.rightText, (width - fontHeight) - 10, textY, Graphics.BOTTOM | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
        // Only the bar's strip of the screen is repainted.
        GraphicsUtil.repaint(0, canvas.getHeight() - height, canvas.getWidth(), height);
    }
}
