package evdenix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.AppState;
import unnamed.Element;
import unnamed.ImageSprite;
import unnamed.MapLoader;
import unnamed.Page;
import unnamed.TabbedPageScreen;
import unnamed.TextInputScreen;
import unnamed.TextItem;

/** Jobs 2-4: open a web address, read and move on the page, its images. */
public class BrowseTest {
	private static final String[] TAPS = { " 0", "./1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	@Test
	public void goToTypedOnTheKeypadShowsThePageAndCompletesTheNextAddress() throws Exception {
		Phone.startFresh();
		int log = Phone.proxyLogSize();
		goTo("demo.example");
		assertTrue(Phone.proxyLogSince(log).contains("url: demo.example"));
		Page page = view().page;
		assertEquals("http://demo.example/", page.url);
		assertEquals("Demo home", page.title);
		assertTrue(text(page).indexOf("Welcome to the demo site") != -1);
		assertEquals(1, view().tabs[0].items.size());

		// The visited address completes what is typed; right takes the completion letter by letter
		openGoTo();
		TextInputScreen editor = AppState.getInstance().editor;
		assertEquals("demo.example/", editor.suggestion);
		type("d");
		assertEquals("emo.example/", editor.suggestion);
		for (int i = 0; i < 12; i++)
			Phone.key(Phone.RIGHT);
		type("page2.html");
		Phone.key(Phone.FIRE);
		Phone.settle();
		assertEquals("http://demo.example/page2.html", view().page.url);
		assertTrue(text(view().page).indexOf("second page of the demo site") != -1);
		assertEquals(2, view().tabs[0].items.size());
	}

	@Test
	public void keysMoveTheCursorScrollZoomAndShowTheHelp() throws Exception {
		Phone.startFresh();
		goTo("demo.example");
		TabbedPageScreen view = view();
		AppState app = AppState.getInstance();
		assertTrue(view.verticalBar.shown);
		Phone.key('8');
		assertEquals(view.getInnerHeight(), view.scrollY);
		int y = view.scrollY;
		for (int i = 0; i < 4; i++)
			Phone.key(Phone.DOWN);
		Thread.sleep(1000);
		assertTrue(view.scrollY > y);
		while (view.scrollY + view.getInnerHeight() < view.page.readOnlyFlag)
			Phone.key('8');
		// At the bottom a further page down keeps the cursor inside the view
		Phone.key('8');
		assertTrue(app.cursor.cursorY >= view.scrollY && app.cursor.cursorY < view.scrollY + view.getInnerHeight());
		Phone.key('2');
		assertEquals(view.page.readOnlyFlag - 2 * view.getInnerHeight(), view.scrollY);

		Phone.key('3');
		assertTrue(app.cursor.isItemSelection_flag);
		Phone.key('3');
		assertFalse(app.cursor.isItemSelection_flag);
		Phone.key('*');
		assertEquals(view.getTitle(), tooltipText());

		Phone.key('5');
		assertEquals(2, app.skin.zoomLevel);
		Phone.key('5');
		assertEquals(3, app.skin.zoomLevel);
		Phone.key(Phone.FIRE);
		assertEquals(1, app.skin.zoomLevel);
	}

	@Test
	public void theImagesOfThePageAreDecodedAndDrawn() throws Exception {
		Phone.startFresh();
		goTo("demo.example");
		Vector sprites = new Vector();
		collect(view().page, sprites, ImageSprite.class);
		assertEquals(2, sprites.size());
		ImageSprite logo = (ImageSprite) sprites.elementAt(0);
		javax.microedition.lcdui.Image image = logo.animation.getScaled(16);
		assertNotNull(image);
		assertEquals(logo.getWidth(), image.getWidth());
		int[] want = new int[1], got = new int[1];
		int x = logo.getWidth() / 2, y = logo.getHeight2() / 2;
		image.getRGB(want, 0, 1, x, y, 1, 1);
		Phone.frame.getRGB(got, 0, 1, logo.getX() + x, logo.getY() + y, 1, 1);
		assertEquals(want[0] & 0xFFFFFF, got[0] & 0xFFFFFF);
	}

	@Test
	public void anAddressWithoutAPageShowsTheMessageAndAnEmptyOneIsRefused() throws Exception {
		Phone.startFresh();
		// Typed through the native text box of the address line's menu
		openGoTo();
		TextInputScreen editor = AppState.getInstance().editor;
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Display.getDisplay(EvdeNix.instance()).getCurrent() instanceof TextBox, 3000));
		TextBox box = (TextBox) Display.getDisplay(EvdeNix.instance()).getCurrent();
		box.setString("nowhere.example");
		java.lang.reflect.Field ok = TextInputScreen.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		editor.commandAction((Command) ok.get(editor), box);
		Phone.key(Phone.FIRE);
		Phone.settle();
		assertEquals("msg://notfound", view().page.url);
		assertEquals("No such page", view().page.title);

		int log = Phone.proxyLogSize();
		openGoTo();
		for (int i = 0; i < 4; i++)
			Phone.key(-8);
		assertEquals("", AppState.getInstance().editor.text);
		Phone.key(Phone.FIRE);
		assertEquals("Invalid url!", tooltipText());
		assertNotNull(AppState.getInstance().editor);
		assertEquals(log, Phone.proxyLogSize());
	}

	@Test
	public void aCancelledOrFailedLoadKeepsThePreviousPage() throws Exception {
		Phone.startFresh();
		goTo("demo.example");
		Page shown = view().page;
		Object server = Phone.jad.get("EvdeNix-Server");
		ServerSocket silent = new ServerSocket(0);
		try {
			// A proxy that takes the request and never answers: the right soft key cancels
			Phone.jad.put("EvdeNix-Server", "http://localhost:" + silent.getLocalPort() + "/pcgi-bin/");
			openGoTo();
			org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
			assertTrue(Phone.waitFor(() -> EvdeNix.instance().m_networkController.busy, 3000));
			Phone.key(Phone.SOFT_RIGHT);
			assertFalse(EvdeNix.instance().m_networkController.busy);
			assertSame(shown, view().page);

			Phone.jad.put("EvdeNix-Server", "http://localhost:1/pcgi-bin/");
			openGoTo();
			Phone.key(Phone.FIRE);
			Phone.settle();
			assertEquals("Connection error!", tooltipText());
			assertSame(shown, view().page);
		} finally {
			silent.close();
			Phone.jad.put("EvdeNix-Server", server);
		}
	}

	@Test
	public void aStreamWithoutThePageHeaderLeavesTheShownPage() throws Exception {
		Phone.startFresh();
		goTo("demo.example");
		Page shown = view().page;
		MapLoader loader = new MapLoader();
		loader.init(new DataInputStream(new ByteArrayInputStream(new byte[] { 33, 0, 0 })), view());
		loader.update();
		assertNull(loader.root);
		assertSame(shown, view().page);
	}

	private static TabbedPageScreen view() {
		return AppState.getInstance().getTabScreen();
	}

	private static void openGoTo() {
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.FIRE);
	}

	/** Menu > Go to, clears the "www." the line starts with, types the address and confirms */
	private static void goTo(String address) throws Exception {
		openGoTo();
		for (int i = AppState.getInstance().editor.text.length(); i > 0; i--)
			Phone.key(-8);
		type(address);
		Phone.key(Phone.FIRE);
		Phone.settle();
		Phone.settle();
	}

	/** Multi-tap: the key's letter by presses; the same key again waits for the letter to be taken */
	private static void type(String s) throws Exception {
		int last = -1;
		for (int i = 0; i < s.length(); i++) {
			for (int k = 0; k < 10; k++) {
				int presses = TAPS[k].indexOf(s.charAt(i)) + 1;
				if (presses == 0)
					continue;
				if (k == last)
					Thread.sleep(1150);
				for (int n = 0; n < presses; n++)
					Phone.key('0' + k);
				last = k;
				break;
			}
		}
		Thread.sleep(1150);
	}

	private static String text(Element e) {
		Vector items = new Vector();
		collect(e, items, TextItem.class);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < items.size(); i++)
			b.append(((TextItem) items.elementAt(i)).text).append(' ');
		return b.toString();
	}

	private static void collect(Element e, Vector into, Class kind) {
		for (Element c = e.getFirstChild(); c != null; c = c.getPrevious()) {
			if (kind.isInstance(c))
				into.addElement(c);
			collect(c, into, kind);
		}
	}

	private static String tooltipText() throws Exception {
		java.lang.reflect.Field text = unnamed.Tooltip.class.getDeclaredField("text");
		text.setAccessible(true);
		return AppState.getInstance().getTooltip().visible ? (String) text.get(AppState.getInstance().getTooltip()) : null;
	}
}
