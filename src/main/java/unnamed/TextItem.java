package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Rect {
	/**
	 * 0x7F in a selection byte means unset, so the default 0xFFFF makes the font index 0 and the
	 * baseline 0, and leaves both selection bytes at 0xFF.
	 */
	private int packedStyle = 0xFFFF; // Font index (bits 24-31), baseline (16-23), selection start (8-15) and end (0-7).
	public String text;

	public TextItem() {
		this.addFlags(16);
	}

	public TextItem(int x, int y, int textColor, int fontStyle, String text) {
		// Initialize fields.
		this.setup((short)x, (short)y, textColor, (short)fontStyle, text);
	}

	// Centers text within the given width.
	public TextItem(int x, int y, int containerWidth, int textColor, int fontStyle, String text) {
		Font font = AppState.getInstance().getFont(fontStyle);
		int centerX = (x + ((containerWidth / 2) - (font.stringWidth(text) / 2)));

		// Adjust for vertical alignment.
		int actuallyY = y + font.getBaselinePosition();

		// Initialize fields.
		this.setup((short)centerX, (short)actuallyY, textColor, (short)fontStyle, text);
	}

	public final void setup(short x, short y, int textColor, short fontStyle, String text) {
		this.addFlags(16);
		this.color = textColor;
		this.text = text;

		this.setFontIndex((byte)fontStyle);
		AppState app = AppState.getInstance();
		Font font = app.getFont(fontStyle);
		byte baseline = (byte)font.getBaselinePosition();

		// Update baseline.
		this.setBaseline(baseline);

		// Pre-aligned coordinates.
		this.setX(x);
		this.setY((short)(y - baseline));

		// Compute width.
		if (this.text != null) this.setWidth((short)font.stringWidth(this.text));

		// Compute height.
		this.setHeight((short)font.getHeight());
	}

	public final void setFontIndex(byte index) {
		// index is a byte, so a negative value sign-extends and fills the upper bits.
		this.packedStyle = (this.packedStyle & 0x00FFFFFF) + (index << 24);
	}

	public final byte getFontIndex() {
		return (byte)((this.packedStyle & 0xFF000000) >> 24);
	}

	public final void setBaseline(byte baseline) {
		this.packedStyle = (this.packedStyle & 0xFF00FFFF) + (baseline << 16);
	}

	public final byte getBaseline() {
		return (byte)((this.packedStyle & 0x00FF0000) >> 16);
	}

	// Draws the text, highlighting the selection, if any.
	public void dispatch(ScaledGraphics g) {
		// Draw raw text, if unscaled.
		int zoomLevel = g.zoomLevel;
		int previousColor = g.getColor();
		g.setColor(this.color);

		if (zoomLevel == 1) {
			byte selStart = this.getSelStart();
			byte selEnd   = this.getSelEnd();
			byte style    = this.getFontIndex();
			byte baseline = this.getBaseline();
			Font font;

			// Apply style overrides, if any.
			if (style != 0) g.setFont(AppState.getInstance().getFont((int)style));

			// Is there a selection?
			if (selStart != -1 && selEnd != -1) {
				// Find the selected substring width.
				font = AppState.getInstance().getFont((int)style);
				short subX = 0;
				if (selStart > 0) subX = (short)font.stringWidth(this.text.substring(0, selStart));
				// selEnd is inclusive, so the substring ends at selEnd + 1.
				short subWidth = (short)font.stringWidth(this.text.substring(selStart, selEnd + 1));

				// Paint selected part.
				int color = g.getColor();

				// Draw before.
				if (selStart > 0) g.drawString(this.text.substring(0, selStart), this.getX(), this.getY() + baseline, Graphics.BASELINE | Graphics.LEFT);

				// Draw selection.
				g.setColor(0xFF0000FF);
				g.fillRect(this.getX() + subX, this.getY(), subWidth, this.getHeight());
				g.setColor(0xFFFFFFFF);
				g.drawString(this.text.substring(selStart, selEnd + 1), this.getX() + subX, this.getY() + baseline, Graphics.BASELINE | Graphics.LEFT);
				g.setColor(color);

				// Draw after.
				if (selEnd < this.text.length()) g.drawString(this.text.substring(selEnd + 1, this.text.length()), this.getX() + subX + subWidth, this.getY() + baseline, Graphics.BASELINE | Graphics.LEFT);
			} else {
				// Draw text using font and alignment rules.
				g.drawString( this.text, this.getX(), this.getY() + baseline, Graphics.BASELINE | Graphics.LEFT );
			}

			// Revert to default font, if necessary.
			if (style != 0) g.setFont(AppState.getInstance().getFont(0));
		} else {
			// Draw scaled text.
			GraphicsUtil.drawText(g, this.text, this.getX(), this.getY(), this.getWidth(), this.getBaseline());
		}

		g.setColor(previousColor);
	}

	public void load(DataInputStream d) throws EOFException, IOException {
		d.readInt(); // Read body length.

		// Read location info.
		this.setX( d.readShort() );
		this.setY( d.readShort() );

		// Read the style ID.
		int style = 0;
		short flags = d.readShort();
		// Only styles 1 to 3 are kept; any other value falls back to font 0.
		if (flags == 1) {
			style = 1;
		} else if (flags == 2) {
			style = 2;
		} else if (flags == 3) {
			style = 3;
		}

		// Save as font index.
		this.setFontIndex((byte)style);

		// Read body.
		this.text = d.readUTF();

		// Adjust rect to the true text bounds.
		AppState app = AppState.getInstance();
		Font font = app.getFont(style);
		this.setWidth((short)font.stringWidth(this.text));
		this.setHeight((short)font.getHeight());
		this.setBaseline((byte)font.getBaselinePosition());
		// The stored Y is the baseline position, so it is moved up to the top of the text box.
		this.setY((short)(this.getY() - this.getBaseline()));
	}

	public final void expandSelection(int x, int y) {
		// Compute the selected word span.
		this.selectWordAt(x, y, 1, 1);
		int selStart = this.getSelStart();
		int selEnd = this.getSelEnd();
		int offset;
		char c;

		// Ensure the substring is inside limits.
		int textLength = this.text.length();
		// When no word lies under the point, the selection is left unchanged.
		if (selStart == -1 || selEnd == -1) return;

		// Expand the selection on both sides over digits and separators.
		for (int i = 0; i < 2; i++) {
			// Start next to the selection edge and advance through numeric neighbors.
			for (offset = (i == 0) ? (selStart - 1) : (selEnd + 1); offset >= 0 && offset < textLength; offset = (i == 0) ? (offset - 1) : (offset + 1)) {
				// Character is digit?
				c = this.text.charAt(offset);
				boolean numeric = Character.isDigit(c);

				// Character is common separator?
				if (!numeric) {
					for (int j = 0; j < GraphicsUtil.SEPARATORS.length; j++) {
						if (c == GraphicsUtil.SEPARATORS[j]) {
							numeric = true;
							break;
						}
					}
				}

				// Abort selection expansion.
				if (!numeric) break;
			}

			// Save new edge, skipping leading spaces and trailing non-digits.
			if (i == 0) {
				// The scan stops on the first non-numeric character, so the edge is the slot after
				// it, with leading spaces skipped.
				for (selStart = offset + 1; selStart < this.text.length() && this.text.charAt(selStart) == ' '; selStart++) {}
			} else {
				// The end is pulled back to the last digit, so trailing separators are excluded.
				for (selEnd = offset - 1; selEnd >= 0 && !Character.isDigit(this.text.charAt(selEnd)); selEnd--) {}
			}
		}

		// Save expanded selection.
		if (selStart < selEnd) this.setSelection((byte)selStart, (byte)selEnd, true);
	}

	public final void selectWordAt(int x, int y, int width, int height) {
		if (this.text == null || this.text.length() == 0) return;
		int left = this.getX();
		short top = this.getY();
		short bottom = this.getHeight();
		int start = -1;
		int end = -1;
		int i;

		// For each word...
		int length = this.text.length();
		Font font = AppState.getInstance().getFont((int)this.getFontIndex());
		int spaceWidth = font.charWidth(' ');
		// i jumps to the space after each word, and the loop increment steps past that space.
		for (i = 0; i < length; i++) {
			// Find the end of the word.
			int j = i;
			while (j < length && this.text.charAt(j) != ' ') j++;

			// Measure the word.
			int wordWidth = font.stringWidth(this.text.substring(i, j));

			// Does offset belong to current word?
			if (GraphicsUtil.intersects(x, y, width, height, left, top, wordWidth, bottom)) {
				// Is this the first? Save start index.
				if (start == -1) start = i;

				// Update end index.
				end = j;
			} else if (start != -1) {
				// No more words.
				break;
			}

			// Move offset and skip space.
			left += (wordWidth + spaceWidth);

			i = j;
		}

		// No selection.
		if (start == -1) return;

		// Save selected indices.
		byte selStart = (byte)((start == -1) ? 0xFFFFFF7F : start);
		// end is exclusive after the scan, but is stored as an inclusive index, minus 1 only at
		// the text end.
		byte selEnd = (byte)((end == -1) ? 0xFFFFFF7F : (end == this.text.length()) ? (end - 1) : end); // Account for last space.

		// Indices above 126 do not fit the packed bytes; 127 reads back as unset.
		this.packedStyle = (this.packedStyle & 0xFFFF0000) + (selStart << 8) + selEnd;
	}

	public final void setSelection(byte start, byte end, boolean aggregate) {
		// To rule out bogus selection attempts.
		if (start < -1 || start > end) return;

		// Save selected indices.
		byte selStart = (byte)((start == -1) ? 0xFFFFFF7F : start);
		byte selEnd = (byte)((end == -1) ? 0xFFFFFF7F : end);

		this.packedStyle = (this.packedStyle & 0xFFFF0000) + (selStart << 8) + selEnd;

		// Trigger partial redraw?
		if (aggregate)
			AppState.getInstance().currentScreen.renderArea(this.getX(), this.getY(), this.getWidth(), this.getHeight());
	}

	public final byte getSelStart() {
		byte result = (byte)((this.packedStyle & 0x0000FF00) >> 8);
		// 127 is the unset mark, read back as -1.
		return (result == 127) ? -1 : (byte)result;
	}

	public final byte getSelEnd() {
		byte result = (byte)(this.packedStyle & 0x000000FF);
		return (result == 127) ? -1 : (byte)result;
	}

	public final short getCaretX(boolean start) {
		byte selStart = getSelStart();
		byte selEnd = getSelEnd();

		// Are both set?
		if (selStart == -1 || selEnd == -1) return (short)this.getX();

		// Find the selected substring width.
		Font font = AppState.getInstance().getFont((int)this.getFontIndex());

		// Return caret coordinate.
		return (short)(this.getX() + font.stringWidth(this.text.substring(0, start ? selStart : (selEnd + 1))));
	}

	public void destroy() {
		this.text = null;
		this.detach();
	}
}
