/*
 * Holds a rectangle as four 16-bit fields, filled from constructor arguments or from a stream, and
 * tests overlap with another area through GraphicsUtil.intersects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class Box extends ChildList {
	public short x;
	public short y;
	public short width;
	public short height;

	public Box() {
		this.addFlags(384);
	}

	/**
	 * Each int is cast to short, so values outside the short range wrap.
	 */
	public Box(int x, int y, int width, int height) {
		// Rect specs.
		this.x = (short)x;
		this.y = (short)y;
		this.width = (short)width;
		this.height = (short)height;

		this.addFlags(384);
	}

	// Reads the four bounds fields.
	public final void load(DataInputStream d) throws EOFException, IOException {
		// The length is read only to move the stream forward; the bounds follow in x, y, width,
		// height order.
		d.readInt(); // Read body length.

		this.x = d.readShort();
		this.y = d.readShort();
		this.width = d.readShort();
		this.height = d.readShort();
	}

	public final void setWidth(int value) { this.width = (short)value; }

	public final void setHeight(int value) { this.height = (short)value; }

	// True if the given area overlaps this box.
	public final boolean contains(int x, int y, int width, int height) {
		return GraphicsUtil.intersects(this.x, this.y, this.width, this.height, x, y, width, height);
	}
}
