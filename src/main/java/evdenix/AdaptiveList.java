package evdenix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.FeedEntry;
import unnamed.GraphicsUtil;

/**
 * A usage-ordered history that completes what the user types. Kind 0 holds the visited web
 * addresses (the visited-sites page), kind 1 the text typed into form fields. Each kind keeps
 * its entries in its own RecordStore, so they survive a restart.
 */
public class AdaptiveList
{
	/** Beyond this many entries the one used longest ago is dropped */
	private static final int MAX_ITEMS = 64;
	/**
	 * Indexed by kind, so kind must be 0 or 1.
	 */
	private static final String[] STORE_NAMES = { "EvdeNixUrls", "EvdeNixInput" };

	/** FeedEntry items, in the order they were first used */
	public Vector items = new Vector();
	private byte kind;

	public AdaptiveList(byte kind)
	{
		this.kind = kind;
	}

	/** Reads the entries from the store; a missing or damaged store leaves what could be read */
	public synchronized void load()
	{
		items.removeAllElements();
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(STORE_NAMES[kind], true);
			// The list is kept as a single record; only the first one the enumeration gives is
			// read.
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement())
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
				int count = in.readInt();
				// A short or damaged record stops the loop by an exception, keeping the entries
				// read before it.
				for (int i = 0; i < count; i++)
				{
					String address = in.readUTF();
					String title = in.readUTF();
					long time = in.readLong();
					int visits = in.readInt();
					// Fields are read in the order save writes them: address, title, time, visits,
					// icon id.
					items.addElement(new FeedEntry(address, title, time, visits, in.readInt()));
				}
			}
			records.destroy();
		}
		catch (Exception e) {}
		// Also reached after a failure, so an opened store is closed either way.
		GraphicsUtil.closeStore(store);
	}

	/** Saves the entries; called when the application ends */
	public void close()
	{
		save();
	}

	/** Forgets every entry, also in the store */
	public synchronized void clear()
	{
		items.removeAllElements();
		save();
	}

	/**
	 * The most visited stored text (the latest among equals) that starts with prefix and is
	 * longer, returned whole with the typed prefix kept as typed; null when there is none.
	 */
	public synchronized String complete(String prefix)
	{
		if (prefix == null || prefix.length() == 0)
			return null;

		String typed = prefix.toLowerCase();
		// An address typed with its scheme is compared with the scheme put back
		String scheme = (kind == 0 && typed.startsWith("http://")) ? "http://" : "";
		FeedEntry best = null;
		for (int i = 0; i < items.size(); i++)
		{
			FeedEntry entry = (FeedEntry)items.elementAt(i);
			String text = scheme + entry.address();
			// A stored text no longer than the prefix is skipped, so a full match is never
			// offered; case is ignored.
			if (text.length() > prefix.length() && text.toLowerCase().startsWith(typed)
					&& (best == null || entry.visits > best.visits
						|| entry.visits == best.visits && entry.time > best.time))
				best = entry;
		}

		if (best == null)
			return null;
		return prefix + (scheme + best.address()).substring(prefix.length());
	}

	/**
	 * Records one use of text. A known entry gets one more visit and the current time, a new one
	 * starts with one visit. Addresses are kept without "http://"; other schemes (msg://,
	 * bookmark: and the like) are local pages and are not kept.
	 */
	public void add(String text)
	{
		add(text, null);
	}

	/** As add(text); a new address is named by name, the page title, or by itself without one */
	public synchronized void add(String text, String name)
	{
		if (text == null || text.trim().length() == 0)
			return;

		String address = text.trim();
		String title = address;
		if (kind == 0)
		{
			if (address.toLowerCase().startsWith("http://"))
				address = address.substring(7);
			// A colon not followed by a port number marks a scheme
			int colon = address.indexOf(':');
			int slash = address.indexOf('/');
			if (address.length() == 0 || colon != -1 && (slash == -1 || colon < slash)
					&& (colon + 1 == address.length() || !Character.isDigit(address.charAt(colon + 1))))
				return;
			title = name == null || name.length() == 0 ? address : name;
		}

		long now = System.currentTimeMillis();
		for (int i = 0; i < items.size(); i++)
		{
			FeedEntry entry = (FeedEntry)items.elementAt(i);
			// Matching is case-sensitive, so addresses differing only in case become separate
			// entries.
			if (entry.address().equals(address))
			{
				entry.visits++;
				entry.time = now;
				save();
				return;
			}
		}

		// The list never grows past MAX_ITEMS; among equal times the earliest in the list goes.
		if (items.size() >= MAX_ITEMS)
		{
			int oldest = 0;
			for (int i = 1; i < items.size(); i++)
			{
				if (((FeedEntry)items.elementAt(i)).time < ((FeedEntry)items.elementAt(oldest)).time)
					oldest = i;
			}
			items.removeElementAt(oldest);
		}
		// A new entry starts with icon id 0.
		items.addElement(new FeedEntry(address, title, now, 1, 0));
		save();
	}

	/** Writes all entries as one record of the kind's store */
	private synchronized void save()
	{
		RecordStore store = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(items.size());
			for (int i = 0; i < items.size(); i++)
			{
				FeedEntry entry = (FeedEntry)items.elementAt(i);
				out.writeUTF(entry.address());
				out.writeUTF(entry.title == null ? "" : entry.title);
				out.writeLong(entry.time);
				out.writeInt(entry.visits);
				out.writeInt(entry.iconId);
			}
			out.flush();
			byte[] data = bytes.toByteArray();

			store = RecordStore.openRecordStore(STORE_NAMES[kind], true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			// An existing record is overwritten, so the store keeps a single record.
			if (records.hasNextElement())
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			records.destroy();
		}
		catch (Exception e) {}
		GraphicsUtil.closeStore(store);
	}
}
