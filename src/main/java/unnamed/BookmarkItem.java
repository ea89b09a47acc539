/*
 * Builds a set of full-screen pages and the list rows they hold: a start screen (type 0), a
 * bookmark list with tag filters (1), a feed-link page (2), a sorted visited list with day
 * separators (3), a settings form (5), a login form (6), a bookmark editor (7), an info screen (9)
 * and a tag-name editor (10). Each page runs rebuild, which makes a fresh Page, content box, menu
 * and header, then layoutRows, which clears everything below the header and appends the rows for
 * its type. User actions either change GraphicsUtil's shared lists and rebuild, or patch the
 * element chain in place and renumber each row's count so it keeps matching its backing list
 * index. BookmarkItem rows carry a url and that index. Tag pills animate when clicked and then
 * call their owner page's toggleTag. Deactivating a page saves its data when it is dirty.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import evdenix.AdaptiveList;
import evdenix.EvdeNix;

// List item that opens a link or an internal page; expandable items are the colored tag pills
public final class BookmarkItem extends CountedItem implements TimerListener {
	/**
	 * One class serves every page type; the type byte passed to the constructor selects the menu
	 * in setupMenus, the rows in layoutRows, the key and menu handling, and what saveSettings
	 * writes back.
	 */
	public static final class BrowsePage extends ObjectState implements TimerListener, ChoiceListener, Actions.Action {

		/**
		 * Starts the header clock: the first tick comes after 20 s and then one every 10 s, each
		 * calling timerCallback. A type 3 page keeps the auto-URL list as feedList, which
		 * layoutRows, onEntry and removeFeed read.
		 */
		public BrowsePage(short x, short y, short width, short height, String title, byte type) {
			super(x, y, width, height, type);
			this.title = title;
			this.clockTimer = new Timer();
			this.clockTimer.schedule(new CallbackTask(this, 0), 20000L, 10000L);
			if (this.type == 3) {
				this.feedList = EvdeNix.instance().getAutoUrl();
			}
		}

		// Page for creating (entryIndex -1) or editing a bookmark entry
		public BrowsePage(short x, short y, short width, short height, String title, int entryIndex, String name, String url) {
			// Editor pages are type 7, whatever the caller wanted.
			super(x, y, width, height, (byte)7);
			this.title = title;
			this.clockTimer = new Timer();
			this.clockTimer.schedule(new CallbackTask(this, 0), 20000L, 10000L);
			// Editing works on a copy, so the stored Field stays unchanged until
			// saveEntryRecord(true) replaces it at entryIndex.
			if (entryIndex != -1) {
				Field entry = (Field)GraphicsUtil.getFieldList(false).elementAt(entryIndex);
				this.editedEntry = new Field(entry.title, entry.url, entry.position, entry.flags);
			} else {
				this.editedEntry = new Field(name == null ? GraphicsUtil.strings[62] : name,
					url == null ? "www." : url, 0, 0);
			}
			// With -1, a later save inserts the entry at the top of the list instead of replacing
			// one.
			this.entryIndex = entryIndex;
		}

		/**
		 * Must be followed by layoutRows: it only creates the empty page, the menu and the header.
		 * Each caller (setSize, toggleTag, the sort and filter keys) runs rebuild, layoutRows and
		 * then renderView in that order.
		 */
		public final void rebuild() {
			// The row height is the font height plus 4, but never below 20. Example: a 14 px font
			// gives 20 and an 18 px font gives 22. It is stored as a byte.
			this.rowHeight = (byte)Math.max(AppState.getInstance().getFont(0).getHeight() + 4, 20);
			horizontalBar.shown = false;
			verticalBar.shown = false;
			// Soft-key bar; the codes given to setLabels (96 to 99) come back through onKey.
			// setupMenus may relabel it for the page type.
			progressBar = new PopupMenu();
			progressBar.setLabels(GraphicsUtil.strings[0], (byte)-127, "", (byte)-127, GraphicsUtil.strings[12], (byte)98);
			progressBar.listener = this;
			progressBar.setVisible(true);
			// A new Page on every rebuild drops the old selectable entries and the old selection,
			// so stale rows can never stay focusable.
			page = new Page(this);
			content = new Box(0, 0, getInnerWidth(), getInnerHeight());
			page.append(content);
			this.setupMenus();
			this.buildHeader(this.title);
		}

		/**
		 * Cancels the clock timer so no timerCallback reaches a disposed page.
		 */
		public final void dispose() {
			content = null;
			headerTitle = null;
			title = null;
			clockText = null;
			clockTimer.cancel();
			clockTimer = null;
			content = null;
			clockLabel = null;
			editedEntry = null;
			focusField = null;
			tagRow = null;
			feedList = null;
			order = null;
			feedIcon = null;
			super.dispose();
		}

		/**
		 * Builds the options menu for the page type. Each ListEntry code chosen here arrives in
		 * onRelease, and onEntry enables or disables the entries by position before the menu is
		 * shown.
		 */
		private void setupMenus() {
			MainMenu mainMenu = AppState.getInstance().mainMenu;
			switch (this.type) {
			case 0:
				progressBar.setLabels(GraphicsUtil.strings[0], (byte)-127, "", (byte)-127, GraphicsUtil.strings[2], (byte)99);
				break;
			case 1: //Bookmarks
				{
					menu = new MenuList(mainMenu, null);
					menu.addItem(new ListEntry(GraphicsUtil.strings[23], mainMenu, menu, 0));
					menu.addItem(new ListEntry(GraphicsUtil.strings[24], mainMenu, menu, 1));
					menu.addItem(new ListEntry(GraphicsUtil.strings[25], mainMenu, menu, 2));
					ListEntry moveItem = new ListEntry(GraphicsUtil.strings[26], mainMenu, menu, 3);
					menu.addItem(moveItem);
					// The move submenu sends codes 30 and 31, which onRelease turns into
					// moveItem(true) and moveItem(false).
					MenuList moveMenu = new MenuList(mainMenu, moveItem);
					moveMenu.addItem(new ListEntry(GraphicsUtil.strings[27], mainMenu, moveMenu, 30));
					moveMenu.addItem(new ListEntry(GraphicsUtil.strings[28], mainMenu, moveMenu, 31));
					moveItem.subMenu = moveMenu;
					menu.addItem(new ListEntry(GraphicsUtil.strings[29], mainMenu, menu, 4));
				}
				break;
			case 2:
				menu = new MenuList(mainMenu, null);
				menu.addItem(new ListEntry(GraphicsUtil.strings[31], mainMenu, menu, 0));
				menu.addItem(new ListEntry(GraphicsUtil.strings[32], mainMenu, menu, 4));
				break;
			case 3:
				{
					menu = new MenuList(mainMenu, null);
					ListEntry sortItem = new ListEntry(GraphicsUtil.strings[33], mainMenu, menu, 0);
					menu.addItem(sortItem);
					// The sort submenu codes 12, 11 and 10 are mapped in onRelease to onCommand
					// keys 52, 53 and 54, which pick the same sort modes.
					MenuList sortMenu = new MenuList(mainMenu, sortItem);
					sortMenu.addItem(new ListEntry(GraphicsUtil.strings[34], mainMenu, sortMenu, 12));
					sortMenu.addItem(new ListEntry(GraphicsUtil.strings[35], mainMenu, sortMenu, 11));
					sortMenu.addItem(new ListEntry(GraphicsUtil.strings[36], mainMenu, sortMenu, 10));
					sortItem.subMenu = sortMenu;
					menu.addItem(new ListEntry(GraphicsUtil.strings[24], mainMenu, menu, 1));
				}
				break;
			case 5: //Settings
				// Form pages get an empty menu with no parent; commitLayout still installs it as
				// the active menu.
				menu = new MenuList(null, null);
				progressBar.setLabels(GraphicsUtil.strings[1], (byte)98, "", (byte)-127, GraphicsUtil.strings[30], (byte)97);
				break;
			case 6:
				menu = new MenuList(null, null);
				progressBar.setLabels(GraphicsUtil.strings[1], (byte)98, "", (byte)-127, GraphicsUtil.strings[29], (byte)96);
				break;
			case 7: //Edit bookmark entry
				menu = new MenuList(null, null);
				progressBar.setLabels(GraphicsUtil.strings[1], (byte)98, "", (byte)-127, GraphicsUtil.strings[30], (byte)97);
				break;
			case 9:
				menu = new MenuList(mainMenu, null);
				menu.addItem(new ListEntry(GraphicsUtil.strings[21], mainMenu, menu, 10));
				menu.addItem(new ListEntry(GraphicsUtil.strings[22], mainMenu, menu, 11));
				break;
			case 10: //Tag management
				menu = new MenuList(mainMenu, null);
				menu.addItem(new ListEntry(GraphicsUtil.strings[139], mainMenu, menu, 0));
				menu.addItem(new ListEntry(GraphicsUtil.strings[138], mainMenu, menu, 1));
				menu.addItem(new ListEntry(GraphicsUtil.strings[1], mainMenu, menu, 2));
				progressBar.setLabels(GraphicsUtil.strings[0], (byte)-127, "", (byte)-127, GraphicsUtil.strings[30], (byte)97);
				break;
			default:
				break;
			}
		}

		// Background, title bar with clock and logo
		private void buildHeader(String text) {
			// Resets the layout cursor; every row appended later is placed relative to cursorY.
			this.cursorY = 0;
			short width = this.getInnerWidth();
			short height = this.getInnerHeight();
			Font font = AppState.getInstance().getFont(0);
			int textY = 4;
			// Moves the text down when the font's descent is more than a third of its height.
			// Example: height 18 with baseline 11 gives a descent of 7, which is over 6, so textY
			// = 7/2 + 2 = 5. Height 15 with baseline 11 keeps textY at 4.
			if (font.getHeight() - font.getBaselinePosition() > font.getHeight() / 3) {
				textY = (font.getHeight() - font.getBaselinePosition()) / 2 + 2;
			}
			// The background and title-bar rects must stay the first and second children:
			// commitLayout resizes exactly those two.
			this.content.append(new Rect(16645629, 0, 0, width, height));
			this.content.append(new Rect(3106172, 0, 0, width, this.rowHeight));
			// Characters 11 to 16 of Date.toString ("EEE MMM dd HH:mm:ss zzz yyyy") are the HH:mm
			// part; timerCallback cuts the same range.
			this.clockText = new Date().toString();
			this.clockText = this.clockText.substring(11, 16);
			this.clockLabel = new TextItem(width / 2 - font.stringWidth(this.clockText) / 2, textY,
				font.stringWidth(this.clockText), 16777215, 0, this.clockText);
			this.content.append(this.clockLabel);
			this.cursorY = (short)this.rowHeight;
			// A 3 px divider under the title bar; its url is null, so its constructor takes it out
			// of the selectable entries.
			this.content.append(new BookmarkItem(this.page, 1118481, 4473924, 0, this.cursorY, width, 3, null, -1));
			Image logo = null;
			try {
				logo = Image.createImage("/evdenix/res/dorsalfin_icon.png");
			} catch (Exception ex) {
			}
			// The logo is right-aligned by subtracting its width from the inner width.
			this.content.append(new ImageSprite(this.page, (short)(width - logo.getWidth()), (short)0, logo));
			this.cursorY += 3;
			this.headerTitle = new TextItem(5, (short)textY, font.stringWidth(text), 16777215, 1, text);
			this.content.append(this.headerTitle);
			// Rows start below the title bar, the 3 px divider and one spare row: 2 × rowHeight +
			// 3.
			this.cursorY += this.rowHeight;
		}

		/**
		 * A size change discards the whole layout and rebuilds it for the new inner width and
		 * height.
		 */
		public final void setSize(short w, short h) {
			super.setSize(w, h);
			this.rebuild();
			this.layoutRows();
		}

		/**
		 * Activating lays out the rows and moves the cursor to focusField, or else to the first
		 * element after the header title. Deactivating stops the clock, clears the active menu and
		 * writes pending changes before the base class switches state.
		 */
		public final void setActive(boolean active_) {
			if (active_) {
				this.layoutRows();
				// Form pages set focusField during layoutRows, so their cursor lands on the first
				// input. List pages fall back to the first row after the header.
				Rect field = (Rect)(this.focusField != null ? this.focusField :
					this.headerTitle.getNext() != null ? this.headerTitle.getNext() : null);

				if (field != null) {
					CursorController tm = AppState.getInstance().cursor;
					tm.setPosition(field.getX(), field.getY());
					tm.beginMove((byte)4);
				}
			} else {
				if (this.clockTimer != null) {
					this.clockTimer.cancel();
				}
				AppState.getInstance().mainMenu.setActiveMenu(null);
				// A dirty page is saved through saveSettings. An undirtied editor still copies its
				// field values into editedEntry without storing them.
				if (this.dirty) {
					this.saveSettings();
				} else if (this.type == 7) {
					this.saveEntryRecord(false);
				}
				GraphicsUtil.pendingEntry = null;
				GraphicsUtil.clearPending();
			}
			super.setActive(active_);
		}

		/**
		 * On the bookmark list, focusing a row shows its tag help for two seconds. Returning false
		 * lets the item's own focus handling run as well.
		 */
		public final boolean onEntryHover(boolean focused, BookmarkItem item) {
			if (this.type == 1 && focused) {
				AppState.getInstance().getTooltip().show(GraphicsUtil.getTagHelp(item.url), null, 2000, true, null);
			}

			return false;
		}

		/**
		 * Called by a tag pill when its raise or lower animation ends. Only tag pills on a type 1
		 * page are accepted; for anything else false is returned so the caller goes on with its
		 * own handling.
		 */
		public final boolean toggleTag(BookmarkItem viewer) {
			if (this.type != 1 || !viewer.expandable) {
				return false;
			}

			// A raised pill sets its bit in the filter mask and a lowered one clears it. Example:
			// mask 0b001 and a pill with tagIndex 2 raised gives 0b101.
			this.tagMask = viewer.expanded ? (this.tagMask | 1 << viewer.tagIndex) :
				this.tagMask & ~(1 << viewer.tagIndex);

			this.rebuild();
			this.layoutRows();
			this.renderView();

			return true;
		}

		/**
		 * Moves the cursor by dy and lets it snap to the nearest entry downward. With dy 0 it only
		 * re-snaps after rows were removed.
		 */
		private void scrollBy(short dy) {
			CursorController tm = super.canvas.cursor;
			tm.setPosition(tm.cursorX, (short)(tm.cursorY + dy));
			tm.tryDirectionalMove((byte)4);
		}

		/**
		 * Handles the soft-key codes set through setLabels: 97 saves, 98 leaves by refreshing the
		 * view, 99 opens the tab screen and 96 sends the login form.
		 */
		public final void onKey(byte key) {
			switch (key) {
			case 97://Menu
				this.saveSettings();
				break;
			case 98://Back
				super.canvas.refreshView();
				break;
			case 99:
				super.canvas.openPage(AppState.getInstance().getTabScreen(), true, false);
				break;
			case 96:
				this.submitAccount();
				break;
			default:
				super.onKey(key);
				break;
			}
		}

		/**
		 * The platform back key is turned into the same code 98 as the back soft key.
		 */
		public final boolean handleKey(int keyCode) {
			if (super.handleKey(keyCode)) {
				return true;
			}
			if (keyCode == AppState.KEY_BACK) {
				this.onKey((byte)98);
				return true;
			}
			return false;
		}

		/**
		 * Number-key shortcuts for list pages, listed to the user by getKeyHelp. It returns true
		 * when the key was used.
		 */
		public final boolean onCommand(int keyCode) {
			switch (this.type) {
			case 1: //Bookmarks
				switch (keyCode) {
				case 42: // *
					this.removeBookmark();
					return true;
				case 50: // 2
					this.moveItem(true);
					return true;
				case 51: // 3
					// Key 3 clears the tag filter so every bookmark is listed again.
					this.tagMask = 0;
					this.rebuild();
					this.layoutRows();
					this.renderView();
					return true;
				case 52: // 4
					{
						BookmarkItem entry = this.getFocusedItem();
						if (entry != null) {
							this.openEntry(entry.count);
						}
						return true;
					}
				case 54: // 6
					this.openEntry(-1);
					return true;
				case 56: // 8
					this.moveItem(false);
					return true;
				default:
					return false;
				}
			case 2:
				if (keyCode == 42) {
					this.onRelease(0);
					return true;
				}
				break;
			case 3:
				{
					boolean b = false;
					byte orig_smode_;
					// Keys 4, 5 and 6 pick sort modes 12, 11 and 10. Picking the mode that is
					// already active flips the direction instead. Example: mode 11 with key 5
					// toggles ascending; key 4 switches to 12 and re-sorts order.
					byte smode = orig_smode_ = GraphicsUtil.sortMode;
					switch (keyCode) {
					case 42:
						this.removeFeed();
						return true;
					case 52:
						smode = 12;
						b = true;
						break;
					case 53:
						smode = 11;
						b = true;
						break;
					case 54:
						smode = 10;
						b = true;
						break;
					default:
						break;
					}

					if (b) {
						if (orig_smode_ != smode) {
							GraphicsUtil.sortMode = smode;
							GraphicsUtil.sortIndices(this.order);
						} else {
							GraphicsUtil.ascending = !GraphicsUtil.ascending;
						}

						this.rebuild();
						this.layoutRows();
						this.renderView();
					}

					return b;
				}
			default:
				break;
			}

			return false;
		}

		/**
		 * The help text mirrors the shortcuts in onCommand for each page type.
		 */
		public final String getKeyHelp() {
			switch (this.type) {
			case 1:
				return " 2/8: " + GraphicsUtil.strings[88] + "\n 3: " + GraphicsUtil.strings[89]
					+ "\n 4: " + GraphicsUtil.strings[25] + "\n 6: " + GraphicsUtil.strings[90] + "\n *: "
					+ GraphicsUtil.strings[24] + "\n";
			case 2:
				return " *: " + GraphicsUtil.strings[31] + "\n";
			case 3:
				return " 4: " + GraphicsUtil.strings[82] + "\n 5: " + GraphicsUtil.strings[83]
					+ "\n 6: " + GraphicsUtil.strings[36] + "\n *: " + GraphicsUtil.strings[24] + "\n";
			default:
				return "";
			}
		}

		// Enables or disables the menu items before the menu is shown
		public final boolean onEntry(MenuList shown) {
			// Only this page's own top menu is adjusted; for submenus false is returned.
			if (shown != this.menu) {
				return false;
			}
			BookmarkItem entry = this.getFocusedItem();
			switch (this.type) {
			case 1:
				// Edit, delete and move need a focused bookmark row.
				shown.getItem(1).disabled = entry == null;
				shown.getItem(2).disabled = entry == null;
				shown.getItem(3).disabled = entry == null;
				return true;
			case 2:
				shown.getItem(0).disabled = entry == null;
				return true;
			case 3:
				shown.getItem(1).disabled = entry == null;
				// Sorting is disabled while the visited list is empty.
				shown.getItem(0).disabled = this.feedList.items.size() == 0;
				return true;
			case 10:
				{
					// In the tag editor, swapping needs exactly two checked tags and clearing
					// needs at least one.
					Vector array = this.collectCheckedFields();
					shown.getItem(0).disabled = array.size() != 2;
					shown.getItem(1).disabled = array.size() == 0;
					array.removeAllElements();
					return true;
				}
			default:
				return false;
			}
		}

		/**
		 * Handles menu choices using the codes given in setupMenus. It returns true when the code
		 * was used.
		 */
		public final boolean onRelease(int keyCode) {
			switch (this.type) {
			case 1:
				{
					switch (keyCode) {
					case 0:
						this.openEntry(-1);
						return true;
					case 1:
						this.removeBookmark();
						return true;
					case 2:
						{
							BookmarkItem entry = this.getFocusedItem();
							if (entry != null) {
								this.openEntry(entry.count);
							}
							return true;
						}
					case 4:
						BrowsePage.openCreateEntry();
						return true;
					case 30: //Move Up
						this.moveItem(true);
						return true;
					case 31: //Move Down
						this.moveItem(false);
						return true;
					default:
						return false;
					}
				}
			case 2:
				switch (keyCode) {
				case 0:
					{
						BookmarkItem entry = this.getFocusedItem();
						if (entry == null) {
							return true;
						}

						Vector vector = GraphicsUtil.getFieldList(true);
						// Candidates from the current page get count = saved size + their position
						// in feedLinks, so count - size finds them there. Example: 3 saved feeds
						// and count 5 means feedLinks entry 2. Saved feeds are removed by their
						// own index. A page opened through feed.cgi has no feedLinks; its row
						// itself is the candidate.
						if (BrowsePage.isNewItem(entry)) {
							TileLayer bar = AppState.getInstance().getTabScreen().page.feedLinks;
							vector.addElement(bar != null ? bar.getEntry(entry.count - vector.size())
								: new Field(entry.text, entry.url, 0, 0));
						} else {
							// A saved feed row's count is its index in the saved list.
							vector.removeElementAt(entry.count);
						}
						this.dirty = true;
						this.rebuild();
						this.layoutRows();
						this.renderView();

						return true;
					}
				case 4:
					BrowsePage.openCreateEntry();
					return true;
				default:
					return false;
				}
			case 3:
				switch (keyCode) {
				case 1:
					this.removeFeed();
					return true;
				case 10:
					this.onCommand(54);
					return true;
				case 11:
					this.onCommand(53);
					return true;
				case 12:
					this.onCommand(52);
					return true;
				default:
					return false;
				}
			case 9:
				switch (keyCode) {
				case 10:
					// Resets the traffic byte counter and lays out again so the info screen shows
					// zero.
					GraphicsUtil.totalBytes = 0L;
					this.rebuild();
					this.layoutRows();
					this.renderView();
					return true;
				case 11:
					{
						// Picks one of two strings at random and shows it padded in a one-second
						// tooltip.
						String sort = GraphicsUtil.randomInt() % 2 == 0 ?
							GraphicsUtil.strings[91] :
								GraphicsUtil.strings[92];
						String new_ = "\n      " +
							sort +
								"      \n\n";

						AppState.getInstance().getTooltip().show(new_, null, 1000, false, null);
					}

					return true;
				default:
					return false;
				}
			case 10: //Tag management
				{
					// The checked checkboxes are collected once for every code; the vector is
					// emptied before returning.
					Vector array = this.collectCheckedFields();
					int size = array.size();
					switch (keyCode) {
					case 0: //Swap the names of the two checked tags
						{
							if (size != 2) {
								return false;
							}
							Page.FormField ff1 = (Page.FormField)array.elementAt(0);
							Page.FormField ff2 = (Page.FormField)array.elementAt(1);
							// Both checkboxes are unchecked, so a second swap needs them checked
							// again.
							ff1.value = "0";
							ff2.value = "0";
							// In the tag editor each checkbox directly follows its name field, so
							// getPrevious gives that tag's name.
							Page.FormField name1 = (Page.FormField)ff1.getPrevious();
							Page.FormField name2 = (Page.FormField)ff2.getPrevious();
							if (name1 != null && name2 != null) {
								String val = name1.value;
								name1.value = name2.value;
								name2.value = val;
								this.renderView();
								break;
							}
							return false;
						}
					case 1: //Clear the names of the checked tags
						// Each checked tag gets an empty name and is unchecked. saveSettings later
						// drops that tag from every bookmark, because an empty name never maps to
						// a new position.
						for (int i = 0; i < size; ++i) {
							Page.FormField itemField = (Page.FormField)array.elementAt(i);
							itemField.value = "0";
							((Page.FormField)itemField.getPrevious()).value = "";
						}
						this.renderView();
						break;
					case 2: //Cancel
						// Leaves without saveSettings, so the tag names edited on this page are
						// not written.
						super.canvas.refreshView();
						break;
					default:
						break;
					}

					array.removeAllElements();
					return true;
				}
			default:
				break;
			}

			return false;
		}

		/**
		 * Redraws only the clock label, and only when the HH:mm text has changed since the last
		 * tick.
		 */
		public final void timerCallback(int type) {
			Date d = new Date();
			String text = d.toString();
			String nclock = text.substring(11, 16);
			if (!nclock.equals(this.clockText)) {
				this.clockLabel.text = nclock;
				this.renderArea(this.clockLabel.getX(), this.clockLabel.getY(),
					this.clockLabel.getWidth(), this.clockLabel.getHeight());
			}

			this.clockText = nclock;
		}

		/**
		 * Builds the info text: the current tab's title, url and size, the traffic total, the
		 * version and build id, and the free and total heap. Garbage collection runs first so the
		 * free-memory figure does not count unreachable objects.
		 */
		private static String buildDebugInfo() {
			Runtime.getRuntime().gc();
			String debugInfo = "";
			ObjectState av = AppState.getInstance().getTabScreen();

			debugInfo = debugInfo + GraphicsUtil.strings[61] + " ";
			debugInfo = debugInfo + ((av.page.title == null) ?
				GraphicsUtil.strings[63] : av.page.title);
			debugInfo = debugInfo + "\n" + GraphicsUtil.strings[93];
			debugInfo = debugInfo + ((av.page.url == null) ?
				GraphicsUtil.strings[94] : av.page.url);
			debugInfo = debugInfo + "\n" + GraphicsUtil.strings[95];
			debugInfo = debugInfo + ((av.page.size == -1) ?
				GraphicsUtil.strings[94] : av.page.size / 1024 +
					" KBytes");
			debugInfo = debugInfo + "\n\n" + GraphicsUtil.strings[96];
			// From 1024 KB up, the value is shown in MB with one decimal. Example: 1536 KB gives 1
			// MB and tenths = 512 × 10 / 1024 = 5, so "1.5 MBytes".
			long kbytes = GraphicsUtil.totalBytes / 1024L;
			if (kbytes >= 1024L) {
				long mbytes = kbytes / 1024L;
				long tenths = kbytes % 1024L * 10L / 1024L;
				debugInfo = debugInfo + mbytes + "." + tenths + " MBytes";
			} else {
				debugInfo = debugInfo + kbytes + " KBytes";
			}
			debugInfo = debugInfo + " (" + GraphicsUtil.totalBytes + " bytes)";
			debugInfo = debugInfo + "\n" + GraphicsUtil.strings[97] +
				EvdeNix.instance().m_version + " (" + GraphicsUtil.strings[98] +
					EvdeNix.instance().m_buildId + ")";
			debugInfo = debugInfo + "\n" + GraphicsUtil.strings[99] +
				Runtime.getRuntime().freeMemory() / 1024L + " KBytes" + GraphicsUtil.strings[100] +
				Runtime.getRuntime().totalMemory() / 1024L + " KBytes";

			return debugInfo;
		}

		/**
		 * Depends on the login form's order from layoutRows: name field, then password field, then
		 * the checkbox, all linked through getNext.
		 */
		private void submitAccount() {
			GraphicsUtil.loginName = this.focusField.value;
			GraphicsUtil.loginPassword = ((Page.FormField)this.focusField.getNext()).value;
			GraphicsUtil.saveLogin = ((Page.FormField)this.focusField.getNext().getNext()).value == "1";

			ServerRequest request = new ServerRequest((byte)0);

			request.sendLogin(false);
		}

		/**
		 * Opens a new type 6 page, the login form, on top of the current one.
		 */
		private static void openCreateEntry() {
			ObjectState att = GraphicsUtil.createPage((byte)6);
			att.rebuild();
			AppState.getInstance().openPage(att, true, false);
		}

		/**
		 * Code 100 stops network task 3; code 101 refreshes the view. The tooltip is hidden in
		 * both cases.
		 */
		public final void onSelect(byte key) {
			AppState.getInstance().getTooltip().hide();
			if (key == 100) {
				EvdeNix.instance().m_networkController.stopTask((byte)3);
				return;
			}
			if (key == 101) {
				AppState.getInstance().refreshView();
			}
		}

		/**
		 * Only the settings page refreshes the view on close.
		 */
		public final void onClose() {
			if (this.type == 5) {
				AppState.getInstance().refreshView();
			}
		}

		/**
		 * Removes the focused bookmark from the list and from the screen without a full rebuild.
		 * The row's count must be its index in the bookmark list, which layoutRows sets.
		 */
		private boolean removeBookmark() {
			BookmarkItem entry = this.getFocusedItem();
			if (entry == null)
				return false;

			this.dirty = true;

			Vector vector = GraphicsUtil.getFieldList(false);
			vector.elementAt(entry.count);
			vector.removeElementAt(entry.count);

			this.page.deselectEntry();

			// Also remove the expanded tag items that follow the entry
			Element residual = entry.getNext();
			Element previous = entry;

			// Detaches the entry and then each tag pill that follows it. The loop stops at the
			// first element that is not a pill, leaving residual on the next row.
			while (true) {
				previous.detach();
				if (residual == null || (residual.getFlags() & 0x800) != 0x800
						|| !((BookmarkItem)residual).expandable) {
					break;
				}
				Element current = residual;
				residual = residual.getNext();
				previous = current;
			}

			this.page.removeEntry(entry);

			// Moves every later element flagged 0x100 up by one row to close the gap.
			for (; residual != null; residual = residual.getNext()) {
				if ((residual.getFlags() & 0x100) == 0x100)
					((Rect)residual).setY(((Rect)residual).getY() - this.rowHeight);
			}

			// Renumbers rows whose index was above the removed one. Example: removing count 2
			// turns counts 3 and 4 into 2 and 3. Rows without a url had the 0x20 flag cleared in
			// their constructor, so this test skips them.
			for (residual = this.content.getFirstChild(); residual != null; residual = residual.getNext()) {
				if ((residual.getFlags() & 0x20) == 0x20
					&& ((BookmarkItem)residual).count > entry.count) {
					((BookmarkItem)residual).count--;
				}
			}

			// Re-snaps the cursor, because the row it sat on is gone.
			this.scrollBy((short)0);
			this.renderView();

			return true;
		}

		// Swaps the focused entry (and its tag items) with its neighbour above or below
		private boolean moveItem(boolean up) {
			BookmarkItem focused = this.getFocusedItem();
			if (focused == null) {
				return false;
			}
			// After the swap below, upper is always the row that moves up and lower the one that
			// moves down. Moving up, the focused row is upper and its previous row is lower.
			// Moving down, the next row is upper and the focused row is lower.
			BookmarkItem upper = focused;
			BookmarkItem lower = BrowsePage.findSibling(focused, !up);
			if (lower == null) {
				return false;
			}
			if (!up) {
				upper = lower;
				lower = focused;
			}
			this.dirty = true;
			this.page.deselectEntry();
			BookmarkItem lastTag = null;
			Element next;
			// Finds the last tag pill following upper, because the pills have to move with their
			// row.
			for (Element item = upper; (next = item.getNext()) != null && (next.getFlags() & 0x800) == 0x800
					&& ((BookmarkItem)next).expandable; item = next) {
				lastTag = (BookmarkItem)next;
			}
			if (lastTag != null) {
				BookmarkItem before = lower;
				BookmarkItem previous;
				// Walks backward from the last pill, moving each one before lower and up one row.
				// When it reaches upper (not expandable), upper is moved in front of its pills, so
				// the block stays in order.
				for (; lastTag.expandable; lastTag = previous) {
					previous = (BookmarkItem)lastTag.getPrevious();
					lastTag.setY(lastTag.getY() - this.rowHeight);
					lastTag.detach();
					this.content.insertBefore(lastTag, before);
					before = lastTag;
					if (!previous.expandable) {
						previous.detach();
						this.content.insertBefore(previous, lastTag);
					}
				}
			} else {
				upper.detach();
				this.content.insertBefore(upper, lower);
			}
			// Upper takes lower's old place and lower moves down one row; lower's pills follow
			// lower in the chain and move down with it.
			upper.setY(upper.getY() - this.rowHeight);
			lower.setY(lower.getY() + this.rowHeight);
			for (Element item = lower; (next = item.getNext()) != null && (next.getFlags() & 0x800) == 0x800
					&& ((BookmarkItem)next).expandable; item = next) {
				((Rect)next).setY(((Rect)next).getY() + this.rowHeight);
			}
			// from is the focused row's list index and to is its neighbour's index. Hidden,
			// filtered rows may lie between, so the indices can differ by more than one.
			int from = upper.count;
			int to = lower.count;
			if (!up) {
				from = lower.count;
				to = upper.count;
			}
			Vector vector = GraphicsUtil.getFieldList(false);
			Object moved = vector.elementAt(from);
			vector.removeElementAt(from);
			vector.insertElementAt(moved, to);
			// Each item's count keeps matching its index in the field list: the moved item gets to,
			// the items between from and to (hidden ones may lie between) shift by one.
			for (next = this.content.getFirstChild(); next != null; next = next.getNext()) {
				if ((next.getFlags() & 0x20) == 0x20) {
					BookmarkItem item = (BookmarkItem)next;
					if (item == focused)
						item.count = to;
					else if (Math.min(from, to) <= item.count && item.count <= Math.max(from, to))
						item.count += from < to ? -1 : 1;
				}
			}
			// The cursor follows the moved row, and only the two bands around both rows, with a 10
			// px margin, are redrawn.
			this.scrollBy((short)(up ? -this.rowHeight : this.rowHeight));
			this.renderArea(0, upper.getY() - 10, this.getInnerWidth(), upper.getHeight() + 20);
			this.renderArea(0, lower.getY() - 10, this.getInnerWidth(), lower.getHeight() + 20);
			return true;
		}

		/**
		 * Returns the nearest row in the given direction, skipping tag pills. It returns null when
		 * there is nothing there or the neighbour is not a BookmarkItem (flag 0x800).
		 */
		private static BookmarkItem findSibling(BookmarkItem item, boolean forward) {
			Element sibling;
			for (sibling = forward ? item.getNext() : item.getPrevious(); sibling != null
					&& (sibling.getFlags() & 0x800) == 0x800 && ((BookmarkItem)sibling).expandable; sibling = forward
					? sibling.getNext() : sibling.getPrevious()) {
				// skip expanded tag items
			}
			if (sibling != null) {
				return (BookmarkItem)((sibling.getFlags() & 0x800) == 0x800 ? sibling : null);
			}
			return null;
		}

		/**
		 * Opens a type 7 editor: -1 creates a new bookmark, any other value edits that index. The
		 * title string is chosen to match.
		 */
		private void openEntry(int index) {
			short width = this.width;
			short height = this.height;
			String title = index == -1 ? GraphicsUtil.strings[17] : GraphicsUtil.strings[58];
			BrowsePage editor = new BrowsePage((short)0, (short)0, width, height, title, index, null, null);
			editor.rebuild();
			AppState.getInstance().openPage(editor, true, false);
		}

		/**
		 * Clears the rows below the header (through prepareItems), appends the rows for the page
		 * type starting at cursorY, then calls commitLayout, which sets the content size from the
		 * final cursorY.
		 */
		private void layoutRows() {
			this.prepareItems();
			short width = this.getInnerWidth();
			short height = this.getInnerHeight();
			switch (this.type) {
			case 0:
				{
					Font font = AppState.getInstance().getFont(1);
					font.getHeight();
					int baseline = font.getBaselinePosition();
					// The first row is the form control for the selected search choice, filled
					// with that choice's label and url.
					this.content.append(new Page.FormField(this.page, 20, this.cursorY - baseline, width - 40, this.rowHeight, (byte)13,
						GraphicsUtil.choices[GraphicsUtil.selectedChoice] + " " + GraphicsUtil.strings[20],
						GraphicsUtil.choiceUrls[GraphicsUtil.selectedChoice]));
					this.cursorY += this.rowHeight + 5;
					String bookmarksLabel = GraphicsUtil.strings[9];
					Image icon = null;
					try {
						icon = Image.createImage("/evdenix/res/separator_icon.png");
					} catch (Exception ex) {
					}
					BookmarkItem bookmarksLink = new BookmarkItem(this.page, 10, this.cursorY + 2, 0, 1, bookmarksLabel,
						"bookmark:", null, GraphicsUtil.randomInt());
					bookmarksLink.setIcon(icon);
					this.content.append(bookmarksLink);
					this.cursorY += this.rowHeight + 4;
					Vector topBookmarks = EvdeNix.instance().getTopBookmarks();
					// At most five top bookmarks are listed, each with its stored icon bytes.
					for (int i = 0; i < topBookmarks.size() && i < 5; i++) {
						Field entry = (Field)topBookmarks.elementAt(i);
						this.content.append(new BookmarkItem(this.page, 20, this.cursorY, 8388608, 0, entry.title, entry.url,
							GraphicsUtil.loadBytes(entry.position), GraphicsUtil.randomInt()));
						this.cursorY += this.rowHeight;
					}
					String visitedLabel = GraphicsUtil.strings[75];
					font.stringWidth(visitedLabel);
					BookmarkItem visitedLink = new BookmarkItem(this.page, 10, this.cursorY + 2, 0, 1, visitedLabel,
						"visited:", null, GraphicsUtil.randomInt());
					visitedLink.setIcon(icon);
					this.content.append(visitedLink);
					this.cursorY += this.rowHeight + 4;
					TabbedPageScreen tabs = AppState.getInstance().getTabScreen();
					// The history link is added only when the first two tabs together hold at
					// least one item; its label shows that total.
					int count = tabs.tabs[0].items.size() + tabs.tabs[1].items.size();
					if (count > 0) {
						String entryName;
						if (AppState.getInstance().sortKind == -1) {
							entryName = GraphicsUtil.strings[142];
						} else {
							entryName = GraphicsUtil.strings[5];
						}
						String historyLabel = "[" + entryName + ": " + count + " " + GraphicsUtil.strings[143] + "]";
						BookmarkItem historyLink = new BookmarkItem(this.page, 20, this.cursorY, 128, 1, historyLabel,
							"history:", null, GraphicsUtil.randomInt());
						historyLink.setIcon(null);
						this.content.append(historyLink);
						this.cursorY += this.rowHeight;
					}
					AdaptiveList fl = EvdeNix.instance().getAutoUrl();
					// Auto-URL rows fill the rest of the screen plus one, but at least 3 and never
					// more than the list holds. Example: inner height 320, cursorY 200 and
					// rowHeight 20 give 120/20 + 1 = 7.
					int max = (byte)Math.max((height - this.cursorY) / this.rowHeight + 1, 3);
					if (fl.items.size() > 0) {
						max = Math.min(max, fl.items.size());
						this.order = new int[fl.items.size()];
						GraphicsUtil.sortIndices(this.order);
						for (int i = 0; i < max; i++) {
							FeedEntry entry = (FeedEntry)fl.items.elementAt(
								this.order[GraphicsUtil.ascending ? i : this.order.length - i - 1]);
							this.content.append(new BookmarkItem(this.page, 20, this.cursorY, 8388608, 0, entry.title,
								"http://" + entry.address(), GraphicsUtil.loadBytes(entry.iconId),
								GraphicsUtil.randomInt()));
							this.cursorY += this.rowHeight;
						}
					}
					// Trims the trailing row gap: by only half a row when the forced minimum of 3
					// rows overflows the screen, otherwise by a full row.
					if (max == 3 && this.cursorY - this.rowHeight > height) {
						this.cursorY -= this.rowHeight / 2;
					} else {
						this.cursorY -= this.rowHeight;
					}
					this.order = null;
					break;
				}
			case 1: //Bookmarks
			case 2:
				{
					Font dfont = AppState.getInstance().getFont(0);
					// The bookmark list reads the bookmark fields and the type 2 page reads the
					// saved feed fields.
					Vector fl = GraphicsUtil.getFieldList(this.type == 2);
					if (fl.size() == 0) {
						this.content.append(new TextItem(10, this.cursorY, 0, 0, GraphicsUtil.strings[74]));
						this.cursorY += this.rowHeight;
						break;
					}
					String tabName = GraphicsUtil.strings[60] + ": ";
					int width_ = dfont.stringWidth(tabName);
					// The pills are built with width tagHeight and height textHeight, spaced 2 ×
					// tagHeight apart. Example: a 16 px font gives 8 px tall pills, 4 px wide,
					// every 8 px.
					int textHeight = dfont.getHeight() / 2;
					int tagHeight = textHeight / 2;

					if (this.type == 1) {
						BookmarkItem tagsItem = new BookmarkItem(this.page, 10, this.cursorY, 128, 0,
							tabName, "tags:", null, GraphicsUtil.randomInt());
						// tagIndex 1 keeps this header row out of getFocusedItem, so it cannot be
						// edited, moved or deleted.
						tagsItem.tagIndex = 1;
						tagsItem.setIcon(null);
						this.content.append(tagsItem);

						int offset = 0;
						for (int i = 0; i < GraphicsUtil.tagNames.length; ++i) {
							String itemTitle = GraphicsUtil.tagNames[i];

							if (itemTitle.length() > 0) {
								BookmarkItem atEntry = new BookmarkItem(this.page, GraphicsUtil.tagColors[i],
									GraphicsUtil.tagSteps[i], 10 + width_ + offset * 2 * tagHeight + 5,
										this.cursorY - dfont.getBaselinePosition() + dfont.getHeight() / 2 - textHeight / 2,
											tagHeight, textHeight, itemTitle, i);

								atEntry.owner = this;
								// Pills for tags in the active filter are drawn raised: 10 px
								// higher and 10 px taller.
								if ((this.tagMask >> i & 1) == 1) {
									atEntry.expanded = true;
									atEntry.setY(atEntry.getY() - 10);
									atEntry.setHeight(atEntry.getHeight() + 10);
								}

								this.content.append(atEntry);
								++offset;
							}
						}

						this.content.append(new Rect(1118481, 0, this.cursorY + 10, width, 2));
						this.cursorY += this.rowHeight + 10;
					}

					for (int i = 0; i < fl.size(); ++i) {
						Field entry = (Field)fl.elementAt(i);

						// A bookmark is listed only if it has every tag in the filter. Example:
						// mask 0b101 keeps flags 0b111 and hides 0b001; mask 0 lists everything.
						if ((entry.flags & this.tagMask) == this.tagMask) {
							// The title is shortened to leave 12 px for each of its tags plus a 35
							// px margin.
							String name = GraphicsUtil.truncateText(entry.title, dfont,
								(short)(width - entry.countFlags() * 12 - 35));

							BookmarkItem atEntry = new BookmarkItem(this.page, 10, this.cursorY, 8388608, 16, name,
								entry.url, GraphicsUtil.loadBytes(entry.position), i);

							int offset = atEntry.getX() + atEntry.getWidth() + 10;

							this.content.append(atEntry);
							atEntry.owner = this;

							if (this.type == 1) {
								int tagOffset = 0;

								for (int j = 0; j < GraphicsUtil.tagNames.length && entry.flags != 0; ++j) {
									if ((entry.flags >> j & 1) == 1) {
										BookmarkItem tag = new BookmarkItem(this.page, GraphicsUtil.tagColors[j],
											GraphicsUtil.tagSteps[j], offset + tagOffset * 2 * tagHeight,
												this.cursorY - dfont.getBaselinePosition() + dfont.getHeight() / 2 - textHeight / 2,
													tagHeight, textHeight, GraphicsUtil.tagNames[j], j);

										tag.owner = this;
										if ((this.tagMask >> j & 1) == 1) {
											tag.expanded = true;
											tag.setY(tag.getY() - 10);
											tag.setHeight(tag.getHeight() + 10);
										}

										this.content.append(tag);
										++tagOffset;
									}
								}
							} else {
								atEntry.setIcon(this.feedIcon);
							}

							this.cursorY += this.rowHeight;
						}
					}
					break;
				}
			case 3:
				{
					// Builds the sort order for the visited list. With an empty list, a message is
					// shown and the layout committed early.
					this.order = null;
					if (this.feedList.items.size() > 0) {
						this.order = new int[this.feedList.items.size()];
						GraphicsUtil.sortIndices(this.order);
					}

					if (this.order == null) {
						this.content.append(new TextItem(30, 55, 0, 16, GraphicsUtil.strings[77]));
						this.commitLayout();
						return;
					}

					Date date = new Date();
					Calendar today = Calendar.getInstance();
					today.setTime(date);
					long timeS = date.getTime();
					Calendar entry_calendar = Calendar.getInstance();
					byte sort_mode_ = GraphicsUtil.sortMode;
					// previous_row holds the last day group shown. It starts at 8 when ascending
					// (above any group) and at -1 when descending (below any group), so the first
					// entry always gets a label.
					byte previous_row = (byte)(GraphicsUtil.ascending ? 8 : -1);
					// Outside time sort there are no separators, so the list starts lower instead.
					this.cursorY += sort_mode_ == 12 ? 0 : this.rowHeight - 3;

					for (int i = 0; i < this.feedList.items.size(); ++i) {
						int index = this.order[GraphicsUtil.ascending ? i : this.order.length - i - 1];
						FeedEntry entry_ = (FeedEntry)this.feedList.items.elementAt(index);

						// When sorted by time, insert a separator for each day group
						if (sort_mode_ == 12) {
							Font f = AppState.getInstance().getFont(1);
							f.getHeight();
							f.getBaselinePosition();
							String label_ = null;
							long age = timeS - entry_.time;
							entry_calendar.setTime(new Date(entry_.time));

							int dow = entry_calendar.get(Calendar.DAY_OF_WEEK);
							int todayWeekday = today.get(Calendar.DAY_OF_WEEK);
							int daysAgo;

							// daysAgo is 0 for an entry under a day old on today's weekday.
							// Otherwise it is the first j from 1 to 6 where the entry is younger
							// than j+1 days and its weekday plus j lands on today's; failing that
							// it is 7.
							if (age >= 86400000L || dow != todayWeekday) { //Not today
								daysAgo = 7;

								for (int j = 1; j < 7; ++j) {
									// Calendar weekdays run from 1 to 7, so the sum wraps.
									// Example: dow 6 with j 3 gives (8 % 7) + 1 = 2.
									if (age < (j + 1) * 86400000
											&& (dow + j - 1) % 7 + 1 == todayWeekday) {
										daysAgo = j;
										break;
									}
								}
							} else {
								daysAgo = 0;
							}

							// A separator is added only when the group changes in the direction of
							// travel: descending expects daysAgo to rise and ascending expects it
							// to fall.
							if (daysAgo == 0 && (!GraphicsUtil.ascending && previous_row == -1
									|| GraphicsUtil.ascending && previous_row > 0)) {
								label_ = GraphicsUtil.strings[78];
								previous_row = 0;
							} else if (daysAgo == 1 && (!GraphicsUtil.ascending && previous_row < 1
									|| GraphicsUtil.ascending && previous_row > 1)) {
								// Every separator after the first gets an extra third of a row of
								// space above it.
								this.cursorY += previous_row != -1 && previous_row != 8 ? this.rowHeight / 3 : 0;
								label_ = GraphicsUtil.strings[79];
								previous_row = 1;
							} else if (daysAgo > 1 && (!GraphicsUtil.ascending && previous_row < daysAgo
									|| GraphicsUtil.ascending && previous_row > daysAgo)) {
								this.cursorY += previous_row != -1 && previous_row != 8 ? this.rowHeight / 3 : 0;
								label_ = daysAgo == 7 ? GraphicsUtil.strings[80] :
									daysAgo + GraphicsUtil.strings[81];
								previous_row = (byte)daysAgo;
							}

							if (label_ != null) {
								f.stringWidth(label_);
								Image icon = null;
								try {
									icon = Image.createImage("/evdenix/res/separator_icon.png");
								} catch (Exception ex) {
								}

								BookmarkItem separator = new BookmarkItem(this.page, 10, this.cursorY, 0, 1, label_,
									null, null, GraphicsUtil.randomInt());
								separator.setIcon(icon);
								this.content.append(separator);
								this.cursorY += this.rowHeight + 3;
							}
						}

						// Each row's count is the entry's real index in feedList, not its sorted
						// position; removeFeed uses that index.
						BookmarkItem atEntry = new BookmarkItem(this.page, 20, this.cursorY, 8388608, 16,
							BrowsePage.feedTitle(entry_), "http://" + entry_.address(),
							GraphicsUtil.loadBytes(entry_.iconId), index);

						this.content.append(atEntry);
						this.cursorY += this.rowHeight;
					}

					String label_;

					// After the list is shown, a tooltip names the active sort mode.
					if (sort_mode_ == 10) {
						label_ = GraphicsUtil.strings[36];
					} else if (sort_mode_ == 11) {
						label_ = GraphicsUtil.strings[83];
					} else {
						label_ = GraphicsUtil.strings[82];
					}

					super.canvas.getTooltip().show(label_, null, 2000, true, null);
					break;
				}
			case 5: //Settings
				{
					// Settings rows alternate between a checkbox and its label, and the
					// search-choice control comes last. saveSettings walks them with
					// getNext().getNext() in exactly this order.
					this.focusField = new Page.FormField(this.page, 10, this.cursorY, 12, 12, (byte)3,
						GraphicsUtil.optionFeedAlerts ? "1" : "0", "");
					this.content.append(this.focusField);
					this.content.append(new TextItem(30, this.cursorY + 10, 0, 0, GraphicsUtil.strings[37]));
					this.cursorY += this.rowHeight;
					this.content.append(new Page.FormField(this.page, 10, this.cursorY, 12, 12, (byte)3,
						GraphicsUtil.optionInlineEditor ? "0" : "1", ""));
					this.content.append(new TextItem(30, this.cursorY + 10, 0, 0, GraphicsUtil.strings[38]));
					this.cursorY += this.rowHeight;
					this.content.append(new Page.FormField(this.page, 10, this.cursorY, 12, 12, (byte)3,
						GraphicsUtil.optionLargeText ? "1" : "0", ""));
					this.content.append(new TextItem(30, this.cursorY + 10, 0, 0, GraphicsUtil.strings[39]));
					this.cursorY += this.rowHeight;
					this.content.append(new Page.FormField(this.page, 10, this.cursorY, 12, 12, (byte)3,
						GraphicsUtil.optionFitWidth ? "1" : "0", ""));
					this.content.append(new TextItem(30, this.cursorY + 10, 0, 0, GraphicsUtil.strings[40]));
					this.cursorY += this.rowHeight;
					this.content.append(new Page.FormField(this.page, 10, this.cursorY, 12, 12, (byte)3,
						GraphicsUtil.optionFullAddresses ? "1" : "0", ""));
					this.content.append(new TextItem(30, this.cursorY + 10, 0, 0, GraphicsUtil.strings[41]));
					this.cursorY += this.rowHeight;
					this.content.append(new Page.FormField(this.page, 10, this.cursorY, 12, 12, (byte)3,
						GraphicsUtil.optionSiteIcons ? "1" : "0", ""));
					this.content.append(new TextItem(30, this.cursorY + 10, 0, 0, GraphicsUtil.strings[147]));
					this.cursorY += this.rowHeight;
					this.content.append(new Page.FormField(this.page, 10, this.cursorY, 12, 12, (byte)3,
						GraphicsUtil.optionKeepTraffic ? "1" : "0", ""));
					this.content.append(new TextItem(30, this.cursorY + 10, 0, 0, GraphicsUtil.strings[76]));
					this.cursorY += this.rowHeight + 5;

					Font font = AppState.getInstance().getFont(0);
					// The width of a fixed sample string sets the width of the choice control.
					int width_ = font.stringWidth("Google");
					Page.FormField control = new Page.FormField(this.page, 10, this.cursorY,
						width_ + this.rowHeight + 10, this.rowHeight, GraphicsUtil.choices);

					this.content.append(control);
					control.setSelectedIndex(GraphicsUtil.selectedChoice);

					this.content.append(new TextItem(width_ + this.rowHeight + 30, this.cursorY,
						font.stringWidth(GraphicsUtil.strings[42]), 0, 0, GraphicsUtil.strings[42]));

					this.cursorY += 2 * this.rowHeight;

					int clearWidth = font.stringWidth(GraphicsUtil.strings[43]);

					// A button row whose action string the form handling acts on.
					this.content.append(new Page.FormField(this.page, 10, this.cursorY, clearWidth + 10, this.rowHeight,
						(byte)14, GraphicsUtil.strings[43], "action:clear_private"));

					this.cursorY += this.rowHeight;
					break;
				}
			case 6:
				{
					// The login fields are name, password and checkbox, in the order submitAccount
					// reads them.
					this.focusField = new Page.FormField(this.page, 10, this.cursorY,
						(short)(width - 20), this.rowHeight, (byte)0, GraphicsUtil.loginName, null);
					this.content.append(this.focusField);
					this.cursorY += 10 + this.rowHeight;
					this.content.append(new Page.FormField(this.page, 10, this.cursorY,
						(short)(width - 20), this.rowHeight, (byte)1, GraphicsUtil.loginPassword, null));
					this.cursorY += 10 + this.rowHeight;
					this.content.append(new Page.FormField(this.page, 10, this.cursorY, 10, 10, (byte)3, "1", ""));
					this.content.append(new TextItem(30, (short)(this.cursorY + 10), 0, 0, GraphicsUtil.strings[66]));
					this.cursorY += 10 + this.rowHeight;

					this.content.append(new TextItem(10, this.cursorY, 0, 1, GraphicsUtil.strings[67]));
					this.cursorY += this.rowHeight;

					BookmarkItem link = new BookmarkItem(this.page, 10, this.cursorY, 8388608, 1,
						GraphicsUtil.strings[68], "http://www.browser.example/app/create", null, -1);

					link.setIcon(null);
					this.content.append(link);

					this.cursorY += this.rowHeight;
					this.content.append(new TextItem(10, this.cursorY, 0, 1,
						GraphicsUtil.strings[69] + " www.browser.example"));
					this.cursorY += this.rowHeight;
					break;
				}
			case 7: //Edit bookmark entry
				{
					this.focusField = new Page.FormField(this.page, 10, this.cursorY,
						(short)(width - 20), this.rowHeight, (byte)0, this.editedEntry.title, null);
					// Both editor fields report edits through validate on this page.
					this.focusField.action = this;
					this.content.append(this.focusField);
					this.cursorY += 10 + this.rowHeight;
					Page.FormField field = new Page.FormField(this.page, 10, this.cursorY,
						(short)(width - 20), this.rowHeight, (byte)15, this.editedEntry.url, null);
					field.action = this;

					this.content.append(field);
					this.cursorY += 10 + 2 * this.rowHeight;

					String tagsLabel = GraphicsUtil.strings[60] + ": ";
					// tagRow anchors the tag pills; layoutTags puts them right after it and
					// saveEntryRecord reads them from there.
					this.tagRow = new BookmarkItem(this.page, 10, this.cursorY, 128, 0, tagsLabel, "tags:", null, -1);

					this.tagRow.setIcon(null);
					this.content.append(this.tagRow);
					this.cursorY += this.rowHeight;
					this.layoutTags();
					break;
				}
			case 9:
				{
					Font font = AppState.getInstance().getFont(1);
					font.getHeight();

					// The info text is wrapped to the screen width before it is split into rows.
					Vector lineArray = GraphicsUtil.wrapText(BrowsePage.buildDebugInfo(), font,
						(short)(width - 20), true);

					for (int i = 0; i < lineArray.size(); ++i) {
						String theLine = (String)lineArray.elementAt(i);
						int idx = theLine.indexOf(":");
						int xoffset = 0;

						// Text up to the colon is shown as a label
						if (idx > -1) {
							// The part up to and including the first colon is drawn in a separate
							// style, and the rest is placed just after it.
							xoffset = font.stringWidth(theLine.substring(0, idx + 1));
							this.content.append(new TextItem(10, this.cursorY, 128, 1, theLine.substring(0, idx + 1)));

							theLine = theLine.substring(idx + 1);
						}

						this.content.append(new TextItem(10 + xoffset, this.cursorY, 0, 0, theLine));
						this.cursorY += this.rowHeight;
					}
					break;
				}
			case 10: // Tags
				{
					// Each tag slot gets a color swatch, a name field and a checkbox on one row;
					// the name field is narrowed to make room for the checkbox.
					short fieldWidth = (short)(width - 40 - this.rowHeight);
					for (int i = 0; i < GraphicsUtil.tagNames.length; ++i) {
						// The swatch is built with tagIndex -1, so it is not selectable.
						this.content.append(new BookmarkItem(this.page, GraphicsUtil.tagColors[i], GraphicsUtil.tagSteps[i],
							10, this.cursorY + this.rowHeight / 4, this.rowHeight / 4, this.rowHeight / 2, null, -1));

						Page.FormField field = new Page.FormField(this.page, 30, this.cursorY, fieldWidth, this.rowHeight,
							(byte)0, GraphicsUtil.tagNames[i], null);
						field.action = this;
						this.content.append(field);

						// focusField ends up as the first name field; collectCheckedFields,
						// validate and saveSettings start their walks there.
						if (this.focusField == null) {
							this.focusField = field;
						}

						this.content.append(new Page.FormField(this.page, width - 10 - this.rowHeight / 2,
							this.cursorY + this.rowHeight / 4, this.rowHeight / 2, this.rowHeight / 2, (byte)3, "0", ""));

						this.cursorY += 10 + this.rowHeight;
					}
					break;
				}
			default:
				break;
			}

			this.commitLayout();
		}

		/**
		 * Only mode 11 adds the visit count to the title; every other mode shows the plain title.
		 */
		private static String feedTitle(FeedEntry entry) {
			switch (GraphicsUtil.sortMode) {
			case 10:
				return entry.title;
			case 11:
				return entry.title + " - (" + entry.visits + ")";
			case 12:
				return entry.title;
			default:
				return entry.title;
			}
		}

		/**
		 * Finishes a layout: it sizes the page to its content, resets scrolling, installs the menu
		 * and keeps the cursor on the screen.
		 */
		private void commitLayout() {
			this.page.contentHeight = this.cursorY;
			this.page.contentWidth = this.content.width;
			// When rows overflow the box, the box grows to the content height and loses 4 px of
			// width. The background and title-bar rects are resized to match.
			if (this.cursorY > this.content.height) {
				this.content.setHeight(this.cursorY);
				this.page.contentWidth -= 4;
				this.content.setWidth(this.page.contentWidth);
				((Rect)this.content.getFirstChild()).setWidth(this.page.contentWidth);
				((Rect)this.content.getFirstChild()).setHeight(this.page.contentHeight);
				((Rect)this.content.getFirstChild().getNext()).setWidth(this.page.contentWidth);
			}
			this.page.title = this.title;
			this.getSkin().setOrigin(0, 0);
			this.setOffset((short)0, (short)0);
			AppState.getInstance().mainMenu.setActiveMenu(this.menu);
			this.relayout();
			// cursorY is set back to the first-row position for later incremental layouts.
			this.cursorY = (short)(2 * this.rowHeight + 2);
			CursorController cursor = AppState.getInstance().cursor;
			int maxX = this.toPage((int)this.getInnerWidth());
			int maxY = this.toPage((int)this.getInnerHeight());
			// A cursor left outside the visible area is wrapped back in with a modulo. Example:
			// maxX 240 and cursorX 300 give 60.
			if (cursor.cursorX > maxX || cursor.cursorY > maxY) {
				cursor.setPosition((short)(cursor.cursorX % maxX), (short)(cursor.cursorY % maxY));
			}
			cursor.beginMove((byte)4);
		}

		/**
		 * Removes the focused visited entry from feedList and from the screen. It also removes its
		 * index from order and lowers the larger indices. Example: order [2,0,1] without index 0
		 * becomes [1,0]. A one-element order becomes null.
		 */
		private void removeFeed() {
			BookmarkItem entry = this.getFocusedItem();
			if (entry != null) {
				this.dirty = true;
				this.feedList.items.removeElementAt(entry.count);
				int[] tmpOrder;

				if (this.order.length > 1) {
					tmpOrder = new int[this.order.length - 1];
					int j = 0;

					for (int i = 0; i < this.order.length; ++i) {
						if (this.order[i] != entry.count) {
							if (this.order[i] > entry.count)
								this.order[i]--;
							tmpOrder[j++] = this.order[i];
						}
					}
				} else {
					tmpOrder = null;
				}

				this.order = tmpOrder;
				this.page.deselectEntry();

				Element follower = entry.getNext();
				entry.detach();
				this.page.removeEntry(entry);

				for (; follower != null; follower = follower.getNext()) {
					if ((follower.getFlags() & 0x100) == 0x100)
						((Rect)follower).setY(((Rect)follower).getY() - this.rowHeight);
				}

				for (follower = this.content.getFirstChild(); follower != null; follower = follower.getNext()) {
					if ((follower.getFlags() & 0x20) == 0x20
						&& ((BookmarkItem)follower).count > entry.count) {
						((BookmarkItem)follower).count--;
					}
				}

				this.scrollBy((short)0);
				this.renderView();
			}
		}

		/**
		 * Returns the active entry only when it is a real list row: a BookmarkItem that is not a
		 * tag pill and has tagIndex -1. This excludes the tags header, whose tagIndex is 1.
		 */
		private BookmarkItem getFocusedItem() {
			Element entry = (Element)this.page.activeEntry;

			if (entry != null
				&& (entry.getFlags() & 0x800) == 0x800
					&& !((BookmarkItem)entry).expandable
						&& ((BookmarkItem)entry).tagIndex == -1) {
				return (BookmarkItem)entry;
			}

			return null;
		}

		// Removes everything below the title bar
		private void clearItems() {
			if (this.page != null) {
				this.page.deselectEntry();
			}
			// Everything after headerTitle is detached, and selectable elements (flag 0x20) are
			// also taken out of the page's entries, so none stay focusable.
			Element item = this.headerTitle.getNext();
			while (item != null) {
				Element next = item.getNext();
				item.detach();
				if ((item.getFlags() & 0x20) == 0x20) {
					this.page.removeEntry((SelectionHandler)item);
				}
				item = next;
			}
		}

		/**
		 * Lays out the editor's tag pills after tagRow, first removing the old pills up to the
		 * next form field (flag 0x40). A pill starts raised when editedEntry already has that tag.
		 */
		private void layoutTags() {
			Element itemField = this.tagRow.getNext();

			while (itemField != null && (itemField.getFlags() & 0x40) != 0x40) {
				Element link = itemField;
				itemField = itemField.getNext();

				if ((link.getFlags() & 0x20) == 0x20)
					this.page.removeEntry((SelectionHandler)link);
				link.detach();
			}

			Font font = AppState.getInstance().getFont(0);

			short x = (short)font.stringWidth(GraphicsUtil.strings[60] + ": ");
			boolean hasTags = false;
			BookmarkItem previous = this.tagRow;
			int textHeight = font.getHeight() / 2;
			int tagHeight = textHeight / 2;
			// The pills are centred vertically on half the font height, aligned with tagRow's
			// text.
			short y = (short)(this.tagRow.getY() + font.getHeight() / 2 - textHeight / 2);
			byte offset = 0;

			for (int i = 0; i < GraphicsUtil.tagNames.length; ++i) {
				String label_ = GraphicsUtil.tagNames[i];

				if (label_.length() > 0) {
					hasTags = true;
					BookmarkItem atEntry = new BookmarkItem(this.page, GraphicsUtil.tagColors[i], GraphicsUtil.tagSteps[i],
						10 + x + 5 + offset * 2 * tagHeight, y, tagHeight, textHeight, label_, i);

					if ((this.editedEntry.flags >> i & 1) == 1) {
						atEntry.expanded = true;
						atEntry.setY(atEntry.getY() - 10);
						atEntry.setHeight(atEntry.getHeight() + 10);
					}

					// Each pill goes after the previous one, so the pills follow tagRow in tag
					// order.
					this.content.insertAfter(atEntry, previous);
					previous = atEntry;
					offset++;
				}
			}

			// When no tag has a name, a hint text is shown where the pills would be.
			if (!hasTags) {
				this.content.insertAfter(new TextItem(10 + x + 4, this.tagRow.getY() + font.getBaselinePosition(),
					0, 1, GraphicsUtil.strings[70]), previous);
			}
		}

		/**
		 * Walks from focusField to the end and collects every checkbox field (type 3) whose value
		 * is "1".
		 */
		private Vector collectCheckedFields() {
			Element entry = this.focusField;
			Vector array = new Vector();

			for (; entry != null; entry = entry.getNext()) {
				if ((entry.getFlags() & 0x40) == 0x40
						&& ((Page.FormField)entry).type == 3 && ((Page.FormField)entry).value == "1") {
					array.addElement(entry);
				}
			}

			return array;
		}

		/**
		 * Returning false rejects the edit. In the tag editor a non-empty name equal to another
		 * name field's value is refused with a tooltip. In the editor an empty value only shows a
		 * warning and is still accepted.
		 */
		public final boolean validate(Page.FormField itemField, String value) {
			// Tag names must be unique
			if (this.type == 10 && itemField.type == 0 && value.length() > 0) {
				Element entry = this.focusField;

				while (entry != null) {
					if ((entry.getFlags() & 0x40) == 0x40 && ((Page.FormField)entry).type == 0) {
						String orig = ((Page.FormField)entry).value;
						if (itemField != entry && orig.equals(value)) {
							AppState.getInstance().getTooltip()
								.show(GraphicsUtil.strings[140], null, 2000, true, null);

							return false;
						}
					}
					entry = entry.getNext();
				}

				return true;
			}
			if (this.type == 7 && (value == null || value.length() == 0)) {
				AppState.getInstance().getTooltip()
					.show(GraphicsUtil.strings[148], null, 2000, true, null);
			}

			return true;
		}

		/**
		 * Writes the page's data back to GraphicsUtil. For list pages this means persisting the
		 * field lists; for forms, the values are read from the element chain in layout order.
		 */
		private void saveSettings() {
			switch (this.type) {
			case 1:
			case 2:
				GraphicsUtil.saveFields(this.type == 2);
				return;
			case 5: //Settings
				{
					boolean prevLargeText = GraphicsUtil.optionLargeText;
					Page.FormField itemField = this.focusField;
					// Each getNext().getNext() skips the label after a checkbox and reaches the
					// next checkbox.
					GraphicsUtil.optionFeedAlerts = itemField.value == "1";
					itemField = (Page.FormField)itemField.getNext().getNext();
					// Inverted on purpose to match layoutRows, which shows this box checked when
					// optionInlineEditor is false.
					GraphicsUtil.optionInlineEditor = itemField.value != "1";
					itemField = (Page.FormField)itemField.getNext().getNext();
					GraphicsUtil.optionLargeText = itemField.value == "1";
					itemField = (Page.FormField)itemField.getNext().getNext();
					GraphicsUtil.optionFitWidth = itemField.value == "1";
					itemField = (Page.FormField)itemField.getNext().getNext();
					GraphicsUtil.optionFullAddresses = itemField.value == "1";
					itemField = (Page.FormField)itemField.getNext().getNext();
					GraphicsUtil.optionSiteIcons = itemField.value == "1";
					itemField = (Page.FormField)itemField.getNext().getNext();
					GraphicsUtil.optionKeepTraffic = itemField.value == "1";
					itemField = (Page.FormField)itemField.getNext().getNext();
					GraphicsUtil.selectedChoice = (byte)itemField.selectedIndex;
					GraphicsUtil.applySettings();
					AppState av = AppState.getInstance();
					av.getTooltip().show(GraphicsUtil.strings[84], null, 1000, true, this);

					// A text size change triggers sizeChanged with the current size, which rebuilds
					// the displayed view.
					if (prevLargeText != GraphicsUtil.optionLargeText) {
						av.sizeChanged(av.getWidth(), av.getHeight());
					}
					return;
				}
			case 7: //Edit bookmark entry
				this.saveEntryRecord(true);
				return;
			case 10: //Tag management
				{
					// Collects the name fields in order, one slot per tag. A bit is set in
					// tagFlags for each non-empty name.
					int i = 0;
					int tagFlags = 0;
					String[] tagNames = new String[GraphicsUtil.tagColors.length];
					Element itemField = this.focusField;

					// Collect the new tag names
					while (itemField != null && i < GraphicsUtil.tagNames.length) {
						if ((itemField.getFlags() & 0x40) == 0x40 && ((Page.FormField)itemField).type == 0) {
							String tagName = ((Page.FormField)itemField).value;

							if (tagName.length() > 0)
								tagFlags |= 1 << i;
							tagNames[i++] = tagName;
						}
						itemField = itemField.getNext();
					}

					// Map each old tag to the position of its unchanged name
					int[] tagPorts = new int[GraphicsUtil.tagNames.length];

					// tagPorts[j] is the new position of old tag j: the first slot whose value is
					// the same String reference (==) as the old name, or -1. Example: after
					// swapping tags 0 and 1, tagPorts[0] = 1 and a bookmark with flags 0b01 gets
					// 0b10.
					for (int j = 0; j < GraphicsUtil.tagNames.length; ++j) {
						tagPorts[j] = -1;

						for (int k = 0; k < tagNames.length; ++k) {
							if (GraphicsUtil.tagNames[j] == tagNames[k] && tagNames[k].length() > 0) {
								tagPorts[j] = k;
								break;
							}
						}
					}

					// Remap the tags of every bookmark entry
					Vector fl = GraphicsUtil.getFieldList(false);
					boolean dirty = false;
					int itemSize = fl.size();
					// Each bookmark's tag bits are moved to their new positions, and bits whose
					// tag has no new position are dropped. The list is saved only if some entry
					// changed.
					for (int j = 0; j < itemSize; ++j) {
						Field entry = (Field)fl.elementAt(j);

						if (entry.flags != 0) {
							int tagMask = 0;
							for (int k = 0; k < GraphicsUtil.tagNames.length; ++k) {
								int val;
								if ((entry.flags >> k & 1) == 1 && (val = tagPorts[k]) != -1) {
									tagMask |= 1 << val;
								}
							}

							if (entry.flags != tagMask) {
								dirty = true;
								entry.flags = tagMask;
								fl.setElementAt(entry, j);
							}
						}
					}
					if (dirty)
						GraphicsUtil.saveFields(false);

					GraphicsUtil.tagFlags = tagFlags;
					GraphicsUtil.tagNames = null;
					GraphicsUtil.tagNames = tagNames;

					AppState.getInstance().refreshView();
					break;
				}
			default:
				break;
			}
		}

		/**
		 * Runs before each layoutRows pass: it clears the old rows and adds any rows that come
		 * before the main list for the page type.
		 */
		private void prepareItems() {
			this.clearItems();

			switch (this.type) {
			case 2:
				{
					try {
						if (this.feedIcon == null) {
							this.feedIcon = Image.createImage("/evdenix/res/feeds_icon.png");
						}
					} catch (Exception ex) {
					}

					Font font = AppState.getInstance().getFont(1);
					font.getHeight();
					font.getBaselinePosition();
					short width = this.getInnerWidth();
					ObjectState page = AppState.getInstance().getTabScreen();

					String subName = GraphicsUtil.truncateText(page.page.title, font,
						(short)(width - font.stringWidth(GraphicsUtil.strings[85]) - 40));

					String atname = GraphicsUtil.strings[85] + (subName.length() > 0 ? (" " + subName) : "");

					Image icon = null;
					try {
						icon = Image.createImage("/evdenix/res/separator_icon.png");
					} catch (Exception ex) {
					}
					BookmarkItem atEntry = new BookmarkItem(this.page, 10, this.cursorY + 2, 0, 1, atname,
						null, null, GraphicsUtil.randomInt());

					atEntry.setIcon(icon);
					this.content.append(atEntry);
					this.cursorY += this.rowHeight + 4;
					// Candidate rows are numbered from the size of the saved list, so isNewItem
					// can tell them apart from saved rows.
					int start = GraphicsUtil.getFieldList(true).size();
					TileLayer bar = page.page.feedLinks;

					if (bar != null) {
						// i counts skipped links as well, so count minus start stays the link's
						// index in feedLinks.
						for (int i = 0; i < bar.countFields(); ++i) {
							Field entry = bar.getEntry(i);
							if (!BrowsePage.hasUrl(entry.url)) {
								BookmarkItem feedItem = new BookmarkItem(this.page, 10, this.cursorY, 0, 0, entry.title,
									entry.url, GraphicsUtil.loadBytes(entry.position), start + i);
								feedItem.setIcon(this.feedIcon);
								this.content.append(feedItem);
								this.cursorY += this.rowHeight;
							}
						}
					} else if (page.page.url != null
						&& page.page.url.startsWith("http://browser.example:8080/pcgi-bin/feed.cgi?url=")) {
						String url = page.page.url.substring("http://browser.example:8080/pcgi-bin/feed.cgi?url=".length());

						// A page opened through the feed prefix offers its own address, minus the
						// prefix, as the only candidate.
						if (!BrowsePage.hasUrl(url)) {
							BookmarkItem feedItem = new BookmarkItem(this.page, 10, this.cursorY, 0, 0, page.page.title,
								url, null, start);
							feedItem.setIcon(this.feedIcon);
							this.content.append(feedItem);
							this.cursorY += this.rowHeight;
						}
					} else {
						this.content.append(new TextItem(10, this.cursorY, 0, 0, GraphicsUtil.strings[86]));
						this.cursorY += this.rowHeight;
					}

					atname = GraphicsUtil.strings[87];
					BookmarkItem endEntry = new BookmarkItem(this.page, 10, this.cursorY + 2, 0, 1, atname,
						null, null, GraphicsUtil.randomInt());

					endEntry.setIcon(icon);
					this.content.append(endEntry);
					this.cursorY += this.rowHeight + 4;
					break;
				}
			case 7:
				{
					// Takes the tag bits from the stored entry again on each layout; a new entry
					// starts with no tags.
					int tags = 0;
					if (this.entryIndex != -1) {
						tags = ((Field)GraphicsUtil.getFieldList(false).elementAt(this.entryIndex)).flags;
					}
					this.editedEntry.flags = tags;
					break;
				}
			default:
				break;
			}
			GraphicsUtil.endEdit();
		}

		/**
		 * Copies the editor's fields into editedEntry; the tag bits come from whichever pills are
		 * raised. With store false nothing else happens. With store true blank titles or urls are
		 * refused, and the entry is written and saved.
		 */
		private void saveEntryRecord(boolean store) {
			this.editedEntry.title = this.focusField.value;
			this.editedEntry.url = ((Page.FormField)this.focusField.getNext()).value;
			this.editedEntry.flags = 0;
			if (store && (this.editedEntry.title == null || this.editedEntry.title.length() == 0
					|| this.editedEntry.url == null || this.editedEntry.url.length() == 0)) {
				AppState.getInstance().getTooltip().show("Blank entry is not allowed!", null, 2000, true, null);
				return;
			}
			Element next;
			// Reads the pills that follow tagRow and stops at the first element that is not
			// selectable.
			for (Element tag = this.tagRow; (next = tag.getNext()) != null && (next.getFlags() & 0x20) == 0x20; tag = next) {
				if (((BookmarkItem)next).expanded) {
					this.editedEntry.flags |= 1 << ((BookmarkItem)next).tagIndex;
				}
			}
			if (store) {
				if (!this.editedEntry.url.startsWith("http://") && !this.editedEntry.url.startsWith("https://")) {
					this.editedEntry.url = "http://" + this.editedEntry.url;
				}
				Vector vector = GraphicsUtil.getFieldList(false);
				// New entries go to the top of the list; edited ones replace their old slot.
				if (this.entryIndex == -1) {
					vector.insertElementAt(this.editedEntry, 0);
				} else {
					vector.setElementAt(this.editedEntry, this.entryIndex);
				}
				GraphicsUtil.saveFields(false);
				// Leaving the editor copies its fields once more; the stored entry stays as saved.
				this.editedEntry = new Field(this.editedEntry.title, this.editedEntry.url, this.editedEntry.position, this.editedEntry.flags);
				AppState.getInstance().getTooltip().show(GraphicsUtil.strings[73], null, 1000, true, null);
				AppState.getInstance().refreshView();
			}
		}

		/**
		 * A feed row is new when its count is at or beyond the size of the saved list.
		 */
		private static boolean isNewItem(BookmarkItem entry) {
			if (entry.count >= GraphicsUtil.getFieldList(true).size())
				return true;
			return false;
		}

		/**
		 * Checks for an exact match of the url among the saved feeds.
		 */
		private static boolean hasUrl(String url) {
			Vector fl = GraphicsUtil.getFieldList(true);
			for (int i = 0; i < fl.size(); ++i) {
				Field entry = (Field)fl.elementAt(i);

				if (entry.url.compareTo(url) == 0)
					return true;
			}

			return false;
		}

		/**
		 * Box holding all rows; its first two children are the background and title-bar rects from
		 * buildHeader.
		 */
		public Box content;
		public Rect headerTitle = null;
		/**
		 * Set when a list changes; deactivating then calls saveSettings.
		 */
		public boolean dirty = false;
		public MenuList menu;
		public String title;
		private Timer clockTimer;
		private String clockText;
		private TextItem clockLabel;
		/**
		 * Bit i set means only bookmarks with tag i are listed; 0 lists all of them.
		 */
		private int tagMask = 0;
		/**
		 * Y position where layoutRows appends the next row.
		 */
		public short cursorY = 0;
		private Field editedEntry = null;
		/**
		 * Index of the edited bookmark, or -1 for a new one.
		 */
		private int entryIndex = -1;
		/**
		 * First input of a form page; walks over the form start from it.
		 */
		private Page.FormField focusField = null;
		private BookmarkItem tagRow;
		private AdaptiveList feedList;
		/**
		 * Sorted indices into the auto-URL list, filled by sortIndices; null when the list is
		 * empty.
		 */
		private int[] order = null;
		public Image feedIcon = null;
		/**
		 * Row height in pixels, set by rebuild.
		 */
		private byte rowHeight;
	}

	/**
	 * Builds a list row. count is the index of its entry in the backing list. Without icon bytes
	 * the blank-page icon is used. A null url makes the row non-selectable.
	 */
	public BookmarkItem(Page page, int xx, int yy, int color, int style, String label, String url, byte[] params, int index) {
		super(page);

		this.setup((short)xx, (short)yy, color, (short)style, label);
		this.url = url;
		this.count = index;
		Image ico;

		// The icon bytes are decoded into an image; setIcon then shifts the text right by the icon
		// width.
		if (params != null)
			ico = GraphicsUtil.decodeImage(params, 0, params.length, -1);
		else {
			ico = EvdeNix.instance().getBlankPageIcon();
		}

		if (ico != null) {
			this.setIcon(ico);
		}
		if (url == null) {
			// Taken out of the page's entries and its flags 48 cleared, so the cursor skips it and
			// the 0x20 tests elsewhere ignore it.
			page.removeEntry(this);
			this.removeFlags(48);
		}
		// Flag 0x800 marks every BookmarkItem; other code checks it before casting an element.
		this.addFlags(2048);
	}

	// Tag pill painted as a vertical color gradient
	public BookmarkItem(Page page, int color, int gradientStep, int xx, int yy, int width, int height, String label, int tagIndex) {
		super(page);
		this.setup((short)xx, (short)yy, color, (short)0, label);

		this.setX(xx);
		this.setY(yy);
		this.setHeight(height);
		this.setWidth(width);

		// The gradient step is added to the color on each pixel row in dispatch.
		this.gradientStep = gradientStep;
		this.tagIndex = (byte)tagIndex;
		// A pill's count is random because it has no list index.
		this.count = GraphicsUtil.randomInt();
		// The label is kept as url so onFocus can show it as a tooltip.
		this.url = label;
		this.expandable = true;

		// tagIndex -1 is used for the tag editor's color swatches, which are not selectable.
		if (this.tagIndex == -1) {
			page.removeEntry(this);
			this.removeFlags(48);
		}

		this.addFlags(2048);
	}

	/**
	 * Handles a click at (x, y). Tag pills toggle and animate. Other rows open their http address
	 * in the given tab or open internal pages for the "bookmark:", "visited:", "history:",
	 * "custom:" and "tags:" prefixes. It returns false only when the point is outside the row.
	 */
	public final boolean acceptsInput(int x, int y, boolean fire, int tab) {
		short yv = this.getY();

		if (GraphicsUtil.contains(
					this.getX(), yv,
					this.getWidth(), this.getHeight(), x, y)) {
			if (this.expandable) {
				this.expanded = !this.expanded;

				// A raised pill moves 10 px up and a lowered one 10 px down; timerCallback steps
				// toward animTarget every 20 ms. Any earlier animation is cancelled first.
				this.animTarget = (short)(!this.expanded ? yv + 10 : yv - 10);
				if (this.animTimer != null) {
					this.animTimer.cancel();
				}
				this.animTimer = new Timer();
				this.animTimer.scheduleAtFixedRate(new CallbackTask(this, 0), 0L, 20L);

				return true;
			}

			// Forward handling to the parent page which manages the tag state
			if (this.owner != null && this.owner.toggleTag(this)) {
				return true;
			}

			AppState av = AppState.getInstance();
			av.dismissMenu();
			av.hideCursor();
			ObjectState view = av.currentScreen;

			if (this.url.indexOf("http:") == 0) { //Navigate in page
				ServerRequest request = new ServerRequest((byte)0);
				request.tab = tab;
				String url_ = this.url;

				// On a type 2 screen the address is passed through the feed prefix.
				if (view.type == 2) {
					url_ = "http://browser.example:8080/pcgi-bin/feed.cgi?url=" + url_;
				}
				request.sendUrl(url_);
				view.page.deselectEntry();
			} else {
				BrowsePage page;

				if (this.url.indexOf("bookmark:") == 0) {
					page = (BrowsePage)GraphicsUtil.createPage((byte)1);
					av.openPage(page, true, false);
				} else if (this.url.indexOf("visited:") == 0) {
					page = (BrowsePage)GraphicsUtil.createPage((byte)3);
					av.openPage(page, true, false);
				} else if (this.url.indexOf("history:") == 0) {
					av.navigate(0);
					return true;
				} else if (this.url.indexOf("custom:") == 0) {
					if (this.owner != null) {
						return this.owner.toggleTag(this);
					}
					return true;
				} else if (this.url.indexOf("tags:") == 0) {
					page = (BrowsePage)GraphicsUtil.createPage((byte)10);
					// The last argument is true when the tag editor is opened from the bookmark
					// editor.
					av.openPage(page, true, view.type == 7);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Selectable means a normal row with an address; tag pills never are.
	 */
	public final boolean isActive() {
		return (!this.expandable && this.url != null);
	}

	/**
	 * The owner may take over; otherwise a pill shows its label as a tooltip, and normal rows use
	 * the base class behaviour.
	 */
	public final boolean onFocus() {
		if (this.owner != null && this.owner.onEntryHover(true, this)) {
			return true;
		}

		if (this.expandable) {
			if (this.url != null && this.url.length() > 0) {
				AppState.getInstance().getTooltip().show(this.url, null, 2000, true, null);
			}
			return true;
		}

		return super.onFocus();
	}

	public final boolean onBlur() {
		if (this.owner != null && this.owner.onEntryHover(false, this)) {
			return true;
		}

		return super.onBlur();
	}

	/**
	 * After the base record, reads a UTF url and then an int length; a positive length is followed
	 * by that many bytes, which go into data.
	 */
	public final void load(DataInputStream recordStream) throws EOFException, IOException {
		super.load(recordStream);
		int size;
		this.url = recordStream.readUTF();
		if ((size = recordStream.readInt()) > 0) {
			this.data = new byte[size];
			recordStream.read(this.data);
		}
	}

	/**
	 * Normal rows draw through the base class, with the icon 5 px left of x and centred
	 * vertically. Pills are filled white, then drawn one pixel row at a time with the gradient.
	 */
	public final void dispatch(ScaledGraphics g) {
		short x = this.getX();
		short y = this.getY();
		short w = this.getWidth();
		short h = this.getHeight();

		if (!this.expandable) {
			super.dispatch(g);

			if (this.icon != null) {
				g.drawImage(this.icon,
					x - this.icon.getWidth() - 5,
						y + (h / 2 - this.icon.getHeight() / 2), 0);
			}
		} else {
			int r = (this.color & 0x00FF0000) >> 16;
			int v = (this.color & 0x0000FF00) >> 8;
			int b = (this.color & 0x000000FF);
			// Color gradient step per line
			int r2 = (this.gradientStep & 0x00FF0000) >> 16;
			int v2 = (this.gradientStep & 0x0000FF00) >> 8;
			int b2 = (this.gradientStep & 0x000000FF);
			g.setColor(0xFFFFFF);

			g.fillRect(x, y, w, h);

			g.setRgb(r, v, b);

			// Each component grows by its step and is clamped to 0 to 255. Example: 0x3366CC with
			// step 0x101010 draws 0x3366CC, then 0x4376DC, and so on. Once a row reaches white the
			// loop stops, since the white fill already covers the rest.
			for (int i = y; i < y + h; ++i) {
				g.drawLine(x, i, x + w, i);
				r = Math.max(0, Math.min(255, r + r2));
				v = Math.max(0, Math.min(255, v + v2));
				b = Math.max(0, Math.min(255, b + b2));

				if (r == 255 && v == 255 && b == 255)
					return;
				g.setRgb(r, v, b);
			}
		}
	}

	public final void destroy() {
		super.text = null;
		this.data = null;
		this.icon = null;
		this.url = null;
		this.detach();
	}

	/**
	 * Text starts after the icon, which dispatch draws to the left of x. Adding or removing an icon
	 * shifts x by its width.
	 */
	public final void setIcon(Image img) {
		int vx = this.getX();

		if (this.icon != null && img == null) {
			vx -= this.icon.getWidth();
		} else if (this.icon == null && img != null) {
			vx += img.getWidth();
		}

		this.icon = img;
		this.setX(vx);
	}

	/**
	 * Each tick moves the pill 2 px and changes its height by 2 px. Example: expanding from y 50
	 * to target 40 takes five moves, and the sixth tick stops the timer and calls owner.toggleTag,
	 * which rebuilds the page with the new filter.
	 */
	public final void timerCallback(int ms) {
		if ((this.expanded && this.getY() <= this.animTarget) ||
				(!this.expanded && this.getY() >= this.animTarget)) {
			this.animTimer.cancel();
			this.animTimer = null;

			if (this.owner != null) {
				this.owner.toggleTag(this);
				return;
			}
			AppState.getInstance().currentScreen.renderArea(
				this.getX(), this.getY() - 5, this.getWidth() + 2, this.getHeight());
			return;
		}
		// When collapsing, the old area is redrawn before the move and the new one after, so the
		// part left uncovered is repainted.
		if (!this.expanded) {
			AppState.getInstance().currentScreen.renderArea(
				this.getX(), this.getY() - 5, this.getWidth() + 2, this.getHeight());
		}
		this.setY(this.getY() + (this.expanded ? -2 : 2));
		this.setHeight(this.getHeight() + (this.expanded ? 2 : -2));

		if (this.expanded) {
			AppState.getInstance().currentScreen.renderArea(
				this.getX(), this.getY(), this.getWidth() + 2, this.getHeight());
		}
	}

	/**
	 * Per-row color increment for the pill gradient. As -1 each component step is 255, so the
	 * second row is already white.
	 */
	public int gradientStep = -1;
	public String url;
	private byte[] data;
	private Image icon;
	/**
	 * Page notified of hover and tag changes; set only on rows built by BrowsePage.
	 */
	public BrowsePage owner = null;
	public boolean expandable = false;
	public boolean expanded = false;
	private Timer animTimer;
	/**
	 * Y where the pill animation stops.
	 */
	private short animTarget;
	/**
	 * Tag number of a pill; -1 for normal rows and swatches, 1 for the tags header row.
	 */
	public byte tagIndex = -1;
}
