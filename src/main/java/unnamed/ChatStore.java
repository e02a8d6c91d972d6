package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Numbered values kept as RMS records, each a Packet in its wire form: key 1 for a setting, 2 for
 * a flag, the number at child 1 and the value at child 2. Lookups enumerate the records with
 * MediaEntry as the filter.
 */
public final class ChatStore
{
	private static final String STORE = "values";
	
	// a setting record gives its number as index; any other gives -1
	public static Packet decodeRecord(byte[] b)
	{
		Packet packet = Packet.parse(b)[0];
		packet.index = packet.getKey() == 1 ? packet.getInteger((short)1).intValue() : -1;
		return packet;
	}
	
	// a flag record gives its number as limit; any other gives -1
	public static Packet decodeAlternateRecord(byte[] b)
	{
		Packet packet = Packet.parse(b)[0];
		packet.limit = packet.getKey() == 2 ? packet.getInteger((short)1).intValue() : -1;
		return packet;
	}
	
	// the value kept under the number, or -1 when there is none
	public static synchronized int read(boolean isFlag, int number)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(STORE, true);
			RecordEnumeration records = store.enumerateRecords(filter(isFlag, number), null, false);
			if (records.hasNextElement())
			{
				return Packet.parse(records.nextRecord())[0].getInteger((short)2).intValue();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			close(store);
		}
		return -1;
	}
	
	public static synchronized void write(boolean isFlag, int number, int value)
	{
		RecordStore store = null;
		try
		{
			Packet packet = new Packet((short)(isFlag ? 2 : 1));
			packet.add(new Packet((short)1, number));
			packet.add(new Packet((short)2, value));
			byte[] b = packet.serialize();
			store = RecordStore.openRecordStore(STORE, true);
			RecordEnumeration records = store.enumerateRecords(filter(isFlag, number), null, false);
			if (records.hasNextElement())
			{
				store.setRecord(records.nextRecordId(), b, 0, b.length);
			}
			else
			{
				store.addRecord(b, 0, b.length);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			close(store);
		}
	}
	
	private static MediaEntry filter(boolean isFlag, int number)
	{
		MediaEntry.useAlternateMatcher = isFlag;
		if (isFlag)
		{
			MediaEntry.mode = number;
		}
		else
		{
			MediaEntry.expectedValue = number;
		}
		return new MediaEntry();
	}
	
	private static void close(RecordStore store)
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
