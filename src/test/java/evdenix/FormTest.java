/*
 * Checks links and forms on the demo form page: the order in which links take the focus, following
 * a link here or in the other tab, filling every kind of field through the phone and its native
 * screens, and the answer the server sends back. Form fields are found among the page's entries by
 * id; the constants put a field's number in the upper 16 bits. Native screens are driven by
 * reflection on Displayable's command list, and the answer page is read back as its text lines.
 */
package evdenix;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.AppState;
import unnamed.Element;
import unnamed.Page;
import unnamed.Rect;
import unnamed.TextItem;

/** Job 5 (links: focus, follow, other tab) and job 6 (fill and send a form) on demo.example/form.html. */
public class FormTest {
	/**
	 * SMALL is 5 << 16 = 327680, and LARGE shares its upper bits with the low bit set: 327681.
	 */
	static final int NAME = 2 << 16, SECRET = 3 << 16, NEWS = 4 << 16, SMALL = 5 << 16, LARGE = SMALL | 1, COLOUR = 6 << 16, SEND = 7 << 16;

	static Page page() {
		return AppState.getInstance().currentScreen.page;
	}

	static Page.FormField field(int id) {
		for (Object o : page().entries) if (o instanceof Page.FormField && ((Page.FormField) o).id == id) return (Page.FormField) o;
		return null;
	}

	// A new phone, Menu > Go to demo.example/form.html.
	static void openForm() throws Exception {
		Phone.startFresh();
		Phone.goTo("demo.example/form.html");
		assertEquals("http://demo.example/form.html", page().url);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// The user picks the native screen's command with this label.
	static void command(Displayable d, String label) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		// getCommands is not public, so it is called by reflection; every command with the label
		// is fired, then the phone settles.
		for (Object o : (Vector) m.invoke(d)) if (((Command) o).getLabel().equals(label)) display().commandAction((Command) o, d);
		Phone.settle();
	}

	// The text lines of the page shown, in page order.
	static Vector lines() {
		Vector v = new Vector();
		// Text is read two levels down: the page's rows, then the TextItems inside each row.
		for (Element row = page().getFirstChild(); row != null; row = row.getNext())
			for (Element e = row.getFirstChild(); e != null; e = e.getNext()) if (e instanceof TextItem) v.addElement(((TextItem) e).text);
		return v;
	}

	@Test
	public void linksTakeTheFocusInTurnAndOpenHereOrInTheOtherTab() throws Exception {
		openForm();
		Phone.move(Phone.DOWN);
		assertEquals(1, page().activeEntry.getId());
		Rect r = (Rect) page().activeEntry;
		int sy = r.getY() - AppState.getInstance().currentScreen.scrollY;
		// the focus outline (ShadowEdges) runs 2 px left of the zone
		assertEquals(0x1A9EFF, outline(r.getX() - 2, sy + r.getHeight() / 2));
		// The text returned by the load must name the address that was requested.
		assertTrue(Phone.load(Phone.FIRE).contains("url: http://demo.example/\n"));
		assertEquals("Demo home", page().title);
		Phone.move(Phone.SOFT_RIGHT);
		Phone.toLink(2);
		// "Second page" has an onclick handler: its id goes to the server, which follows it
		assertTrue(Phone.load(Phone.FIRE).contains("element 2 on http://demo.example/form.html"));
		assertEquals("http://demo.example/page2.html", page().url);
		Phone.move(Phone.SOFT_RIGHT);
		Phone.toLink(1);
		// '1' before fire sends the link into the other tab, which then becomes tab 1.
		Phone.key('1');
		assertTrue(Phone.load(Phone.FIRE).contains("url: http://demo.example/\n"));
		assertEquals(1, AppState.getInstance().getTabScreen().activeTab);
		assertEquals("Demo home", page().title);
	}

	static int outline(int x, int y) {
		int[] px = new int[1];
		Phone.frame.getRGB(px, 0, 1, x, y, 1, 1);
		// Only the low 24 bits are kept, so alpha is left out of the colour comparison.
		return px[0] & 0xFFFFFF;
	}

	@Test
	public void everyFieldFilledAndSentComesBackOnTheAnswerPage() throws Exception {
		openForm();
		Phone.toLink(NAME);
		Phone.keys("bob");
		assertNotNull(AppState.getInstance().editor);
		Phone.key(Phone.FIRE);
		assertEquals("bob", field(NAME).value);
		// A value typed into a field is kept for completing later input.
		assertEquals("bob", EvdeNix.instance().getAutoInput().complete("b"));
		Phone.toLink(SECRET);
		Phone.key(Phone.FIRE);
		// The secret field is filled through the native TextBox.
		TextBox box = (TextBox) display().getCurrent();
		box.setString("pw1");
		command(box, "OK");
		assertEquals("pw1", field(SECRET).value);
		Phone.toLink(NEWS);
		Phone.move(Phone.FIRE);
		Phone.toLink(LARGE);
		Phone.move(Phone.FIRE);
		// Choosing LARGE sets it to "1" and leaves SMALL at "0".
		assertEquals("1", field(LARGE).value);
		assertEquals("0", field(SMALL).value);
		Phone.toLink(COLOUR);
		Phone.key(Phone.FIRE);
		List list = (List) display().getCurrent();
		// The colour list opens on index 1; index 2 is sent as blue.
		assertEquals(1, list.getSelectedIndex());
		list.setSelectedIndex(2, true);
		command(list, "OK");
		assertEquals(2, field(COLOUR).selectedIndex);
		Phone.toLink(SEND);
		assertTrue(Phone.load(Phone.FIRE).contains("element " + SEND + " on http://demo.example/form.html"));
		assertEquals("[Form sent, POST /order.cgi, form=order, name=bob, secret=pw1, news=yes, size=large, colour=blue, send=Send]", lines().toString());
	}

	@Test
	public void aClearedFieldIsSentEmptyAndACancelledBoxChangesNothing() throws Exception {
		openForm();
		Phone.toLink(NAME);
		Phone.keys("x");
		Phone.key(Phone.FIRE);
		Phone.key(8);
		Phone.key(Phone.FIRE);
		assertEquals("", field(NAME).value);
		Phone.toLink(SECRET);
		Phone.key(Phone.FIRE);
		TextBox box = (TextBox) display().getCurrent();
		box.setString("lost");
		command(box, "Cancel");
		assertEquals("", field(SECRET).value);
		Phone.toLink(NEWS);
		Phone.move(Phone.FIRE);
		// Firing the checkbox twice leaves it at "0", which is sent as an empty news value.
		Phone.move(Phone.FIRE);
		assertEquals("0", field(NEWS).value);
		Phone.toLink(SMALL);
		Phone.move(Phone.FIRE);
		assertEquals("1", field(SMALL).value);
		Phone.toLink(SEND);
		String log = Phone.load(Phone.FIRE);
		// The cleared name is still sent with an empty value, but the secret, never set, is not
		// sent at all.
		assertTrue(log, log.contains(NAME + "=, "));
		assertFalse(log, log.contains(String.valueOf(SECRET)));
		assertEquals("[Form sent, POST /order.cgi, form=order, name=, secret=, news=, size=small, colour=green, send=Send]", lines().toString());
	}

	@Test
	public void aDropDownThatSubmitsOnChangeSendsTheChosenEntry() throws Exception {
		openForm();
		// Link 2 is followed first, and the drop-down is the first field (1 << 16) on the page
		// that loads.
		Phone.toLink(2);
		Phone.load(Phone.FIRE);
		Phone.toLink(1 << 16);
		Phone.key(Phone.FIRE);
		final List list = (List) display().getCurrent();
		assertEquals(0, list.getSelectedIndex());
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		// OK is pressed inside load, so the request that the change sends is caught, naming index
		// 1 as the chosen entry.
		String log = Phone.load(() -> { try { command(list, "OK"); } catch (Exception e) { throw new RuntimeException(e); } });
		assertTrue(log, log.contains("element -2 on http://demo.example/page2.html, values {65536=1}"));
		assertEquals("http://demo.example/jump.cgi?pick=two", page().url);
	}
}
