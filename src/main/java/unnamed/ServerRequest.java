package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;

import evdenix.EvdeNix;

/**
 * One request to the proxy: builds the POST body, is run by HttpController on its worker thread
 * and hands the result to the UI. Kind 1 is the device-info handshake, kind 0 a browser request.
 */
public final class ServerRequest implements Runnable, ChoiceListener
{
	private static final String DEFAULT_SERVER = "http://browser.example:8080/pcgi-bin/";
	
	// The request started last; older ones may still report back and must not touch its display.
	private static ServerRequest active = null;
	
	public int tab = -1;	// target tab, -1 keeps the active one
	public String url;
	public ByteArrayOutputStream buffer;
	public boolean cancelled = false;
	public byte[] response = null;
	
	private byte kind;
	private DataOutputStream body;
	private Page page = null;
	private boolean quiet;
	private boolean shown = false;
	private long total = -1;
	private long received = 0;
	private byte result = 0;	// 0 loading, then the dispatch code, -1 once handled
	
	public ServerRequest(byte kind)
	{
		this.kind = kind;
		// The handshake runs without the progress tooltip.
		this.quiet = kind == 1;
		buffer = new ByteArrayOutputStream();
		body = new DataOutputStream(buffer);
	}
	
	/** Sends the device description; the answer goes to EvdeNix.continueProcessing */
	public void sendDeviceInfo()
	{
		try
		{
			writeHeader(1);
			body.writeUTF(EvdeNix.m_version);
			body.writeInt(EvdeNix.m_buildId);
		}
		catch (IOException e) {}
		send();
	}
	
	/** Asks the proxy to load a web address */
	public void sendUrl(String target)
	{
		try
		{
			writeHeader(2);
			body.writeUTF(target);
			writeHistory();
		}
		catch (IOException e) {}
		send();
	}
	
	/** Reports the activated element of a page together with its changed fields */
	public void sendRequest(int elementId, Page source)
	{
		try
		{
			writeHeader(3);
			// writeUTF throws on null, so a page without an address sends "".
			body.writeUTF(source.url == null ? "" : source.url);
			body.writeInt(source.size);
			body.writeInt(elementId);
			source.writeState(body);
			writeHistory();
		}
		catch (IOException e) {}
		send();
	}
	
	/** Sends the login form of an auth:// page */
	public void sendAuth(String address, Page source)
	{
		try
		{
			writeHeader(4);
			body.writeUTF(address);
			source.writeCredentials(body);
		}
		catch (IOException e) {}
		send();
	}
	
	/** Tells the proxy that the private data was cleared */
	public void sendPing()
	{
		try
		{
			writeHeader(5);
		}
		catch (IOException e) {}
		send();
	}
	
	/** Logs in to the proxy service */
	public void sendLogin(boolean silent)
	{
		try
		{
			writeHeader(6);
			body.writeUTF(GraphicsUtil.loginName == null ? "" : GraphicsUtil.loginName);
			body.writeUTF(GraphicsUtil.loginPassword == null ? "" : GraphicsUtil.loginPassword);
			body.writeByte(GraphicsUtil.saveLogin ? 1 : 0);
		}
		catch (IOException e) {}
		send();
	}
	
	/**
	 * Every body starts with the type byte, then the screen width and height as 16-bit values.
	 */
	private void writeHeader(int type) throws IOException
	{
		AppState app = AppState.getInstance();
		body.writeByte(type);
		body.writeShort(app.getWidth());
		body.writeShort(app.getHeight());
	}
	
	/** Ids of the images the client holds, so the proxy can leave them out */
	private void writeHistory() throws IOException
	{
		// A count of 0 stands for an empty history when no tab screen exists yet.
		TabbedPageScreen screen = AppState.getInstance().getTabScreen();
		if (screen != null && screen.tabs != null)
			screen.writeHistory(body);
		else
			body.writeInt(0);
	}
	
	private void send()
	{
		EvdeNix app = EvdeNix.instance();
		String base = app.getAppProperty("EvdeNix-Server");
		if (base == null || base.length() == 0)
			base = DEFAULT_SERVER;
		if (!base.endsWith("/"))
			base += "/";
		url = base + "browse.cgi";
		
		// active is set first, so the direct run() shows "Loading... 0 KB" before the worker
		// starts. Older requests stop updating the display from here on.
		active = this;
		run();
		app.m_networkController.startTask(this);
	}
	
	/** Called on the worker thread before connecting: the kept copy of the last document goes */
	public void release()
	{
		EvdeNix.instance().m_lastDocumentData = null;
	}
	
	/** Total response length, -1 when unknown */
	public void update(long length)
	{
		total = length;
		received = 0;
		showLater();
	}
	
	/** Adds received bytes */
	public void setLevel(int count)
	{
		received += count;
		showLater();
	}
	
	private void showLater()
	{
		if (!quiet)
			Display.getDisplay(EvdeNix.instance()).callSerially(this);
	}
	
	/** Reads the document part into a new page of the browser screen */
	public void parseResponse(boolean fresh)
	{
		// The device-info answer carries no document
		if (kind == 1 || response == null)
			return;
		TabbedPageScreen screen = AppState.getInstance().getTabScreen();
		if (screen == null)
			return;
		
		MapLoader loader = new MapLoader();
		loader.init(new DataInputStream(new ByteArrayInputStream(response)), screen);
		loader.update();
		page = loader.root;
		// release() drops this copy when the next request connects.
		EvdeNix.instance().m_lastDocumentData = response;
	}
	
	/** Reads the image block that follows the document */
	public void readResponse(InputStream in) throws IOException
	{
		if (page != null)
			page.readImages(new DataInputStream(in));
	}
	
	/** 1 done, 2 failed, 3 cancelled; comes from the worker thread or from stopTask */
	public void dispatch(byte code)
	{
		if (kind == 1)
		{
			EvdeNix.instance().continueProcessing(code);
			return;
		}
		result = code;
		Display.getDisplay(EvdeNix.instance()).callSerially(this);
	}
	
	/** UI thread: shows the progress while loading, then handles the result once */
	public void run()
	{
		// Read once, since the worker thread may change result while this runs.
		byte code = result;
		if (code == -1)
			return;
		
		AppState app = AppState.getInstance();
		Tooltip tip = app.getTooltip();
		if (code == 0)
		{
			// A newer request owns the tooltip, so stale or cancelled progress is not drawn.
			if (quiet || cancelled || active != this)
				return;
			String text = "Loading... ";
			if (total > 0)
				text += Math.min(100, received * 100 / total) + "%";
			else
				text += received / 1024 + " KB";
			// The third button, code 100, is the Cancel that onSelect handles.
			tip.setItems("", (byte)-127, "", (byte)-127, GraphicsUtil.strings[1], (byte)100);
			tip.show(text, null, -1, false, this);
			shown = true;
			return;
		}
		// Marked before handling, so progress runs still queued return at once.
		result = -1;
		
		if (shown && active == this)
			hideProgress(tip);
		TabbedPageScreen screen = app.getTabScreen();
		if (code == 1)
		{
			// A page that is no longer the screen's page was replaced by a newer load, and nothing
			// is shown for it.
			if (page == null || screen == null || screen.page != page)
				return;
			// Only tabs 0 and 1 switch; -1 keeps the active tab.
			if (tab == 0 || tab == 1)
				screen.setActiveTab(tab);
			if (app.currentScreen != screen)
				app.openPage(screen, true, false);
			screen.onMessage((byte)1);
			if (!page.isMessageUrl() && page.url != null)
				EvdeNix.instance().getAutoUrl().add(page.url, page.title);
			return;
		}
		
		// Failed or cancelled: the previous page comes back
		if (page != null && screen != null && screen.page == page)
		{
			screen.restoreSelected();
			if (app.currentScreen != null && app.currentScreen != screen)
				app.currentScreen.renderView();
		}
		if (code == 2)
			tip.show("Connection error!", null, 3000, true, null);
	}
	
	/** Tooltip button: 100 cancels the loading */
	public void onSelect(byte key)
	{
		hideProgress(AppState.getInstance().getTooltip());
		if (key == 100)
			EvdeNix.instance().m_networkController.stopTask((byte)3);
	}
	
	/** The Cancel bar goes with the progress, so later tooltips show none */
	private void hideProgress(Tooltip tip)
	{
		tip.hide();
		tip.setItems("", (byte)-127, "", (byte)-127, "", (byte)-127);
	}
	
	public void onClose()
	{
		// Clearing shown keeps the end of the load from hiding a tooltip shown since.
		shown = false;
	}
}
