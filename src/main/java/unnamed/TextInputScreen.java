/*
 * Implements an on-screen single-line text editor with several modes. It draws into an off-screen
 * image and handles keypad multi-tap entry, autocomplete, in-page find and submission. Key presses
 * go to handleKey, which routes by mode through the popup item panel, then the soft-key bar, then
 * processKey; processKey changes text, cursorPos and scrollOffset together. Two timers drive the
 * editor: one toggles caret visibility every 500 ms, and the other fires one second after a typed
 * key to end the multi-tap cycle and run mode-specific refresh work. Modes 4 and 5 take their text
 * from the page cursor's selection instead of typing, and closeEditor restores the cursor and
 * clears the active screen.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import evdenix.AdaptiveList;
import evdenix.EvdeNix;

public final class TextInputScreen implements KeyListener, TimerListener, MenuListener, KeyHandler, CommandListener {
	/**
	 * Number of symbols each digit key cycles through, indexed by digit; each entry equals the
	 * length of the matching keySymbols row, which keeps keyIndex inside that row.
	 */
	private byte[] cycleLengths = new byte[] { 2, 24, 4, 4, 4, 4, 4, 5, 4, 5 };
	/**
	 * Rows indexed by digit key 0 to 9; keyIndex picks the entry that insertChar inserts, so row
	 * lengths must stay in step with cycleLengths.
	 */
	private byte[][] keySymbols = new byte[][] {{        32, 48 }, 
			{   46, 47, 49, 44, 63, 33, 58, 59, 45, 43, 35, 42, 40, 41, 34, 39, 95, 64, 38, 36, 37, 60, 62, 61 }, 
			{   97, 98, 99, 50 },
			{  100, 101, 102, 51 },
			{  103, 104, 105, 52 },
			{  106, 107, 108, 53 },
			{  109, 110, 111, 54 },
			{  112, 113, 114, 115, 55 },
			{  116, 117, 118, 56 },
			{  119, 120, 121, 122, 57 }};

	/**
	 * Edit buffer; cursorPos and scrollOffset are character indexes into it and must stay within
	 * its length after every change.
	 */
	public String text;

	/**
	 * Last key code typed, used to detect a repeated press of the same digit; reset to -1 when the
	 * clear timer fires, so the next press starts a new character.
	 */
	private int lastKey = -1;
	private byte keyIndex = -1;

	/**
	 * Fires code 101 one second after the latest typed key; each key cancels and reschedules it.
	 */
	private Timer clearTimer = null;
	/**
	 * Repeats code 102 every 500 ms to toggle cursorVisible; it is cancelled while typing and
	 * never started in fixedMode.
	 */
	private Timer blinkTimer = null;
	private boolean cursorVisible = true;

	public short cursorPos = 0;
	/**
	 * Completion tail drawn in grey after the text; it holds only the part not yet typed, or null
	 * or empty when there is none.
	 */
	public String suggestion;

	/**
	 * Index of the first drawn character; renderText draws from here and measures the caret
	 * position from it.
	 */
	private short scrollOffset = 0;
    public PopupMenu softKeyBar;
	private Image textImage;
    private Graphics textGraphics;
	public MenuList itemPanel;
	
	private TextBox textBox; 
	private Command okCommand, backCommand;

	/**
	 * Form field edited in mode 2; closeEditor writes the text into it unless reverting.
	 */
	public Page.FormField currentSource = null;
	private Bounds screenBounds;
	/**
	 * Modes 3 to 5 are also used: 3 submits with a chosen URL prefix, and 4 and 5 build their text
	 * from the page selection.
	 */
	public byte mode; // 0 - address bar
					  // 1 - find
					  // 2 - form
    public AdaptiveList autoList;
	
	/**
	 * Text item holding the current find match; its selection marks the matched range, and
	 * searches resume from it.
	 */
	private TextItem selectedItem;
	/**
	 * Text as of the last find-mode refresh, used to tell a one-character deletion apart from
	 * other edits.
	 */
	private String originalText; 
	/**
	 * Direction used by searchFrom, matchFrom and matchItem; set before each search.
	 */
	private boolean searchForward = false;
	/**
	 * Guards refreshText against re-entry while a find is running.
	 */
	private boolean searching = false;
	/**
	 * True in modes 4 and 5, where the caret does not blink and the right soft key cancels.
	 */
	private boolean fixedMode = false;
	/**
	 * Chooses the URL prefix and label in mode 4: 101 uses the chosen entry, and higher values
	 * index the alternative tables starting from 102.
	 */
	private int launchCode = -1;
	
	/**
	 * Line height is the font 0 height plus 8 pixels of padding.
	 */
	public static int getLineHeight() { return AppState.getInstance().getFont(0).getHeight() + 8; }
	
	/**
	 * Clears the typed text and shows the whole argument as the suggestion, with the caret at the
	 * start.
	 */
	public final void setSuggestion(String typed) { 
		this.text = ""; 
		this.suggestion = typed; 
		this.cursorPos = 0; 
	}
	
	/**
	 * Modes 4 and 5 start with empty text and put the cursor into fast selection; other modes
	 * pause the page cursor. The item panel always gets the open-text-box and cancel entries. It
	 * also gets a submit-in-other-tab entry in modes 0, 3 and 4, or a search-backwards entry in
	 * mode 1.
	 */
	public TextInputScreen(int x, int y, int w, int h, byte mode, String sessionText, int launchCode) {
		AppState app = AppState.getInstance();
		this.launchCode = launchCode;

		if(mode == 4 || mode == 5) {
			sessionText = "";
			app.cursor.fastCursor = true;
			
			app.cursor.setSelection(0, app.cursor.cursorX, app.cursor.cursorY, 1, 1);
			AppState.getInstance().getTooltip().show(GraphicsUtil.strings[44], null, 2500, true, null);
		} else
			app.cursor.isPause = true;
		
		this.mode = mode;
		this.text = sessionText;
		originalText = text;
		// The initial scroll index comes from clipIndex over the width less 24 pixels, the same
		// margin used after native text-box edits.
		scrollOffset = GraphicsUtil.clipIndex(text, app.getFont(0), w - 24);
		screenBounds = new Bounds(x, y, w, h);

		softKeyBar = new PopupMenu();
		softKeyBar.setVisible(true);
		softKeyBar.listener = this;

		fixedMode = mode == 4 || mode == 5;
		 
		itemPanel = new MenuList(this, null);
		itemPanel.addItem(new ListEntry(GraphicsUtil.strings[25], this, itemPanel, 5));

        if(mode == 0 || mode == 3 || mode == 4)
			itemPanel.addItem(new ListEntry(app.getTabScreen().activeTab == 0 ? GraphicsUtil.strings[46] : GraphicsUtil.strings[45], this, itemPanel, 8));
		else if(mode == 1)
			itemPanel.addItem(new ListEntry(GraphicsUtil.strings[49], this, itemPanel, 7));
		
		itemPanel.addItem(new ListEntry(GraphicsUtil.strings[1], this, itemPanel, 6));

		autoList = mode == 0 ? EvdeNix.instance().getAutoUrl() : EvdeNix.instance().getAutoInput();
        // The caret starts at the end of the initial text.
        cursorPos = (short)this.text.length();

		if(this.mode == 1 || this.mode == 4 || this.mode == 5) {
			app.currentScreen.page.deselectEntry();
		}
		
		setCursorBlink(true);
		updateCommands();

		// With autoOpen set, the native text box opens at once through item code 5.
		if(GraphicsUtil.autoOpen)
			handleCommand(5);
	}
			
	/**
	 * Redraws the text image on every paint and copies it to screenBounds. It then draws the
	 * soft-key bar and places a visible item panel directly above the bar.
	 */
	public final void paint(Graphics g) {
		renderText();
		
		AppState app = AppState.getInstance();
        g.getClipY();
        
        short screenHeight = (short)app.getHeight();
        int targetX = screenBounds.x, targetY = screenBounds.y;
        
		GraphicsUtil.drawImage(g, textImage, 0, 0, textImage.getWidth(), textImage.getHeight(), targetX, targetY);
		softKeyBar.paint(g);
			
		if(itemPanel.visible) {
			g.setFont(AppState.getInstance().getFont(0));
			int menuHeight = itemPanel.getContentHeight();
			// The panel bottom meets the bar top: a screen height of 320, a bar of 30 and a panel
			// of 90 give menuY 200.
			int menuY = (screenHeight - softKeyBar.height - menuHeight);
			itemPanel.setOrigin(0, menuY);
			itemPanel.paint(g);
		}
	}
	
	/**
	 * Creates an image the size of screenBounds on first use, then redraws the text, suggestion
	 * and caret into it. closeEditor drops the image, so it is rebuilt the next time.
	 */
	private void renderText() {
		
		if(textImage == null) {
			textImage = GraphicsUtil.createImage(screenBounds.width, screenBounds.height, -1);
            textGraphics = textImage.getGraphics();
		}

		AppState app = AppState.getInstance();
		Font f = app.getFont(0);
		textGraphics.setFont(f);
		GraphicsUtil.clearRect(textGraphics, 1, 0, screenBounds.width - 3, screenBounds.height - 1);
		
		// Bounds taller than two font lines draw the text at the top; otherwise it is centred,
		// less 2 pixels. With height 30 and font height 16, topY is (30 - 16) / 2 - 2 = 5.
		boolean multiline = screenBounds.height > f.getHeight() * 2;
		int topY = multiline ? 2 : ((screenBounds.height - f.getHeight()) / 2 - 2);
		textGraphics.setClip(4, 0, screenBounds.width - 8, screenBounds.height);
		String visibleText = this.text;
		
		textGraphics.setColor(0x000080);
        if(scrollOffset != 0)
            visibleText = this.text.substring(scrollOffset);

        textGraphics.drawString(visibleText, 4, topY, Graphics.LEFT | Graphics.TOP);
		
		if(suggestion != null && suggestion.length() > 0) {
			textGraphics.setColor(0xAAAAAA);
			// The suggestion follows the visible (scrolled) text.
			textGraphics.drawString(suggestion, f.stringWidth(visibleText) + 4, topY, Graphics.LEFT | Graphics.TOP);
		}

		// The caret x is measured from scrollOffset to cursorPos, so cursorPos must not fall below
		// scrollOffset; the second grey line makes the caret two pixels wide.
		if(cursorVisible) {
			int cursX = 5;
            if(cursorPos != 0) {
                String caretText = text.substring(scrollOffset, cursorPos);
				cursX = 4 + textGraphics.getFont().stringWidth(caretText) + 1;
            }
			int cursY = multiline ? 2 : 4;
			int cursH = multiline ? f.getHeight() - 4 : (screenBounds.height - 8);

            textGraphics.setColor(0x000080);
            textGraphics.drawLine(cursX, cursY, cursX, cursY + cursH);
			textGraphics.setColor(0x808080);
			textGraphics.drawLine(cursX + 1, cursY, cursX + 1, cursY + cursH);
		}
	}

	/**
	 * Routes keys by mode. The find bar takes up/down as previous/next; selection modes let the page
	 * cursor move first; form mode hands unconsumed soft keys to the page cursor and closes the
	 * editor.
	 */
	public final boolean handleKey(int keyCode) {
		if(mode == 1) {
			if(itemPanel.visible)
				return dispatchKey(keyCode);
			
			// In the find bar, up runs item 7, which searches backwards, and down runs confirm,
			// which searches forwards.
			if(keyCode == AppState.KEY_UP)
				handleCommand(7);
			else if(keyCode == AppState.KEY_DOWN)
				confirm();
			else
				return dispatchKey(keyCode);

			return true;
		}
		
		// In modes 4 and 5 the page cursor gets the key first, unless its selection mode is 3.
		if((mode == 4 || mode == 5) && !itemPanel.visible) {
			CursorController cur = AppState.getInstance().cursor;
			if(cur.selectionMode != 3 && cur.handleKey(keyCode))
				return true;
			// otherwise, fall through to dispatchKey
		} else if(mode == 2) {
			boolean handled = dispatchKey(keyCode);
			if(handled)
				return true;
			
			if(keyCode == AppState.KEY_SOFT_LEFT || keyCode == AppState.KEY_SOFT_RIGHT) {
				AppState.getInstance().cursor.handleKey(keyCode);
				
				closeEditor(false);
			} else
				return false;
			
			return true;
		}
		
		return dispatchKey(keyCode);
	}

	/**
	 * Offers the key to the visible item panel, then to the soft-key bar, then to processKey, and
	 * returns whether any of them consumed it.
	 */
	private boolean dispatchKey(int keyCode){
		if(itemPanel.visible) {
			if(itemPanel.handleKey(keyCode))
				return true;
		} 
		
		if(softKeyBar.handleKey(keyCode))
			return true;
		else 
			return processKey(keyCode);
	}
	
	/**
	 * Applies one editing key and repaints the editor area if the key was handled. Codes not
	 * matched here and not above 32 are reported as unhandled.
	 */
	private boolean processKey(int keyCode) {
		boolean ok = true;
		// Code 8 is also sent by onKey for soft-key action 2.
		if(keyCode == AppState.KEY_CLEAR || keyCode == 8) {
			deleteChar();
			if(text.length() == 0) updateCommands();
			updateSuggestion();
			refreshText();
		} else if(keyCode == AppState.KEY_FIRE) {
			closeEditor(true);
		} else if(keyCode == AppState.KEY_RIGHT) {
			// At the end of the text, right accepts one character of the suggestion: text "ab"
			// with suggestion "cd" becomes "abc" with suggestion "d".
			if(cursorPos + 1 > text.length()) {
				if(suggestion != null && suggestion.length() > 0) {
					text += suggestion.charAt(0);
					suggestion = suggestion.length() == 1 ? null : suggestion.substring(1);
					cursorPos++;
				}
			} else
				cursorPos++;

			// The right soft key depends on whether text is empty, so the labels are refreshed
			// when the length reaches 1.
			if(text.length() == 1) updateCommands();
			if(isTextOverflow()) scrollOffset++;
		} else if(keyCode == AppState.KEY_LEFT) {
            // Moving left from the first visible character scrolls back one place so the caret
            // stays in view.
            if(cursorPos == scrollOffset && scrollOffset > 0) scrollOffset--;
            cursorPos = (short)(cursorPos - 1 >= 0 ? cursorPos - 1 : 0);
        } else if(keyCode > 32) {
			// Each typed key restarts the one-second clear timer and stops the blink, so the caret
			// stays solid while typing.
			if(this.clearTimer != null)
				clearTimer.cancel();

			clearTimer = null;
			clearTimer = new Timer();
			clearTimer.schedule(new CallbackTask(this, 101), 1000);
			setCursorBlink(false);
	
			// repeated presses of the same digit key cycle through its symbols
			boolean repeat = keyCode == lastKey && keyCode >= '0' && keyCode <= '9';
			// Example: pressing digit 7, whose row has 5 symbols, gives keyIndex 0, 1, 2, 3, 4, 0.
			// A repeat replaces the previous character instead of adding one.
			if(repeat)
				keyIndex = (byte)(keyIndex + 1 >= cycleLengths[keyCode - '0'] ? 0 : keyIndex + 1);
			else
				keyIndex = 0;
			insertChar(keyCode, repeat);
			this.lastKey = keyCode;
			if(text.length() == 1)
				updateCommands();
			updateSuggestion();
		} else
			ok = false;

		if(ok)
			updateDisplay();

		return ok;
	}

	/**
	 * Maps soft-key actions set by updateCommands: 2 deletes through code 8, 1 opens the item
	 * panel, 5 closes it, 4 confirms, and 3 closes with revert.
	 */
	public final void onKey(byte key) {
		if(key == 2) {
			handleKey(8);
		} else if(key == 1) {
			itemPanel.setVisible(true);
			itemPanel.setFocused(true);
			updateCommands();
			GraphicsUtil.repaint();
		} else if(key == 5) {
			itemPanel.setVisible(false);
			itemPanel.setFocused(false);
			updateCommands();
			GraphicsUtil.repaint();
		} else if(key == 4) {
			confirm();
		} else if(key == 3) {
			closeEditor(true);
		}
	}

	/**
	 * Code 102 toggles the caret. Code 101 ends a multi-tap cycle: it runs mode-specific refresh,
	 * forgets lastKey and restarts the blink. Any other code returns without repainting.
	 */
	public final void timerCallback(int code) {
		if(code == 102)
			cursorVisible = !cursorVisible;
		else if(code == 101) {
			refreshText();
			lastKey = -1;
			setCursorBlink(true);
		} else
			return;
		
		updateDisplay();
	}

	private void updateDisplay() {
		GraphicsUtil.repaint(screenBounds.x, screenBounds.y, screenBounds.width, screenBounds.height);
	}
	
	/**
	 * Cancels any running blink timer before starting a new one, so only one runs at a time. It
	 * does nothing in fixedMode, which leaves the caret as updateCommands set it.
	 */
	private void setCursorBlink(boolean on) {
		if(this.fixedMode)
			return;

		this.cursorVisible = on;
		if(blinkTimer != null)
			blinkTimer.cancel();
		blinkTimer = null;
		
		if(on) {
			blinkTimer = new Timer();
			blinkTimer.schedule(new CallbackTask(this, 102), 500, 500);
		}
	}

	/**
	 * Digit codes are replaced by the keySymbols entry at keyIndex; other codes are inserted as
	 * given. With replace set, the character before the caret is deleted first, which is how
	 * multi-tap overwrites its previous choice.
	 */
	private void insertChar(int ch, boolean replace) {
		char key = (char)ch;
		if(ch < '0' + 10)
			key = (ch >= '0') ? (char)keySymbols[ch - '0'][keyIndex] : (char)ch; 
		if(replace) 
			deleteChar();
		
		if(cursorPos != text.length()) {
			if(cursorPos == 0)
				text = key + text;
			else
				text = text.substring(0, cursorPos) + key + text.substring(cursorPos);
		} else {
			text += key;
		}
		cursorPos++;
		
		// Once the text up to the caret reaches the width limit, scroll by the width of the new
		// character.
		if(isTextOverflow()) scrollBy(AppState.getInstance().getFont(0).charWidth(key));
	}
	
	/**
	 * Advances scrollOffset one character at a time until the summed character widths cover
	 * widthDiff, stopping at the end of the text. For example, a widthDiff of 7 with characters 5
	 * and 4 pixels wide advances two characters.
	 */
	private void scrollBy(int widthDiff) {
		AppState app = AppState.getInstance();
		Font f = app.getFont(0);

        while(widthDiff > 0) {
			widthDiff -= f.stringWidth(text.substring(scrollOffset, scrollOffset + 1));
            scrollOffset++;
            
			if(scrollOffset >= text.length()) break;
        }
	}

	/**
	 * Removes the character before the caret, and does nothing at position 0 or on empty text.
	 * scrollOffset also drops by one, clamped at 0.
	 */
	private void deleteChar() {

		if(text.length() == 0 || cursorPos == 0)
			return;
        
        if(cursorPos == text.length())
            text = text.substring(0, text.length() - 1);
        else if(cursorPos > 0)
            text = text.substring(0, cursorPos - 1) + text.substring(cursorPos);

        cursorPos--;
        scrollOffset--;
        if(scrollOffset < 0) scrollOffset = 0;
	}

	/**
	 * True when the text from scrollOffset to the caret is at least the width less 16 pixels wide;
	 * with a width of 200, that happens at 184 pixels.
	 */
	private boolean isTextOverflow() {
		AppState app = AppState.getInstance();
		Font f = app.getFont(0);

		int textWidth = f.stringWidth(text.substring(scrollOffset, cursorPos));
		if(textWidth >= screenBounds.width - 16) 
            return true;

		return false;
	}

	/**
	 * Empty; the editor does nothing on this callback.
	 */
	public final void updateMenuState(MenuList form) {
	}

	/**
	 * Item codes: 5 opens the native text box, 6 cancels, 7 searches backwards, 8 submits in the
	 * other tab.
	 */
	public final boolean handleCommand(int item) {
		if(item == 5) {
			// Modes 4 and 5 switch the page cursor to selection 3 while the native box is open.
			if(mode == 4 || mode == 5){
				CursorController cur = AppState.getInstance().cursor;
				cur.setSelection(3, cur.cursorX, cur.cursorY, 1, 1);
			}
			
			// The native box and its two commands are built once and then reused; its capacity is
			// at least 1024 characters.
			if(textBox == null) {
                textBox = new TextBox(GraphicsUtil.strings[50], text, Math.max(1024, text.length()), TextField.ANY);
				
				okCommand = new Command(GraphicsUtil.strings[51], Command.SCREEN, 0);
				backCommand = new Command(GraphicsUtil.strings[1], Command.CANCEL, 0);
				textBox.addCommand(backCommand);
				textBox.addCommand(okCommand);
				textBox.setCommandListener(this);
			}
			
			itemPanel.setVisible(false);
			itemPanel.setFocused(false);
			updateCommands();
			
			textBox.setString(this.text);
			GraphicsUtil.showScreen(textBox);

			return true;
		} else if(item == 6) {
			closeEditor(true);
			return true;
		} else if(item == 7) {
			this.searchForward = false;
			searchFrom(selectedItem);
			return true;
		} else if(item == 8) {
			// Tabs are numbered 0 and 1, so 1 minus the active tab picks the other one.
			int tab = 1 - AppState.getInstance().getTabScreen().activeTab;
			return submitInput(tab);
		}
		
		return false;
	}
	
	/**
	 * Builds the URL from a mode-dependent prefix, the text and, in mode 0 only, the pending
	 * suggestion. It sends the URL to the given tab and closes without reverting. Other modes use
	 * an empty prefix.
	 */
	private boolean submitInput(int tab) {
		String urlPrefix = "";
		
		if(mode == 4) {
			if(launchCode == 101)
				urlPrefix = GraphicsUtil.choiceUrls[GraphicsUtil.selectedChoice];
			else
				urlPrefix = GraphicsUtil.altUrlPrefixes[launchCode - 102];
		} else if(mode == 3)
			urlPrefix = GraphicsUtil.choiceUrls[GraphicsUtil.selectedChoice];

		String fullPath = urlPrefix + text + (suggestion != null && mode == 0 ? suggestion : "");

		ServerRequest request = new ServerRequest((byte)0);
		request.tab = tab;
        request.sendUrl(fullPath);
		
		closeEditor(false);
		return true;
	}

	/**
	 * OK copies the box's string, re-runs refresh and rescrolling, moves the caret to the end and
	 * clears the suggestion. Both commands then return to the main display and redraw the page.
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		if(cmd == okCommand) {
			TextBox newBox = (TextBox)disp;
			
			if(this.text != newBox.getString()) {
				this.text = newBox.getString();
				refreshText();
				AppState app = AppState.getInstance();
				this.scrollOffset = GraphicsUtil.clipIndex(this.text, app.getFont(0), this.screenBounds.width - 24);
			}

			cursorPos = (short)(this.text.length());
			suggestion = "";
			updateCommands();
		}
		
		GraphicsUtil.showScreen(AppState.getInstance());
		AppState.getInstance().currentScreen.renderView();
	}
	
	/**
	 * Restores the page cursor for the current mode and commits or reverts the result. It then
	 * cancels both timers and releases the image and the active-screen slot. When revertToOld is
	 * true, form edits are discarded and the text is not added to the input history.
	 */
	private void closeEditor(boolean revertToOld) {
		AppState app = AppState.getInstance();
		CursorController cur = app.cursor;
		
		switch(mode) {
			case 0: // address bar
				cur.isPause = false;
				break;
			case 1: // find bar
				cur.isPause = false;
				if(selectedItem != null) {
					ObjectState st = app.currentScreen;
					Page page = st.page;
					Bounds stateBounds = st.getClipRect();

					int x = stateBounds.getRight() > page.contentWidth ? 
							page.contentWidth - st.toPage(st.getInnerWidth()) : 
							(short)st.scrollX;
					int y = stateBounds.getBottom() > page.contentHeight ?
							page.contentHeight - st.toPage(st.getInnerHeight()) : 
							(short)st.scrollY;

					if(stateBounds.getBottom() > page.contentHeight || stateBounds.getRight() > page.contentWidth)
						 cur.scrollTo((short)x, (short)y, false);					
					
					cur.setPosition(selectedItem.getCaretX(true), selectedItem.getY());
					selectedItem.setSelection((byte)-1, (byte)-1, true);

					if((selectedItem.getFlags() & 0x20) == 0x20)
						cur.tryDirectionalMove((byte)4);
				}
				break;
			case 2: // form input
				if(currentSource != null)
					if(revertToOld)
						app.currentScreen.renderArea(currentSource.getX(), currentSource.getY(), currentSource.getWidth(), currentSource.getHeight());
					else {
						currentSource.setValue(text);						
					}
				// falls through to remember the input
			case 3:
				cur.isPause = false;
				if(!revertToOld)
					EvdeNix.instance().getAutoInput().add(text);
				break;
			case 4:
			case 5:
				app.cursor.fastCursor = false;
				cur.setSelection(1, -1, -1, -1, -1);
				break;
		}
		
		itemPanel.setVisible(false);
		if(clearTimer != null) clearTimer.cancel();
		if(blinkTimer != null) blinkTimer.cancel();
		
		this.currentSource = null;
		app.setActiveScreen(null);
		textImage = null;
        textGraphics = null;
		
		GraphicsUtil.repaint();
	}
	
	/**
	 * Takes a completion from the mode's auto list and keeps only the part beyond what is typed:
	 * text "ex" with completion "example" leaves "ample". A completion no longer than the text
	 * gives null, and the find bar never suggests.
	 */
	private void updateSuggestion() {
		switch(mode) {
			case 1: // no suggestion in find bar
				return;
			default:
				suggestion = autoList.complete(text);
				if(suggestion != null && suggestion.length() > 0)
					suggestion = suggestion.length() <= text.length() ? null : suggestion.substring(text.length());
		}
	}

	/**
	 * Runs mode-specific work after the text changes: the find bar moves its match, modes 4 and 5
	 * rebuild the text from the cursor selection, and modes 0 and 3 do nothing.
	 */
	public final void refreshText() {
		switch(mode) {
			case 0:
			case 3: return;
			case 1:
				if(this.searching)
					return;
				this.searching = true;
				try {
					// When exactly one character was removed from the end, shrink the current
					// match by one instead of searching again; a match that would become empty
					// clears the selection.
					if(text.length() == originalText.length() - 1 
						&& originalText.startsWith(text)
					&& selectedItem != null) { // string decrement										
						if(selectedItem.getSelEnd() == selectedItem.getSelStart())
							selectedItem.setSelection((byte)-1, (byte)-1, true);
						else
							selectedItem.setSelection(selectedItem.getSelStart(), (byte)(selectedItem.getSelEnd() - 1), true);
					} else if(text.length() == 1)  // first key
						searchAndSelect(text);
					else {
						// If the character after the match equals the one just typed, the match is
						// extended in place; otherwise the whole page is searched. Example: with
						// "ca" matched inside "cat", typing "t" extends the match to "cat".
						if(selectedItem != null 
							  && selectedItem.text.length() > selectedItem.getSelEnd() + 1
							  && (selectedItem.text.substring(selectedItem.getSelEnd() + 1)).charAt(0) == text.charAt(text.length() - 1)) { // string increment
							selectedItem.setSelection(selectedItem.getSelStart(), (byte)(selectedItem.getSelEnd() + 1), true);
						} else // must search whole page
							searchAndSelect(text);
					}
				} catch(Exception ignored) {}
				this.originalText = text;
				this.searching = false;
				return;
			case 4: 
			case 5: {
				AppState app = AppState.getInstance();
				CursorController cur = app.cursor;

				// Only selection mode 2 produces text. The text becomes each selected item's range
				// followed by a space, skipping items that have a display item or no range.
				if(cur.selectionMode != 2)
					return;
				this.scrollOffset = (short)0;

				this.text = "";
				
				for(int i = 0; cur.selectedItems != null && i < cur.selectedItems.size(); i++) {
					TextItem item = (TextItem)cur.selectedItems.elementAt(i);

					if(GraphicsUtil.getDisplayItem(item) != null)
						continue;
					
					byte selStart = item.getSelStart();
					int selEnd = item.getSelEnd() + 1;
					if(selStart == -1 || selEnd == -1)
						continue;
					this.text += (item.text.substring(selStart, selEnd) + " ");
				}
				
				// Mode 5 keeps only digits and '+': "12 ab+3 " becomes "12+3".
				if(mode == 5) {
					String s = "";
					for(int i = 0; i < this.text.length(); i++) {
						char c = this.text.charAt(i);
						if(Character.isDigit(c) || c == '+') 
							s += c;
					}
					this.text = s;
				}

				if(this.text.length() > 0) {
					// The caret goes on the last character, which in mode 4 is the trailing space.
					this.cursorPos = (short)(text.length() - 1);
					this.scrollOffset = GraphicsUtil.clipIndex(this.text, app.getFont(0), this.screenBounds.width - 24);
				} else
					this.cursorPos = 0;
				updateDisplay();
				}
				break;
		}
	}

	/**
	 * Mode 0 checks the URL with the suggestion added before submitting, mode 1 searches forwards,
	 * mode 2 commits the form, and mode 3 submits. Modes 4 and 5 work in the two steps below.
	 */
	private void confirm() {
		AppState app = AppState.getInstance();
		switch(mode) {
			case 0 : 
				if(!GraphicsUtil.isValidUrl(this.text + (this.suggestion == null ? "" : this.suggestion)))
					AppState.getInstance().getTooltip().show("Invalid url!", null, 2500, true, null);
				else
					submitInput(app.getTabScreen().activeTab);
				return;
			case 1: // commit find bar
				searchForward = true;
				searchFrom(selectedItem); 
				return;
			case 2: // submit an html form
				closeEditor(false);
				return;
			case 3:
				submitInput(app.getTabScreen().activeTab);
				return;
			case 4:
			case 5:
				break;
			default:
				return;
		}
		
		CursorController cur = app.cursor; 
		Page page = app.currentScreen.page;
		
		// First step: with no selection yet, pick the text at the cursor (a word in mode 4, an
		// expanded selection in mode 5), make it a mode 2 selection and move the cursor. If
		// nothing is picked, a 2 by 2 selection is made at the cursor. Second step: mode 4 submits
		// the text and mode 5 opens it as a tel: link.
		if(cur.selectionMode == 0) {
			TextItem numItem = (TextItem)page.findEntryAt(cur.cursorX, cur.cursorY, 2, (short)16);
			int textX = -1;

			if(numItem != null) {
				if(mode == 4) 
					numItem.selectWordAt(cur.cursorX, cur.cursorY, 1, 1);
				else
					numItem.expandSelection(cur.cursorX, cur.cursorY);
				
				if(numItem.getSelStart() != -1 && numItem.getSelEnd() != -1) {
					textX = numItem.getCaretX(true);
					cur.setSelection(2, textX, numItem.getY(), numItem.getCaretX(false) - textX - 1, numItem.getHeight());
					cur.setPosition((short)cur.selectionRect.getRight(), (short)cur.selectionRect.y);
				}
			} 
			if(textX == -1)
				cur.setSelection(2, cur.cursorX, cur.cursorY, 2, 2);
			
			cur.itemUnderCursor = numItem;
			cur.moveByKey((byte)4);
			updateCommands();
		} else  {
			if(mode == 4) { 
				submitInput(app.getTabScreen().activeTab);
			} else {
				EvdeNix.instance().openNativeApp("tel:" + text);
				closeEditor(false);
			}
		}
	}

	/**
	 * Left soft-key label for the confirm action; in modes 4 and 5 it changes once a selection
	 * exists. Unknown modes get an empty label.
	 */
	private String getLeftLabel() {
		switch(mode) {
			case 0: return GraphicsUtil.strings[53];
			case 1: return GraphicsUtil.strings[56];
			case 2: return GraphicsUtil.strings[55];
			case 3: return GraphicsUtil.choices[GraphicsUtil.selectedChoice];
			case 4: 
				if(AppState.getInstance().cursor.selectionMode == 0)
					return GraphicsUtil.strings[54];
				else
					return (launchCode == 101) ? 
						GraphicsUtil.choices[GraphicsUtil.selectedChoice] 
						: GraphicsUtil.altLabels[launchCode - 102];
			case 5: 
				return AppState.getInstance().cursor.selectionMode == 0 ?
						GraphicsUtil.strings[54]
						: GraphicsUtil.strings[145];
				
		}
		return "";
	}
	
	/**
	 * Starts a forward search in the first group that contains the view, from its first text item
	 * that overlaps the view or lies above and left of it. Once found, filter stays true, so later
	 * groups are searched from their first child. With no match, it falls back to searchFrom at
	 * the first group's first child, which wraps round the page.
	 */
	private boolean searchAndSelect(String text) {
		searchForward = true;
		boolean filter = false;
		
		ObjectState st = AppState.getInstance().currentScreen;
		ChildList page = st.page;
		Bounds stateBounds = st.getClipRect();
		
		clearSelection();
		Element e = page.getFirstChild();
		while(e != null) {
			if((e.getFlags() & 4) == 4) {
				Group group = (Group)e;
				if(filter || group.contains(stateBounds.x, stateBounds.y, stateBounds.width, stateBounds.height)) {
					Element child = group.getFirstChild();
					
					if(!filter) { // locate the child at left-top
						Element next = e.getFirstChild();
						while(next != null) {
							if((next.getFlags() & 0x10) == 0x10) {
								TextItem item = (TextItem)next;
								filter = GraphicsUtil.intersects(stateBounds.x, stateBounds.y, stateBounds.width, stateBounds.height, 
										item.getX(), item.getY(), item.getWidth(), item.getHeight()) 
										|| (!(item.getX() > stateBounds.getRight() || item.getY() > stateBounds.getBottom()));
								if(filter) {
									child = item;
									break;
								}
							}
							next = next.getNext();
						}
					}
					
					if(matchFrom(text, child))
						return true;
				}
			}
			
			e = e.getNext();
		}
		
		if(page.getFirstChild() != null)
			return searchFrom(page.getFirstChild().getFirstChild());
		else
			AppState.getInstance().getTooltip().show(GraphicsUtil.strings[57], null, 4000, true, null);
		return false;
	}
	
	/**
	 * Searches from the given element through its group, then through later groups (earlier ones
	 * when searching backwards), then wraps from the page end up to the starting group. When
	 * nothing matches, a tooltip reports it. A null start returns false.
	 */
	private boolean searchFrom(Element from) {
		if(from == null)
			return false;
		String text = this.text;

		if(matchFrom(text, from))
			return true;
		else {
			Element e = searchForward ? from.parent.getNext() : from.parent.getPrevious();
			while(e != null) {
				if(matchFrom(text, searchForward ? e.getFirstChild() : e.getLastChild()))
					return true;
				e = searchForward ? e.getNext() : e.getPrevious();
			}

			ChildList p = AppState.getInstance().currentScreen.page;
			e = searchForward ? 
				p.getFirstChild() : p.getLastChild(); 
			Element stopPoint = searchForward ? 
					from.parent.getNext() : from.parent.getPrevious(); 
			while(e != stopPoint) {
				if(matchFrom(text, searchForward ? e.getFirstChild() : e.getLastChild()))
					return true;
				e = searchForward ? e.getNext() : e.getPrevious();
			}
			AppState.getInstance().getTooltip().show(GraphicsUtil.strings[57], null, 4000, true, null);
			return false;
		} 
		
	}
	
	/**
	 * Walks siblings from child in the searchForward direction, testing each text item with
	 * matchItem. When searching backwards, a match with the same bounds as the previous selection
	 * is cleared and the walk goes on, so the search moves past it.
	 */
	private boolean matchFrom(String string, Element child) {
		if(child == null || string == null || string.length() == 0)
			return false;
		
		Element e = child;
		while(e != null) {
			if((e.getFlags() & 0x10) == 0x10) {
				TextItem item = (TextItem)e;
				TextItem match = selectedItem;
				if(matchItem(string, item)) {
					if(this.searchForward) {
						TextItem old = (TextItem)GraphicsUtil.getDisplayItem(selectedItem);
						if(old != null) {
							old.setSelection(selectedItem.getSelStart(), selectedItem.getSelEnd(), true);
							selectedItem.setSelection((byte)-1, (byte)-1, true);
							selectedItem = old;
						}
						scrollTo(item.getCaretX(true), item.getY());
						return true;
					} else {
						if(match != null 
								&& match.getX() == selectedItem.getX()
								&& match.getY() == selectedItem.getY()
								&& match.getWidth() == selectedItem.getWidth()
								&& match.getHeight() == selectedItem.getHeight())
							selectedItem.setSelection((byte)-1, (byte)-1, true);
						else {
							scrollTo(item.getCaretX(true), item.getY());
							return true;
						}
					}
				}
			}
			e = this.searchForward ? e.getNext() : e.getPrevious();
		}
		
		return false;
	}
	
	/**
	 * Case-insensitive scan for a non-empty pattern (matchFrom guarantees this). In the current
	 * match item, the scan starts after the match when going forwards and stops before it when
	 * going backwards. On success the old selection is cleared and the item's selection spans the
	 * match with an inclusive end: "Abc" with "bc" selects 1 to 2.
	 */
	private boolean matchItem(String pattern, TextItem item) {
		String text = item.text.toLowerCase();
		pattern = pattern.toLowerCase();
		
		short fromByte = 0, toByte = (short)text.length();
		if(item == selectedItem) {
			if(searchForward)
				fromByte = (short)(selectedItem.getSelEnd() + 1);
			else
				toByte = (short)selectedItem.getSelStart();
		}
		
		while(fromByte < toByte) {
			char ch = text.charAt(fromByte++);
			
			if(ch == pattern.charAt(0)) {	
				int len = pattern.length();
				short matchLen = 1;
				while(fromByte < toByte && matchLen < len) { 
					if(text.charAt(fromByte) != pattern.charAt(matchLen))
						break;
					
					fromByte++;
					matchLen++;
				}
				
				if(matchLen == len) {
					if(selectedItem != null)
						selectedItem.setSelection((byte)-1, (byte)-1, true);
					item.setSelection((byte)(fromByte - len), (byte)(fromByte - 1), true);
					selectedItem = item;
					return true;
				}
				// A broken partial match is tried again from the letter after its start.
				fromByte = (short)(fromByte - matchLen + 1);
			}
		}
		return false;
	}
	
	private void clearSelection() {
		if(selectedItem != null)
			selectedItem.setSelection((byte)-1, (byte)-1, true);
		selectedItem = null;
	}
	
	/**
	 * Scrolls so the point sits at the view centre, clamped at 0: x 500 with an inner width of 200
	 * page units scrolls to 400.
	 */
	private static void scrollTo(short x, short y) {
		ObjectState st = AppState.getInstance().currentScreen;
		x = (short)(Math.max(0, x - st.toPage(st.getInnerWidth()) / 2));
		y = (short)(Math.max(0, y - st.toPage(st.getInnerHeight()) / 2));
		AppState.getInstance().cursor.scrollTo(x, y, true);
	}

	/**
	 * Sets the three soft-key labels with the action codes onKey handles. With the panel open, the
	 * middle slot is blank. Otherwise the right key deletes only when there is text; in fixedMode
	 * it cancels, and the caret is hidden.
	 */
	private void updateCommands() {
		if(itemPanel.visible) {
			this.softKeyBar.setLabels(GraphicsUtil.strings[0], (byte)1, "", (byte)-127, GraphicsUtil.strings[1], (byte)5);
		} else {
			boolean empty = text.length() == 0;
			int rightAction = empty ? -127 : 2;
			String rightLabel = empty ? "" : GraphicsUtil.strings[52];
			if(fixedMode) {
				rightAction = 3;
				rightLabel = GraphicsUtil.strings[1];
				cursorVisible = false;
			}
			this.softKeyBar.setLabels(GraphicsUtil.strings[0], (byte)1, getLeftLabel(), (byte)4, rightLabel, (byte)rightAction);
		}
	}

}
