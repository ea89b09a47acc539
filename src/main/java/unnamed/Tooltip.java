package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tooltip implements TimerListener, KeyListener {
	public Bounds area;
	private String text;
	private ChoiceListener listener;
	private Timer timer;
	private Image buffer;
	private PopupMenu menu;

	public boolean wrapText = true;
	public boolean visible = false;
	private Image icon = null;
	private boolean compact; // Compact mode, placed near the top right corner.
	private byte spacing = 20;
	private byte margin = 10;

	public Tooltip() {
		this.area = new Bounds();
	}

	public final void onResize(short screenWidth, short screenHeight) {
		this.buffer = null;
		if (this.menu != null) this.menu.clearBuffer();
	}

	// Creates buffer.
	private void setContent(String text, Image icon) {
		this.text = text;
		this.icon = icon;

		layout();
	}

	public final void setItems(
		String labelLeft, byte actionLeft, String labelMiddle, byte actionMiddle, String labelRight, byte actionRight
	) {
		// When all three actions are -127 no buttons are shown and the menu is dropped.
		if (actionLeft == -127 && actionMiddle == -127 && actionRight == -127) {
			this.menu = null;
		} else {
			// Set and organize buttons in a menu array.
			this.menu = new PopupMenu();
			this.menu.setVisible(true);
			this.menu.setLabels(labelLeft, actionLeft, labelMiddle, actionMiddle, labelRight, actionRight);

			// Route menu selections back here.
			this.menu.listener = this;
		}
	}

	// Shows tooltip with optional timeout, returns quickly.
	public final void show(String text, Image icon, int timeout, boolean atTop, ChoiceListener callbacks) {
		// Clear the previous tooltip area.
		if (this.visible) this.refresh();

		// Save callback receiver.
		this.listener = callbacks;

		// Rescale, if necessary.
		if (atTop && !this.compact) {
			// Compact mode halves spacing and margin, and leaving it doubles them back, so each
			// switch is undone by the next. Odd values would lose a unit, but the defaults 20 and
			// 10 halve exactly.
			this.spacing /= 2;
			this.margin /= 2;
		} else if (!atTop && this.compact) {
			this.spacing *= 2;
			this.margin *= 2;
		}

		// Drop the menu in compact mode.
		if (atTop) this.menu = null;
		this.compact = atTop;

		// Update configuration and set up layout.
		this.setContent(text, icon);

		// Any earlier timeout is cancelled so an old timer cannot hide the new tooltip.
		if (this.timer != null) this.timer.cancel();
		this.timer = null;

		// Arm timer.
		if (timeout != -1) {
			this.timer = new Timer();
			this.timer.schedule(new CallbackTask(this, 0), timeout); // In milliseconds.
		}

		// Paint to screen.
		this.refresh();

		this.visible = true;
	}

	// Hides tooltip.
	public final void hide() {
		// The listener is cleared after onClose, so a second hide does not notify twice.
		if (this.listener != null) this.listener.onClose();
		this.listener = null;
		if (this.timer != null) this.timer.cancel();
		this.timer = null;

		this.buffer = null;

		// Paint to screen.
		this.refresh();

		this.visible = false;
		// Buttons belong to one showing; a later show gets its own through setItems.
		this.menu = null;
	}

	// True if handled by menu.
	public final boolean handleKey(int action) {
		// Keys go to the menu only while the tooltip is visible, has buttons and has a receiver
		// for the choice.
		if (this.listener != null && this.menu != null && this.visible)
			return this.menu.handleKey(action);
		return false;
	}

	// Draws to screen.
	public final void paint(Graphics g) {
		// Skip if hidden.
		if (!this.visible) {
			this.buffer = null;
			return;
		}

		// Refresh buffer, if necessary.
		if (this.buffer == null) this.layout();
		// The timer's hide() may clear the fields meanwhile, so each is read once.
		Image buffer = this.buffer;
		PopupMenu menu = this.menu;

		short x = this.area.x;
		short y = this.area.y;
		// Height is clipped to the screen bottom so the blit never reads below it.
		int h = Math.min(AppState.getInstance().getHeight() - this.area.y, this.area.height);

		// Paint banner to screen.
		if (buffer != null) GraphicsUtil.drawImage(g, buffer, 0, 0, buffer.getWidth(), h, x, y);

		// Paint overlay, if applicable.
		if (menu != null) menu.paint(g);
	}

	private void layout() {
		// Release active buffer, if any.
		this.buffer = null;
		try {
			// Get state and font ref early.
			AppState app = AppState.getInstance();
			Font font = app.getFont(0);
			int lineHeight = font.getHeight();
			int textWidth = 0;
			int graphicWidth = 2 * this.margin;
			int textX = this.margin;

			// Account for icon, if any.
			if (this.icon != null ) {
				graphicWidth += this.icon.getWidth() + this.margin;
				textX += this.icon.getWidth() + this.margin;
			}

			// Compute metrics.
			Vector messageChunks = GraphicsUtil.wrapText(text, font, (short)(AppState.getInstance().getWidth() - graphicWidth - 3), this.wrapText);
			int requestedHeight = (messageChunks.size() * lineHeight) + (2 * this.margin);
			for (int i = 0; i < messageChunks.size(); i++) {
				int length = font.stringWidth((String)messageChunks.elementAt(i));
				if (length > textWidth) textWidth = length;
			}
			this.area.width = (short) Math.min(textWidth + graphicWidth, AppState.getInstance().getWidth() - 3);
			this.area.height = (short) Math.min(requestedHeight, AppState.getInstance().getHeight());
			this.area.x = (short) (this.compact ? (AppState.getInstance().getWidth() - this.area.width) - 15 : (AppState.getInstance().getWidth() / 2) - (this.area.width / 2));
			// At the bottom the box sits above the menu bar, if any; in compact mode it sits 15
			// pixels from the top.
			this.area.y = (short) (this.compact ? 15 : (AppState.getInstance().getHeight() - this.area.height) - (this.menu != null ? PopupMenu.getDefaultHeight() : 0));
			this.buffer = GraphicsUtil.createImage(this.area.width, this.area.height, -1);

			// Initialize graphics.
			Graphics g = this.buffer.getGraphics();
			g.setFont(font);

			// Draw frame.
			GraphicsUtil.drawFrame(g, 0, 0, this.buffer.getWidth(), this.buffer.getHeight(), 3);

			// Draw icon.
			if (this.icon != null) g.drawImage(this.icon, this.margin, this.margin, Graphics.TOP | Graphics.LEFT);

			// Prepare text.
			g.setColor(0);

			// Draw message.
			if (messageChunks.size() == 1) {
				// Center if single line.
				int textY = (this.area.height / 2) - (lineHeight / 2);
				g.drawString(this.text, textX, textY, Graphics.TOP | Graphics.LEFT);
			} else {
				// For each line, if any...
				for (int i = 0; i < messageChunks.size(); i++) {
					String chunk = (String)messageChunks.elementAt(i);

					// Evaluate offset.
					int x = textX;

					// Decorator tag?
					int j = chunk.indexOf(":");

					// Title tag?
					if (j == 2 || j == 4) {
						// Update style and color.
						g.setFont(AppState.getInstance().getFont(1));
						g.setColor(8912896);

						// Draw tag in RGB(136,0,0).
						g.drawString(chunk.substring(0, j + 1), x, (i * lineHeight) + this.margin, Graphics.TOP | Graphics.LEFT);

						// Strip tag and de-indent from chunk.
						x += g.getFont().stringWidth(chunk.substring(0, j + 1));
						chunk = chunk.substring(j + 1);

						// Reset color to black.
						g.setColor(0);
					}

					// Reset font.
					g.setFont(AppState.getInstance().getFont(0));

					// Draw body.
					g.drawString(chunk, x, (i * lineHeight) + this.margin, Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (Exception e) {}
	}

	// Requests partial redraw using viewport.
	private void refresh() {
		// With a menu the whole screen width and the bar below the box are invalidated, since the
		// bar spans the screen.
		GraphicsUtil.repaint(
			this.menu != null ? 0 : (int)this.area.x,
			this.area.y,
			(this.menu != null) ? AppState.getInstance().getWidth() : this.area.width,
			(this.menu != null) ? this.area.height + PopupMenu.getDefaultHeight() : this.area.height
		);
	}

	// TimerListener implementation.
	public final void timerCallback(int code) {
		hide();
	}

	// KeyListener implementation.
	public final void onKey(byte action) {
		if (this.listener != null) this.listener.onSelect(action);
	}
}
