/*
 * Runs the MIDlet's life cycle: startApp creates the single app instance, the HttpController and
 * the full-screen AppState canvas. It then drives start-up as numbered states, which are handed to
 * CallbackTask on a Timer and handled by timerCallback. State 0 sends device info and starts a 500
 * ms progress tick (state 1). That tick ends in a failure message and exit (state 3) after 100
 * ticks, unless continueProcessing(1) first switches to building the tabbed page screen (state 2).
 * The instance also lazily holds two AdaptiveList stores, the top-bookmark cache and the
 * blank-page icon, and frees page memory on demand. It builds the TextBox and List screens for
 * editing a form field, and commandAction writes their result back through pendingInput.
 */
package evdenix;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.CallbackTask;
import unnamed.Group;
import unnamed.GraphicsUtil;
import unnamed.Page;
import unnamed.ServerRequest;
import unnamed.TabbedPageScreen;
import unnamed.TimerListener;

public class EvdeNix extends MIDlet implements TimerListener,CommandListener {
	
	//Variables
    public static String m_version = "EvdeNix Beta 0.9/MIDP2.0 CLDC1.0";
	public static int m_buildId = 0x19B;
	/**
	 * Set by the first startApp call and returned by instance(); because it is then non-null, a
	 * later startApp on the same MIDlet skips all initialisation.
	 */
	private static EvdeNix currentApp = null;
	
	//Managers
    private AppState MainScreen;	//Main Canvas
    private AdaptiveList autoUrlList = null;
    private AdaptiveList autoInputList = null;
	/**
	 * Holds at most five bookmarks, filled by setTopBookmarks.
	 */
	private Vector topBookmarks = null;
	
	//Resources
	private Image blankPageIcon;
    
    //Network controller
    public HttpController m_networkController;
    
    /**
     * At most one timer is kept: each path that schedules a new one first cancels or clears the
     * previous one.
     */
    private Timer timer;
    /**
     * Dropped by collectMemory before any tab pages are popped.
     */
    public byte[] m_lastDocumentData = null;
    /**
     * Counts the ticks of state 1; a value of 100 means start-up failed, and continueProcessing
     * forces it there.
     */
    private byte progress = 0;

	//Timer States
	private static final int TS_CORE_INITIALIZING = 1;
	
	//Other vars
	private Command okCommand;
	private Command listSelectCommand;
    private Command cancelCommand;
	/**
	 * The form field edited by the open TextBox or List; commandAction writes the result into it
	 * and clears it, but a cancel leaves it set.
	 */
	private Group pendingInput;
	
	/** MIDlet life cycle method */
	public void startApp() {
        if (currentApp == null) {
            currentApp = this;
            m_networkController = new HttpController();
            // A saved state skips the device-info step: the first callback is state 2 instead of
            // state 0.
            boolean resumed = GraphicsUtil.hasSavedState();
            GraphicsUtil.loadSettings();
            MainScreen = new AppState();
            Display.getDisplay(this).setCurrent(MainScreen);
			((Canvas)MainScreen).setFullScreenMode(true);
            timer = new Timer();
            timer.schedule(new CallbackTask(this,resumed?2:0),200);
        }
    }
	
    /**
     * TS_CORE_INITIALIZING ends the progress loop and schedules the page screen (state 2) after
     * 100 ms. Any other value forces failure: progress becomes 100, so the following
     * timerCallback(1) raises it to 101, shows the failure message and schedules exit (state 3)
     * after 2 s.
     */
    public synchronized void continueProcessing(int state) {
	   if (state == TS_CORE_INITIALIZING) {
            if (timer != null) timer.cancel();
		    timer = new Timer();
		    timer.schedule(new CallbackTask(this,2),100);
		    return;
	   }
	  	   progress = 100;
		   timerCallback(TS_CORE_INITIALIZING);
    }
  
	/** Process timer acctions */
	public synchronized void timerCallback(int state)
	{
		// Each callback first drops the timer that fired it, so any case that schedules a
		// follow-up does so on a fresh Timer.
		if (timer != null) timer.cancel();
		timer = null;
		
		try
		{
			switch(state)
			{
				case 0:
					MainScreen.showStatus("Initializing...",0,0);
					ServerRequest req = new ServerRequest((byte)1);
					req.sendDeviceInfo();
					timer = new Timer();
					timer.schedule(new CallbackTask(this,TS_CORE_INITIALIZING),500);
				break;
				case TS_CORE_INITIALIZING:
					progress++;
					// At 500 ms a tick, progress climbs from 1 to 99; on the hundredth tick, about
					// 50 seconds in, it reaches 100 and start-up is treated as failed.
					if (progress < 100) {
						MainScreen.showStatus("Initializing...",progress,0);
						timer = new Timer();
						timer.schedule(new CallbackTask(this,TS_CORE_INITIALIZING),500);
					} else {
						MainScreen.showStatus("Failed! Please, try again later.",0,0);
						timer = new Timer();
						timer.schedule(new CallbackTask(this,3),2000);
					}
				break;
				case 2:
					MainScreen.reset();
					// The tab screen covers the whole canvas, which has been in full-screen mode
					// since startApp.
					MainScreen.tabScreen=new TabbedPageScreen((short)0,(short)0,(short)MainScreen.getWidth(),(short)MainScreen.getHeight());
					MainScreen.tabScreen.rebuild();
					GraphicsUtil.initResources();
					MainScreen.openPage(GraphicsUtil.createPage((byte)0),true,false);
				break;
				case 3:
					destroyApp(false);
					notifyDestroyed();
				break;
				default: break;
			}
     	// Runs after every handled state, exit included; an exception here also lands in the catch
     	// below.
     	GraphicsUtil.flushState();
		}
		catch (Exception e)
		{
			// A failed step ends in the failure message, as a failed device-info request does
			if (state != 3 && progress < 100)
				continueProcessing(0);
		}
	}
	
	/** MIDlet life cycle method */
	public void destroyApp(boolean unconditional)
	{
		GraphicsUtil.closeStore();
		GraphicsUtil.releaseResources();
		
		// Each list exists only if getAutoUrl or getAutoInput was called.
		if (autoUrlList != null) autoUrlList.close();
		if (autoInputList != null) autoInputList.close();
	}
	
	/** MIDlet life cycle method */
	public void pauseApp()
	{
		
	}
	
	/** Opens a native application */
	public void openNativeApp(String url)
	{
		try
		{
			// The MIDlet is marked paused while the platform handles the URL, and resumeRequest
			// asks to come back even if platformRequest threw.
			pauseApp();
			notifyPaused();
			
			try
			{
				platformRequest(url);
			} 
			catch(Exception ex) {} 
			
			resumeRequest();
		}
		catch (Exception e){}
	}
	
	/** Returns the only instance of the app */
	public static EvdeNix instance()
	{
		return currentApp;
	}
	
	/** Returns a reference to the AutoUrl system */
	public AdaptiveList getAutoUrl()
	{
        // Created with kind 0 and loaded once on first use; later calls return the same list.
        if (autoUrlList == null)
        {
            autoUrlList = new AdaptiveList((byte)0);
            autoUrlList.load();
        }
		
        return autoUrlList;
	}
	
	/** Returns a reference to the AutoInput system */
	public AdaptiveList getAutoInput()
	{
        if (autoInputList == null)
        {
            // Same lazy pattern as getAutoUrl, with kind 1.
            autoInputList = new AdaptiveList((byte)1);
            autoInputList.load();
        }
		
        return autoInputList;
	}
	
	/** Takes top five bookmarks from the current list */
	public void setTopBookmarks()
	{
		int max = 5;
		int pos = 0;
		
		if (topBookmarks == null)
			topBookmarks = new Vector(max);
		
		topBookmarks.removeAllElements();
		
		Vector bookmarks = GraphicsUtil.getFieldList(false);
		// Copies from the start of the list: with 3 bookmarks all 3 are kept, with 8 only the
		// first 5.
		while (pos < bookmarks.size() && pos < max) {
            topBookmarks.addElement(bookmarks.elementAt(pos++));
        }	
	}
	
	/** Gets top five bookmarks from the current list */
	public Vector getTopBookmarks()
	{
        // Only on first use is the cache filled and GraphicsUtil.refreshBookmarks called; after
        // that the cached vector is returned unchanged until setTopBookmarks runs again.
        if (topBookmarks == null)
        {
			topBookmarks = new Vector(5);
			setTopBookmarks();
			GraphicsUtil.refreshBookmarks();
        }
        
		return topBookmarks;
	}
	
	/** Returns the "no page" icon */
	public Image getBlankPageIcon()
	{
        if (blankPageIcon == null)
        {
            // A failed load leaves the icon null, so callers may receive null and the next call
            // tries to load it again.
            try
            {
                blankPageIcon = Image.createImage("/evdenix/res/blankpage_icon.png");
            }
            catch (Exception ex) {}
        }
        return blankPageIcon;
	}
	
	/** Returns a page name for the given type code */
	public String pageName(byte type)
	{
		// Codes map to string-table entries out of numeric order (3 to 130, 4 to 129); every other
		// code, including 0, 1 and 5, gets entry 132.
		switch (type)
		{
			case 2:
				return GraphicsUtil.strings[128];
			case 3:
				return GraphicsUtil.strings[130];
			case 4:
				return GraphicsUtil.strings[129];
			case 6:
				return GraphicsUtil.strings[131];
			default:
				return GraphicsUtil.strings[132];
		}
	}
	
	/**
	 * Frees memory for an allocation of needs bytes, or as much as possible when needs is -1. The
	 * cached document is dropped first and its length counted against needs. If there is no tab
	 * screen, or free memory already exceeds what is left, it stops there. Otherwise pages are
	 * popped from tab 0, then tab 1, until the freed total passes needs. Example: needs 50000 with
	 * a 20000-byte document leaves 30000; with 10000 free, pops of 16000 each stop after the
	 * second (32000 > 30000), then gc runs.
	 */
	public void collectMemory(int needs)
	{
		int released = 0;
		System.out.println("free we have: " + Runtime.getRuntime().freeMemory());
		System.out.println("free needed: " + needs);
		if (m_lastDocumentData != null)
		{
			if (needs != -1) needs -= m_lastDocumentData.length;
			m_lastDocumentData = null;
		}
		
		TabbedPageScreen tabs = MainScreen.getTabScreen();
		if (tabs == null || (needs != -1 && needs < Runtime.getRuntime().freeMemory()))
			return;
			
		do {
			int freed = tabs.tabs[0].pop();
			if (freed == 0)
				freed = tabs.tabs[1].pop();
			// Both tabs have nothing left: this returns without the gc call below, and it is the
			// only way a -1 request ends.
			if (freed == 0)
				return;
			System.out.println("freeing this much: " + freed);
			System.out.println("free we have: " + Runtime.getRuntime().freeMemory());
			released += freed;
		} 
		while (needs >= released || needs == -1); //-1 releases as much as possible
		
		Runtime.getRuntime().gc();
	}
	
	/** Forms command listener */
    public void commandAction(Command command, Displayable displayable)
    {
    	// okCommand is matched by identity because it is a SCREEN command, while the list's select
    	// command is told apart by its OK type. Cancel matches neither and just returns to the
    	// main screen with the field unchanged.
    	if (command == okCommand)
    	{
    		TextBox tb = (TextBox)displayable;
    		Page.FormField f = (Page.FormField)pendingInput;
			f.setValue(tb.getString());
			pendingInput = null;
    	}
    	else if (command.getCommandType() == Command.OK)
    	{
    		List cb = (List)displayable;
    		Page.FormField f = (Page.FormField)pendingInput;
			f.setSelectedIndex(cb.getSelectedIndex());
			pendingInput = null;
    	}
        
        GraphicsUtil.showScreen(AppState.getInstance());
    }
    
	/** Creates a data input box */
	public TextBox getLineEdit(Page.FormField n)
	{
		pendingInput = n;
		String v = n.value;
		// The box holds at most 2048 characters, so a longer value is cut to its first 2048, since
		// setString rejects text beyond the maximum size.
		TextBox tb = new TextBox(GraphicsUtil.strings[137],"",2048,TextField.ANY);
		if (v != null) 
			tb.setString(v.length()<2048?v:v.substring(0,2048));
		
		// New commands are made for each box, and commandAction compares against the latest
		// okCommand, so only the most recently built box is recognised.
		okCommand = new Command(GraphicsUtil.strings[51],Command.SCREEN,0);
		cancelCommand = new Command(GraphicsUtil.strings[1],Command.CANCEL,0);
		tb.addCommand(cancelCommand);
		tb.addCommand(okCommand);
		tb.setCommandListener(this);
		
		return tb;
	}
	
	/** Creates a list selection box */
	public List getListBox(Page.FormField n)
	{
		pendingInput = n;
		List lb = new List(GraphicsUtil.strings[133],List.EXCLUSIVE,n.options,null);
    	
    	listSelectCommand = new Command(GraphicsUtil.strings[51], Command.OK, 0);
    	cancelCommand = new Command(GraphicsUtil.strings[1], Command.CANCEL, 0);
    	lb.addCommand(cancelCommand);
    	lb.addCommand(listSelectCommand);
    	// Preselects the field's current choice; n.selectedIndex must be a valid index into
    	// n.options.
    	lb.setSelectedIndex(n.selectedIndex, true);
    	lb.setCommandListener(this);
		return lb;
	}
	
}
