package unnamed;

import java.util.Vector;

public final class History {
	// Navigation entry.
	public static class Entry {
		public String account = null;
		public String url = null;
		public Page page = null;
		public short scrollX;
		public short scrollY;
	}

	public Vector items; // Sequence.
	public int current = -1; // 0-based index.

	// Ensure sane defaults.
	public History() {
		this.items = new Vector();
	}

	public final boolean canMove(int delta) {
		// Check index first.
		int index = this.current + delta;
		if (index > this.items.size() - 1 || index < 0) return false;

		return true;
	}

	// Replaces currently selected item or adds a new one.
	public final void update(Page page) {
		// Abort if null address.
		if (page == null || page.url == null) return;

		// Does item #current exist?
		if (this.current != -1) {
			// Is it the same address?
			Entry item = (Entry)this.items.elementAt(this.current);
			// On the same address the entry is replaced in place, leaving current and the forward
			// hops untouched.
			if (item.url.compareTo(page.url) == 0) {
				this.items.elementAt(this.current);

				// Remove stale data.
				this.items.removeElementAt(this.current);

				// Add new page in its place. This shouldn't screw with indexing.
				Object o = this.createEntry(page);
				this.items.insertElementAt(o, this.current);
				return;
			}
		}

		// Purge possible forward hops.
		if (this.current < this.items.size() - 1) {
			// Forward entries are removed before the add, so a new page ends the list like a
			// browser history.
			for (int i = (this.items.size() - 1); i > this.current; i--) {
				this.items.removeElementAt(i);
			}
		}

		// No.
		this.addNew(page);
	}

	// Resets the navigation index.
	public final void clear() {
		this.current = -1;
		this.items.removeAllElements();
	}

	// Adds an item (recovery step).
	public final void addEntry(String url, String account, Page page) {
		// Create new item.
		Entry item = new Entry();
		item.url = url;
		item.account = account;
		item.page = page;

		// Attach to collection.
		this.items.addElement(item);
	}

	// Attempts to add an item to the navigation list.
	private void addNew(Page page) {
		if (page.url == null) return;

		// Release images of the prior entry's page, if any.
		if (this.current != -1) {
			Entry prior = (Entry)this.items.elementAt(this.current);
			// Only the images of the page being left are released, which keeps its entry
			// navigable.
			if (prior.page != null) prior.page.releaseImages(true);
		}

		// Create entry.
		Object o = this.createEntry(page);
		this.items.addElement(o);

		// current moves to the newly added last entry.
		this.current += 1; // Wrap up.
	}

	private Entry createEntry(Page page) {
		// New entry.
		Entry entry = new Entry();
		entry.account = page.account;
		entry.url     = page.url;
		entry.page    = page;
		// page.owner must not be null and must be an ObjectState, or the cast fails.
		entry.scrollX = page.owner.scrollX;
		entry.scrollY = ((ObjectState)page.owner).scrollY;

		return entry;
	}

	// Discards the oldest entry.
	public final int pop() {
		for (int i = 0; i < this.items.size(); i++) {
			Entry item = (Entry)this.items.elementAt(i);
			// Entries whose pages are already freed keep only their account and URL.
			if (item.page == null) continue;

			// Free slot resources, except account and URL strings.
			// Account for the page currently owning the navigation position.
			AppState app = AppState.getInstance();
			// Stops at the first held page; if that is the shown page, nothing is freed and 0 is
			// returned.
			if (item.page != app.getTabScreen().page) {
				// Free bits.
				int mem = item.page.size;
				item.page.destroy();
				item.page = null;
				item.scrollX = 0;
				item.scrollY = 0;

				return mem;
			} else {
				return 0;
			}
		}

		return 0;
	}

	// Returns first hit.
	public final HitResult findHit(int id) {
		// Traverse history.
		for (int i = 0; i < this.items.size(); i++) {
			Entry item = (Entry)this.items.elementAt(i);
			if (item.page == null) continue;

			// Get hit from given page.
			HitResult handle = item.page.findSprite(id);
			if (handle != null) return handle;
		}

		return null;
	}

	// Sums the values of all held pages.
	public final int getTotal() {
		int total = 0;

		// Traverse.
		for (int i = 0; i < this.items.size(); i++) {
			Entry item = (Entry)this.items.elementAt(i);
			if (item.page == null) continue;

			total += item.page.size;
		}

		return total;
	}
}
