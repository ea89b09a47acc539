/*
 * Drives the running MIDlet through the Phone helper to check browsing from start to finish:
 * typing an address with completion, moving and zooming with keys, decoding and drawing a page's
 * images, and how a bad address, a failed load or a broken stream leaves the shown page. Each test
 * begins with Phone.startFresh, then reads its results back from the tab screen that AppState
 * returns. The load-failure test points the "EvdeNix-Server" entry of Phone.jad at local sockets
 * that never answer or answer short, and its finally block puts the saved value back so later
 * tests reach the server they expect.
 */
package evdenix;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.AppState;
import unnamed.ImageSprite;
import unnamed.MapLoader;
import unnamed.Page;
import unnamed.TabbedPageScreen;
import unnamed.TextInputScreen;

/** Jobs 2-4: open a web address, read and move on the page, its images. */
public class BrowseTest {
	@Test
	public void goToTypedOnTheKeypadShowsThePageAndCompletesTheNextAddress() throws Exception {
		Phone.startFresh();
		// The log size is taken first so that proxyLogSince returns only the requests made by this
		// load.
		int log = Phone.proxyLogSize();
		Phone.goTo("demo.example");
		assertTrue(Phone.proxyLogSince(log).contains("url: demo.example"));
		Page page = view().page;
		assertEquals("http://demo.example/", page.url);
		assertEquals("Demo home", page.title);
		assertTrue(Phone.text(page, " ").indexOf("Welcome to the demo site") != -1);
		// One visit puts one item in the first tab's list; the second visit below makes it two.
		assertEquals(1, view().tabs[0].items.size());

		// The visited address completes what is typed; right takes the completion letter by letter
		openGoTo();
		TextInputScreen editor = AppState.getInstance().editor;
		// With nothing typed, the suggestion is the whole visited address without its scheme;
		// after "d" it holds only the part still to type.
		assertEquals("demo.example/", editor.suggestion);
		Phone.type("d");
		assertEquals("emo.example/", editor.suggestion);
		// Twelve presses take the twelve characters of "emo.example/" one at a time, so the text
		// reads "demo.example/" before "page2.html" is added.
		for (int i = 0; i < 12; i++)
			Phone.key(Phone.RIGHT);
		Phone.type("page2.html");
		Phone.key(Phone.FIRE);
		Phone.settle();
		assertEquals("http://demo.example/page2.html", view().page.url);
		assertTrue(Phone.text(view().page, " ").indexOf("second page of the demo site") != -1);
		assertEquals(2, view().tabs[0].items.size());
	}

	@Test
	public void keysMoveTheCursorScrollZoomAndShowTheHelp() throws Exception {
		Phone.startFresh();
		Phone.goTo("demo.example");
		TabbedPageScreen view = view();
		AppState app = AppState.getInstance();
		assertTrue(view.verticalBar.shown);
		// From the top, '8' pages down by exactly one inner height.
		Phone.key('8');
		assertEquals(view.getInnerHeight(), view.scrollY);
		int y = view.scrollY;
		for (int i = 0; i < 4; i++)
			Phone.key(Phone.DOWN);
		// The pause gives the view time to follow the cursor down before scrollY is compared.
		Thread.sleep(1000);
		assertTrue(view.scrollY > y);
		// Pages down until the view's bottom reaches the content's bottom.
		while (view.scrollY + view.getInnerHeight() < view.page.contentHeight)
			Phone.key('8');
		// At the bottom a further page down keeps the cursor inside the view
		Phone.key('8');
		assertTrue(app.cursor.cursorY >= view.scrollY && app.cursor.cursorY < view.scrollY + view.getInnerHeight());
		Phone.key('2');
		// Going up one page from the bottom lands one more inner height higher: with content 500
		// and inner height 100, the bottom view is at 400 and '2' moves it to 300.
		assertEquals(view.page.contentHeight - 2 * view.getInnerHeight(), view.scrollY);

		// '3' switches fast cursor mode on, and a second press switches it off.
		Phone.key('3');
		assertTrue(app.cursor.fastCursor);
		Phone.key('3');
		assertFalse(app.cursor.fastCursor);
		Phone.key('*');
		assertEquals(view.getKeyHelp(), Phone.tooltip());

		// Each '5' raises the zoom level by one, from 1 to 2 to 3, and fire goes back to 1.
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
		Phone.goTo("demo.example");
		Vector sprites = Phone.collect(view().page, ImageSprite.class);
		// The demo home page holds two image sprites, and the logo is the first in page order.
		assertEquals(2, sprites.size());
		ImageSprite logo = (ImageSprite) sprites.elementAt(0);
		javax.microedition.lcdui.Image image = logo.animation.getScaled(16);
		assertNotNull(image);
		assertEquals(logo.getWidth(), image.getWidth());
		// The middle pixel of the decoded image must match the same point in the drawn frame; only
		// the low 24 bits are compared, so alpha is left out.
		int[] want = new int[1], got = new int[1];
		int x = logo.getWidth() / 2, y = logo.getHeight() / 2;
		image.getRGB(want, 0, 1, x, y, 1, 1);
		Phone.frame.getRGB(got, 0, 1, logo.getX() + x, logo.getY() + y, 1, 1);
		assertEquals(want[0] & 0xFFFFFF, got[0] & 0xFFFFFF);

		// An image the page does not show is skipped with its mask block; the next one is still read
		logo.animation.setData(null, null);
		logo.animation.reset();
		byte[] png = Files.readAllBytes(Paths.get("stubs/site/demo.example/logo.png"));
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(block);
		// Each image entry is an id, a data length and a short, then the data; the first entry
		// uses id -1, which no sprite on the page has, so it must be passed over before the logo's
		// entry can be read.
		out.writeInt(10 + 3 + 10 + png.length);
		out.writeInt(-1);
		out.writeInt(3);
		out.writeShort(0);
		out.write(new byte[3]);
		out.writeInt(0);
		out.writeInt(logo.animation.id);
		out.writeInt(png.length);
		out.writeShort(0);
		out.write(png);
		out.writeInt(0);
		view().page.readImages(new DataInputStream(new ByteArrayInputStream(block.toByteArray())));
		assertNotNull(logo.animation.getScaled(16));
	}

	@Test
	public void anAddressWithoutAPageShowsTheMessageAndAnEmptyOneIsRefused() throws Exception {
		Phone.startFresh();
		// Typed through the native text box of the address line's menu
		openGoTo();
		TextInputScreen editor = AppState.getInstance().editor;
		// A second soft-left and fire, from inside the address editor, opens the native text box.
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Display.getDisplay(EvdeNix.instance()).getCurrent() instanceof TextBox, 3000));
		TextBox box = (TextBox) Display.getDisplay(EvdeNix.instance()).getCurrent();
		box.setString("nowhere.example");
		// okCommand is private, so it is read by reflection to send the box's OK the way the
		// platform would.
		java.lang.reflect.Field ok = TextInputScreen.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		editor.commandAction((Command) ok.get(editor), box);
		Phone.key(Phone.FIRE);
		Phone.settle();
		// An address with no page yields the built-in not-found message page rather than an error.
		assertEquals("msg://notfound", view().page.url);
		assertEquals("No such page", view().page.title);

		int log = Phone.proxyLogSize();
		openGoTo();
		// Four presses of key -8 leave the editor text empty.
		for (int i = 0; i < 4; i++)
			Phone.key(-8);
		assertEquals("", AppState.getInstance().editor.text);
		Phone.key(Phone.FIRE);
		assertEquals("Invalid url!", Phone.tooltip());
		assertNotNull(AppState.getInstance().editor);
		// An empty address only raises a tooltip: the editor stays open and the unchanged proxy
		// log shows that no request was sent.
		assertEquals(log, Phone.proxyLogSize());
	}

	@Test
	public void aCancelledOrFailedLoadKeepsThePreviousPage() throws Exception {
		Phone.startFresh();
		Phone.goTo("demo.example");
		Page shown = view().page;
		// The configured server is saved so that the finally block can restore it.
		Object server = Phone.jad.get("EvdeNix-Server");
		// Port 0 takes any free port; this socket accepts connections but is never read or
		// answered.
		ServerSocket silent = new ServerSocket(0);
		try {
			// A proxy that takes the request and never answers: the right soft key cancels
			Phone.jad.put("EvdeNix-Server", "http://localhost:" + silent.getLocalPort() + "/pcgi-bin/");
			openGoTo();
			org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
			assertTrue(Phone.waitFor(() -> EvdeNix.instance().m_networkController.busy, 3000));
			Phone.key(Phone.SOFT_RIGHT);
			// After the right soft key the network controller is no longer busy, and the same page
			// object is still shown.
			assertFalse(EvdeNix.instance().m_networkController.busy);
			assertSame(shown, view().page);

			// With no listener on the port, the connection fails and the app shows its
			// connection-error tooltip.
			Phone.jad.put("EvdeNix-Server", "http://localhost:1/pcgi-bin/");
			openGoTo();
			Phone.key(Phone.FIRE);
			Phone.settle();
			assertEquals("Connection error!", Phone.tooltip());
			assertSame(shown, view().page);

			// A proxy whose answer ends before the document it announced
			final ServerSocket cut = new ServerSocket(0);
			// The server reads the request headers up to the blank line, then the body by its
			// Content-Length, and answers with headers that announce 100 bytes but sends only one
			// space before the socket closes.
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					int length = 0;
					for (String line; !(line = in.readLine()).isEmpty();)
						if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
					in.readFully(new byte[length]);
					s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\nX-CGI-Document-length: 100\r\n\r\n ".getBytes());
				} catch (Exception e) {
				}
			}).start();
			Phone.jad.put("EvdeNix-Server", "http://localhost:" + cut.getLocalPort() + "/pcgi-bin/");
			openGoTo();
			Phone.key(Phone.FIRE);
			Phone.settle();
			// The listener is closed only after the load has failed.
			cut.close();
			assertEquals("Connection error!", Phone.tooltip());
			assertSame(shown, view().page);
		} finally {
			silent.close();
			Phone.jad.put("EvdeNix-Server", server);
		}
	}

	@Test
	public void aStreamWithoutThePageHeaderLeavesTheShownPage() throws Exception {
		Phone.startFresh();
		Phone.goTo("demo.example");
		Page shown = view().page;
		MapLoader loader = new MapLoader();
		// Three bytes that do not open a page header: update leaves root null and does not replace
		// the view's page.
		loader.init(new DataInputStream(new ByteArrayInputStream(new byte[] { 33, 0, 0 })), view());
		loader.update();
		assertNull(loader.root);
		assertSame(shown, view().page);
	}

	private static TabbedPageScreen view() {
		return AppState.getInstance().getTabScreen();
	}

	/**
	 * Soft-left then fire opens the address editor, which then becomes AppState's editor.
	 */
	private static void openGoTo() {
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.FIRE);
	}
}
