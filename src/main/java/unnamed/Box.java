package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class Box extends ChildList {
	private short kind;
	public short x;
	public short y;
	public short width;

	public Box() {
		// Flags 384 are bits 0x80 and 0x100.
		this.addFlags(384);
	}

	public Box(int kind, int x, int y, int width) {
		// Rect specs.
		this.kind = (short)kind;
		this.x = (short)x;
		this.y = (short)y;
		this.width = (short)width;

		this.addFlags(384);
	}

	// Reads the four bounds fields.
	public final void load(DataInputStream d) throws EOFException, IOException {
		// Box bodies hold exactly four shorts after the length, so nothing needs skipping.
		d.readInt(); // Read body length.

		this.kind = d.readShort();
		this.x = d.readShort();
		this.y = d.readShort();
		this.width = d.readShort();
	}

	public final void setY(int value) { this.y = (short)value; }

	public final void setWidth(int value) { this.width = (short)value; }

	// True if the given area overlaps this box.
	public final boolean contains(int x, int y, int width, int height) {
		// Overlap uses kind as the x, x as y, y as width and width as height, so the fields hold
		// x, y, width and height in that order.
		return GraphicsUtil.overlaps(this.kind, this.x, this.y, this.width, x, y, width, height);
	}
}
