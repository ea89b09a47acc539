package evdenix;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import unnamed.BookmarkItem;
import unnamed.Field;
import unnamed.GraphicsUtil;
import unnamed.Page;
import unnamed.Rect;

// Jobs 16 to 20: settings, account, statistics and help, exit and keep data, server messages
public class SettingsTest {
	// The i-th form field of the shown page
	private static Page.FormField field(int i) {
		// Only FormField entries are counted, and i drops by one on each until it reaches zero, so
		// field(2) returns the third form field and skips the other entries between.
		Vector entries = Phone.app().currentScreen.page.entries;
		for (int n = 0; n < entries.size(); n++)
			if (entries.elementAt(n) instanceof Page.FormField && i-- == 0) return (Page.FormField) entries.elementAt(n);
		throw new AssertionError("no field " + i);
	}

	// The button of a server page, or the list row, with that label or address
	private static Rect row(String label) {
		Vector entries = Phone.app().currentScreen.page.entries;
		for (int i = 0; i < entries.size(); i++) {
			Object e = entries.elementAt(i);
			// A FormField matches by its value (a button's label); a BookmarkItem matches by its
			// text or its address. The first match in page order wins.
			if (e instanceof Page.FormField && label.equals(((Page.FormField) e).value)
					|| e instanceof BookmarkItem && (label.equals(((BookmarkItem) e).text) || label.equals(((BookmarkItem) e).url)))
				return (Rect) e;
		}
		throw new AssertionError("no row " + label);
	}

	private static boolean waitFor(BooleanSupplier c) {
		return Phone.waitFor(c, 5000);
	}

	private static void openSettings() {
		Phone.menu("Tools", "Settings");
		// Tools > Settings must open the screen of type 5.
		assertEquals(5, Phone.app().currentScreen.type);
	}

	private static void saveSettings() {
		Phone.key(Phone.SOFT_RIGHT);
		// "Settings saved" closes the page
		assertTrue(waitFor(() -> Phone.app().currentScreen == Phone.app().getTabScreen()));
	}

	// What a new JVM holds before the settings are read
	private static void defaults() {
		GraphicsUtil.optionFeedAlerts = GraphicsUtil.optionInlineEditor = GraphicsUtil.optionFullAddresses = GraphicsUtil.optionSiteIcons = true;
		GraphicsUtil.selectedChoice = 0;
		GraphicsUtil.tagNames = new String[] { "", "", "", "", "", "", "", "" };
		GraphicsUtil.loginName = "username";
	}

	@After
	public void leave() throws Exception {
		// The exit comes before the reset, so a running MIDlet cannot write its settings back over
		// the defaults.
		if (EvdeNix.instance() != null) Phone.exit(EvdeNix.instance());
		defaults();
	}

	@Test
	public void settingsAreKeptAndTheChosenEngineSearches() throws Exception {
		EvdeNix midlet = Phone.startFresh();
		openSettings();
		// Pressing fields 0 and 4 switches them; the reopened page reads them as "0". Field 7
		// opens the list of engines.
		Phone.press(field(0));
		Phone.press(field(4));
		Phone.press(field(7));
		List engines = (List) Display.getDisplay(midlet).getCurrent();
		// Selects the third engine (index 2), then sends OK to the MIDlet's command handler as the
		// list would.
		engines.setSelectedIndex(2, true);
		midlet.commandAction(new Command("OK", Command.OK, 0), engines);
		saveSettings();
		openSettings();
		// Reopening the settings reads the saved values back, field 1 included.
		assertEquals("0", field(0).value);
		assertEquals("0", field(1).value);
		assertEquals("0", field(4).value);
		assertEquals(2, field(7).selectedIndex);
		Phone.key(Phone.SOFT_LEFT);
		Phone.menu("Browse", "Start page");
		int log = Phone.proxyLogSize();
		// A query from the start page's first field and one from Menu > Search must both go to the
		// engine chosen above.
		Phone.fill(field(0), "news");
		Phone.menu("Search");
		Phone.type("dogs");
		Phone.key(Phone.FIRE);
		assertTrue(Phone.proxyLogSince(log).contains("url: http://seekly.example/find?query=news"));
		assertTrue(Phone.proxyLogSince(log).contains("url: http://seekly.example/find?query=dogs"));
	}

	@Test
	public void clearPrivateDataEmptiesVisitedAndTypedInput() throws Exception {
		Phone.startFresh();
		Phone.goTo("demo.example");
		assertTrue(EvdeNix.instance().getAutoUrl().items.size() > 0);
		int log = Phone.proxyLogSize();
		openSettings();
		// Field 8 empties the visited addresses and the typed input, and sends a ping to the
		// proxy.
		Phone.press(field(8));
		assertEquals(0, EvdeNix.instance().getAutoUrl().items.size());
		assertEquals(0, EvdeNix.instance().getAutoInput().items.size());
		assertTrue(Phone.proxyLogSince(log).contains("ping"));
	}

	@Test
	public void theAccountScreenSendsTheTypedName() throws Exception {
		Phone.startFresh();
		Phone.menu("Browse", "Bookmarks");
		assertEquals(1, Phone.app().currentScreen.type);
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE); // the last entry: account
		// The account screen is of type 6.
		assertEquals(6, Phone.app().currentScreen.type);
		Phone.fill(field(0), "alice");
		int log = Phone.proxyLogSize();
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.proxyLogSince(log).contains("login: alice"));
		// The answer is shown as a message page that quotes the name sent.
		assertEquals("msg://login", Phone.app().currentScreen.page.url);
		assertTrue(Phone.text(Phone.app().currentScreen.page, "").contains("\"alice\""));
		// a server's sign-in page at an auth:// address sends its fields with its login button
		Phone.goTo("demo.example/private");
		assertEquals("auth://demo.example/private", Phone.app().currentScreen.page.url);
		Phone.fill(field(0), "bob");
		log = Phone.proxyLogSize();
		Phone.press(row("Sign in"));
		assertTrue(Phone.proxyLogSince(log).contains("auth for auth://demo.example/private: bob"));
		assertTrue(Phone.text(Phone.app().currentScreen.page, "").contains("\"bob\""));
	}

	@Test
	public void statisticsShowThePageAndTheTraffic() throws Exception {
		Phone.startFresh();
		Phone.goTo("demo.example");
		// totalBytes is a static counter, so a second load of the same page must raise it.
		long before = GraphicsUtil.totalBytes;
		Phone.goTo("demo.example");
		assertTrue(GraphicsUtil.totalBytes > before);
		Phone.menu("Tools", "Statistics");
		assertEquals(9, Phone.app().currentScreen.type);
		assertTrue(Phone.text(Phone.app().currentScreen.page, "").contains("Address: http://demo.example/"));
		// The statistics page shows the current address and the same byte count the counter holds.
		assertTrue(Phone.text(Phone.app().currentScreen.page, "").contains("(" + GraphicsUtil.totalBytes + " bytes)"));
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.FIRE); // reset traffic counter
		// Resetting zeroes the counter, and the page is redrawn with the new count.
		assertEquals(0L, GraphicsUtil.totalBytes);
		assertTrue(Phone.text(Phone.app().currentScreen.page, "").contains("(0 bytes)"));
	}

	@Test
	public void helpShowsTheHelpPage() throws Exception {
		Phone.startFresh();
		Phone.menu("Browse", "Help");
		assertSame(Phone.app().getTabScreen(), Phone.app().currentScreen);
		// Help opens in the browser's tab view as an ordinary page.
		assertEquals("http://www.browser-help.example/help.html", Phone.app().currentScreen.page.url);
		assertEquals("EvdeNix help", Phone.app().currentScreen.page.title);
		assertTrue(Phone.text(Phone.app().currentScreen.page, "").contains("The left soft key opens the"));
		assertTrue(Phone.text(Phone.app().currentScreen.page, "").contains("Open the demo site"));
	}

	@Test
	public void exitKeepsSettingsBookmarksTagsVisitedAndTypedInput() throws Exception {
		Phone.startFresh();
		openSettings();
		// Pressing field 5 turns off optionSiteIcons, which is checked after the restart.
		Phone.press(field(5));
		saveSettings();
		Phone.goTo("demo.example");
		Phone.menu("Search"); // typed input
		Phone.type("news");
		Phone.key(Phone.FIRE);
		Phone.menu("Browse", "Start page");
		Phone.menu("Browse", "Bookmarks");
		// Key '6' adds a bookmark. A tag "work" is then made through the tags row, and the
		// bookmark is named "demo"; each right soft key saves its form.
		Phone.key('6'); // a new bookmark
		Phone.press(row("tags:"));
		Phone.fill(field(0), "work");
		Phone.key(Phone.SOFT_RIGHT);
		Phone.press(row("work"));
		Phone.fill(field(0), "demo");
		Phone.key(Phone.SOFT_RIGHT);
		Phone.exit(EvdeNix.instance());
		// The statics are reset between the exit and the start, so whatever is found afterwards
		// must have been read back from the record stores.
		defaults();
		int log = Phone.proxyLogSize();
		Phone.start();
		assertTrue(waitFor(() -> Phone.app().currentScreen instanceof BookmarkItem.BrowsePage));
		Phone.settle();
		// A saved state means the restart sends no device info request.
		assertFalse(Phone.proxyLogSince(log).contains("device info"));
		assertFalse(GraphicsUtil.optionSiteIcons);
		assertEquals("work", GraphicsUtil.tagNames[0]);
		Field bookmark = (Field) GraphicsUtil.getFieldList(false).elementAt(0);
		assertEquals("demo", bookmark.title);
		assertEquals(1, bookmark.flags);
		// Completion from "d" gives the visited address and completion from "n" gives the typed
		// search.
		assertEquals("demo.example/", EvdeNix.instance().getAutoUrl().complete("d"));
		assertEquals("news", EvdeNix.instance().getAutoInput().complete("n"));
	}

	@Test
	public void aDownloadMessageHandsTheFileToThePhone() throws Exception {
		Phone.startFresh();
		Phone.goTo("demo.example");
		// The count of visited addresses is taken before the download, to show that the file's
		// address is not added.
		int visited = EvdeNix.instance().getAutoUrl().items.size();
		Phone.goTo("demo.example/files/notes.txt");
		assertEquals("msg://download", Phone.app().currentScreen.page.url);
		Phone.press(row("Download"));
		// The file's full address is handed to platformRequest, which the phone records.
		assertEquals("http://demo.example/files/notes.txt", Phone.platformRequests.lastElement());
		assertEquals(visited, EvdeNix.instance().getAutoUrl().items.size());
		// the message page is left for the page before, and stays out of the history
		assertEquals("http://demo.example/", Phone.app().currentScreen.page.url);
	}
}
