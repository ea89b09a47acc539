package evdenix;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import unnamed.AppState;
import unnamed.BookmarkItem;
import unnamed.Element;
import unnamed.Field;
import unnamed.GraphicsUtil;
import unnamed.Page;
import unnamed.Rect;
import unnamed.TextItem;

// Jobs 16 to 20: settings, account, statistics and help, exit and keep data, server messages
public class SettingsTest {
	private static final String[] TAPS = { " 0", "./1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	private static AppState app() {
		return AppState.getInstance();
	}

	// Multi-tap typing: a letter on the same key as the one before waits until that one is taken
	private static void type(String text) throws Exception {
		int last = -1;
		for (int i = 0; i < text.length(); i++) {
			int k = 0;
			while (TAPS[k].indexOf(text.charAt(i)) < 0) k++;
			if (k == last) Thread.sleep(1100);
			for (int n = TAPS[k].indexOf(text.charAt(i)); n >= 0; n--) Phone.key('0' + k);
			last = k;
		}
	}

	// Soft left, downs in the main menu, then right and ups in its submenu (one up from the first
	// enabled row is the last row), fire
	private static void menu(int down, int up) {
		Phone.key(Phone.SOFT_LEFT);
		for (int i = 0; i < down; i++) Phone.key(Phone.DOWN);
		if (up >= 0) {
			Phone.key(Phone.RIGHT);
			for (int i = 0; i < up; i++) Phone.key(Phone.UP);
		}
		Phone.key(Phone.FIRE);
	}

	// The i-th form field of the shown page
	private static Page.FormField field(int i) {
		Vector entries = app().currentScreen.page.entries;
		for (int n = 0; n < entries.size(); n++)
			if (entries.elementAt(n) instanceof Page.FormField && i-- == 0) return (Page.FormField) entries.elementAt(n);
		throw new AssertionError("no field " + i);
	}

	// The button of a server page, or the list row, with that label or address
	private static Rect row(String label) {
		Vector entries = app().currentScreen.page.entries;
		for (int i = 0; i < entries.size(); i++) {
			Object e = entries.elementAt(i);
			if (e instanceof Page.FormField && label.equals(((Page.FormField) e).value)
					|| e instanceof BookmarkItem && (label.equals(((BookmarkItem) e).text) || label.equals(((BookmarkItem) e).url)))
				return (Rect) e;
		}
		throw new AssertionError("no row " + label);
	}

	// Puts the cursor on an entry of the shown page, as the arrow keys end on it
	private static void focus(Object entry) {
		Rect r = (Rect) entry;
		app().cursor.setPosition((short) (r.getX() + 1), (short) (r.getY() + r.getHeight2() / 2));
		app().cursor.tryDirectionalMove((byte) 4);
		Phone.settle();
		assertSame(entry, app().currentScreen.page.activeEntry);
	}

	private static void press(Object entry) {
		focus(entry);
		Phone.key(Phone.FIRE);
	}

	// A key on a focused text field opens its editor in place; clear, type, Fire keeps the text
	private static void fill(Page.FormField f, String text) throws Exception {
		focus(f);
		for (int i = f.value.length(); i >= 0; i--) Phone.key(-8);
		type(text);
		Phone.key(Phone.FIRE);
	}

	// The texts of the shown page, joined as the wrapped lines were cut
	private static String text() {
		StringBuffer b = new StringBuffer();
		collect(app().currentScreen.page, b);
		return b.toString();
	}

	private static void collect(Element e, StringBuffer b) {
		for (Element c = e.getFirstChild(); c != null; c = c.getPrevious()) {
			if (c instanceof TextItem) b.append(((TextItem) c).text);
			collect(c, b);
		}
	}

	private static void open(String address) throws Exception {
		menu(0, -1);
		for (int i = 0; i < 4; i++) Phone.key(-8); // the "www." the address line starts with
		type(address);
		Phone.key(Phone.FIRE);
	}

	private static boolean waitFor(BooleanSupplier c) {
		return Phone.waitFor(c, 5000);
	}

	private static void openSettings() {
		menu(3, 1);
		assertEquals(5, app().currentScreen.type);
	}

	private static void saveSettings() {
		Phone.key(Phone.SOFT_RIGHT);
		// "Settings saved" closes the page
		assertTrue(waitFor(() -> app().currentScreen == app().getTabScreen()));
	}

	// What a new JVM holds before the settings are read
	private static void defaults() {
		GraphicsUtil.showTags_ = GraphicsUtil.optionJs_ = GraphicsUtil.optionSound_ = GraphicsUtil.optionSecure_ = true;
		GraphicsUtil.selectedChoice_ = 0;
		GraphicsUtil.tagNames = new String[] { "", "", "", "", "", "", "", "" };
		GraphicsUtil.loginName = "username";
	}

	@After
	public void leave() throws Exception {
		if (EvdeNix.instance() != null) Phone.exit(EvdeNix.instance());
		defaults();
	}

	@Test
	public void settingsAreKeptAndTheChosenEngineSearches() throws Exception {
		EvdeNix midlet = Phone.startFresh();
		openSettings();
		press(field(0));
		press(field(4));
		press(field(7));
		List engines = (List) Display.getDisplay(midlet).getCurrent();
		engines.setSelectedIndex(2, true);
		midlet.commandAction(new Command("OK", Command.OK, 0), engines);
		saveSettings();
		openSettings();
		assertEquals("0", field(0).value);
		assertEquals("0", field(1).value);
		assertEquals("0", field(4).value);
		assertEquals(2, field(7).selectedIndex);
		Phone.key(Phone.SOFT_LEFT);
		menu(2, 0); // Start page
		int log = Phone.proxyLogSize();
		fill(field(0), "news");
		menu(1, -1); // Search
		type("dogs");
		Phone.key(Phone.FIRE);
		assertTrue(Phone.proxyLogSince(log).contains("url: http://seekly.example/find?query=news"));
		assertTrue(Phone.proxyLogSince(log).contains("url: http://seekly.example/find?query=dogs"));
	}

	@Test
	public void clearPrivateDataEmptiesVisitedAndTypedInput() throws Exception {
		Phone.startFresh();
		open("demo.example");
		assertTrue(EvdeNix.instance().getAutoUrl().items.size() > 0);
		int log = Phone.proxyLogSize();
		openSettings();
		press(field(8));
		assertEquals(0, EvdeNix.instance().getAutoUrl().items.size());
		assertEquals(0, EvdeNix.instance().getAutoInput().items.size());
		assertTrue(Phone.proxyLogSince(log).contains("ping"));
	}

	@Test
	public void theAccountScreenSendsTheTypedName() throws Exception {
		Phone.startFresh();
		menu(2, 0); // Browse > Bookmarks
		assertEquals(1, app().currentScreen.type);
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE); // the last entry: account
		assertEquals(6, app().currentScreen.type);
		fill(field(0), "alice");
		int log = Phone.proxyLogSize();
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.proxyLogSince(log).contains("login: alice"));
		assertEquals("msg://login", app().currentScreen.page.url);
		assertTrue(text().contains("\"alice\""));
		// a server's sign-in page at an auth:// address sends its fields with its login button
		open("demo.example/private");
		assertEquals("auth://demo.example/private", app().currentScreen.page.url);
		fill(field(0), "bob");
		log = Phone.proxyLogSize();
		press(row("Sign in"));
		assertTrue(Phone.proxyLogSince(log).contains("auth for auth://demo.example/private: bob"));
		assertTrue(text().contains("\"bob\""));
	}

	@Test
	public void statisticsShowThePageAndTheTraffic() throws Exception {
		Phone.startFresh();
		open("demo.example");
		long before = GraphicsUtil.totalBytes;
		open("demo.example");
		assertTrue(GraphicsUtil.totalBytes > before);
		menu(3, 2);
		assertEquals(9, app().currentScreen.type);
		assertTrue(text().contains("Address: http://demo.example/"));
		assertTrue(text().contains("(" + GraphicsUtil.totalBytes + " bytes)"));
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.FIRE); // reset traffic counter
		assertEquals(0L, GraphicsUtil.totalBytes);
		assertTrue(text().contains("(0 bytes)"));
	}

	@Test
	public void helpShowsTheHelpPage() throws Exception {
		Phone.startFresh();
		menu(2, 1);
		assertSame(app().getTabScreen(), app().currentScreen);
		assertEquals("http://www.browser-help.example/help.html", app().currentScreen.page.url);
		assertEquals("EvdeNix help", app().currentScreen.page.title);
		assertTrue(text().contains("The left soft key opens the"));
		assertTrue(text().contains("Open the demo site"));
	}

	@Test
	public void exitKeepsSettingsBookmarksTagsVisitedAndTypedInput() throws Exception {
		Phone.startFresh();
		openSettings();
		press(field(5));
		saveSettings();
		open("demo.example");
		menu(1, -1); // Search: typed input
		type("news");
		Phone.key(Phone.FIRE);
		menu(2, 0); // Start page
		menu(2, 0); // Bookmarks
		Phone.key('6'); // a new bookmark
		press(row("tags:"));
		fill(field(0), "work");
		Phone.key(Phone.SOFT_RIGHT);
		press(row("work"));
		fill(field(0), "demo");
		Phone.key(Phone.SOFT_RIGHT);
		Phone.exit(EvdeNix.instance());
		defaults();
		int log = Phone.proxyLogSize();
		Phone.start();
		assertTrue(waitFor(() -> app().currentScreen instanceof BookmarkItem.BrowsePage));
		Phone.settle();
		assertFalse(Phone.proxyLogSince(log).contains("device info"));
		assertFalse(GraphicsUtil.optionSecure_);
		assertEquals("work", GraphicsUtil.tagNames[0]);
		Field bookmark = (Field) GraphicsUtil.getFieldList(false).elementAt(0);
		assertEquals("demo", bookmark.title);
		assertEquals(1, bookmark.flags);
		assertEquals("demo.example/", EvdeNix.instance().getAutoUrl().complete("d"));
		assertEquals("news", EvdeNix.instance().getAutoInput().complete("n"));
	}

	@Test
	public void aDownloadMessageHandsTheFileToThePhone() throws Exception {
		Phone.startFresh();
		open("demo.example");
		int visited = EvdeNix.instance().getAutoUrl().items.size();
		open("demo.example/files/notes.txt");
		assertEquals("msg://download", app().currentScreen.page.url);
		press(row("Download"));
		assertEquals("http://demo.example/files/notes.txt", Phone.platformRequests.lastElement());
		assertEquals(visited, EvdeNix.instance().getAutoUrl().items.size());
		// the message page is left for the page before, and stays out of the history
		assertEquals("http://demo.example/", app().currentScreen.page.url);
	}
}
