package evdenix;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.AppState;
import unnamed.Element;
import unnamed.History;
import unnamed.ListEntry;
import unnamed.MainMenu;
import unnamed.MenuList;
import unnamed.Page;
import unnamed.Rect;
import unnamed.TabbedPageScreen;
import unnamed.TextItem;
import unnamed.Tooltip;

/**
 * A phone for the tests: MicroEmulator's default device without a window, record stores in memory,
 * the JAD attributes in {@link #jad}, and the stand-in proxy of stubs/ started once on a free port.
 */
public final class Phone {
	/**
	 * Negative codes, as the device sends them for the arrows, fire and the soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** The multi-tap rows of the keys 0 to 9, as TextInputScreen cycles them. */
	private static final String[] TAPS = { " 0", "./1,?!:;-+#*()\"'_@&$%<>=", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	/**
	 * getAppProperty reads this table, so a key that is not in it gives null.
	 */
	public static final Hashtable jad = new Hashtable();
	/** The addresses handed to MIDlet.platformRequest. */
	public static final Vector platformRequests = new Vector();
	/** The stand-in's log lines: one for each request it served. */
	public static final List proxyLog = new ArrayList();
	/**
	 * The last painted screen, replaced on each repaint request.
	 */
	public static Image frame;
	public static int proxyPort;
	private static MemoryRecordStoreManager stores;
	private static Common emulator;

	private Phone() {
	}

	private static synchronized void boot() throws Exception {
		if (emulator != null) return;
		final J2SEFontManager fonts = new J2SEFontManager();
		final J2SEInputMethod input = new J2SEInputMethod();
		// A holder, because the display needs the context, and the context's classes must reach
		// the display before it exists.
		final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
		final DisplayComponent screen = new DisplayComponent() {
			public void addDisplayRepaintListener(DisplayRepaintListener l) {
			}

			public void removeDisplayRepaintListener(DisplayRepaintListener l) {
			}

			public MutableImage getDisplayImage() {
				return null;
			}

			public void repaintRequest(int x, int y, int w, int h) {
				DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
				// Each repaint paints a fresh full-size image. It stays blank while no display
				// access is set.
				Image image = Image.createImage(display[0].getFullWidth(), display[0].getFullHeight());
				if (access != null) access.paint(image.getGraphics());
				frame = image;
			}
		};
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return screen;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display[0];
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				platformRequests.addElement(url);
				// False tells the MIDlet it may keep running. The address is only recorded.
				return false;
			}
		};
		display[0] = new J2SEDeviceDisplay(context);
		emulator = new Common(context) {
			public String getAppProperty(String key) {
				return (String) Phone.jad.get(key);
			}

			public boolean platformRequest(String url) {
				platformRequests.addElement(url);
				return false;
			}
		};
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		// "--rms memory" keeps the record stores in memory, which the cast below depends on.
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		stores = (MemoryRecordStoreManager) emulator.getRecordStoreManager();
		startProxy();
	}

	private static void startProxy() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		proxyPort = probe.getLocalPort();
		probe.close();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process proxy = new ProcessBuilder(java, "stubs/ProxyStandIn.java", String.valueOf(proxyPort), "stubs/site").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				proxy.destroy();
			}
		});
		Thread reader = new Thread() {
			public void run() {
				try {
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(proxy.getInputStream()));
					for (String line; (line = in.readLine()) != null;) {
						synchronized (proxyLog) {
							proxyLog.add(line);
						}
					}
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		// Waits for the port to accept, for at most 300 × 100 ms = 30 s. After that it goes on
		// regardless.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("localhost", proxyPort).close();
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		jad.put("EvdeNix-Server", "http://localhost:" + proxyPort + "/pcgi-bin/");
	}

	/** Starts the MIDlet as the host does and waits for its first view; the stores keep what they hold. */
	public static EvdeNix start() throws Exception {
		boot();
		// Clears the static currentApp, so a MIDlet from an earlier start is not taken for the new
		// one.
		Field current = EvdeNix.class.getDeclaredField("currentApp");
		current.setAccessible(true);
		current.set(null, null);
		platformRequests.removeAllElements();
		// Each MIDlet gets its own context, as the host gives it: a context shared with an ended one
		// would lose the new MIDlet's entry when the ended one's context is let go late.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		EvdeNix midlet = new EvdeNix();
		MIDletBridge.setCurrentMIDlet(midlet);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		return midlet;
	}

	/** Starts the MIDlet on a phone whose stores are empty and waits for the start page. */
	public static EvdeNix startFresh() throws Exception {
		clearStores();
		EvdeNix midlet = start();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return AppState.getInstance() != null && AppState.getInstance().currentScreen != null;
			}
		}, 10000);
		settle();
		return midlet;
	}

	/** Empties the phone's record stores, as on a new phone. */
	public static void clearStores() throws Exception {
		boot();
		// A MIDlet left running would keep its open stores past the clearing.
		if (EvdeNix.instance() != null) exit(EvdeNix.instance());
		stores.deleteStores();
	}

	/** Exit as Menu > Exit does it: the MIDlet's destroyApp, then the host lets it go. */
	public static void exit(EvdeNix midlet) throws Exception {
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		// An ended MIDlet has no context, so a second exit does nothing.
		if (context == null) return;
		context.getMIDletAccess().destroyApp(true);
		MIDletBridge.destroyMIDletContext(context);
	}

	/** One press and release of a key, as the device sends it; then waits until the phone is idle. */
	public static void key(int code) {
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		access.keyPressed(code);
		access.keyReleased(code);
		settle();
	}

	/** Presses each key of the text by its code: digits, '*' and '#' as keypad keys, letters as a keyboard's. */
	public static void keys(String text) {
		for (int i = 0; i < text.length(); i++) {
			key(text.charAt(i));
		}
	}

	/** Waits until the UI queue has run, no request is loading, and the UI has taken its answer. */
	public static void settle() {
		// The first run lets queued key handling start its request. The wait lets the request end.
		// The second run lets the UI take the answer that was queued for it.
		runQueue();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				EvdeNix app = EvdeNix.instance();
				return app == null || app.m_networkController == null || !app.m_networkController.busy;
			}
		}, 10000);
		runQueue();
	}

	private static void runQueue() {
		// An array, so the anonymous Runnable can set it.
		final boolean[] done = new boolean[1];
		EvdeNix app = EvdeNix.instance();
		if (app == null) return;
		// callSerially runs after the events already queued. Once done is set, everything queued
		// before it has run.
		Display.getDisplay(app).callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return done[0];
			}
		}, 5000);
	}

	/**
	 * Polls every 20 ms. Returns false on timeout or interrupt. With millis 0 the condition is
	 * still checked once.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** The requests the stand-in logged since the given count. */
	public static String proxyLogSince(int from) {
		// Locked against the reader thread, which appends while the tests read.
		synchronized (proxyLog) {
			StringBuffer b = new StringBuffer();
			for (int i = from; i < proxyLog.size(); i++) {
				b.append(proxyLog.get(i)).append('\n');
			}
			return b.toString();
		}
	}

	public static int proxyLogSize() {
		synchronized (proxyLog) {
			return proxyLog.size();
		}
	}

	public static AppState app() {
		return AppState.getInstance();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	private static Object read(Class c, String field, Object o) {
		try {
			Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Types on the keypad with multi-tap; a letter on the key of the one before waits until that one is
	 * taken, a character no key holds goes as its own code. Returns when the last one is taken.
	 */
	public static void type(String text) {
		int last = -1;
		for (int i = 0; i < text.length(); i++) {
			// Finds the key whose row holds the character. k ends at 10 when no key does.
			int k = 0;
			while (k < 10 && TAPS[k].indexOf(text.charAt(i)) < 0) k++;
			// A character on the same key as the one before waits 1150 ms first. Otherwise the
			// taps would cycle on from the earlier letter.
			if (k == 10) key(text.charAt(i));
			else if (k == last) sleep(1150);
			// One press per place in the row: 'c' sits at index 2 of "abc2", so '2' is pressed 3
			// times. With k == 10, n starts at -1 and nothing is pressed.
			for (int n = k == 10 ? -1 : TAPS[k].indexOf(text.charAt(i)); n >= 0; n--) key('0' + k);
			last = k;
		}
		// Waits so the last character is taken before returning.
		sleep(1150);
		settle();
	}

	/** Left soft key, then each label in turn: down until it is selected, right into a submenu, fire on the last. */
	public static void menu(String... labels) {
		key(SOFT_LEFT);
		MenuList m = (MenuList) read(MainMenu.class, "currentMenu", app().mainMenu);
		for (int k = 0; k < labels.length; k++) {
			ListEntry e = null;
			// The first pass only reads which entry is selected. After that, down is pressed until
			// the label matches. At most size + 1 passes, so a missing label ends the loop and the
			// assert below fails.
			for (int n = 0; n <= m.items.size() && (e == null || !e.label.equals(labels[k])); n++) {
				if (e != null) key(DOWN);
				for (int i = 0; i < m.items.size(); i++) {
					if (((Boolean) read(ListEntry.class, "selected", m.getItem(i))).booleanValue()) e = m.getItem(i);
				}
			}
			assertEquals(labels[k], e == null ? null : e.label);
			// An entry with a submenu is opened with right. A leaf is fired.
			key(e.subMenu == null ? FIRE : RIGHT);
			m = e.subMenu;
		}
		settle();
	}

	/** Menu > Go to address: clears the address line, types the address on the keypad, fire, and waits for the answer. */
	public static void goTo(String address) {
		menu("Go to address");
		for (int i = app().editor.text.length(); i > 0; i--) key(-8);
		type(address);
		load(FIRE);
	}

	/** Runs a step that sends a request; waits until the stand-in answered and the phone took it. The stand-in's log since. */
	public static String load(Runnable step) {
		int log = proxyLogSize();
		step.run();
		assertTrue(waitFor(() -> proxyLogSince(log).contains("->"), 5000));
		settle();
		return proxyLogSince(log);
	}

	public static String load(final int code) {
		return load(() -> key(code));
	}

	/** Waits until the browser view shows the page of the address as its tab's current history entry. */
	public static void loaded(final String url) {
		assertTrue(url, waitFor(() -> {
			TabbedPageScreen t = app().getTabScreen();
			History h = t.tabs[t.activeTab];
			// The current entry's page must be the shown page too. This way a view whose history
			// has not caught up does not count.
			return app().currentScreen == t && t.page != null && url.equals(t.page.url) && h.current >= 0
					&& ((History.Entry) h.items.elementAt(h.current)).page == t.page;
		}, 5000));
		settle();
	}

	/** The tooltip's text while it is shown, else null. */
	public static String tooltip() {
		Tooltip t = app().getTooltip();
		return t.visible ? (String) read(Tooltip.class, "text", t) : null;
	}

	/** A key, then waits until the cursor's slide has ended, so the view holds still. */
	public static void move(int code) {
		key(code);
		waitFor(() -> app().cursor.scrollTimer == null, 3000);
		settle();
	}

	/** Arrows down, then up, until the focused zone is the target: a zone id (Integer) or a link address (String). */
	public static void toLink(Object target) {
		// Up to 25 moves down, then up, 60 moves in all. Fails if the target never gets focus.
		for (int i = 0; i < 60; i++) {
			Page p = app().currentScreen.page;
			// A String target is compared with the focused zone's link address. Anything else is
			// compared with its id.
			if (p.activeEntry != null && target.equals(target instanceof String ? p.linkTable.getLink(p.activeEntry.getId()) : (Object) p.activeEntry.getId())) return;
			move(i < 25 ? DOWN : UP);
		}
		fail("no focus on " + target);
	}

	/** Puts the cursor on an entry of the shown page, as the arrow keys end on it. */
	public static void point(Object entry) {
		Rect r = (Rect) entry;
		// One pixel in from the left edge and at half height, so the point lies inside the entry.
		app().cursor.setPosition((short) (r.getX() + 1), (short) (r.getY() + r.getHeight() / 2));
		app().cursor.tryDirectionalMove((byte) 4);
		settle();
		assertSame(entry, app().currentScreen.page.activeEntry);
	}

	public static void press(Object entry) {
		point(entry);
		key(FIRE);
	}

	/** Focuses a text field; a key opens its editor in place: clears it, types the text key by key, fire keeps it. */
	public static void fill(Object field, String text) {
		point(field);
		// Four presses of -8 more than the value holds: "abc" gets 7.
		for (int i = ((Page.FormField) field).value.length() + 4; i > 0; i--) key(-8);
		keys(text);
		key(FIRE);
	}

	/** The elements of that class under e, at any depth, in page order (first child, then the next sibling). */
	public static Vector collect(Element e, Class kind) {
		Vector v = new Vector();
		// Depth first: an element comes before its children, and they come before its next
		// sibling.
		for (Element c = e.getFirstChild(); c != null; c = c.getNext()) {
			if (kind.isInstance(c)) v.addElement(c);
			v.addAll(collect(c, kind));
		}
		return v;
	}

	/** The texts under e in page order, each followed by after ("" joins a line cut in a word as it was). */
	public static String text(Element e, String after) {
		StringBuffer b = new StringBuffer();
		for (Object o : collect(e, TextItem.class)) b.append(((TextItem) o).text).append(after);
		return b.toString();
	}
}
