package evdenix;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BookmarkItem;
import unnamed.History;
import unnamed.Page;
import unnamed.TabbedPageScreen;

public class HistoryTest {
	/**
	 * The tests reach these pages by following links, so each page shown must link to the next one
	 * followed.
	 */
	private static final String A = "http://demo.example/", B = A + "page2.html", C = "http://search.example/?q=apple+banana";

	@Test
	public void backShowsThePreviousPagesAtTheirScroll() throws Exception {
		TabbedPageScreen tabs = startAtB();
		// The scroll is read before leaving B, so going back can be compared with it.
		int scrollB = tabs.scrollY;
		follow(C);
		// The right soft key goes back: from C to B at its kept scroll, then to A, then past the
		// first entry to the start page (type 0).
		Phone.key(Phone.SOFT_RIGHT);
		assertShown(B, scrollB);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(A, tabs.page.url);
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.app().currentScreen instanceof BookmarkItem.BrowsePage);
		assertEquals(0, Phone.app().currentScreen.type);
	}

	@Test
	public void aLinkOpenedInTheOtherTabIsWalkedBackInThatTabOnly() throws Exception {
		TabbedPageScreen tabs = open(A);
		Phone.toLink(B);
		// Pressing '1' before fire makes the link open in the second tab, which becomes the active
		// one (index 1).
		Phone.key('1');
		Phone.key(Phone.FIRE);
		Phone.loaded(B);
		assertEquals(1, tabs.activeTab);
		assertEquals("Switching to 2nd tab", Phone.tooltip());
		Phone.key('8');
		int scrollB = tabs.scrollY;
		follow(C);
		Phone.key(Phone.SOFT_RIGHT);
		assertShown(B, scrollB);
		// A second back stays on B, because the second tab's history holds only B and C; the first
		// tab keeps its single entry A.
		Phone.key(Phone.SOFT_RIGHT);
		assertShown(B, scrollB);
		assertEquals("No more history in this tab, the other tab has some", Phone.tooltip());
		assertEquals(1, tabs.tabs[0].items.size());
		assertEquals(2, tabs.tabs[1].items.size());
	}

	@Test
	public void browseHistoryBringsTheBrowserViewBackFromTheStartPage() throws Exception {
		TabbedPageScreen tabs = startAtB();
		int scrollB = tabs.scrollY;
		// Leaving for the start page and coming back through Browse > History must return the same
		// view at the same scroll.
		Phone.menu("Browse", "Start page");
		assertTrue(Phone.app().currentScreen instanceof BookmarkItem.BrowsePage);
		Phone.menu("Browse", "History");
		assertShown(B, scrollB);
	}

	@Test
	public void reloadFetchesThePageAgainAndKeepsTheScroll() throws Exception {
		TabbedPageScreen tabs = startAtB();
		int scrollB = tabs.scrollY;
		// The old Page is kept so the test can tell that reload built a new one.
		Page before = tabs.page;
		int log = Phone.proxyLogSize();
		Phone.menu("Tools", "Reload");
		// Reload replaces the page in place: the tab still has two entries, and entry 1 now holds
		// the new page object.
		assertTrue(Phone.waitFor(() -> tabs.page != before && tabs.tabs[0].items.size() == 2
				&& ((History.Entry) tabs.tabs[0].items.elementAt(1)).page == tabs.page, 5000));
		Phone.settle();
		assertTrue(Phone.proxyLogSince(log).contains("url: " + B));
		assertShown(B, scrollB);
	}

	@Test
	public void collectingMemoryFreesOldPagesButNeverTheBrowsersPage() throws Exception {
		TabbedPageScreen tabs = startAtB();
		Phone.menu("Browse", "Start page");
		Page shown = tabs.page;
		// With the start page shown, entry 0's page (A) is freed to null, while entry 1 keeps the
		// page the browser still holds.
		EvdeNix.instance().collectMemory(-1);
		assertNull(entry(tabs, 0).page);
		assertSame(shown, entry(tabs, 1).page);
		Phone.menu("Browse", "History");
		assertShown(B, tabs.scrollY);
		assertNotNull(shown.getFirstChild());
		int log = Phone.proxyLogSize();
		// Going back to A, whose page was freed, must send a new request, as the proxy log shows.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.loaded(A);
		assertTrue(Phone.proxyLogSince(log).contains("url: " + A));
	}

	@Test
	public void aNewPageDropsTheForwardEntriesAndReusesTheImagesHistoryHolds() throws Exception {
		TabbedPageScreen tabs = startAtB();
		Page first = entry(tabs, 0).page;
		follow(C);
		// Back from C to B, then following A drops the forward entry C and appends A, leaving A,
		// B, A with B at index 1.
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

	/**
	 * Reads the active tab, which is not always tab 0.
	 */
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

	/** A new phone, Menu > Go to address, the address typed in place of "www.". */
	private static TabbedPageScreen open(String url) throws Exception {
		Phone.startFresh();
		Phone.goTo(url.substring(7));
		Phone.loaded(url);
		return Phone.app().getTabScreen();
	}

	private static void follow(String url) {
		Phone.toLink(url);
		Phone.key(Phone.FIRE);
		Phone.loaded(url);
	}

	private static void assertShown(String url, int scrollY) {
		TabbedPageScreen tabs = Phone.app().getTabScreen();
		// Checks that the browser view is the shown screen, not only that the tab holds the page.
		assertSame(tabs, Phone.app().currentScreen);
		assertEquals(url, tabs.page.url);
		assertEquals(scrollY, tabs.scrollY);
	}

	private static Object firstSprite(Page page) {
		// This is the first ImageSprite in page order; firstElement throws if the page has none.
		return Phone.collect(page, unnamed.ImageSprite.class).firstElement();
	}
}
