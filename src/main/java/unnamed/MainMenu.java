/*
 * Owns the bottom command bar, a main menu with browse and info submenus, and a cursor-anchored
 * context menu, building each menu on its first openMenu. openMenu picks a menu, shows and focuses
 * it and pauses the cursor, and closeMenu undoes all three. While a menu is open, handleKey offers
 * keys to the menu first and then to the command bar. Entries carry numeric command ids that come
 * back through handleCommand, and updateMenuState disables or relabels entries to fit the current
 * screen before they are used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import evdenix.EvdeNix;

public final class MainMenu implements MenuListener, KeyHandler,
		KeyListener {
	private MenuList contextMenu;
	public MenuList mainMenu;
	/**
	 * activeMenu, when set, replaces mainMenu as the menu openMenu shows and positionMenu anchors.
	 */
	private MenuList infoMenu, browseMenu, activeMenu = null;
	private PopupMenu commandBar;
	/**
	 * Menu now open, or null after closeMenu; paint uses it without a null check, so it needs a
	 * menu to be set.
	 */
	private MenuList currentMenu = null;

	/**
	 * The command bar is visible from the start and reports button presses to onKey; the byte 2
	 * given with the third label is the value onKey closes on.
	 */
	public MainMenu() {
		commandBar = new PopupMenu();
		commandBar.setVisible(true);
		commandBar.listener = this;
		commandBar.setLabels(GraphicsUtil.strings[0], (byte) 1, "",
				(byte) -127, GraphicsUtil.strings[1], (byte) 2);
	}

	/**
	 * The last argument of each entry is the command id later passed to handleCommand: 0, 1, 2, 3
	 * and 5 on the main menu, 20 to 25 for browse, 30 to 34 for info. Ids 2 and 3 belong to the
	 * submenu parents and have no case in handleCommand.
	 */
	private void buildMainMenus() {
		ListEntry browseEntry;
		ListEntry infoEntry;

		// Main commands
		mainMenu = new MenuList(this, null);
		mainMenu.addItem(new ListEntry(GraphicsUtil.strings[3],
				this, mainMenu, 0));
		mainMenu.addItem(new ListEntry(GraphicsUtil.strings[104],
				this, mainMenu, 1));
		browseEntry = new ListEntry(GraphicsUtil.strings[4],
				this, mainMenu, 2);
		mainMenu.addItem(browseEntry);
		infoEntry = new ListEntry(GraphicsUtil.strings[6],
				this, mainMenu, 3);
		mainMenu.addItem(infoEntry);
		mainMenu.addItem(new ListEntry(GraphicsUtil.strings[7],
				this, mainMenu, 5));

		// Browse submenu
		browseMenu = new MenuList(this, browseEntry);
		browseMenu.addItem(new ListEntry(GraphicsUtil.strings[8],
				this, browseMenu, 20));
		browseMenu.addItem(new ListEntry(GraphicsUtil.strings[9],
				this, browseMenu, 21));
		browseMenu.addItem(new ListEntry(GraphicsUtil.strings[10],
				this, browseMenu, 22));
		browseMenu.addItem(new ListEntry(GraphicsUtil.strings[11],
				this, browseMenu, 23));
		browseMenu.addItem(new ListEntry(GraphicsUtil.strings[5],
				this, browseMenu, 24));
		browseMenu.addItem(new ListEntry("Help",
				this, browseMenu, 25));
		// The parent entry was already given to the submenu's constructor; this assignment links
		// it the other way.
		browseEntry.subMenu = browseMenu;

		// Info submenu
		infoMenu = new MenuList(this, infoEntry);
		infoMenu.addItem(new ListEntry(GraphicsUtil.strings[15],
				this, infoMenu, 30));
		infoMenu.addItem(new ListEntry(GraphicsUtil.strings[16],
				this, infoMenu, 31));
		infoMenu.addItem(new ListEntry(GraphicsUtil.strings[17],
				this, infoMenu, 32));
		infoMenu.addItem(new ListEntry(GraphicsUtil.strings[18],
				this, infoMenu, 33));
		infoMenu.addItem(new ListEntry(GraphicsUtil.strings[19],
				this, infoMenu, 34));
		infoEntry.subMenu = infoMenu;

		positionMenu(mainMenu);
	}

	/**
	 * Ids 100 to 104; updateMenuState rewrites the labels of the first two entries each time the
	 * menu is refreshed.
	 */
	private void buildContextMenu() {
		contextMenu = new MenuList(this, null);
		contextMenu.addItem(new ListEntry(
				GraphicsUtil.strings[48],
				this, contextMenu, 100));
		contextMenu.addItem(new ListEntry(
				GraphicsUtil.strings[105],
				this, contextMenu, 101));
		contextMenu.addItem(new ListEntry(
				GraphicsUtil.strings[106],
				this, contextMenu, 102));
		contextMenu.addItem(new ListEntry(
				GraphicsUtil.strings[107],
				this, contextMenu, 103));
		contextMenu.addItem(new ListEntry(
				GraphicsUtil.strings[144],
				this, contextMenu, 104));
	}

	/**
	 * The command bar buffer is cleared so it redraws at the new size, and the bottom menu is
	 * re-anchored to the new height; the context menu is placed only when openMenu runs.
	 */
	public final void onResize(int width, int height) {
		commandBar.clearBuffer();
		positionMenu(activeMenu != null ? activeMenu : mainMenu);
	}

	/**
	 * A non-null menu hides and unfocuses the main menu; null falls back to anchoring the main
	 * menu.
	 */
	public final void setActiveMenu(MenuList menu) {
		activeMenu = menu;
		if (activeMenu != null) {
			if (mainMenu != null) {
				mainMenu.setVisible(false);
				mainMenu.setFocused(false);
			}
		}
		positionMenu(activeMenu != null ? menu : mainMenu);
	}

	public final boolean openMenu(boolean useContext) {
		final AppState state = AppState.getInstance();
		final ObjectState screen = state.currentScreen;
		final CursorController cursor = state.cursor;
		if (useContext) {
			if (contextMenu == null)
				buildContextMenu();
			// Both axes go through toScreen. Right-half positions open the menu leftwards,
			// e.g. inner width 240, item width 100, x 200 gives 100. Negative results are clamped
			// to 0 below.
			int screenX = screen.toScreen(cursor.cursorX
					- screen.scrollX);
			int screenY = screen.toScreen(cursor.cursorY
					- screen.scrollY);
			int menuHeight = contextMenu.getContentHeight();
			// A left-half position whose menu would cross the right edge is pinned to it: inner
			// width 240, item width 150, x 100 gives 90.
			if (screenX > screen.getInnerWidth() / 2)
				screenX -= contextMenu.itemWidth;
			else if (screenX + contextMenu.itemWidth >= screen.getInnerWidth())
				screenX = screen.getInnerWidth() - contextMenu.itemWidth;
			// Lower-half positions open upwards by the menu height: inner height 300, menu height
			// 120, y 200 gives 80.
			if (screenY > screen.getInnerHeight() / 2)
				screenY -= menuHeight;
			contextMenu.setOrigin(Math.max(0, screenX),
					Math.max(0, screenY));
			currentMenu = contextMenu;
		} else {
			if (mainMenu == null)
				buildMainMenus();
			currentMenu = activeMenu != null ? activeMenu : mainMenu;
		}
		// An empty menu is not shown and false is returned; currentMenu stays set but invisible,
		// so isMenuOpen still reports false.
		if (currentMenu.items.size() > 0) {
			cursor.isPause = true;
			currentMenu.setVisible(true);
			currentMenu.setFocused(true);
			GraphicsUtil.repaint();
			return true;
		}
		return false;
	}

	/**
	 * Returns false when no menu is visible so the caller can route the key elsewhere.
	 */
	public final boolean handleKey(int key) {
		if (currentMenu == null || !currentMenu.visible)
			return false;

		boolean handled = currentMenu.handleKey(key);
		// Fire closes the menu only after the menu has handled it; key '1' closes the context menu
		// whether or not it was handled.
		if (handled && key == AppState.KEY_FIRE)
			closeMenu();
		else if (currentMenu == contextMenu && key == '1')
			closeMenu();
		else if (!handled)
			handled = commandBar.handleKey(key);

		return handled;
	}

	public final boolean isMenuOpen() {
		return currentMenu != null && currentMenu.visible;
	}

	/**
	 * The command bar is drawn first so the open menu paints over it.
	 */
	public final void paint(Graphics g) {
		commandBar.paint(g);
		currentMenu.paint(g);
	}

	/**
	 * A screen whose onEntry returns true takes over the menu and skips these defaults; with no
	 * current screen nothing is changed.
	 */
	public final void updateMenuState(MenuList menu) {
		final AppState state = AppState.getInstance();
		final ObjectState screen = state.currentScreen;
		final TabbedPageScreen tabScreen = state.getTabScreen();
		if (screen == null || screen.onEntry(menu))
			return;
		if (menu == browseMenu) {
			History[] tabs = tabScreen.tabs;
			// Command 24 is disabled when both tab histories are empty.
			menu.getItem(4).disabled = tabs[0].items.size() == 0
					&& tabs[1].items.size() == 0;
			// Among commands 20 to 23, the one whose index equals screen.type is disabled.
			menu.getItem(0).disabled = screen.type == 0;
			menu.getItem(1).disabled = screen.type == 1;
			menu.getItem(2).disabled = screen.type == 2;
			menu.getItem(3).disabled = screen.type == 3;
		} else if (menu == infoMenu) {
			// Commands 30 and 32 need the tab screen showing a page with an account and a non-empty
			// url.
			boolean b = screen != tabScreen || screen.page == null
					|| screen.page.account == null || screen.page.url == null
					|| screen.page.url.length() == 0;
			menu.getItem(2).disabled = b;
			menu.getItem(0).disabled = b;
		} else if (menu == contextMenu) {
			ListEntry entry = menu.getItem(0);
			// Command 100 needs a page with an active entry; its label is string 48 on the first
			// tab and string 47 on the second.
			entry.disabled = screen.page == null || screen.page.activeEntry == null;
			if (!entry.disabled) {
				entry.label = GraphicsUtil.strings[tabScreen.activeTab == 0 ? 48
						: 47];
			}
			menu.getItem(1).label = GraphicsUtil.choices[GraphicsUtil.selectedChoice]
					+ " " + GraphicsUtil.strings[108];
		}
	}

	/**
	 * Returns true for every id once past onRelease, including ids without a case such as 2 and 3.
	 */
	public final boolean handleCommand(int command) {
		final EvdeNix midlet = EvdeNix.instance();
		final AppState state = AppState.getInstance();
		final ObjectState screen = state.currentScreen;
		if (screen != null && screen.onRelease(command))
			return true;

		switch (command) {
		// Commands that open a text input line
		case 0:
		case 1:
		case 31:
		case 101:
		case 102:
		case 103:
		case 104:
			openUrlEntry(command);
			break;

		// destroyApp(false) runs the midlet's own shutdown before notifyDestroyed tells the
		// platform it has ended.
		case 5:
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
			break;

		// Commands 20 to 23 open page types 0 to 3 made by createPage; 33 opens type 9 and 34
		// opens type 5.
		case 20:
			state.openPage((BookmarkItem.BrowsePage) GraphicsUtil.createPage((byte) 0), true, false);
			break;

		case 21:
			state.openPage((BookmarkItem.BrowsePage) GraphicsUtil.createPage((byte) 1), true, false);
			break;

		case 22:
			state.openPage((BookmarkItem.BrowsePage) GraphicsUtil.createPage((byte) 2), true, false);
			break;

		case 23:
			state.openPage((BookmarkItem.BrowsePage) GraphicsUtil.createPage((byte) 3), true, false);
			break;

		case 24:
			state.navigate(0);
			break;

		// Opens the fixed help address through a type 0 server request.
		case 25:
			new ServerRequest((byte) 0)
					.sendUrl("http://www.browser-help.example/help.html");
			break;

		case 30:
			if (screen == null || screen.page == null
					|| screen.page.url == null)
				break;
			new ServerRequest((byte) 0).sendUrl(screen.page.url);
			break;

		// No null checks here; this relies on updateMenuState disabling this entry when there is
		// no page, account or url. The page spans the whole app at origin 0,0 and is rebuilt
		// before it opens.
		case 32:
			Page page = AppState.getInstance().currentScreen.page;
			BookmarkItem.BrowsePage headerPage = new BookmarkItem.BrowsePage((short) 0,
					(short) 0, (short) AppState.getInstance().getWidth(),
					(short) AppState.getInstance().getHeight(),
					GraphicsUtil.strings[17], -1,
					page.account, page.url);
			headerPage.rebuild();
			state.openPage(headerPage, true, false);
			break;

		case 33:
			state.openPage((BookmarkItem.BrowsePage) GraphicsUtil.createPage((byte) 9), true, false);
			break;

		case 34:
			state.openPage((BookmarkItem.BrowsePage) GraphicsUtil.createPage((byte) 5), true, false);
			break;

		// 1 - activeTab names the other tab: 0 becomes 1 and 1 becomes 0.
		case 100:
			AppState.getInstance().currentScreen.activate(true,
					1 - AppState.getInstance().getTabScreen().activeTab);
			break;
		}
		return true;
	}

	public final void onKey(byte button) {
		if (button == 2)
			closeMenu();
	}

	/**
	 * Unfocus, hide, clear currentMenu, then let the cursor move again and repaint.
	 */
	private void closeMenu() {
		if (currentMenu == null)
			return;
		currentMenu.setFocused(false);
		currentMenu.setVisible(false);
		currentMenu = null;
		AppState.getInstance().cursor.isPause = false;
		GraphicsUtil.repaint();
	}

	/**
	 * Anchors the menu at x 1 just above the command bar: app height 320, bar height 20, content
	 * height 100 gives y 201.
	 */
	private void positionMenu(MenuList menu) {
		if (menu == null)
			return;
		final AppState state = AppState.getInstance();
		final short barHeight = commandBar.height;
		menu.setOrigin(1,
				(short) (state.getHeight() - barHeight - menu.getContentHeight() + 1));
	}

	private static void openUrlEntry(int type) {
		final AppState state = AppState.getInstance();
		final ObjectState screen = state.currentScreen;
		int menuType = -1;
		int value = -1;
		String text = "";

		// Four pixels narrower when the vertical scrollbar is shown.
		final int inputWidth = state.getWidth()
				- (screen.verticalBar.shown ? 4 : 0);

		if (type >= 101 && type <= 103) {
			menuType = 4;
			value = type;
		} else if (type == 0) {
			menuType = 0;
			text = "www.";
		} else if (type == 1) {
			menuType = 3;
		} else if (type == 31) {
			menuType = 1;
		} else if (type == 104) {
			menuType = 5;
		}
		final TextInputScreen inputScreen = new TextInputScreen(
				0,
				state.getHeight() - TextInputScreen.getLineHeight()
						- PopupMenu.getDefaultHeight() - 3,
				inputWidth, TextInputScreen.getLineHeight(),
				(byte) menuType, text, value);
		// Only type 0 gets the current page's formatted address as a suggestion, and only when
		// that page is not local.
		if (menuType == 0 && screen.page != null
				&& screen.page.url != null && !GraphicsUtil.isLocalUrl(screen.page.url))
			inputScreen.setSuggestion(GraphicsUtil.formatUrl(screen.page.url));
		state.setActiveScreen(inputScreen);
	}
}
