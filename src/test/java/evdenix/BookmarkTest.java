/*
 * Drives the browser through the Phone test helper and checks the bookmark store by reading
 * GraphicsUtil.getFieldList and GraphicsUtil.tagNames directly. The row and find helpers walk the
 * children of the list page on screen, so each must be called while a BookmarkItem.BrowsePage is
 * current. fresh() and leave() reset the tag names and stores, so each test starts with no
 * bookmarks. One test exits and restarts the app to show that tags and entries are read back.
 */
package evdenix;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import unnamed.*;

/** Jobs 11-13: the start page, the bookmarks and their tags, kept across starts. */
public class BookmarkTest {
	/**
	 * The cast fails with a ClassCastException when another screen is current.
	 */
	static BookmarkItem.BrowsePage view() {
		return (BookmarkItem.BrowsePage) AppState.getInstance().currentScreen;
	}

	// The n-th element of the shown list page of that class; a BookmarkItem by its text or url
	static Element find(Class c, int n) {
		// n counts down only on matching elements, so n = 0 gives the first match and n = 1 the
		// second.
		for (Element e = view().content.getFirstChild(); e != null; e = e.getNext())
			if (c.isInstance(e) && n-- == 0) return e;
		return null;
	}

	static BookmarkItem row(String s) {
		return row(s, 0);
	}

	static BookmarkItem row(String s, int n) {
		for (Element e = view().content.getFirstChild(); e != null; e = e.getNext())
			if (e instanceof BookmarkItem && (s.equals(((BookmarkItem) e).text) || s.equals(((BookmarkItem) e).url)) && n-- == 0) return (BookmarkItem) e;
		return null;
	}

	/** A new phone, the start page left; Bookmarks, key 6, and the tag names of the new entry. */
	static void tagsOfANewEntry() throws Exception {
		// Pressing the tags: row opens the tag name editor for the new entry, whose fields 0 and 2
		// are filled by the callers.
		fresh();
		Phone.key(Phone.SOFT_RIGHT);
		Phone.menu("Browse", "Bookmarks");
		Phone.key('6');
		Phone.press(row("tags:"));
	}

	// In the entry editor: title, address, Save
	/** Bookmarks, key 6, then the new entry saved. */
	static void add(String title, String url) {
		Phone.menu("Browse", "Bookmarks");
		Phone.key('6');
		save(title, url);
	}

	static void save(String title, String url) {
		// Field 0 is the title and field 1 the address.
		Phone.fill(find(Page.FormField.class, 0), title);
		Phone.fill(find(Page.FormField.class, 1), url);
		Phone.key(Phone.SOFT_RIGHT);
	}

	static Vector list() {
		return GraphicsUtil.getFieldList(false);
	}

	static Field entry(int i) {
		return (Field) list().elementAt(i);
	}

	// A phone without data: the statics a new JVM would have, empty stores
	static void fresh() throws Exception {
		// The names live in a static array, so they are reset here as well as in leave().
		GraphicsUtil.tagNames = new String[] { "", "", "", "", "", "", "", "" };
		Phone.startFresh();
	}

	@After
	public void leave() throws Exception {
		GraphicsUtil.tagNames = new String[] { "", "", "", "", "", "", "", "" };
		Phone.clearStores();
	}

	// The search field's query, then the bookmark saved from that page with Info > 32 (the editor
	// takes the page's title and address)
	static void searchAndBookmark() {
		Phone.key(Phone.DOWN);
		Phone.keys("cats");
		// load returns text that holds the requested address.
		assertTrue(Phone.load(Phone.FIRE).contains("http://search.example/?q=cats"));
		Phone.menu("Tools", "Add bookmark");
		// The editor takes its address field from the page on screen.
		assertEquals(AppState.getInstance().getTabScreen().page.url, ((Page.FormField) find(Page.FormField.class, 1)).value);
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void startPageSearchesAndOpensItsRows() throws Exception {
		fresh();
		searchAndBookmark();
		String title = entry(0).title;
		Phone.menu("Browse", "Start page");
		assertEquals(0, view().type);
		Phone.point(row(title));
		assertTrue(Phone.load(Phone.FIRE).contains("http://search.example/?q=cats"));
		Phone.menu("Browse", "Start page");
		// Index 1 skips the first match, which can be the bookmark row found above by its title.
		Phone.point(row("http://search.example/?q=cats", 1));
		assertTrue(Phone.load(Phone.FIRE).contains("http://search.example/?q=cats"));
		Phone.menu("Browse", "Start page");
		Phone.press(row("history:"));
		assertSame(AppState.getInstance().getTabScreen(), AppState.getInstance().currentScreen);
		Phone.menu("Browse", "Start page");
		Phone.press(row("visited:"));
		assertEquals(3, view().type);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.menu("Browse", "Start page");
		Phone.press(row("bookmark:"));
		assertEquals(1, view().type);
		assertNotNull(row(title));
	}

	@Test
	public void bookmarksAddEditMoveRemoveAndOpen() throws Exception {
		fresh();
		searchAndBookmark();
		add("Two", "demo.example/form.html");
		Phone.menu("Browse", "Bookmarks");
		Phone.menu("New");
		save("Demo", "demo.example/index.html");
		// New entries go to the front, giving Demo, Two and then the search bookmark.
		assertEquals(3, list().size());
		assertEquals("http://demo.example/form.html", entry(1).url);
		Phone.menu("Browse", "Start page");
		assertTrue(row("Demo").getY() < row("Two").getY());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.menu("Browse", "Bookmarks");
		Phone.point(row("Two"));
		// Key 4 edits the row under the pointer, while key 6 starts a new entry.
		Phone.key('4');
		save("Forms", "demo.example/form.html");
		assertEquals("Forms", entry(1).title);
		Phone.menu("Browse", "Bookmarks");
		Phone.point(row("Forms"));
		Phone.menu("Move", "Move up");
		// After the move the moved row stays the active entry.
		assertSame(row("Forms"), view().page.activeEntry);
		Phone.key('2');
		assertEquals("Forms", entry(0).title);
		Phone.point(row("Demo"));
		// Key * removes the row under the pointer.
		Phone.key('*');
		assertNull(row("Demo"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, list().size());
		Phone.menu("Browse", "Bookmarks");
		Phone.point(row("Forms"));
		assertTrue(Phone.load(Phone.FIRE).contains("http://demo.example/form.html"));
	}

	@Test
	public void tagsNameFilterSwapAndStayAfterExit() throws Exception {
		fresh();
		Phone.key(Phone.SOFT_RIGHT);
		add("Form", "demo.example/form.html");
		add("Demo", "demo.example/index.html");
		Phone.menu("Browse", "Bookmarks");
		Phone.press(row("tags:"));
		assertEquals(10, view().type);
		Phone.fill(find(Page.FormField.class, 0), "work");
		Phone.fill(find(Page.FormField.class, 2), "home");
		Phone.key(Phone.SOFT_RIGHT);
		// Fields 0 and 2 name tags 0 and 1.
		assertEquals("home", GraphicsUtil.tagNames[1]);
		Phone.menu("Browse", "Bookmarks");
		Phone.point(row("Demo"));
		Phone.key('4');
		Phone.press(row("home"));
		Phone.key(Phone.SOFT_RIGHT);
		// flags is a bit set over the tag indexes: tag 1 (home) gives 2.
		assertEquals(2, entry(0).flags);
		Phone.menu("Browse", "Bookmarks");
		Phone.press(row("home"));
		// The filtered list shows up later, so waitFor polls for up to 3000 ms.
		assertTrue(Phone.waitFor(() -> row("Form") == null && row("Demo") != null, 3000));
		// Key 3 drops the filter, and Form shows again.
		Phone.key('3');
		assertNotNull(row("Form"));
		Phone.press(row("tags:"));
		Phone.press(find(Page.FormField.class, 1));
		Phone.press(find(Page.FormField.class, 3));
		// Swap exchanges the two tags whose fields 1 and 3 were pressed, so home becomes tag 0 and
		// Demo's flags turn from 2 to 1.
		Phone.menu("Swap");
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("home", GraphicsUtil.tagNames[0]);
		assertEquals(1, entry(0).flags);
		Phone.exit(EvdeNix.instance());
		// Clearing the static names proves that the values checked after the restart come from the
		// store.
		GraphicsUtil.tagNames = new String[] { "", "", "", "", "", "", "", "" };
		Phone.start();
		assertTrue(Phone.waitFor(() -> AppState.getInstance().currentScreen != null, 5000));
		Phone.settle();
		assertEquals("work", GraphicsUtil.tagNames[1]);
		assertEquals(2, list().size());
		assertEquals("Demo", entry(0).title);
		assertEquals(1, entry(0).flags);
		assertNotNull(row("Demo"));
	}

	@Test
	public void aMoveInAFilteredListKeepsEachRowOnItsOwnBookmark() throws Exception {
		tagsOfANewEntry();
		Phone.fill(find(Page.FormField.class, 0), "fun");
		Phone.fill(find(Page.FormField.class, 2), "work");
		Phone.key(Phone.SOFT_RIGHT);
		// New bookmarks go to the front: the list becomes Demo (fun), Beta (work), Alpha (fun)
		String[] titles = { "Alpha", "Beta", "Demo" }, tags = { "fun", "work", "fun" }, pages = { "form", "page2", "index" };
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				Phone.menu("Browse", "Bookmarks");
				Phone.key('6');
			}
			Phone.press(row(tags[i]));
			save(titles[i], "demo.example/" + pages[i] + ".html");
		}
		Phone.menu("Browse", "Bookmarks");
		Phone.press(row("fun"));
		assertTrue(Phone.waitFor(() -> row("Beta") == null && row("Demo") != null, 3000));
		Phone.point(row("Demo"));
		// The filtered view shows Demo, Alpha. Key 8 swaps Demo with Alpha in the full list, not
		// with Beta, its neighbour there, so the list becomes Alpha, Beta, Demo.
		Phone.key('8');
		assertTrue(row("Alpha").getY() < row("Demo").getY());
		Phone.point(row("Alpha"));
		// Deleting Alpha then leaves Beta, Demo, which shows that each filtered row still pointed
		// at its own bookmark.
		Phone.key('*');
		assertEquals(2, list().size());
		assertEquals("Beta", entry(0).title);
		assertEquals("Demo", entry(1).title);
	}

	@Test
	public void blankTitleIsRefusedAndCancelKeepsTheEntry() throws Exception {
		fresh();
		Phone.key(Phone.SOFT_RIGHT);
		add("Demo", "demo.example/index.html");
		Phone.menu("Browse", "Bookmarks");
		Phone.point(row("Demo"));
		Phone.key('4');
		Phone.fill(find(Page.FormField.class, 0), "");
		// Emptying the title shows a tooltip at once, and Save is then refused with its own
		// message.
		assertEquals(GraphicsUtil.strings[148], Phone.tooltip());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("Blank entry is not allowed!", Phone.tooltip());
		assertEquals(7, view().type);
		// The left soft key leaves the editor without saving, so the entry keeps its old title and
		// address.
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("Demo", entry(0).title);
		assertEquals("http://demo.example/index.html", entry(0).url);
	}

	@Test
	public void tagNamesAreUniqueAndAClearedTagLeavesTheBookmarks() throws Exception {
		tagsOfANewEntry();
		Phone.fill(find(Page.FormField.class, 0), "work");
		Phone.fill(find(Page.FormField.class, 2), "work");
		// A name that another tag already uses is refused, and its field is emptied.
		assertEquals(GraphicsUtil.strings[140], Phone.tooltip());
		assertEquals("", ((Page.FormField) find(Page.FormField.class, 2)).value);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(7, view().type);
		Phone.press(row("work"));
		save("Demo", "demo.example/index.html");
		assertEquals(1, entry(0).flags);
		Phone.menu("Browse", "Bookmarks");
		Phone.press(row("tags:"));
		Phone.press(find(Page.FormField.class, 1));
		// Clear empties the name of tag 0 and removes its bit from the bookmark, but the bookmark
		// itself stays.
		Phone.menu("Clear");
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("", GraphicsUtil.tagNames[0]);
		assertEquals(0, entry(0).flags);
	}
}
