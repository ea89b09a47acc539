package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import evdenix.EvdeNix;

// Drawing helpers, screen switching, the settings and stored lists, and the text tables
public final class GraphicsUtil {
	// Record store with the settings (record 1), the bookmarks (2) and the saved feeds (3)
	private static final String DATA_STORE = "EvdeNixData";
	// Record store with the site icons; the record id is the icon id
	private static final String ICON_STORE = "EvdeNixIcons";
	/**
	 * Fixed record ids; openData adds empty records until id 3 exists, so setRecord on 1 to 3
	 * finds them.
	 */
	private static final int SETTINGS_RECORD = 1;
	private static final int BOOKMARKS_RECORD = 2;
	private static final int FEEDS_RECORD = 3;
	/**
	 * A settings record of another version is skipped whole and the defaults stay.
	 */
	private static final int SETTINGS_VERSION = 1;

	// UI texts, one line of /evdenix/res/strings.txt each
	public static String[] strings = readStrings("/evdenix/res/strings.txt", 149);

	// Tag slots: a bookmark's flags hold one bit per slot. An empty name is an unused slot.
	public static String[] tagNames = { "", "", "", "", "", "", "", "" };
	/**
	 * Eight colours for eight slots; loadSettings sizes the name table by this length.
	 */
	public static int[] tagColors = { 0xD03030, 0xE08020, 0xC0B000, 0x40A040, 0x3080C0, 0x6050C0, 0xB040A0, 0x808080 };
	// Added to each channel per line of a pill, so the pill fades to white
	public static int[] tagSteps = { 0x040C0C, 0x04080C, 0x04040C, 0x0C060C, 0x0C0804, 0x080C04, 0x060C06, 0x0A0A0A };
	public static int tagFlags = 0;

	// Characters kept inside a phone number when a number selection grows
	public static final char[] SEPARATORS = { ' ', '-', '.', '(', ')', '/', '+' };

	// Search engines: soft key label, and the address the query is appended to
	public static String[] choices = { "Example", "Findit", "Seekly" };
	/**
	 * Same order as choices; selectedChoice indexes both, and an out-of-range stored value is
	 * reset to 0.
	 */
	public static String[] choiceUrls = { "http://search.example/?q=", "http://findit.example/search?q=",
		"http://seekly.example/find?query=" };
	public static byte selectedChoice = 0;
	// Services for the context menu entries 102 and 103 (strings 106 and 107)
	public static String[] altLabels = { "Define", "Wiki" };
	public static String[] altUrlPrefixes = { "http://dictionary.example/?word=", "http://wiki.example/?q=" };

	// Visited sites order: 10 name, 11 visits, 12 time
	public static byte sortMode = 12;
	public static boolean ascending = false;

	// The seven settings check boxes, in the order of the settings page
	public static boolean optionFeedAlerts = true;		// show feed alerts
	public static boolean optionInlineEditor = true;		// stored inverted: false = use the phone's editor
	public static boolean optionLargeText = false;	// large text
	public static boolean optionFitWidth = false;	// fit loaded pages to the screen width
	public static boolean optionFullAddresses = true;		// full addresses in bookmark tips
	public static boolean optionSiteIcons = true;	// show site icons
	public static boolean optionKeepTraffic = true;	// keep the traffic counter after exit
	// What the check boxes switch, set by applySettings
	public static boolean autoFit = false;
	public static boolean showFeedAlerts = true;
	public static boolean autoOpen = false;

	// Service account
	public static String loginName = "username";
	public static String loginPassword = "password";
	public static boolean saveLogin = true;

	// TabbedPageScreen.onTick shows the status notice while this is the literal "0000"
	public static String statusCode = "";
	// Entry a list page is waiting on; dropped when the page is left
	public static Object pendingEntry = null;
	// Bytes sent and received
	public static long totalBytes = 0L;

	private static Vector bookmarks = null;
	private static Vector feeds = null;
	private static RecordStore dataStore = null;
	private static RecordStore iconStore = null;
	private static final Random random = new Random();
	/**
	 * nextId gives 0x40010000, 0x40020000 and so on, with the low 16 bits 0. After 16383 calls it
	 * reaches 0x7FFF0000, and the next sum wraps negative.
	 */
	private static int lastId = 0x40000000;

	// Reads a UTF-8 text resource, one string per line, into a table of at least count strings
	private static String[] readStrings(String name, int count) {
		Vector lines = new Vector(count);
		try {
			InputStream in = GraphicsUtil.class.getResourceAsStream(name);
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				String text = new String(bytes.toByteArray(), "UTF-8");
				int start = 0;
				while (start < text.length()) {
					int end = text.indexOf('\n', start);
					if (end == -1)
						end = text.length();
					String line = text.substring(start, end);
					// Lines ending in "\r\n" lose the '\r' too.
					if (line.endsWith("\r"))
						line = line.substring(0, line.length() - 1);
					lines.addElement(line);
					// A final '\n' adds no empty line: "a\nb\n" gives two strings.
					start = end + 1;
				}
			}
		} catch (IOException e) {
		}
		// Missing lines read as "", so indexes below count never fail, even when the file is short
		// or absent.
		String[] table = new String[Math.max(count, lines.size())];
		for (int i = 0; i < table.length; i++) {
			table[i] = i < lines.size() ? (String)lines.elementAt(i) : "";
		}
		return table;
	}

	// Screen

	public static void repaint() {
		AppState app = AppState.getInstance();
		if (app != null)
			app.repaint();
	}

	// Screen pixels
	public static void repaint(int x, int y, int w, int h) {
		AppState app = AppState.getInstance();
		if (app != null)
			app.repaint(x, y, w, h);
	}

	public static void showScreen(Displayable d) {
		Display.getDisplay(EvdeNix.instance()).setCurrent(d);
		if (d == AppState.getInstance())
			repaint();
	}

	// Repaints a focused or unfocused zone with room for its outline
	public static void selectItem(Rect r) {
		ObjectState view = AppState.getInstance().currentScreen;
		if (view != null && r != null)
			view.renderArea(r.getX() - 3, r.getY() - 3, r.getWidth() + 6, r.getHeight() + 6);
	}

	// A zone that cannot take focus hands it to a focusable part of the same link, or null
	public static Rect nextSelectable(Rect hit) {
		if (hit == null || hit.parent == null || ((SelectionHandler)hit).isActive())
			return null;
		int id = ((SelectionHandler)hit).getId();
		if (id == -1)
			return null;
		for (Element e = hit.parent.getFirstChild(); e != null; e = e.getNext()) {
			// Flag 0x20 marks link zones, so only those are cast to SelectionHandler.
			if (e != hit && (e.getFlags() & 0x20) == 0x20 && ((SelectionHandler)e).getId() == id
					&& ((SelectionHandler)e).isActive())
				return (Rect)e;
		}
		return null;
	}

	// The later twin of a text item: same text at the same place in the same container
	public static TextItem getDisplayItem(TextItem t) {
		if (t == null || t.text == null)
			return null;
		for (Element e = t.getNext(); e != null; e = e.getNext()) {
			// Flag 0x10 marks text items, so only those are cast to TextItem.
			if ((e.getFlags() & 0x10) == 0x10) {
				TextItem other = (TextItem)e;
				if (other.getX() == t.getX() && other.getY() == t.getY() && t.text.equals(other.text))
					return other;
			}
		}
		return null;
	}

	// Geometry

	// Edges count as overlap, so a zero-size rectangle on the border of the other one overlaps
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// E.g. (0, 0, 10, 10) and the empty rectangle at (10, 5) overlap.
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
	}

	public static boolean contains(int x, int y, int w, int h, int px, int py) {
		// Half-open: the right and bottom edges are outside, so (10, 5) is not in (0, 0, 10, 10).
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	// Whether (x, y) is within 10 units of the view's (or with wholePage the page's) edge on side dir
	public static boolean isAtEdge(byte dir, short x, short y, boolean wholePage) {
		ObjectState view = AppState.getInstance().cursor.position;
		// Without a view or page every position counts as at the edge.
		if (view == null || view.page == null)
			return true;
		int left = wholePage ? 0 : view.scrollX;
		int top = wholePage ? 0 : view.scrollY;
		int right = wholePage ? view.page.contentWidth : left + view.toPage(view.getInnerWidth());
		int bottom = wholePage ? view.page.contentHeight : top + view.toPage(view.getInnerHeight());
		// dir 0 is the top, 1 the bottom, 2 the left, 3 the right; any other value is never at the
		// edge.
		switch (dir) {
		case 0:
			return y <= top + 10;
		case 1:
			return y >= bottom - 10;
		case 2:
			return x <= left + 10;
		case 3:
			return x >= right - 10;
		default:
			return false;
		}
	}

	// Strip ahead of (x, y) in direction dir: depth along the move, breadth across it
	public static Bounds lookAheadArea(short x, short y, short depth, short breadth, byte dir) {
		switch (dir) {
		case 0:
			// E.g. (50, 40), depth 20, breadth 10 and dir 0 give (45, 20) of 10x20, the strip
			// above the point.
			return new Bounds(x - breadth / 2, y - depth, breadth, depth);
		case 1:
			return new Bounds(x - breadth / 2, y, breadth, depth);
		case 2:
			return new Bounds(x - depth, y - breadth / 2, depth, breadth);
		// Every other dir, 3 included, gives the strip to the right.
		default:
			return new Bounds(x, y - breadth / 2, depth, breadth);
		}
	}

	// Drawing

	// Raised square button, depth pixels of bevel
	public static void drawBevel(ScaledGraphics g, int x, int y, int w, int h, int depth) {
		g.setColor(0xCACACA);
		g.fillRect(x, y, w, h);
		for (int i = 0; i < depth; i++) {
			g.setColor(0xEAEAF5);
			g.drawLine(x + i, y + i, x + w - i, y + i);
			g.drawLine(x + i, y + i, x + i, y + h - i);
			g.setColor(0x6F6F6F);
			g.drawLine(x + i, y + h - i, x + w - i, y + h - i);
			g.drawLine(x + w - i, y + i, x + w - i, y + h - i);
		}
	}

	// Sunken input box with a white inside
	public static void drawFrame(ScaledGraphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.drawRect(x, y, w, h);
		g.setColor(0xAFAFAF);
		g.drawLine(x + 1, y + 1, x + w - 1, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 1);
		g.setColor(0xFFFFFF);
		g.fillRect(x + 2, y + 2, w - 3, h - 3);
	}

	// Tooltip box: a border of the given width fading from the title colour, light inside
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int border) {
		g.setColor(0xFFFFF0);
		g.fillRect(x, y, w, h);
		for (int i = 0; i < border; i++) {
			// Each inner ring is lighter: ring 1 is 0x57858C. From ring 6 the red sum passes 0xFF
			// and carries into the byte above.
			g.setColor(0x2F657C + i * 0x282010);
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}

	// Zoomed-out text cannot shrink, so a bar of the text's width stands for it
	public static void drawText(ScaledGraphics g, String text, int x, int y, int width, int baseline) {
		if (text == null || text.length() == 0)
			return;
		// E.g. baseline 12 gives a 6-pixel bar whose bottom is the baseline.
		int height = Math.max(baseline / 2, 1);
		g.fillRect(x, y + baseline - height, width, height);
	}

	// Lines no wider than maxWidth. Every '\n' ends a line, empty lines and leading spaces stay.
	public static Vector wrapText(String text, Font font, short maxWidth, boolean wrap) {
		Vector lines = new Vector();
		if (text == null)
			return lines;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			String line = text.substring(start, end);
			start = end + 1;
			// cut is at least 1, so each pass shortens the line and the loop ends; a lone
			// character wider than maxWidth stays as it is.
			while (wrap && line.length() > 1 && font.stringWidth(line) > maxWidth) {
				// Longest head that fits, broken after a space when there is one
				int cut = 1;
				while (cut < line.length() && font.stringWidth(line.substring(0, cut + 1)) <= maxWidth)
					cut++;
				// Searching back from cut also finds a space just past the head, which then stays
				// at the end of the line. A head of only spaces is not broken at a space.
				int space = line.lastIndexOf(' ', cut);
				if (space > 0 && line.substring(0, space).trim().length() > 0)
					cut = space + 1;
				lines.addElement(line.substring(0, cut));
				line = line.substring(cut);
			}
			// The rest is added even when empty, so "a\n\nb" gives "a", "" and "b"; null or ""
			// gives no lines.
			lines.addElement(line);
		}
		return lines;
	}

	// First index from which the tail of text fits maxWidth
	public static short clipIndex(String text, Font f, int maxWidth) {
		if (text == null)
			return 0;
		int first = 0;
		int width = f.stringWidth(text);
		// The tail's width is the whole width minus the widths of the characters dropped, one by
		// one.
		while (first < text.length() && width > maxWidth) {
			width -= f.charWidth(text.charAt(first));
			first++;
		}
		return (short)first;
	}

	// Text cut to maxWidth with "..." at the end; "" for null
	public static String truncateText(String text, Font f, short maxWidth) {
		if (text == null)
			return "";
		if (f.stringWidth(text) <= maxWidth)
			return text;
		int end = text.length();
		int dots = f.stringWidth("...");
		// If not even one character fits before "..." the result is "" rather than "...".
		while (end > 0 && f.substringWidth(text, 0, end) + dots > maxWidth)
			end--;
		return end > 0 ? text.substring(0, end) + "..." : "";
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	// Double line, so the zoom rectangle shows on any page
	public static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
		if (w > 2 && h > 2)
			g.drawRect(x + 1, y + 1, w - 2, h - 2);
	}

	// Draws the part (sx, sy, w, h) of img at (dx, dy), cut to the image
	public static void drawImage(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
		if (img == null)
			return;
		// E.g. sx 30 and w 50 on an image 60 pixels wide draws 30 columns.
		w = Math.min(w, img.getWidth() - sx);
		h = Math.min(h, img.getHeight() - sy);
		if (w > 0 && h > 0)
			g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawRgb(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
	}

	// Vertical gradient from light to the title colour, e.g. the filled part of the progress bar
	public static void fillGradient(Graphics g, int x, int y, int w, int h) {
		int color = g.getColor();
		for (int i = 0; i < h; i++) {
			int r = 0xC0 - (0xC0 - 0x2F) * i / Math.max(h, 1);
			int gr = 0xE4 - (0xE4 - 0x65) * i / Math.max(h, 1);
			int b = 0xF0 - (0xF0 - 0x7C) * i / Math.max(h, 1);
			g.setColor(r, gr, b);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
		g.setColor(color);
	}

	// White input area with a frame in the title colour
	public static void clearRect(Graphics g, int x, int y, int w, int h) {
		int color = g.getColor();
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(0x2F657C);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(color);
	}

	// Scrolls pixels inside the back buffer; coordinates are view pixels at any zoom
	public static void copyArea(int xs, int ys, int w, int h, int xd, int yd, boolean zoomed) {
		Image buffer = AppState.getInstance().buffer;
		if (buffer == null || w <= 0 || h <= 0)
			return;
		// A fresh Graphics has no translation and no clip, unlike the page's skin
		Graphics g = buffer.getGraphics();
		// Only width and height are cut to the buffer, measured from the source corner.
		g.copyArea(xs, ys, Math.min(w, buffer.getWidth() - xs), Math.min(h, buffer.getHeight() - ys), xd, yd,
			Graphics.TOP | Graphics.LEFT);
	}

	// Mutable image filled with argb, or null when memory runs out
	public static Image createImage(int w, int h, int argb) {
		Image img = null;
		try {
			img = Image.createImage(w, h);
		} catch (OutOfMemoryError e) {
			// Four bytes per pixel are asked for; the image is tried once more, and a second
			// failure gives null.
			freeMemory(w * h * 4);
			try {
				img = Image.createImage(w, h);
			} catch (OutOfMemoryError e2) {
				return null;
			}
		}
		Graphics g = img.getGraphics();
		// Mutable images are opaque, so only the RGB part of argb is used.
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(0, 0, w, h);
		return img;
	}

	// PNG bytes to an image; memNeeded is what to free on OutOfMemoryError (-1 as much as possible)
	public static Image decodeImage(byte[] data, int offset, int length, int memNeeded) {
		try {
			return Image.createImage(data, offset, length);
		} catch (OutOfMemoryError e) {
			freeMemory(memNeeded);
			try {
				return Image.createImage(data, offset, length);
			} catch (Throwable t) {
				return null;
			}
		} catch (Exception e) {
			// Data that is no decodable image throws IllegalArgumentException and gives null.
			return null;
		}
	}

	private static void freeMemory(int needs) {
		try {
			EvdeNix.instance().collectMemory(needs);
		} catch (Throwable t) {
			// Also reached when EvdeNix.instance() is null, so a collection still runs.
			Runtime.getRuntime().gc();
		}
	}

	// Lists and settings

	// Bookmarks (false) or saved feeds (true), loaded on first use; callers change it in place
	public static synchronized Vector getFieldList(boolean savedFeeds) {
		// Each call returns the same Vector until releaseResources drops it; changes are stored
		// only by saveFields.
		if (savedFeeds) {
			if (feeds == null)
				feeds = readFields(FEEDS_RECORD);
			return feeds;
		}
		if (bookmarks == null)
			bookmarks = readFields(BOOKMARKS_RECORD);
		return bookmarks;
	}

	// Record: int count, then title, url, icon id and tag flags of each entry
	private static Vector readFields(int record) {
		Vector list = new Vector();
		byte[] data = readRecord(record);
		if (data == null)
			return list;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int n = in.readInt();
			// A record cut short ends the loop by an exception, keeping the entries read before
			// it.
			for (int i = 0; i < n; i++) {
				// Arguments are evaluated left to right, which fixes the read order: title, url,
				// icon id, flags.
				list.addElement(new Field(in.readUTF(), in.readUTF(), in.readInt(), in.readInt()));
			}
		} catch (IOException e) {
		}
		return list;
	}

	public static synchronized void saveFields(boolean savedFeeds) {
		Vector list = savedFeeds ? feeds : bookmarks;
		// A list never loaded is not written, so its stored record stays.
		if (list == null)
			return;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(list.size());
			for (int i = 0; i < list.size(); i++) {
				Field f = (Field)list.elementAt(i);
				out.writeUTF(f.title == null ? "" : f.title);
				out.writeUTF(f.url == null ? "" : f.url);
				// position holds the icon id, as refreshBookmarks reads it.
				out.writeInt(f.position);
				out.writeInt(f.flags);
			}
			writeRecord(savedFeeds ? FEEDS_RECORD : BOOKMARKS_RECORD, bytes.toByteArray());
		} catch (IOException e) {
		}
		// The start page shows the first bookmarks
		if (!savedFeeds && EvdeNix.instance() != null)
			EvdeNix.instance().setTopBookmarks();
	}

	// Stored icon, or null when there is none or icons are switched off
	public static synchronized byte[] loadBytes(int id) {
		if (id <= 0 || !optionSiteIcons)
			return null;
		try {
			if (iconStore == null)
				iconStore = RecordStore.openRecordStore(ICON_STORE, true);
			// Ids at or above the next record id never existed; a deleted or empty record gives an
			// exception or null, both ending in null.
			if (id >= iconStore.getNextRecordID())
				return null;
			return iconStore.getRecord(id);
		} catch (Exception e) {
			return null;
		}
	}

	// Bookmarks whose icon record is gone get the blank icon (id 0)
	public static synchronized void refreshBookmarks() {
		Vector list = getFieldList(false);
		boolean changed = false;
		for (int i = 0; i < list.size(); i++) {
			Field f = (Field)list.elementAt(i);
			// With icons switched off loadBytes always gives null, so no icon id is reset.
			if (f.position > 0 && loadBytes(f.position) == null && optionSiteIcons) {
				f.position = 0;
				changed = true;
			}
		}
		if (changed)
			saveFields(false);
	}

	// True when an earlier start left its settings
	public static boolean hasSavedState() {
		// listRecordStores is used so that a first start does not create the store, as openData
		// would.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			// An empty record, as openData creates it, reads as null, so a store without written
			// settings counts as no saved state.
			if (DATA_STORE.equals(names[i]))
				return readRecord(SETTINGS_RECORD) != null;
		}
		return false;
	}

	// Settings record, or the defaults when there is none
	public static synchronized void loadSettings() {
		byte[] data = readRecord(SETTINGS_RECORD);
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				// A record cut short leaves the fields read before the end changed and the rest as
				// they were.
				if (in.readInt() == SETTINGS_VERSION) {
					optionFeedAlerts = in.readBoolean();
					optionInlineEditor = in.readBoolean();
					optionLargeText = in.readBoolean();
					optionFitWidth = in.readBoolean();
					optionFullAddresses = in.readBoolean();
					optionSiteIcons = in.readBoolean();
					optionKeepTraffic = in.readBoolean();
					selectedChoice = in.readByte();
					if (selectedChoice < 0 || selectedChoice >= choices.length)
						selectedChoice = 0;
					// Not checked: any value other than 10 or 11 sorts by time.
					sortMode = in.readByte();
					ascending = in.readBoolean();
					loginName = in.readUTF();
					loginPassword = in.readUTF();
					saveLogin = in.readBoolean();
					totalBytes = in.readLong();
					tagFlags = in.readInt();
					String[] names = new String[tagColors.length];
					int n = in.readInt();
					// A record with fewer names leaves the rest ""; names beyond the eighth are
					// not read.
					for (int i = 0; i < names.length; i++) {
						names[i] = i < n ? in.readUTF() : "";
					}
					tagNames = names;
				}
			} catch (IOException e) {
			}
		}
		deriveSettings();
	}

	private static void deriveSettings() {
		showFeedAlerts = optionFeedAlerts;
		autoOpen = !optionInlineEditor;
		autoFit = optionFitWidth;
	}

	// After the settings page changed the check boxes or the search engine
	public static synchronized void applySettings() {
		deriveSettings();
		writeSettings();
	}

	private static void writeSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(SETTINGS_VERSION);
			out.writeBoolean(optionFeedAlerts);
			out.writeBoolean(optionInlineEditor);
			out.writeBoolean(optionLargeText);
			out.writeBoolean(optionFitWidth);
			out.writeBoolean(optionFullAddresses);
			out.writeBoolean(optionSiteIcons);
			out.writeBoolean(optionKeepTraffic);
			out.writeByte(selectedChoice);
			out.writeByte(sortMode);
			out.writeBoolean(ascending);
			out.writeUTF(loginName == null ? "" : loginName);
			// The password is kept only when the account page asked to remember it
			out.writeUTF(saveLogin && loginPassword != null ? loginPassword : "");
			out.writeBoolean(saveLogin);
			// With the counter not kept, 0 is stored and the next start counts from zero.
			out.writeLong(optionKeepTraffic ? totalBytes : 0L);
			out.writeInt(tagFlags);
			// The count lets loadSettings read a record with another number of names.
			out.writeInt(tagNames.length);
			for (int i = 0; i < tagNames.length; i++) {
				out.writeUTF(tagNames[i]);
			}
			writeRecord(SETTINGS_RECORD, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	// After each start-up step: once the browser screen is up the settings are written, so the next
	// start is a resumed one. Safe after closeStore (the store reopens).
	public static synchronized void flushState() {
		AppState app = AppState.getInstance();
		if (app != null && app.getTabScreen() != null)
			writeSettings();
	}

	// Writes what is unsaved and closes the stores (destroyApp)
	public static synchronized void closeStore() {
		AppState app = AppState.getInstance();
		// A first start that never reached the browser leaves no saved state
		if (readRecord(SETTINGS_RECORD) != null || (app != null && app.getTabScreen() != null))
			writeSettings();
		saveFields(false);
		saveFields(true);
		closeStore(dataStore);
		closeStore(iconStore);
		// Both are nulled so the next readRecord, writeRecord or loadBytes opens them again.
		dataStore = null;
		iconStore = null;
	}

	// Closes a store if it is open
	public static void closeStore(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// Start-up, before the start page: the lists it shows
	public static void initResources() {
		getFieldList(false);
		getFieldList(true);
	}

	public static synchronized void releaseResources() {
		bookmarks = null;
		feeds = null;
	}

	// Leaving a list page: an inline editor over it is closed
	public static void clearPending() {
		AppState app = AppState.getInstance();
		if (app.editor != null && app.editor.currentSource != null)
			app.setActiveScreen(null);
	}

	// The rows of a list page were rebuilt: an editor of a removed field is closed
	public static void endEdit() {
		AppState app = AppState.getInstance();
		// A field whose parent is null was dropped from the rebuilt rows.
		if (app.editor != null && app.editor.currentSource != null && app.editor.currentSource.parent == null)
			app.setActiveScreen(null);
	}

	private static byte[] readRecord(int id) {
		try {
			openData();
			return dataStore.getRecord(id);
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeRecord(int id, byte[] data) {
		try {
			openData();
			// setRecord needs the record to exist; openData makes sure ids 1 to 3 do.
			dataStore.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
		}
	}

	// Opens the data store; a new one gets its three records, empty
	private static synchronized void openData() throws Exception {
		if (dataStore == null) {
			dataStore = RecordStore.openRecordStore(DATA_STORE, true);
			// A new store starts at id 1, so three empty records become ids 1, 2 and 3.
			while (dataStore.getNextRecordID() <= FEEDS_RECORD) {
				dataStore.addRecord(null, 0, 0);
			}
		}
	}

	// Fills order with the indices of the visited sites, ascending by sortMode
	public static void sortIndices(int[] order) {
		if (order == null)
			return;
		Vector items = EvdeNix.instance().getAutoUrl().items;
		int n = Math.min(order.length, items.size());
		// Every slot gets its own index; only the first n, those with an entry, are sorted.
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Insertion sort keeps equal entries in list order
		for (int i = 1; i < n; i++) {
			int index = order[i];
			int j = i - 1;
			// Strictly greater, so equal entries are never moved past each other.
			while (j >= 0 && compareEntries((FeedEntry)items.elementAt(order[j]), (FeedEntry)items.elementAt(index)) > 0) {
				order[j + 1] = order[j];
				j--;
			}
			order[j + 1] = index;
		}
	}

	private static int compareEntries(FeedEntry a, FeedEntry b) {
		switch (sortMode) {
		case 10:
			// A null title sorts as "", ahead of any other.
			return (a.title == null ? "" : a.title.toLowerCase()).compareTo(b.title == null ? "" : b.title.toLowerCase());
		case 11:
			return a.visits - b.visits;
		default:
			// Longs are compared, not subtracted, so the int result cannot overflow.
			return a.time < b.time ? -1 : a.time > b.time ? 1 : 0;
		}
	}

	// Pages

	// Title of each page type, an index of strings; 4 is the browser screen and 7 the bookmark editor
	private static final byte[] PAGE_TITLES = { 8, 9, 10, 11, 0, 19, 29, 0, 0, 18, 60 };

	public static BookmarkItem.BrowsePage createPage(byte type) {
		AppState app = AppState.getInstance();
		// type must be 0 to 10, an index of PAGE_TITLES.
		BookmarkItem.BrowsePage page = new BookmarkItem.BrowsePage((short)0, (short)0, (short)app.getWidth(),
			(short)app.getHeight(), strings[PAGE_TITLES[type]], type);
		page.rebuild();
		return page;
	}

	// Misc

	// Non-negative, for throw-away ids
	public static int randomInt() {
		// The shift clears the sign bit: results range from 0 to 2^31 - 1.
		return random.nextInt() >>> 1;
	}

	// Ids for fields made on the phone; each has its own upper 16 bits, above the server's
	public static synchronized int nextId() {
		lastId += 0x10000;
		return lastId;
	}

	// Half-second ticks
	public static int getTick() {
		// E.g. 1499 ms gives tick 2, 1500 ms gives 3.
		return (int)(System.currentTimeMillis() / 500L);
	}

	// Tooltip text for a focused bookmarks row
	public static String getTagHelp(String url) {
		if (url == null)
			return "";
		if (url.startsWith("tags:"))
			return strings[59];
		if (optionFullAddresses || isLocalUrl(url))
			return url;
		// Short form: the host only
		String host = url.substring(url.indexOf("//") + 2);
		int end = host.indexOf('/');
		return end > 0 ? host.substring(0, end) : host;
	}

	// Internal pages (msg://, auth://, bookmark:, ...) are not web addresses
	public static boolean isLocalUrl(String url) {
		return url == null || !(url.startsWith("http://") || url.startsWith("https://"));
	}

	// Address-line form: without "http://"
	public static String formatUrl(String url) {
		if (url == null)
			return "";
		return url.startsWith("http://") ? url.substring(7) : url;
	}

	// A host with a dot (or localhost), no spaces
	public static boolean isValidUrl(String s) {
		if (s == null || s.length() == 0 || s.indexOf(' ') != -1)
			return false;
		int start = s.indexOf("://");
		String host = start != -1 ? s.substring(start + 3) : s;
		int end = host.length();
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			if (c == '/' || c == ':' || c == '?' || c == '#') {
				end = i;
				break;
			}
		}
		host = host.substring(0, end);
		if (host.equals("localhost"))
			return true;
		return host.indexOf('.') > 0 && !host.endsWith(".") && host.indexOf("..") == -1;
	}
}
