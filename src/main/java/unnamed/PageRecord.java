package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class PageRecord extends Rect implements SelectionHandler {
	private int recordId;

	/**
	 * Registers itself as a page entry and takes flag 32.
	 */
	public PageRecord(Page page) {
		page.addEntry(this);
		addFlags(32);
	}

	/**
	 * Record layout: one ignored int, x, y, width and height as shorts, then the id as an int.
	 */
	public final void load(DataInputStream stream) throws EOFException,
			IOException {
		stream.readInt();
		setX(stream.readShort());
		setY(stream.readShort());
		setWidth(stream.readShort());
		setHeight(stream.readShort());
		recordId = stream.readInt();
	}

	public final void dispatch(ScaledGraphics graphics) {
	}

	public final boolean acceptsInput(int type, int action, boolean flag,
			int param) {
		return false;
	}

	/**
	 * Both checks select this item as a side effect and report false.
	 */
	public final boolean isEnabled() {
		GraphicsUtil.selectItem(this);
		return false;
	}

	public final boolean isSelected() {
		GraphicsUtil.selectItem(this);
		return false;
	}

	public final int getIndex2() {
		return recordId;
	}

	public final boolean isActive() {
		return true;
	}
}
