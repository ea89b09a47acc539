package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Per-page table from the page stream. Kind 0 holds column stops (Page.columns), kind 1 the link
 * table (Page.linkTable) and kind 2 the feed list (Page.feedLinks); a new layer takes its page field
 * itself. Kind 3 is not used and its body is skipped.
 */
public final class TileLayer extends Group {
	private byte kind;
	private Bounds[] items;
	private int[] ids;
	private String[] links;
	private Field[] entries;

	public TileLayer(Page page, byte kind) {
		this.kind = kind;
		// A layer registers itself on the page as it is built; kind 3 sets no page field.
		switch (kind) {
		case 0:
			page.columns = this;
			break;
		case 1:
			page.linkTable = this;
			break;
		case 2:
			page.feedLinks = this;
			break;
		default:
			break;
		}
	}

	// Reads n records; the body layout depends on the kind.
	public final void load(DataInputStream d) throws EOFException, IOException {
		if (this.kind == 3) {
			super.load(d);
			return;
		}
		// The length is not needed, since every record is read field by field.
		d.readInt(); // Read body length.
		// Signed 16-bit count; 0 gives empty arrays.
		int n = d.readShort();
		switch (this.kind) {
		case 0:
			this.items = new Bounds[n];
			for (int i = 0; i < n; i++) {
				// x, y, width and height of one column.
				this.items[i] = new Bounds(d.readShort(), d.readShort(), d.readShort(), d.readShort());
			}
			break;
		case 1:
			this.ids = new int[n];
			this.links = new String[n];
			for (int i = 0; i < n; i++) {
				this.ids[i] = d.readInt();
				this.links[i] = d.readUTF();
			}
			break;
		case 2:
			this.entries = new Field[n];
			for (int i = 0; i < n; i++) {
				// Title, then url.
				String title = d.readUTF();
				this.entries[i] = new Field(title, d.readUTF(), 0, 0);
			}
			break;
		}
	}

	// Link for an entry id, or null when the table has none.
	public final String getLink(int id) {
		if (this.links == null) return null;
		// The first matching id wins; ids is filled together with links.
		for (int i = 0; i < this.ids.length; i++) {
			if (this.ids[i] == id) return this.links[i];
		}
		return null;
	}

	public final int countFields() {
		// Null until load ran for this kind, so the counts are 0 until then.
		if (this.entries == null) return 0;
		return this.entries.length;
	}

	public final Field getEntry(int i) {
		return this.entries[i];
	}

	public final int getCount() {
		if (this.items == null) return 0;
		return this.items.length;
	}

	public final Bounds getItem(int i) {
		return this.items[i];
	}
}
