package evdenix;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.AppState;
import unnamed.BookmarkItem;
import unnamed.History;
import unnamed.ListEntry;
import unnamed.MainMenu;
import unnamed.MenuList;
import unnamed.Page;
import unnamed.TabbedPageScreen;
import unnamed.Tooltip;

public class HistoryTest {
	private static final String A = "http://demo.example/", B = A + "page2.html", C = "http://search.example/?q=apple+banana";

	@Test
	public void backShowsThePreviousPagesAtTheirScroll() throws Exception {
		TabbedPageScreen tabs = startAtB();
		int scrollB = tabs.scrollY;
		follow(C);
		Phone.key(Phone.SOFT_RIGHT);
		assertShown(B, scrollB);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(A, tabs.page.url);
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(app().currentScreen instanceof BookmarkItem.BrowsePage);
		assertEquals(0, app().currentScreen.type);
	}

	@Test
	public void aLinkOpenedInTheOtherTabIsWalkedBackInThatTabOnly() throws Exception {
		TabbedPageScreen tabs = open(A);
		assertTrue(toLink(B));
		Phone.key('1');
		Phone.key(Phone.FIRE);
		loaded(B);
		assertEquals(1, tabs.activeTab);
		assertEquals("Switching to 2nd tab", tip());
		Phone.key('8');
		int scrollB = tabs.scrollY;
		follow(C);
		Phone.key(Phone.SOFT_RIGHT);
		assertShown(B, scrollB);
		Phone.key(Phone.SOFT_RIGHT);
		assertShown(B, scrollB);
		assertEquals("No more history in this tab, the other tab has some", tip());
		assertEquals(1, tabs.tabs[0].items.size());
		assertEquals(2, tabs.tabs[1].items.size());
	}

	@Test
	public void browseHistoryBringsTheBrowserViewBackFromTheStartPage() throws Exception {
		TabbedPageScreen tabs = startAtB();
		int scrollB = tabs.scrollY;
		menu("Browse", "Start page");
		assertTrue(app().currentScreen instanceof BookmarkItem.BrowsePage);
		menu("Browse", "History");
		assertShown(B, scrollB);
	}

	@Test
	public void reloadFetchesThePageAgainAndKeepsTheScroll() throws Exception {
		TabbedPageScreen tabs = startAtB();
		int scrollB = tabs.scrollY;
		Page before = tabs.page;
		int log = Phone.proxyLogSize();
		menu("Tools", "Reload");
		assertTrue(Phone.waitFor(() -> tabs.page != before && tabs.tabs[0].items.size() == 2
				&& ((History.Entry) tabs.tabs[0].items.elementAt(1)).page == tabs.page, 5000));
		Phone.settle();
		assertTrue(Phone.proxyLogSince(log).contains("url: " + B));
		assertShown(B, scrollB);
	}

	@Test
	public void collectingMemoryFreesOldPagesButNeverTheBrowsersPage() throws Exception {
		TabbedPageScreen tabs = startAtB();
		menu("Browse", "Start page");
		Page shown = tabs.page;
		EvdeNix.instance().collectMemory(-1);
		assertNull(entry(tabs, 0).page);
		assertSame(shown, entry(tabs, 1).page);
		menu("Browse", "History");
		assertShown(B, tabs.scrollY);
		assertNotNull(shown.getFirstChild());
		int log = Phone.proxyLogSize();
		Phone.key(Phone.SOFT_RIGHT);
		loaded(A);
		assertTrue(Phone.proxyLogSince(log).contains("url: " + A));
	}

	@Test
	public void aNewPageDropsTheForwardEntriesAndReusesTheImagesHistoryHolds() throws Exception {
		TabbedPageScreen tabs = startAtB();
		Page first = entry(tabs, 0).page;
		follow(C);
		Phone.key(Phone.SOFT_RIGHT);
		int log = Phone.proxyLogSize();
		follow(A);
		assertEquals(3, tabs.tabs[0].items.size());
		assertEquals(B, entry(tabs, 1).url);
		assertTrue(Phone.proxyLogSince(log).matches("(?s).*-> " + A + " \\(\\d+ \\+ 0 bytes\\).*"));
		Page again = tabs.page;
		assertNotSame(first, again);
		int id = ((unnamed.ImageSprite) firstSprite(again)).value;
		assertSame(first.findSprite(id), again.findSprite(id));
	}

	private static AppState app() {
		return AppState.getInstance();
	}

	private static History.Entry entry(TabbedPageScreen tabs, int i) {
		return (History.Entry) tabs.tabs[tabs.activeTab].items.elementAt(i);
	}

	/** A, then its link to B, then B scrolled down a page. */
	private static TabbedPageScreen startAtB() throws Exception {
		TabbedPageScreen tabs = open(A);
		follow(B);
		Phone.key('8');
		assertTrue(tabs.scrollY > 0);
		return tabs;
	}

	/** Menu > Go to address, the address typed in place of "www.". */
	private static TabbedPageScreen open(String url) throws Exception {
		Phone.startFresh();
		menu("Go to address");
		for (int i = 0; i < 4; i++) Phone.key(-8);
		for (int i = 7; i < url.length(); i++) Phone.key(url.charAt(i));
		Phone.key(Phone.FIRE);
		loaded(url);
		return app().getTabScreen();
	}

	private static void follow(String url) {
		assertTrue(url, toLink(url));
		Phone.key(Phone.FIRE);
		loaded(url);
	}

	private static void assertShown(String url, int scrollY) {
		TabbedPageScreen tabs = app().getTabScreen();
		assertSame(tabs, app().currentScreen);
		assertEquals(url, tabs.page.url);
		assertEquals(scrollY, tabs.scrollY);
	}

	private static Object firstSprite(Page page) {
		for (unnamed.Element e = page.getFirstChild(); e != null; e = e.getPrevious()) {
			for (unnamed.Element c = e.getFirstChild(); c != null; c = c.getPrevious()) {
				if (c instanceof unnamed.ImageSprite) return c;
			}
		}
		return null;
	}

	/** Moves the cursor down, then up, until it is on the link to url; waits out each slide. */
	private static boolean toLink(String url) {
		for (int i = 0; i < 60; i++) {
			Page p = app().currentScreen.page;
			if (p.activeEntry != null && url.equals(p.rightBar.getLink(p.activeEntry.getIndex2()))) return true;
			Phone.key(i < 25 ? Phone.DOWN : Phone.UP);
			for (int y = -1; y != app().cursor.cursorY;) {
				y = app().cursor.cursorY;
				sleep(200);
			}
		}
		return false;
	}

	/** Waits until the browser view shows url and it is the active tab's current entry. */
	private static void loaded(final String url) {
		assertTrue(url, Phone.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				TabbedPageScreen t = app().getTabScreen();
				History h = t.tabs[t.activeTab];
				return app().currentScreen == t && t.page != null && url.equals(t.page.url) && h.current >= 0
						&& ((History.Entry) h.items.elementAt(h.current)).page == t.page;
			}
		}, 5000));
		Phone.settle();
	}

	/** Left soft key, then each label in turn: down until it is selected, right into a submenu, fire on the last. */
	private static void menu(String... labels) throws Exception {
		Phone.key(Phone.SOFT_LEFT);
		Field current = MainMenu.class.getDeclaredField("currentMenu"), selected = ListEntry.class.getDeclaredField("selected");
		current.setAccessible(true);
		selected.setAccessible(true);
		MenuList m = (MenuList) current.get(app().mainMenu);
		for (int k = 0; k < labels.length; k++) {
			ListEntry e = null;
			for (int n = 0; n <= m.items.size() && (e == null || !e.label.equals(labels[k])); n++) {
				if (e != null) Phone.key(Phone.DOWN);
				for (int i = 0; i < m.items.size(); i++) {
					if (selected.getBoolean(m.getItem(i))) e = m.getItem(i);
				}
			}
			assertEquals(labels[k], e.label);
			Phone.key(e.subMenu == null ? Phone.FIRE : Phone.RIGHT);
			m = e.subMenu;
		}
		Phone.settle();
	}

	private static String tip() throws Exception {
		Field text = Tooltip.class.getDeclaredField("text");
		text.setAccessible(true);
		Tooltip t = app().getTooltip();
		return t.visible ? (String) text.get(t) : null;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
