package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Link text: a TextItem that is also a clickable zone. count is the link id shared by every
 * fragment of one link.
 */
public class CountedItem extends TextItem implements SelectionHandler {
	public int count;

	/**
	 * Registers itself as a page entry and takes flag 32.
	 */
	public CountedItem(Page page) {
		page.addEntry(this);
		// Flag 32 (0x20) is what GraphicsUtil.nextSelectable checks before treating an element as
		// a SelectionHandler.
		this.addFlags(32);
	}

	// Reads the text record, then the link id.
	public void load(DataInputStream d) throws EOFException, IOException {
		super.load(d);
		// The link id follows the text record, so the stream must hold them in that order.
		this.count = d.readInt();
	}

	public boolean acceptsInput(int x, int y, boolean fire, int tab) {
		return false;
	}

	/**
	 * Both hooks repaint this item and report false.
	 */
	public boolean onFocus() {
		GraphicsUtil.selectItem(this);
		return false;
	}

	public boolean onBlur() {
		GraphicsUtil.selectItem(this);
		return false;
	}

	public final int getId() {
		// GraphicsUtil.nextSelectable treats id -1 as no link.
		return this.count;
	}

	public boolean isActive() {
		return true;
	}
}
