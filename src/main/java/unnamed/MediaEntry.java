/*
 * Holds one entry of several uses: a browsable file with kind, path and display text, an icon with
 * a timestamp, or audio given as a path or as in-memory bytes. It also starts audio playback on
 * its own thread and filters record-store records. start creates a thread only while none is
 * recorded, and run clears that field when it ends, so isFinished turns true once a start attempt
 * is over. The static fields set the filter rule for every instance: matches decodes each record
 * with one of two ChatStore decoders and compares one decoded field with expectedValue or mode.
 */
package unnamed;

import com.quavovia.Roshan.AppState;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordFilter;

public final class MediaEntry implements Runnable, RecordFilter 
{
	public static int mode;
	public static boolean useAlternateMatcher;
	public static int expectedValue;
	public String mimeType;
	public long timestamp;
	public ItemData source;
	public MediaEntry parent;
	public Image icon;
	private byte[] data;
	private boolean paused;
	/**
	 * Volatile because isFinished and start read it from threads other than the one that clears
	 * it.
	 */
	private volatile Thread thread;
	private Player player;
	public String path;
	public int kind;
	public int index;
	
	public MediaEntry(int kind, ItemData source)
	{
		this.kind = kind;
		this.source = source;
	}
	
	public MediaEntry(int kind, int index)
	{
		this.kind = kind;
		this.index = index;
	}
	
	public MediaEntry(int kind)
	{
		this.kind = kind;
	}
	
	public MediaEntry(Image icon, long timestamp)
	{
		this.icon = icon;
		this.timestamp = timestamp;
	}
	
	public MediaEntry(String path, String mimeType, long timestamp)
	{
		this.path = path;
		this.mimeType = mimeType;
		this.timestamp = timestamp;
	}
	
	public MediaEntry(String path, String mimeType, Image icon)
	{
		kind = -1;
		this.path = path;
		this.mimeType = mimeType;
		this.icon = icon;
	}
	
	public MediaEntry(int kind, int reserved, String path, String mimeType)
	{
		this.kind = kind;
		this.path = path;
		this.mimeType = mimeType;
	}
	
	public MediaEntry(byte[] data)
	{
		this.data = data;
		mimeType = "audio/x-wav";
	}
	
	public MediaEntry() 
    { 
    }
	
	public final synchronized boolean isPaused()
	{
		return paused;
	}
	
	public final synchronized void setPaused(boolean paused)
	{
		this.paused = paused;
	}
	
	// creates the player from the path or from the in-memory data when needed, then starts it
	public void run()
	{
		// Only the thread made by start plays; a direct call skips playback and just clears the
		// thread field.
		if (Thread.currentThread() == thread)
		{		
			try
			{
				if (path != null && data == null)
				{
					if (player == null || player.getState() == Player.UNREALIZED)
					{
						// Path playback waits five seconds before the player is created.
						Thread.sleep(5000);
						player = Manager.createPlayer(path);
					}
				}
				else if (data != null && path == null)
				{
					// A player that already exists and is past UNREALIZED is reused rather than
					// rebuilt.
					if ((player == null || player.getState() == Player.UNREALIZED) && data != null && mimeType != null)
					{
						InputStream is = (InputStream)AppState.prepareAudio(data)[1];
						player = Manager.createPlayer(is, mimeType);
					}
				}
				player.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}		
		}
			
		thread = null;
	}
	
	public boolean matches(byte[] b)
	{
		Packet record = null;
		try
		{
			// A record that fails to decode leaves record null and is rejected.
			record = !useAlternateMatcher
				? ChatStore.decodeRecord(b)
				: ChatStore.decodeAlternateRecord(b);
		}
		catch (Exception e)
		{

		}
		// For example, with useAlternateMatcher false and expectedValue 7, a record is accepted
		// only if it decodes and its index is 7.
		return !useAlternateMatcher
			? record != null && record.index == expectedValue
			: record != null && record.limit == mode;
	}
	
	public boolean isFinished()
	{
		if (thread == null) return true;
		return false;
	}
	
	public void start()
	{
		// A second start while playback is still being started does nothing.
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public MediaEntry(String filename) 
	{
		path = filename;
		if (path.endsWith(".mid"))
		{
		}
		else if (path.endsWith(".mp3"))
		{
		}
    }
}
