/*
 * Checks find in page, search with a chosen engine, and picking text on the page to search it,
 * look it up or call it. The helpers open page2 of the demo site, walk the element tree depth
 * first for the first TextItem that holds a word or a selection, and move the cursor with arrow
 * keys until it is within 3 px of a target. The editor's mode shows which input is open (1 for
 * find, 3 for search), and a selection is read from the item's inclusive start and end.
 */
package evdenix;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.AppState;
import unnamed.Element;
import unnamed.GraphicsUtil;
import unnamed.TextItem;

/** Find on page, Search, and picking text on the page to search it or call it (jobs 8, 9, 10). */
public class FindTest {
	/** A new phone; Menu > Go to address, the address typed over "www.", Go. */
	private static AppState openDemoPage() throws Exception {
		Phone.startFresh();
		Phone.goTo("demo.example/page2.html");
		Phone.loaded("http://demo.example/page2.html");
		return AppState.getInstance();
	}

	/** Fire, then waits until the current view shows the page of the address. */
	private static AppState fireAndWaitFor(final String url) {
		Phone.key(Phone.FIRE);
		Phone.loaded(url);
		return AppState.getInstance();
	}

	/** Menu > Tools > Find in page. */
	private static void openFind() {
		Phone.menu("Tools", "Find in page");
		assertEquals(1, AppState.getInstance().editor.mode);
	}

	/** The first text item in page order (first child, then the next sibling) that is selected or holds the word. */
	private static TextItem find(Element e, boolean selected, String word) {
		for (; e != null; e = e.getNext()) {
			// Only elements with bit 0x10 set are cast to TextItem and tested; the children of
			// every element are searched before its next sibling.
			if ((e.getFlags() & 0x10) == 0x10) {
				TextItem t = (TextItem) e;
				if (selected ? t.getSelStart() != -1 : t.text.indexOf(word) >= 0) return t;
			}
			TextItem t = find(e.getFirstChild(), selected, word);
			if (t != null) return t;
		}
		return null;
	}

	private static TextItem selectedItem() {
		return find(AppState.getInstance().currentScreen.page.getFirstChild(), true, null);
	}

	private static String selection() {
		TextItem t = selectedItem();
		// getSelEnd is inclusive, hence the + 1: a selection from 3 to 7 gives the five letters
		// "apple".
		return t == null ? null : t.text.substring(t.getSelStart(), t.getSelEnd() + 1);
	}

	/** Moves the cursor with the arrow keys onto the middle of the word. */
	private static void pointAt(String word) {
		AppState app = AppState.getInstance();
		TextItem t = find(app.currentScreen.page.getFirstChild(), false, word);
		javax.microedition.lcdui.Font f = app.getFont(t.getFontIndex());
		// x is the middle of the word: the item's left edge, plus the width of the text before the
		// word, plus half the word's width.
		int x = t.getX() + f.stringWidth(t.text.substring(0, t.text.indexOf(word))) + f.stringWidth(word) / 2, y = t.getY() + t.getHeight() / 2;
		// The cursor moves to the right line first, then along it, with at most 60 presses each
		// way.
		for (int i = 0; i < 60 && Math.abs(app.cursor.cursorY - y) > 3; i++) Phone.key(app.cursor.cursorY < y ? Phone.DOWN : Phone.UP);
		for (int i = 0; i < 60 && Math.abs(app.cursor.cursorX - x) > 3; i++) Phone.key(app.cursor.cursorX < x ? Phone.RIGHT : Phone.LEFT);
	}

	/** Context menu entry (0 = 100 .. 4 = 104), the word under the cursor selected with fire. */
	private static AppState pick(int entry, String word) throws Exception {
		AppState app = openDemoPage();
		// '1' opens the context menu, and entry n is reached with n - 1 presses of down.
		Phone.key('1');
		for (int i = 1; i < entry; i++) Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		pointAt(word);
		Phone.key(Phone.FIRE);
		Thread.sleep(800);
		Phone.settle();
		return app;
	}

	@Test
	public void findSelectsTheFirstMatchAndFireTheNext() throws Exception {
		openDemoPage();
		openFind();
		Phone.type("apple");
		TextItem first = selectedItem();
		assertEquals("apple", selection());
		assertTrue(first.text.startsWith("words to find"));
		// Fire moves the selection to the next "apple", which lies in another item.
		Phone.key(Phone.FIRE);
		assertEquals("apple", selection());
		assertNotSame(first, selectedItem());
	}

	@Test
	public void findFollowsTheTextAndSaysSoWhenAWordIsNotOnThePage() throws Exception {
		openDemoPage();
		openFind();
		Phone.type("apple");
		// After key -8 the selection shrinks to the remaining "appl".
		Phone.key(-8);
		assertEquals("appl", selection());
		Phone.type("z");
		assertNull(selection());
		assertEquals("Text not found", Phone.tooltip());
	}

	@Test
	public void findTriesAMatchThatStartsInsideABrokenPartialMatch() throws Exception {
		openDemoPage();
		openFind();
		// "banana," holds "ana" twice, overlapping; only the second is followed by the comma
		Phone.type("ana,");
		assertEquals("ana,", selection());
	}

	@Test
	public void findPreviousFromTheMenuAndClosingLeavesTheCursorOnTheMatch() throws Exception {
		AppState app = openDemoPage();
		openFind();
		Phone.type("apple");
		TextItem first = selectedItem();
		// Down also moves to the next match; the second entry of the menu then goes back to the
		// first.
		Phone.key(Phone.DOWN);
		assertNotSame(first, selectedItem());
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertSame(first, selectedItem());
		// The expected x is the left edge of "apple" in the first item.
		int x = first.getX() + app.getFont(first.getFontIndex()).stringWidth(first.text.substring(0, first.text.indexOf("apple")));
		// The third menu entry closes find, leaving no editor and no selection, with the cursor at
		// the match's start to within 2 px.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertNull(app.editor);
		assertNull(selection());
		assertEquals(first.getY(), app.cursor.cursorY);
		assertEquals(x, app.cursor.cursorX, 2);
	}

	@Test
	public void searchWithTwoWordsShowsTheResultPageNamingBoth() throws Exception {
		openDemoPage();
		int log = Phone.proxyLogSize();
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(3, AppState.getInstance().editor.mode);
		Phone.type("apple banana");
		fireAndWaitFor("http://search.example/?q=apple banana");
		assertTrue(Phone.proxyLogSince(log).contains("url: http://search.example/?q=apple banana"));
		assertTrue(Phone.text(AppState.getInstance().currentScreen.page, " ").contains("query: apple banana"));
	}

	@Test
	public void searchWithTheChosenEngineIntoTheOtherTab() throws Exception {
		AppState app = openDemoPage();
		// selectedChoice is static, so the second engine is chosen here and reset in finally for
		// the tests that follow.
		GraphicsUtil.selectedChoice = 1;
		try {
			Phone.key(Phone.SOFT_LEFT);
			Phone.key(Phone.DOWN);
			Phone.key(Phone.FIRE);
			Phone.type("cherry");
			// The second menu entry sends the search into the other tab, which then becomes tab 1.
			Phone.key(Phone.SOFT_LEFT);
			Phone.key(Phone.DOWN);
			fireAndWaitFor("http://findit.example/search?q=cherry");
			assertEquals(1, app.getTabScreen().activeTab);
		} finally {
			GraphicsUtil.selectedChoice = 0;
		}
	}

	@Test
	public void aPickedWordIsSearchedWithTheChosenEngine() throws Exception {
		AppState app = pick(1, "demo");
		assertEquals("demo", app.editor.text.trim());
		fireAndWaitFor("http://search.example/?q=demo");
		assertTrue(Phone.text(AppState.getInstance().currentScreen.page, " ").contains("query: demo"));
	}

	@Test
	public void aOneLetterWordAtTheEndOfALineIsPicked() throws Exception {
		AppState app = pick(1, "B");
		assertEquals("B", app.editor.text.trim());
	}

	@Test
	public void theDictionaryEntryLooksThePickedWordUp() throws Exception {
		pick(2, "second");
		fireAndWaitFor("http://dictionary.example/?word=second");
	}

	@Test
	public void aPickedPhoneNumberIsHandedToThePlatform() throws Exception {
		AppState app = pick(4, "+44");
		assertEquals("+44", app.editor.text);
		Phone.key(Phone.DOWN);
		// After a move down a line and left to near the left edge, the pick holds the whole
		// number.
		for (int i = 0; i < 40 && app.cursor.cursorX > 8; i++) Phone.key(Phone.LEFT);
		Thread.sleep(800);
		Phone.settle();
		assertEquals("+442079460018", app.editor.text);
		Phone.key(Phone.FIRE);
		// Fire hands a tel: address to the platform and closes the editor.
		assertEquals("tel:+442079460018", Phone.platformRequests.lastElement());
		assertNull(app.editor);
	}

	@Test
	public void aKeyTypedWhileThePickedTextHoldsNoDigitIsTaken() throws Exception {
		AppState app = pick(4, "+44");
		// Once the cursor is off the number, the picked text is empty, yet a typed "2" is still
		// taken.
		Phone.key(Phone.UP);
		Thread.sleep(800);
		Phone.settle();
		assertEquals("", app.editor.text);
		Phone.type("2");
		// the phone still takes keys: the selection follows the cursor back to the number
		Phone.key(Phone.DOWN);
		Thread.sleep(800);
		Phone.settle();
		assertEquals("+44", app.editor.text);
	}
}
