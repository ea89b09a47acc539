/*
 * Runs one HTTP exchange at a time for a ServerRequest, on its own worker thread. startTask
 * cancels any running task with code 3. download then sends the request buffer as a POST body, or
 * a GET when it is empty, and requires status 200. It reads a first part sized by the
 * X-CGI-Document-length header for parseResponse, reads the rest of the body for readResponse, and
 * reports success with dispatch(1). Failures reach stopTask as code 1 (out of memory) or 2 (any
 * other error). Cancellation only sets the task's cancelled flag, which download checks between
 * steps, and a finishing worker clears the shared fields only if its task is still current.
 */
package evdenix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import unnamed.GraphicsUtil;
import unnamed.ServerRequest;

public class HttpController
{
	/**
	 * True from startTask until the current task finishes or is stopped.
	 */
	public boolean busy;
	private ServerRequest currentTask;
	private Thread worker;
	
    /** Creates new connection thread */
    public final synchronized void startTask(ServerRequest newTask)
    {
		// The running task is cancelled and told code 3 before this one replaces it; its worker
		// keeps going until its next cancelled check.
		if (worker != null)
			stopTask((byte)3);
		
		currentTask = newTask;
		busy = true;
		// The worker keeps its own task, as a cancel may clear currentTask before it runs
		worker = new Thread()
		{
			public void run()
			{
				download(newTask);
			}
		};
		worker.start();
    }
	
	/** This method does the actual GET/POST */
	private void download(ServerRequest _task)
	{
		HttpConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
			_task.release();
			
			// An empty buffer means GET; any bytes make it a POST with an octet-stream body.
			byte data[] = _task.buffer.toByteArray();
			connection = (HttpConnection)Connector.open(_task.url);
			boolean useData = data.length > 0;
			
			if (useData)
			{
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type","application/octet-stream");
			}
			else
				connection.setRequestMethod(HttpConnection.GET);
			
			if (_task.cancelled)
				throw new IOException();
			
			if (useData)
			{
				out = ((OutputConnection)connection).openOutputStream();
				out.write(data);
				out.close();
				out = null;
			}
			
			GraphicsUtil.totalBytes += data.length;
			
			if (_task.cancelled)
				throw new IOException();
						
			in = ((InputConnection)connection).openInputStream();
			if(connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException();
			
			if (_task.cancelled)
				throw new IOException();
			
			_task.update(((ContentConnection)connection).getLength());
			// The byte total counts the body sent plus the length the response reports, not the
			// bytes actually read.
			GraphicsUtil.totalBytes += ((ContentConnection)connection).getLength();
			
			// The response has two parts: the first headerLen bytes are the document for
			// parseResponse, and the rest goes to readResponse. A missing header gives 0, so the
			// whole body goes to the second part.
			int headerLen = connection.getHeaderFieldInt("X-CGI-Document-length", 0);
			int len = 0;
			int pos = 0;
			int inc = 0;
			
			if (headerLen > 0)
			{	
				try
				{
					_task.response = new byte[headerLen];
				}
				catch (OutOfMemoryError e)
				{
					// Memory is freed for exactly this size and the allocation tried once more; a
					// second failure reaches the outer handler as code 1.
					EvdeNix.instance().collectMemory(headerLen);
					_task.response = new byte[headerLen];
				}
				
				while (pos != headerLen && inc != -1)
				{
					inc = in.read(_task.response, pos, headerLen-pos);
					// A connection that ends early leaves the document incomplete
					if (inc == -1)
						throw new IOException();
					pos += inc;
					// Progress goes to setLevel in steps of more than 512 bytes. len carries over
					// into the body loop, so reads of 300 and 300 report 600 and restart the
					// count.
					if ((len+=inc) > 512)
					{
						_task.setLevel(len);
						len=0;
					}
				}
			}
			
			if (_task.cancelled)
				throw new IOException();
			
			_task.parseResponse(true);
			Thread.sleep(200);
			
			int contentLen = (int)((ContentConnection)connection).getLength();
			// getLength is -1 when the server sends no length, which skips this part; otherwise
			// only the bytes after the document are read.
			if (contentLen > headerLen)
			{
				contentLen -= headerLen;
				pos = inc = 0;
				byte content[] = null;
				try
				{
					content = new byte[contentLen];
				}
				catch (OutOfMemoryError e)
				{
					EvdeNix.instance().collectMemory(contentLen);
					content = new byte[contentLen];
				}
				
				while (pos != contentLen && inc != -1)
				{
					inc = in.read(content, pos, contentLen-pos);
					if (inc == -1)
						throw new IOException();
					pos += inc;
					if ((len+=inc) > 512)
					{
						_task.setLevel(len);
						len=0;
					}
				}
				
				if (_task.cancelled)
					throw new IOException();
				
				ByteArrayInputStream contentBuffer = new ByteArrayInputStream(content);
				_task.readResponse(contentBuffer);
				contentBuffer.close();
			}
			
			if (_task.cancelled)
				throw new IOException();
			
			_task.dispatch((byte)1);
		}
		catch (OutOfMemoryError e)
		{
			EvdeNix.instance().collectMemory(1024*100);
			// Only a task that is still current and not cancelled reports the error, so a replaced
			// or stopped task is not told twice.
			if (currentTask == _task && !_task.cancelled)
				stopTask((byte)1);
		}
		catch (Exception e)
		{
			if (currentTask == _task && !_task.cancelled)
				stopTask((byte)2);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (connection != null)
					((Connection)connection).close();
			}
			catch (Exception e) {}
			synchronized (this)
			{
				// A cancelled worker that ends late leaves the newer task alone
				if (currentTask == _task)
				{
					busy = false;
					worker = null;
					currentTask = null;
				}
			}
		}
	}
	
	/** Cancels the current task and reports the given code to it */
	public final synchronized void stopTask(byte error)
	{
		// Sets the flag the worker polls rather than interrupting the thread, and sends the code
		// at once; dispatch runs on the caller's thread while it holds this controller's lock.
		if (currentTask != null)
		{
			currentTask.cancelled = true;
			currentTask.dispatch(error);
			busy = false;
			currentTask = null;
			worker = null;
		}
	}
}
