/*
 * A rectangle entry on a page that draws nothing and accepts no input. load fills its bounds and
 * id from a stream in a fixed order, getId returns that id, and isActive always reports true.
 */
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

	public final void load(DataInputStream stream) throws EOFException,
			IOException {
		// Four bytes are read and dropped so the following shorts line up.
		stream.readInt();
		setX(stream.readShort());
		setY(stream.readShort());
		setWidth(stream.readShort());
		setHeight(stream.readShort());
		// The final int becomes the id that getId returns.
		recordId = stream.readInt();
	}

	public final void dispatch(ScaledGraphics graphics) {
	}

	public final boolean acceptsInput(int x, int y, boolean fire,
			int tab) {
		return false;
	}

	/**
	 * Both hooks repaint this item and report false.
	 */
	public final boolean onFocus() {
		GraphicsUtil.selectItem(this);
		return false;
	}

	public final boolean onBlur() {
		GraphicsUtil.selectItem(this);
		return false;
	}

	public final int getId() {
		return recordId;
	}

	public final boolean isActive() {
		return true;
	}
}
