package evdenix;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import unnamed.*;

/** Jobs 11-13: the start page, the bookmarks and their tags, kept across starts. */
public class BookmarkTest {
	static BookmarkItem.BrowsePage view() {
		return (BookmarkItem.BrowsePage) AppState.getInstance().currentScreen;
	}

	// The n-th element of the shown list page of that class; a BookmarkItem by its text or url
	static Element find(Class c, int n) {
		for (Element e = view().content.getFirstChild(); e != null; e = e.getPrevious())
			if (c.isInstance(e) && n-- == 0) return e;
		return null;
	}

	static BookmarkItem row(String s) {
		return row(s, 0);
	}

	static BookmarkItem row(String s, int n) {
		for (Element e = view().content.getFirstChild(); e != null; e = e.getPrevious())
			if (e instanceof BookmarkItem && (s.equals(((BookmarkItem) e).text) || s.equals(((BookmarkItem) e).url)) && n-- == 0) return (BookmarkItem) e;
		return null;
	}

	// Moves the cursor onto an element of the shown page, as the arrow keys end on it
	static void point(Object e) {
		Rect r = (Rect) e;
		AppState app = AppState.getInstance();
		app.cursor.setPosition((short) (r.getX() + 1), (short) (r.getY() + r.getHeight2() / 2));
		app.cursor.tryDirectionalMove((byte) 4);
		Phone.settle();
		assertSame(e, app.currentScreen.page.activeEntry);
	}

	static void press(Object e) {
		point(e);
		Phone.key(Phone.FIRE);
	}

	// Left soft key, then for each level DOWN that many times; RIGHT opens a submenu, FIRE the last
	static void menu(int... path) {
		Phone.key(Phone.SOFT_LEFT);
		for (int i = 0; i < path.length; i++) {
			for (int j = 0; j < path[i]; j++) Phone.key(Phone.DOWN);
			Phone.key(i < path.length - 1 ? Phone.RIGHT : Phone.FIRE);
		}
	}

	static void type(String t) {
		for (int i = 0; i < t.length(); i++) Phone.key(t.charAt(i));
	}

	// Focuses a text field, clears it, types the text and confirms
	static void fill(Object field, String text) {
		point(field);
		for (int i = ((Page.FormField) field).value.length() + 4; i > 0; i--) Phone.key(-8);
		type(text);
		Phone.key(Phone.FIRE);
	}

	// In the entry editor: title, address, Save
	static void save(String title, String url) {
		fill(find(Page.FormField.class, 0), title);
		fill(find(Page.FormField.class, 1), url);
		Phone.key(Phone.SOFT_RIGHT);
	}

	static Vector list() {
		return GraphicsUtil.getFieldList(false);
	}

	static Field entry(int i) {
		return (Field) list().elementAt(i);
	}

	static String tip() throws Exception {
		java.lang.reflect.Field f = Tooltip.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(AppState.getInstance().getTooltip());
	}

	static String load(int key) {
		int log = Phone.proxyLogSize();
		Phone.key(key);
		assertTrue(Phone.waitFor(() -> Phone.proxyLogSince(log).contains("->"), 5000));
		Phone.settle();
		return Phone.proxyLogSince(log);
	}

	// A phone without data: the statics a new JVM would have, empty stores
	static void fresh() throws Exception {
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
		type("cats");
		assertTrue(load(Phone.FIRE).contains("http://search.example/?q=cats"));
		menu(3, 2);
		assertEquals(AppState.getInstance().getTabScreen().page.url, ((Page.FormField) find(Page.FormField.class, 1)).value);
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void startPageSearchesAndOpensItsRows() throws Exception {
		fresh();
		searchAndBookmark();
		String title = entry(0).title;
		menu(2, 0);
		assertEquals(0, view().type);
		point(row(title));
		assertTrue(load(Phone.FIRE).contains("http://search.example/?q=cats"));
		menu(2, 0);
		point(row("http://search.example/?q=cats", 1));
		assertTrue(load(Phone.FIRE).contains("http://search.example/?q=cats"));
		menu(2, 0);
		press(row("history:"));
		assertSame(AppState.getInstance().getTabScreen(), AppState.getInstance().currentScreen);
		menu(2, 0);
		press(row("visited:"));
		assertEquals(3, view().type);
		Phone.key(Phone.SOFT_RIGHT);
		menu(2, 0);
		press(row("bookmark:"));
		assertEquals(1, view().type);
		assertNotNull(row(title));
	}

	@Test
	public void bookmarksAddEditMoveRemoveAndOpen() throws Exception {
		fresh();
		searchAndBookmark();
		menu(2, 1);
		Phone.key('6');
		save("Two", "demo.example/form.html");
		menu(2, 1);
		menu(0);
		save("Demo", "demo.example/index.html");
		assertEquals(3, list().size());
		assertEquals("http://demo.example/form.html", entry(1).url);
		menu(2, 0);
		assertTrue(row("Demo").getY() < row("Two").getY());
		Phone.key(Phone.SOFT_RIGHT);
		menu(2, 1);
		point(row("Two"));
		Phone.key('4');
		save("Forms", "demo.example/form.html");
		assertEquals("Forms", entry(1).title);
		menu(2, 1);
		point(row("Forms"));
		menu(3, 0);
		assertSame(row("Forms"), view().page.activeEntry);
		Phone.key('2');
		assertEquals("Forms", entry(0).title);
		point(row("Demo"));
		Phone.key('*');
		assertNull(row("Demo"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, list().size());
		menu(2, 1);
		point(row("Forms"));
		assertTrue(load(Phone.FIRE).contains("http://demo.example/form.html"));
	}

	@Test
	public void tagsNameFilterSwapAndStayAfterExit() throws Exception {
		fresh();
		Phone.key(Phone.SOFT_RIGHT);
		menu(2, 1);
		Phone.key('6');
		save("Form", "demo.example/form.html");
		menu(2, 1);
		Phone.key('6');
		save("Demo", "demo.example/index.html");
		menu(2, 1);
		press(row("tags:"));
		assertEquals(10, view().type);
		fill(find(Page.FormField.class, 0), "work");
		fill(find(Page.FormField.class, 2), "home");
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("home", GraphicsUtil.tagNames[1]);
		menu(2, 1);
		point(row("Demo"));
		Phone.key('4');
		press(row("home"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, entry(0).flags);
		menu(2, 1);
		press(row("home"));
		assertTrue(Phone.waitFor(() -> row("Form") == null && row("Demo") != null, 3000));
		Phone.key('3');
		assertNotNull(row("Form"));
		press(row("tags:"));
		press(find(Page.FormField.class, 1));
		press(find(Page.FormField.class, 3));
		menu(0);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("home", GraphicsUtil.tagNames[0]);
		assertEquals(1, entry(0).flags);
		Phone.exit(EvdeNix.instance());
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
	public void blankTitleIsRefusedAndCancelKeepsTheEntry() throws Exception {
		fresh();
		Phone.key(Phone.SOFT_RIGHT);
		menu(2, 1);
		Phone.key('6');
		save("Demo", "demo.example/index.html");
		menu(2, 1);
		point(row("Demo"));
		Phone.key('4');
		fill(find(Page.FormField.class, 0), "");
		assertEquals(GraphicsUtil.strings[148], tip());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("Blank entry is not allowed!", tip());
		assertEquals(7, view().type);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("Demo", entry(0).title);
		assertEquals("http://demo.example/index.html", entry(0).url);
	}

	@Test
	public void tagNamesAreUniqueAndAClearedTagLeavesTheBookmarks() throws Exception {
		fresh();
		Phone.key(Phone.SOFT_RIGHT);
		menu(2, 1);
		Phone.key('6');
		press(row("tags:"));
		fill(find(Page.FormField.class, 0), "work");
		fill(find(Page.FormField.class, 2), "work");
		assertEquals(GraphicsUtil.strings[140], tip());
		assertEquals("", ((Page.FormField) find(Page.FormField.class, 2)).value);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(7, view().type);
		press(row("work"));
		save("Demo", "demo.example/index.html");
		assertEquals(1, entry(0).flags);
		menu(2, 1);
		press(row("tags:"));
		press(find(Page.FormField.class, 1));
		menu(0);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("", GraphicsUtil.tagNames[0]);
		assertEquals(0, entry(0).flags);
	}
}
