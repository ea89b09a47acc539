package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public abstract class Element {
	public ChildList parent;
	/**
	 * Flags are limited to 16 bits; a flag at 0x8000 would make the shift sign-extend in getFlags.
	 */
	private int packed; // Flags in the upper 16 bits, index in the lower 16 bits.

	public Element() {
		packed = 0;
		parent = null;
	}

	public final void detach() {
		if (this.parent == null) return;

		// Self-detach.
		this.parent.removeAt(this.getIndex());
	}

	public final Element getPrevious() {
		if (this.parent == null) return null;
		// Neighbours are looked up by this element's stored index, so the index must match its
		// slot in the parent.
		return this.parent.getPrevious(this.getIndex());
	}

	public final Element getNext() {
		if (this.parent == null) return null;
		return this.parent.getNext(this.getIndex());
	}

	public Element getFirstChild() {
		return null;
	}

	public Element getLastChild() {
		return null;
	}

	public final void addFlags(int flags) {
		// Add the bits specified by @flags, quickly.
		this.packed = ((this.getFlags() | flags) << 16) + (this.packed & 0x0000FFFF);
	}

	public final void removeFlags(int flags) {
		// Remove the bits specified by @flags, quickly.
		this.packed = ((this.getFlags() & ~flags) << 16) + (this.packed & 0x0000FFFF);
	}

	public final int getFlags() {
		return this.packed >> 16;
	}

	public final void setIndex(int index) {
		// The index must lie in 0 to 65535, or it spills into the flag bits.
		this.packed = (this.packed & ~0xFFFF) + index;
	}

	public final int getIndex() {
		return this.packed & 0xFFFF;
	}

	public abstract void load(DataInputStream d) throws EOFException, IOException;

	public void destroy() {
		// Destroy children, if any, in order.
		Element child = this.getLastChild();
		// Walks from the last child using getPrevious; each child detaches itself, so the parent's
		// list shrinks during the walk.
		while (child != null) {
			child.destroy();

			child = child.getPrevious();
		}

		// Detach self from parent.
		this.detach();
	}

	public final boolean isFocusable() {
		if ((this.getFlags() & 0x40) == 64) return true;
		return false;
	}
}
