/*
 * Checks the Feeds and Visited list pages reached from the Browse menu: visit counts, sort keys,
 * day groups, removal, subscriptions fetched through feed.cgi, and that the stores survive a new
 * start. The helpers turn the shown list page into strings, move the focus down row by row, and
 * exit and restart the MIDlet without clearing its stores. newPhone exits any MIDlet still running
 * before clearing, then sets the sort statics, so each test begins from the same order.
 */
package evdenix;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.AppState;
import unnamed.BookmarkItem;
import unnamed.Element;
import unnamed.FeedEntry;
import unnamed.Field;
import unnamed.GraphicsUtil;
import unnamed.ObjectState;

/** Issue 8: Browse > Feeds (job 14) and Browse > Visited (job 15). */
public class FeedsTest {
	/**
	 * Milliseconds in a day, used to date visits 1, 6 and 40 days back.
	 */
	private static final long DAY = 86400000L;

	/** Menu > Browse > the given row (2 Feeds, 3 Visited sites). */
	private static void browse(int row) {
		// The entry label comes from GraphicsUtil.strings at 8 + row, and the opened screen's type
		// must equal row.
		Phone.menu("Browse", GraphicsUtil.strings[8 + row]);
		assertEquals(row, AppState.getInstance().currentScreen.type);
	}

	/** The rows of the shown list page: entries as their text, labels (no address) as "[text]". */
	private static Vector rows() {
		Vector rows = new Vector();
		// Only the top-level children of the page content are read, and a BookmarkItem with null
		// text gives no row.
		for (Element e = ((BookmarkItem.BrowsePage) AppState.getInstance().currentScreen).content.getFirstChild(); e != null; e = e.getNext()) {
			if (e instanceof BookmarkItem && ((BookmarkItem) e).text != null)
				rows.addElement(((BookmarkItem) e).url == null ? "[" + ((BookmarkItem) e).text + "]" : ((BookmarkItem) e).text);
		}
		return rows;
	}

	/** Moves the cursor down until the row with this text is the focused entry. */
	private static void focus(String text) {
		// Gives up after 20 presses and fails with the rows it could see.
		for (int i = 0; i < 20; i++) {
			Object e = AppState.getInstance().currentScreen.page.activeEntry;
			if (e instanceof BookmarkItem && text.equals(((BookmarkItem) e).text)) return;
			Phone.key(Phone.DOWN);
		}
		fail("no row " + text + " in " + rows());
	}

	/**
	 * A new phone, with the sort of a new phone (by time, newest first). A MIDlet still running
	 * from an earlier test exits first, or its open store handle outlives the cleared stores.
	 */
	private static void newPhone() throws Exception {
		if (EvdeNix.instance() != null) Phone.exit(EvdeNix.instance());
		Phone.startFresh();
		// Set after startFresh, so an order picked from the sort menu by an earlier test, such as
		// sortMode 11, does not carry over.
		GraphicsUtil.sortMode = 12;
		GraphicsUtil.ascending = false;
	}

	/** Menu > Exit, then a new start that keeps the stores; waits for the start page. */
	private static void restart() throws Exception {
		Phone.exit(EvdeNix.instance());
		Phone.start();
		// Waits up to 5 s for the start page to be a BrowsePage before settling.
		assertTrue(Phone.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return AppState.getInstance().currentScreen instanceof BookmarkItem.BrowsePage;
			}
		}, 5000));
		Phone.settle();
	}

	@Test
	public void visitedSitesAreCountedSortedRemovedAndKeptAfterANewStart() throws Exception {
		newPhone();
		// form.html is visited twice, so its row later carries the count 2.
		Phone.goTo("demo.example/");
		Phone.goTo("demo.example/form.html");
		Phone.goTo("demo.example/page2.html");
		Phone.goTo("demo.example/form.html");
		browse(3);
		// Every visit happened just now, so the first row is the Today label.
		assertEquals("[Today]", rows().firstElement());
		assertTrue(rows().containsAll(java.util.Arrays.asList("Demo home", "Form page", "Second page")));
		// One '5' puts the twice-visited page first, with its count in the row text; a second '5'
		// puts it last.
		Phone.key('5');
		assertEquals("Form page - (2)", rows().firstElement());
		Phone.key('5');
		assertEquals("Form page - (2)", rows().lastElement());
		// '6' lists the titles alphabetically, with no counts and no day labels.
		Phone.key('6');
		assertEquals("[Demo home, Form page, Second page]", rows().toString());
		focus("Form page");
		Phone.key('*');
		assertEquals("[Demo home, Second page]", rows().toString());
		// The removal must survive an exit and a new start on the same stores.
		restart();
		focus(GraphicsUtil.strings[75]);
		Phone.key(Phone.FIRE);
		assertEquals(3, AppState.getInstance().currentScreen.type);
		assertEquals("[Demo home, Second page]", rows().toString());
		focus("Second page");
		Phone.key(Phone.FIRE);
		assertTrue(Phone.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				ObjectState v = AppState.getInstance().currentScreen;
				return v.page != null && "http://demo.example/page2.html".equals(v.page.url);
			}
		}, 5000));
	}

	@Test
	public void feedsOfAPageAreListedSavedOpenedAndRemoved() throws Exception {
		newPhone();
		Phone.goTo("demo.example/");
		// Loading a page with one feed shows a tooltip that begins with that count.
		assertEquals("1" + GraphicsUtil.strings[117], Phone.tooltip());
		browse(2);
		assertEquals("[[Feeds on Demo home], Demo news, [Subscribed feeds]]", rows().toString());
		focus("Demo news");
		// '*' on a page's feed subscribes to it, moving it under the Subscribed feeds label.
		Phone.key('*');
		assertEquals("[[Feeds on Demo home], [Subscribed feeds], Demo news]", rows().toString());
		Phone.key(Phone.SOFT_RIGHT);
		restart();
		Phone.goTo("demo.example/");
		browse(2);
		assertEquals("[[Feeds on Demo home], [Subscribed feeds], Demo news]", rows().toString());
		// The subscription is stored with the feed's full address.
		assertEquals("http://demo.example/news.rss", ((Field) GraphicsUtil.getFieldList(true).elementAt(0)).url);
		int log = Phone.proxyLogSize();
		focus("Demo news");
		Phone.key(Phone.FIRE);
		assertTrue(Phone.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				ObjectState v = AppState.getInstance().currentScreen;
				return v.page != null && "Demo news".equals(v.page.title);
			}
		}, 5000));
		// The feed is fetched through feed.cgi on the configured server, with the feed address as
		// its url parameter.
		assertTrue(Phone.proxyLogSince(log).contains("url: http://browser.example:8080/pcgi-bin/feed.cgi?url=http://demo.example/news.rss"));
		assertEquals("http://demo.example/page2.html", AppState.getInstance().currentScreen.page.linkTable.getLink(1));
		browse(2);
		focus("Demo news");
		// '*' on a subscribed row unsubscribes, leaving the stored list empty.
		Phone.key('*');
		assertEquals(0, GraphicsUtil.getFieldList(true).size());
		// The shown page came through feed.cgi, so it is offered itself, and can be saved again.
		assertEquals("[[Feeds on Demo news], Demo news, [Subscribed feeds]]", rows().toString());
		for (Object row : Phone.collect(AppState.getInstance().currentScreen.page, BookmarkItem.class))
			if ("Demo news".equals(((BookmarkItem) row).text)) Phone.point(row);
		Phone.key('*');
		assertEquals("[[Feeds on Demo news], [Subscribed feeds], Demo news]", rows().toString());
	}

	@Test
	public void timeSortGroupsTheVisitsByDay() throws Exception {
		newPhone();
		// Visits go straight into the auto-URL items, with times 40, 6 and 1 days back and now, so
		// no page has to load.
		Vector items = EvdeNix.instance().getAutoUrl().items;
		long now = System.currentTimeMillis();
		items.addElement(new FeedEntry("a.example/", "a.example/", now - 40 * DAY, 1, 0));
		items.addElement(new FeedEntry("b.example/", "b.example/", now - 6 * DAY, 1, 0));
		items.addElement(new FeedEntry("c.example/", "c.example/", now - DAY, 1, 0));
		items.addElement(new FeedEntry("d.example/", "d.example/", now, 1, 0));
		focus(GraphicsUtil.strings[75]);
		Phone.key(Phone.FIRE);
		// Newest first, each visit sits under its day label; the one 40 days back falls under
		// Older.
		assertEquals("[[Today], d.example/, [Yesterday], c.example/, [6 days ago], b.example/, [Older], a.example/]", rows().toString());
		// '4' reverses the order, so the oldest group comes first.
		Phone.key('4');
		assertEquals("[[Older], a.example/, [6 days ago], b.example/, [Yesterday], c.example/, [Today], d.example/]", rows().toString());
	}

	@Test
	public void theSortMenuSortsAndItsRemoveDropsTheLastSite() throws Exception {
		newPhone();
		Phone.goTo("demo.example/");
		// The address with no page is not recorded, so only one visit is stored.
		Phone.goTo("nowhere.example/");
		assertEquals(1, EvdeNix.instance().getAutoUrl().items.size());
		browse(3);
		// This menu walk picks sort mode 11, whose rows show each title with its visit count.
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(11, GraphicsUtil.sortMode);
		assertEquals("[Demo home - (1)]", rows().toString());
		focus("Demo home - (1)");
		// The second entry of the menu removes the focused site from the store.
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(0, EvdeNix.instance().getAutoUrl().items.size());
		Phone.key('4');
		// With the store empty, the content's last child is a TextItem holding strings[77].
		assertEquals(GraphicsUtil.strings[77], ((unnamed.TextItem) ((BookmarkItem.BrowsePage) AppState.getInstance().currentScreen).content.getLastChild()).text);
	}
}
