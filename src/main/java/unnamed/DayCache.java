/*
 * Keeps each channel's daily program list in MIDP record stores. One "pr" store per day holds a
 * page record per channel, one "sel" store per day holds the per-program selection flags, and the
 * shared "cpr" store holds packed updates that cover several days and channels. load reads a page,
 * merges newer "cpr" records into it, writes the result back through savePage and applies the
 * selection flags; save writes the flags back. Two static maps cache, for one day each, which
 * record ID holds which channel, and the writers either update them or clear them. prune deletes
 * old day stores and may fold the remaining "cpr" data into the pages before dropping that store.
 */
package unnamed;

import com.jalrino.click.Click;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * An instance holds one channel's programs for one day; day and id choose the store and record
 * that save and setFlag write. The public static methods are synchronized on the class, and the
 * instance writers lock the same class object.
 */
public final class DayCache
{
	/**
	 * Day number (days since the epoch).
	 */
	private int day;

	/**
	 * Channel ID.
	 */
	private int id;

	/**
	 * Programs.
	 */
	public ClockItem[] entries;

	/**
	 * Day of the loaded page record index.
	 */
	private static int indexDay;

	/**
	 * Page record index: channel ID to record ID.
	 */
	private static Hashtable indexMap;

	/**
	 * Day of the loaded selection index.
	 */
	private static int selectionDay;

	/**
	 * Selection index: channel ID to record ID.
	 */
	private static Hashtable selectionMap;

	/**
	 * Whether the last load found the day's page store and finished without an error, so prune
	 * knows that the cache was merged into the page.
	 */
	private static boolean merged;

	/**
	 * A constructor.
	 */
	public DayCache()
	{
		// Starts with an empty array rather than null, so callers can read entries.length without
		// a check.
		entries = new ClockItem[0];
	}

	/**
	 * A constructor initializing all members.
	 *
	 * @param d Day.
	 * @param i Channel ID.
	 * @param e Programs.
	 */
	public DayCache(int d, int i, ClockItem[] e)
	{
		day = d;
		id = i;
		entries = e;
	}

	/**
	 * Resets the page record index and the selection index when they were
	 * loaded for a day before the cutoff day, or always if the cutoff is 0.
	 * They will be recreated at the next search.
	 *
	 * @param day Cutoff day.
	 */
	private static synchronized void resetIndexes(int day)
	{
		// A cutoff of 0 clears both maps. Otherwise only a map built for a day before the cutoff
		// is cleared, because prune has just deleted that day's stores. Zeroing the day makes the
		// next lookup for a nonzero day rebuild the map.
		if (day == 0 || indexDay < day)
		{
			indexMap = new Hashtable();
			indexDay = 0;
		}
		if (day == 0 || selectionDay < day)
		{
			selectionMap = new Hashtable();
			selectionDay = 0;
		}
	}

	/**
	 * Loads the page record index.
	 *
	 * @param day Day.
	 *
	 * @throws RecordStoreException
	 * @throws IOException
	 */
	private static synchronized void loadIndex(int day)
		throws RecordStoreException, IOException
	{
		// The day is recorded before the open, so when the store is missing the empty map still
		// counts as loaded for this day and later lookups do not retry the open.
		indexDay = day;

		RecordStore seenStore = null;

		try
		{
			// The day number times 86,400,000 ms gives midnight GMT of that day. The name is the
			// year, a two-digit month and a two-digit day, so month 3 is written as "03".
			Calendar cal =
				Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(new Date(day * 24L * 60L * 60L * 1000L));
			int year = cal.get(Calendar.YEAR),
				month = cal.get(Calendar.MONTH) + 1,
				day2 = cal.get(Calendar.DAY_OF_MONTH);
			StringBuffer rsName = new StringBuffer();
			rsName.append(year);
			if (month < 10)
			{
	 			rsName.append("0");
			}
			rsName.append(month);
			if (day2 < 10)
			{
	 			rsName.append("0");
			}
			rsName.append(day2);
			// Opened without create, so a missing day store throws, the exception is swallowed,
			// seenStore stays null and the map stays empty.
			seenStore = RecordStore.openRecordStore(
				"pr" + rsName.toString(),
				false);
		}
	 	catch (RecordStoreException rse)
	 	{}

		indexMap = new Hashtable();

		if (seenStore != null)
		{
			// Each page record starts with its channel ID as an unsigned short, and that is all
			// this pass reads. If two records carry the same channel, the one enumerated last
			// wins.
			RecordEnumeration e =
				seenStore.enumerateRecords(null, null, false);
			while (e.hasNextElement())
			{
				int recordID = e.nextRecordId();
				byte[] seenData =
					Settings.readRecord(seenStore, recordID);
				if (seenData != null)
				{
			 		ByteArrayInputStream bais =
			 			new ByteArrayInputStream(seenData);
			 		DataInputStream dis =
			 			new DataInputStream(bais);
			 		int channelID = dis.readUnsignedShort();
				 	indexMap.put(new Integer(channelID),
				 		new Integer(recordID));
				}
			}
			seenStore.closeRecordStore();
		}
	}

	/**
	 * Finds a page record in the index.
	 * The record ID is returned.
	 *
	 * @param day Day.
	 * @param id Channel ID.
	 *
	 * @return Record ID or 0.
	 *
	 * @throws RecordStoreException
	 * @throws IOException
	 */
	private static synchronized int findPageRecord(int day, int id)
		throws RecordStoreException, IOException
	{
		// The map is rebuilt whenever a different day is asked for, so it only ever describes one
		// day's store. The return value 0 means no record, since RMS record IDs start at 1.
		if (indexMap == null || indexDay != day)
		{
			loadIndex(day);
		}

		Integer recordID = (Integer)indexMap.get(new Integer(id));
		if (recordID != null)
		{
			return recordID.intValue();
		}

		return 0;
	}

	/**
	 * Loads the selection index.
	 *
	 * @param day Day.
	 *
	 * @throws RecordStoreException
	 * @throws IOException
	 */
	private static synchronized void loadSelectionIndex(int day)
		throws RecordStoreException, IOException
	{
		selectionDay = day;

		RecordStore selStore = null;

		try
		{
			Calendar cal =
				Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(new Date(day * 24L * 60L * 60L * 1000L));
			int year = cal.get(Calendar.YEAR),
				month = cal.get(Calendar.MONTH) + 1,
				day2 = cal.get(Calendar.DAY_OF_MONTH);
			StringBuffer rsName = new StringBuffer();
			rsName.append(year);
			if (month < 10)
			{
	 			rsName.append("0");
			}
			rsName.append(month);
			if (day2 < 10)
			{
	 			rsName.append("0");
			}
			rsName.append(day2);
			// Builds the same year, month and day suffix as loadIndex, with the "sel" prefix; a
			// missing store leaves the selection map empty for this day.
			selStore = RecordStore.openRecordStore(
				"sel" + rsName.toString(),
				false);
		}
	 	catch (RecordStoreException rse)
	 	{}

		selectionMap = new Hashtable();

		if (selStore != null)
		{
			RecordEnumeration e =
				selStore.enumerateRecords(null, null, false);
			while (e.hasNextElement())
			{
				// Each selection record also starts with its channel ID as an unsigned short.
				int recordID = e.nextRecordId();
				byte[] selData =
					Settings.readRecord(selStore, recordID);
				if (selData != null)
				{
			 		ByteArrayInputStream bais =
			 			new ByteArrayInputStream(selData);
			 		DataInputStream dis =
			 			new DataInputStream(bais);
			 		int id = dis.readUnsignedShort();
				 	selectionMap.put(new Integer(id),
				 		new Integer(recordID));
				}
			}
			selStore.closeRecordStore();
		}
	}

	/**
	 * Finds a selection record in the index.
	 * The record ID is returned.
	 *
	 * @param day Day.
	 * @param id Channel ID.
	 *
	 * @return Record ID or 0.
	 *
	 * @throws RecordStoreException
	 * @throws IOException
	 */
	private static synchronized int
		findSelectionRecord(int day, int id)
		throws RecordStoreException, IOException
	{
		// The same one-day cache as findPageRecord, but over the "sel" store.
		if (selectionMap == null || selectionDay != day)
		{
			loadSelectionIndex(day);
		}

		Integer recordID = (Integer)selectionMap.get(new Integer(id));
		if (recordID != null)
		{
			return recordID.intValue();
		}

		return 0;
	}

	/**
	 * Loads the programs of a channel for a day, merging in newer data
	 * from the program cache store.
	 *
	 * @param day Day.
	 * @param id Channel ID.
	 *
	 * @return Cache item.
	 */
	public static synchronized DayCache load(int day, int id)
	{
		// These defaults are what the caller gets if the day's page store is missing or any step
		// throws, because dc.entries is only replaced at the very end.
		ClockItem[] entries = new ClockItem[0];
		byte[][] recordData = null;
		DayCache dc = new DayCache(day, id, entries);
		// Cleared first, so prune sees false unless this call reaches the end of the merge.
		merged = false;

		try
		{
			ChannelRecord chan = ChannelRecord.load(id);
			Calendar cal =
				Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(new Date(day * 24L * 60L * 60L * 1000L));
			int year = cal.get(Calendar.YEAR),
				month = cal.get(Calendar.MONTH) + 1,
				day2 = cal.get(Calendar.DAY_OF_MONTH),
				cachedTimestamp = 0;
			StringBuffer rsName = new StringBuffer();
			rsName.append(year);
			if (month < 10)
			{
	 			rsName.append("0");
			}
			rsName.append(month);
			if (day2 < 10)
			{
	 			rsName.append("0");
			}
			rsName.append(day2);
			// Stays true when no page record exists, so a page first built from cache data is
			// saved as partial.
			boolean cachePartial = true;
			RecordStore seenStore = null;
			try
			{
				// This open only tests whether the day's page store exists. It is closed again at
				// once because findPageRecord may open the same store to build its index.
				seenStore = RecordStore.openRecordStore("pr" + rsName.toString(),
					false);
			}
	 		catch (RecordStoreException rse)
		 	{}
		 	boolean seenOpened = seenStore != null;
		 	if (seenOpened)
		 	{
		 		seenStore.closeRecordStore();
		 	}
			int recordID = findPageRecord(day, id);
			if (recordID > 0)
			{
				RecordStore seenStore2 =
					RecordStore.openRecordStore("pr" + rsName.toString(),
					false);
				ByteArrayInputStream bais =
					new ByteArrayInputStream(
					Settings.readRecord(seenStore2, recordID));
				DataInputStream dis =
					new DataInputStream(bais);
				// The channel check guards against an index entry that points at a record now
				// holding another channel.
				int channelID = dis.readUnsignedShort(),
					i;
				if (channelID == id)
				{
					// After the ID the page holds an int timestamp, the partial flag and a count
					// byte. A count above 0 means the entries follow uncompressed. A count of 0
					// means a real count byte comes next, then that many skipped bytes, then
					// compressed blocks.
					cachedTimestamp = dis.readInt();
					cachePartial = dis.readBoolean();
					int j = dis.readUnsignedByte();
					if (j > 0)
					{
						entries = new ClockItem[j];
						recordData = new byte[j][];
						for (i = 0; i < j; i ++)
						{
							entries[i] = new ClockItem();
							entries[i].minutes =
								dis.readUnsignedShort();
							boolean gis = false;
							// A label is stored either as a 2-byte length and its bytes, or with a
							// 255 marker before that length. Peeking at the first byte decides
							// which, and rl is the full raw size: a 3-byte label gives rl 5
							// without the marker and 6 with it.
							dis.mark(3);
							if (dis.readUnsignedByte() == 255)
							{
								gis = true;
							}
							else
							{
								dis.reset();
								dis.mark(2);
							}
							int rl =
								(gis ? 1 : 0) +
								2 + dis.readUnsignedShort();
							// Rewinding to the label start lets the raw bytes be copied for
							// rewriting, and the second reset lets Settings.readString read the
							// same bytes. ByteArrayInputStream ignores the mark limit, so reset
							// always returns to the last mark.
							dis.reset();
							dis.mark(rl);
							recordData[i] = new byte[rl];
							dis.readFully(recordData[i]);
							dis.reset();
							entries[i].label =
								Settings.readString(dis);
							entries[i].announceId = dis.readInt();
							// Every program copies the channel's shift.
							entries[i].offset = chan.shift;
						}
					}
					else if ((j = dis.readUnsignedByte()) > 0)
					{
						entries = new ClockItem[j];
						recordData = new byte[j][];
						for (i = 0; i < j; i ++)
						{
							entries[i] = new ClockItem();
						}
						// The bytes after the second count are skipped unread.
						dis.skip(j);
						while (dis.available() > 0)
						{
							// Each block is a 2-byte length followed by compressed bytes. If
							// decompress throws, the bytes are parsed as they are.
							byte[] compressedData =
								new byte[dis.readUnsignedShort()];
							dis.readFully(compressedData);
							byte[] uncompressedData = compressedData;
							try
							{
								uncompressedData =
									ByteCompressor.decompress(compressedData);
								compressedData = null;
							}
							catch (IOException ioe)
							{}
							DataInputStream dis2 =
								new DataInputStream(
								new ByteArrayInputStream(
								uncompressedData));
							// k only moves forward within a block, so a block's entries are placed
							// in the order of rising minutes.
							int k = 0,
								l;
							for (i = 0; i < j; i ++)
							{
								l = dis2.readUnsignedShort();
								dis2.mark(2);
								int rl = 2 + dis2.readUnsignedShort();
								dis2.reset();
								dis2.mark(rl);
								byte[] saveData = new byte[rl];
								dis2.readFully(saveData);
								dis2.reset();
								// Inside blocks, labels are plain readUTF strings, read after the
								// raw copy.
								String cachedLabel = dis2.readUTF();
								int cachedAnnounceId = dis2.readInt();
								// Slots whose minutes are 0 or less count as free. With slot
								// minutes 60, 120, 0 and an incoming 90, k passes 60 and stops at
								// 120, so that slot is overwritten with 90 instead of a slot being
								// inserted. Entries found past the array end are dropped.
								while (k < entries.length &&
									entries[k].minutes > 0 &&
									entries[k].minutes < l)
								{
									k ++;
								}
								if (k < entries.length)
								{
									entries[k].minutes = l;
									// An empty label from a newer source keeps the existing label
									// and its raw bytes. Only announceId and time are updated.
									if (!cachedLabel.equals("") ||
										entries[k].label == null)
									{
										entries[k].label = cachedLabel;
										recordData[k] = saveData;
									}
									entries[k].announceId = cachedAnnounceId;
									entries[k].offset = chan.shift;
									k ++;
								}
							}
							dis2.close();
							// A short between blocks is read into j as the entry count of the next
							// block.
							if (dis.available() > 0)
							{
								j =
									dis.readUnsignedShort();
							}
						}
					}
				}
				dis.close();
				seenStore2.closeRecordStore();
			}
			// The cache merge, the selection flags and the merged flag are only applied when the
			// day's page store already existed.
			if (seenOpened)
			{
				RecordStore cacheStore = null;
				try
				{
					cacheStore = RecordStore.openRecordStore("cpr",
						false);
				}
		 		catch (RecordStoreException rse)
	 			{}
				// Cache records are only consulted when the page's timestamp is older than the
				// channel's timestamp.
				if (cacheStore != null &&
					cachedTimestamp < chan.timestamp)
				{
					// The comparator argument sets the order in which cache records are visited.
					RecordEnumeration e =
						cacheStore.enumerateRecords(null,
						Click.midlet.display.mainMenu, false);
					while (e.hasNextElement())
					{
						int cacheRecordID = e.nextRecordId();
						byte[] cacheData =
							Settings.readRecord(cacheStore, cacheRecordID);
						if (cacheData != null)
						{
			 				ByteArrayInputStream bais =
			 					new ByteArrayInputStream(cacheData);
			 				DataInputStream dis =
			 					new DataInputStream(bais);
			 				// A record is applied only if it is newer than everything merged so
			 				// far, and each applied record raises cachedTimestamp. So a record
			 				// older than one already applied is skipped, and the final value is
			 				// the timestamp saved with the page.
			 				int timestamp = dis.readInt();
				 			if (timestamp > cachedTimestamp)
				 			{
			 					cachedTimestamp = timestamp;
								boolean dcc = false;
								// A cache record holds an int timestamp, a day count byte and that
								// many day numbers, a channel count short and the channel IDs,
								// then one block length per day and channel, then a single
								// compressed stream.
								int j = dis.readUnsignedByte();
								int[] dayList = new int[j];
								for (int i = 0; i < j; i ++)
								{
									dayList[i] = dis.readUnsignedShort();
									if (dayList[i] == day)
									{
										dcc = true;
									}
								}
								if (dcc)
								{
									boolean ccc = false;
									int k = dis.readUnsignedShort();
									int[] cc = new int[k];
									for (int i = 0; i < k; i ++)
									{
										cc[i] = dis.readUnsignedShort();
										if (cc[i] == id)
										{
											ccc = true;
										}
									}
									if (ccc)
									{
										// cfl holds the byte length of each block, in rows by day
										// and columns by channel, in the same order as the blocks
										// in the stream.
										int[][] cfl = new int[j][k];
										for (int i = 0; i < j; i ++)
										{
											for (int i2 = 0; i2 < k; i2 ++)
											{
												cfl[i][i2] =
													dis.readUnsignedShort();
											}
										}
										// Everything left in the record is the compressed stream.
										int compressedLength =
											dis.available();
										byte[] recordData2 =
											new byte[compressedLength];
										dis.readFully(recordData2);
										byte[] bd =
											ByteCompressor.decompress(recordData2);
										dis.close();
										dis = new DataInputStream(
											new ByteArrayInputStream(bd));
										for (int i = 0; i < j; i ++)
										{
											for (int i2 = 0;
												i2 < k; i2 ++)
											{
												// Only the block for this day and this channel with
												// a nonzero length is parsed. Every other block is
												// skipped by its stored length, and a zero-length
												// block skips 0 bytes.
												if (dayList[i] == day &&
													cc[i2] == id &&
													cfl[i][i2] > 0)
												{
													int count =
														dis.readUnsignedByte();
					 								if (count > 0)
													{
														// When the cache lists more programs than the page,
														// both arrays are replaced with fresh ones sized to
														// the cache count, which drops what the page
														// supplied.
														if (entries.length < count)
														{
															recordData =
																new byte[count][];
															entries =
																new ClockItem[count];
															for (int i3 = 0;
																i3 < count; i3 ++)
															{
																entries[i3] = new ClockItem();
														 	}
														}
														int k2 = 0;
														for (int i3 = 0;
															i3 < count; i3 ++)
														{
															int minutes =
																dis.readUnsignedShort();
														 	boolean gis =
																false;
															// The same marker peek as for uncompressed pages
															// decides the raw label size.
															dis.mark(3);
															if (dis.readUnsignedByte() == 255)
															{
																gis = true;
															}
															else
															{
																dis.reset();
																dis.mark(2);
															}
															int rl =
																(gis ? 1 : 0) +
																2 +
																dis.readUnsignedShort();
															dis.reset();
															dis.mark(rl);
															byte[] saveData =
																new byte[rl];
															dis.readFully(saveData);
															dis.reset();
															String l =
																Settings.readString(dis);
															int announceId =
																dis.readInt();
															// The same forward slot search as above: it
															// overwrites the first slot that is free or not
															// earlier than this time.
															while (k2 < entries.length &&
																entries[k2].minutes > 0 && entries[k2].minutes < minutes)
															{
																k2 ++;
															}
															if (k2 < entries.length)
															{
																entries[k2].minutes = minutes;
																if (!l.equals("") || entries[k2].label == null)
																{
																	entries[k2].label = l;
																	recordData[k2] = saveData;
																}
																entries[k2].announceId = announceId;
																entries[k2].offset = chan.shift;
																k2 ++;
															}
														}
													}
												}
												else
												{
													int l =
														cfl[i][i2];
													dis.skip(l);
												}
											}
										}
									}
								}
							}
							dis.close();
						}
					}
					// The merged list is written in the uncompressed page form (count, then
					// minutes, raw label, announceId), which savePage merges into the stored page.
					ByteArrayOutputStream baos =
						new ByteArrayOutputStream();
					DataOutputStream dos =
						new DataOutputStream(baos);
					dos.writeByte(entries.length);
					for (int i = 0; i < entries.length; i ++)
					{
						dos.writeShort(entries[i].minutes);
						dos.write(recordData[i]);
						dos.writeInt(entries[i].announceId);
					}
			 		// The page is saved with the cachePartial flag read from the existing page, or
			 		// true if there was none.
			 		savePage(day, id, cachedTimestamp,
			 			cachePartial, baos.toByteArray());
				}
				if (cacheStore != null)
				{
					cacheStore.closeRecordStore();
				}
				// Flags are matched to programs by position, up to the shorter of the two arrays.
				boolean[] selection = loadSelection(day, id);
				for (int i = 0; i < selection.length && i < entries.length; i ++)
				{
					if (selection[i])
					{
						entries[i].selected = true;
					}
				}
				dc.entries = entries;
				merged = true;
			}
		}
		catch (RecordStoreException rse)
		{}
		catch (IOException ioe)
		{}
		catch (Throwable t)
		{}

		return dc;
	}

	/**
	 * Loads the selection flags of a channel's programs for a day.
	 *
	 * @param day Day.
	 * @param id Channel ID.
	 *
	 * @return Selection array.
	 */
	public static synchronized boolean[] loadSelection(int day, int id)
	{
		// Stays empty when the store, the record or a matching channel is missing, and on any
		// error.
		boolean[] selection = new boolean[0];

		try
		{
			Calendar cal =
				Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(new Date(day * 24L * 60L * 60L * 1000L));
			int year = cal.get(Calendar.YEAR),
				month = cal.get(Calendar.MONTH) + 1,
				day2 = cal.get(Calendar.DAY_OF_MONTH);
			StringBuffer rsName = new StringBuffer();
			rsName.append(year);
			if (month < 10)
			{
	 			rsName.append("0");
			}
			rsName.append(month);
			if (day2 < 10)
			{
	 			rsName.append("0");
			}
			rsName.append(day2);
			RecordStore selStore = null;
			try
			{
				selStore = RecordStore.openRecordStore(
					"sel" + rsName.toString(), false);
	 		}
	 		catch (RecordStoreException rse){}
			// The handle stays open while findSelectionRecord may open and close the same store
			// again; RMS only closes a store after as many closes as opens, so this handle stays
			// usable.
			if (selStore != null)
			{
				int recordID =
					findSelectionRecord(day, id);
				if (recordID > 0)
				{
					ByteArrayInputStream bais =
						new ByteArrayInputStream(
						Settings.readRecord(selStore, recordID));
					DataInputStream dis =
						new DataInputStream(bais);
					int channelID = dis.readUnsignedShort(),
						i;
					if (channelID == id)
					{
						// A selection record holds the channel ID short, a count byte and one
						// boolean per program.
						int j = dis.readUnsignedByte();
						if (j > 0)
						{
							selection = new boolean[j];
							for (i = 0; i < j; i ++)
							{
								selection[i] = dis.readBoolean();
							}
						}
					}
					dis.close();
				}
				selStore.closeRecordStore();
			}
		}
		catch (RecordStoreException rse)
		{}
		catch (IOException ioe)
		{}
		catch (Throwable t)
		{}

		return selection;
	}

	/**
	 * Saves the selection flags of the programs.
	 */
	public final void save()
		throws RecordStoreException, IOException
	{
		// Locks the class object, the same lock the static synchronized methods hold, so this
		// cannot interleave with them.
		synchronized (getClass())
		{
			Calendar cal =
				Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(new Date(day * 24L * 60L * 60L * 1000L));
			int year = cal.get(Calendar.YEAR),
				month = cal.get(Calendar.MONTH) + 1,
				day2 = cal.get(Calendar.DAY_OF_MONTH);
			StringBuffer rsName = new StringBuffer();
			rsName.append(year);
			if (month < 10)
			{
	 			rsName.append("0");
			}
			rsName.append(month);
			if (day2 < 10)
			{
	 			rsName.append("0");
			}
			rsName.append(day2);

			RecordStore selStore = null;
			try
			{
				selStore = RecordStore.openRecordStore(
					"sel" + rsName.toString(), false);
	 		}
	 		catch (RecordStoreException rse){}
	 		// A missing store means any cached selection record IDs are stale, so both maps are
	 		// cleared.
	 		if (selStore == null)
	 		{
	 			resetIndexes(0);
	 		}
	 		else
	 		{
				selStore.closeRecordStore();
			}
			// Looked up before the store is opened for writing, because a rebuilt index opens and
			// closes the same store. A missing store gives 0 and a new record is added.
			int recordID = findSelectionRecord(day, id);
			// Opened with create, so the first save for a day makes the store.
			selStore = RecordStore.openRecordStore(
				"sel" + rsName.toString(), true);

			ByteArrayOutputStream baos =
				new ByteArrayOutputStream();
			DataOutputStream dos =
				new DataOutputStream(baos);
			dos.writeShort(id);
			dos.writeByte(entries.length);
			for (int i = 0; i < entries.length; i ++)
			{
				dos.writeBoolean(entries[i].selected);
			}
			if (recordID > 0)
			{
				writeRecordSafe(selStore, recordID,
					baos.toByteArray(), 0, baos.size());
			}
			else
			{
				int newRecordID = writeRecordSafe(selStore, 0,
					baos.toByteArray(), 0, baos.size());
				// The new ID goes straight into the map, so the next save for this channel
				// overwrites this record instead of adding another.
				selectionMap.put(new Integer(id),
					new Integer(newRecordID));
			}
			selStore.closeRecordStore();
		}
	}

	/**
	 * Saves a page.
	 *
	 * @param day Day.
	 * @param id Channel ID.
	 * @param timestamp Timestamp.
	 * @param partial Partial load.
	 * @param recordData Programs.
	 */
	public static synchronized void savePage(int day, int id, int timestamp,
		boolean partial, byte[] recordData)
		throws RecordStoreException, IOException
	{
		Calendar cal =
			Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(day * 24L * 60L * 60L * 1000L));
		int year = cal.get(Calendar.YEAR),
			month = cal.get(Calendar.MONTH) + 1,
			day2 = cal.get(Calendar.DAY_OF_MONTH);
		StringBuffer rsName = new StringBuffer();
		rsName.append(year);
		if (month < 10)
		{
	 		rsName.append("0");
		}
		rsName.append(month);
		if (day2 < 10)
		{
	 		rsName.append("0");
		}
		rsName.append(day2);
		// Looked up before the store is opened for writing, because a rebuilt index opens and
		// closes the same store.
		int recordID = findPageRecord(day, id);
		RecordStore seenStore =
			RecordStore.openRecordStore(
			"pr" + rsName.toString(),
			true);

		ByteArrayOutputStream baos =
			new ByteArrayOutputStream();
		DataOutputStream dos =
			new DataOutputStream(baos);
		dos.writeShort(id);

		// With an existing record, the stored entries and the new ones are merged slot by slot and
		// rewritten uncompressed. Without one, the new data is stored as given after a fresh
		// header.
		if (recordID > 0)
		{
			ByteArrayInputStream bais =
				new ByteArrayInputStream(
				Settings.readRecord(seenStore, recordID));
			DataInputStream dis =
				new DataInputStream(bais);
			// Skips the old channel ID, timestamp and partial flag; the new header values replace
			// them.
			dis.readUnsignedShort();
			dis.readInt();
			dis.readBoolean();
			int j = dis.readUnsignedByte();
			// A count of 0 marks the compressed layout: the real count byte follows, then that
			// many bytes, which are skipped.
			boolean gzipped = j == 0;
			if (gzipped)
			{
				j = dis.readUnsignedByte();
				dis.skip(j);
			}
			// The arrays are sized by the stored count, so new entries beyond it find no slot and
			// are dropped.
			int[] minutesArray = new int[j];
			byte[][] existingData = new byte[j][];
			int[] announceIdArray = new int[j];
			for (int i = 0; i < j; i++)
			{
				minutesArray[i] = 0;
				existingData[i] = null;
				announceIdArray[i] = 0;
			}
			// Pass 0 reads the stored record and pass 1 reads the new recordData, which starts
			// with its own count byte. Entries from the later pass overwrite the matching slots
			// from the earlier one.
			for (int i = 0; i < 2; i++)
			{
				while (dis.available() > 0)
				{
					DataInputStream dis2 = dis;
					// Only the stored record in the compressed layout is read in blocks; the new
					// data is always read directly.
					if (gzipped && i == 0)
					{
						byte[] compressedData =
							new byte[dis.readUnsignedShort()];
						dis.readFully(compressedData);
						byte[] uncompressedData = compressedData;
						try
						{
							uncompressedData =
								ByteCompressor.decompress(compressedData);
							compressedData = null;
						}
						catch (IOException ioe)
						{}
						dis2 = new DataInputStream(
							new ByteArrayInputStream(
							uncompressedData));
					}
					int k = 0;
					for (int i2 = 0; i2 < j; i2 ++)
					{
						int minutes = dis2.readUnsignedShort();
						dis2.mark(3);
						boolean gis = false;
						if (dis2.readUnsignedByte() == 255)
						{
							gis = true;
						}
						else
						{
							dis2.reset();
							dis2.mark(2);
						}
						// The marker peek works as in load, and rl covers the marker, the length
						// and the label bytes.
						int labelLength = dis2.readUnsignedShort();
						int rl = (gis ? 1 : 0) + 2 + labelLength;
						dis2.reset();
						byte[] saveData = new byte[rl];
						dis2.readFully(saveData);
						int cachedAnnounceId = dis2.readInt();
						while (k < minutesArray.length &&
							minutesArray[k] > 0 &&
							minutesArray[k] < minutes)
						{
							k ++;
						}
						if (k < minutesArray.length)
						{
							minutesArray[k] = minutes;
							// An empty new label keeps the earlier raw label bytes, while the time
							// and announce ID are always replaced.
							if (labelLength > 0 ||
								existingData[k] == null)
							{
								existingData[k] = saveData;
							}
							announceIdArray[k] = cachedAnnounceId;
							k ++;
						}
					}
					if (gzipped && i == 0)
					{
						dis2.close();
					}
					// A trailing short starts another block and gives its entry count.
					if (dis.available() > 0)
					{
						j = dis.readUnsignedShort();
					}
				}
				dis.close();
				// Once the stored data is used up, the stream switches to the new data, and j
				// takes that data's count byte.
				if (i == 0)
				{
					ByteArrayInputStream bais2 =
						new ByteArrayInputStream(recordData);
					dis = new DataInputStream(bais2);
					j = dis.readUnsignedByte();
				}
			}
	 		dos.writeInt(timestamp);
	 		dos.writeBoolean(partial);
	 		// Written as the count, then the minutes, raw label bytes and announce ID of each
	 		// slot. This is the uncompressed layout that load reads when the count is above 0.
	 		dos.writeByte(minutesArray.length);
			for (int i = 0; i < minutesArray.length; i ++)
			{
		 		dos.writeShort(minutesArray[i]);
		 		dos.write(existingData[i]);
		 		dos.writeInt(announceIdArray[i]);
			}
			writeRecordSafe(seenStore, recordID,
				baos.toByteArray(), 0, baos.size());
		}
		else
		{
	 		dos.writeInt(timestamp);
	 		dos.writeBoolean(partial);
			dos.write(recordData);
			int newRecordID = writeRecordSafe(seenStore,
				0, baos.toByteArray(), 0, baos.size());
			// Adding the new ID to the map keeps the page index in step without rebuilding it.
			indexMap.put(new Integer(id),
				new Integer(newRecordID));
		}
		seenStore.closeRecordStore();
	}

	/**
	 * Sets the partial load flag, if the page has already been saved.
	 *
	 * @param partial New flag value.
	 */
	private void setFlag(boolean partial)
		throws RecordStoreException, IOException
	{
		synchronized (getClass())
		{
			// Without a page record there is nothing to mark, so the call does nothing.
			int recordID = findPageRecord(day, id);
			if (recordID > 0)
			{
				int flag = partial ? 1 : 0;
				Calendar cal =
					Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cal.setTime(
					new Date(day * 24L * 60L * 60L * 1000L));
				int year = cal.get(Calendar.YEAR),
					month = cal.get(Calendar.MONTH) + 1,
					day2 = cal.get(Calendar.DAY_OF_MONTH);
				StringBuffer rsName = new StringBuffer();
				rsName.append(year);
				if (month < 10)
				{
	 				rsName.append("0");
				}
				rsName.append(month);
				if (day2 < 10)
				{
	 				rsName.append("0");
				}
				rsName.append(day2);

				RecordStore seenStore =
					RecordStore.openRecordStore(
					"pr" + rsName.toString(),
					false);
				byte[] recordData =
					Settings.readRecord(seenStore, recordID);
				// Byte 6 is the partial flag, because 2 bytes of channel ID and 4 bytes of
				// timestamp come before it.
				recordData[6] = (byte)flag;
				seenStore.setRecord(recordID, recordData, 0,
					recordData.length);
				seenStore.closeRecordStore();
			}
		}
	}

	/**
	 * Appends a record of the packed program to store "cpr".
	 *
	 * @param timestamp Record timestamp.
	 * @param dayList First data part: the day count and day numbers.
	 * @param channelList Second data part: the channel count and ids.
	 * @param packedBlocks Third data part: the block lengths and the compressed blocks.
	 */
	public static synchronized void savePacked(int timestamp, byte[] dayList,
		byte[] channelList, byte[] packedBlocks)
		throws RecordStoreException, IOException
	{
		RecordStore cacheStore =
			RecordStore.openRecordStore("cpr",
			true);
		ByteArrayOutputStream baos =
			new ByteArrayOutputStream();
		DataOutputStream dos =
			new DataOutputStream(baos);
		// The parts are copied as given, so callers must already have encoded them in the layout
		// that load and prune parse after the timestamp.
		dos.writeInt(timestamp);
		dos.write(dayList);
		dos.write(channelList);
		dos.write(packedBlocks);
		writeRecordSafe(cacheStore, 0,
			baos.toByteArray(), 0, baos.size());
		cacheStore.closeRecordStore();
	}

	/**
	 * Deletes all page records whose partial load flag is set.
	 */
	public static synchronized void deleteMarked()
	{
	 	// Deleting records makes cached record IDs stale, so both maps are cleared first.
	 	resetIndexes(0);

		String[] stores = RecordStore.listRecordStores();
		if (stores != null)
		{
			for (int i = 0; i < stores.length; i ++)
			{
				// Every store whose name begins with "pr" is treated as a page store.
				if (stores[i].startsWith("pr"))
				{
					try
					{
						RecordStore seenStore =
							RecordStore.openRecordStore(
							stores[i], false);
						RecordEnumeration e =
							seenStore.enumerateRecords(null, null, false);
						while (e.hasNextElement())
						{
							try
							{
								// An IOException on one record skips only that record, and the
								// enumeration goes on.
								int recordID = e.nextRecordId();
								ByteArrayInputStream bais =
									new ByteArrayInputStream(
									Settings.readRecord(seenStore, recordID));
								DataInputStream dis =
									new DataInputStream(bais);
								dis.readUnsignedShort();
								dis.readInt();
								// Only the header up to the partial flag is read.
								boolean partial = dis.readBoolean();
								dis.close();
								if (partial)
								{
									seenStore.deleteRecord(recordID);
								}
							}
							catch (IOException ioe)
							{}
						}
						seenStore.closeRecordStore();
					}
					catch (RecordStoreException rse)
					{}
				}
			}
		}
	}

	/**
	 * Deletes the page and selection stores older than the cutoff date
	 * (all of them if the date is the epoch) and prunes the program cache
	 * store.
	 *
	 * @param cal Cutoff date; adjusted by the channels' time shift.
	 * @param task Progress display or null.
	 */
	public static synchronized void prune(Calendar cal, ScreenTask task)
	{
		// The epoch means delete everything, so the cutoff is not adjusted.
		if (cal.getTime().getTime() > 0L)
		{
			// ctMinutes is the current minute of the UTC day, from 0 to 1439. chZone becomes the
			// day start minute plus the largest channel shift plus the global shift.
			int ctMinutes =
				(int)((System.currentTimeMillis() /
				1000L / 60L) % 1440L),
				maxChannelFlags = 0,
				chZone =
				Settings.getDayStartMinute();
			ProgramCycle chan =
				ChannelRecord.loadSelection();
			chan.reset();
			while (chan.hasMore())
			{
				// Because the maximum starts at 0, negative channel shifts never lower it.
				int channelFlags =
					chan.current().shift;
				if (channelFlags > maxChannelFlags)
				{
					maxChannelFlags = channelFlags;
				}
				chan.advance();
			}
			chZone += maxChannelFlags + Settings.getShift();
			// The cutoff moves back when the shifted day has not started yet and forward when a
			// negative shift means it started over a day ago. With chZone 1600 and ctMinutes 100,
			// 1540 is below 1600, so it goes back two days. With chZone 300 and ctMinutes 120 it
			// goes back one. With chZone -60 and ctMinutes 1400, 1400 reaches 1380, so it goes
			// forward one.
			if (ctMinutes + 1440 < chZone)
			{
				cal.setTime(new Date(cal.getTime().getTime() -
					2L * 24L * 60L * 60L * 1000L));
			}
			else if (ctMinutes < chZone)
			{
				cal.setTime(new Date(cal.getTime().getTime() -
					24L * 60L * 60L * 1000L));
			}
			else if (chZone < 0 &&
				ctMinutes >= chZone + 2880)
			{
				cal.setTime(new Date(cal.getTime().getTime() +
					2L * 24L * 60L * 60L * 1000L));
			}
			else if (chZone < 0 &&
				ctMinutes >= chZone + 1440)
			{
				cal.setTime(new Date(cal.getTime().getTime() +
					24L * 60L * 60L * 1000L));
			}
		}

		// Used as a flag that becomes 1 once any store is deleted.
		int maxDate = 0;

		// The cutoff as year*10000 + month*100 + day, which compares as a number with the digits
		// after a store's prefix.
		int maxDate2 =
			cal.get(Calendar.YEAR) * 10000 +
			(cal.get(Calendar.MONTH) + 1) * 100 +
			cal.get(Calendar.DAY_OF_MONTH);
		String[] stores =
			RecordStore.listRecordStores();

		if (task != null)
		{
			task.setProgress(0);
		}
		if (stores != null)
		{
			for (int i = 0; i < stores.length; i ++)
			{
				try
				{
					// A "pr" or "sel" store is deleted when the cutoff is the epoch or when its
					// date digits are below the cutoff, so the store for the cutoff day itself is
					// kept.
					if (((stores[i].startsWith("pr") &&
						(cal.getTime().getTime() == 0L ||
						Integer.parseInt(stores[i].substring(2)) < maxDate2)) ||
						(stores[i].startsWith("sel") &&
						(cal.getTime().getTime() == 0L ||
						Integer.parseInt(stores[i].substring(3)) < maxDate2))))
					{
						// The store is closed through Settings first, since RMS will not delete a
						// store that is still open.
						Settings.closeRecordStore(stores[i]);
						RecordStore.deleteRecordStore(stores[i]);
						maxDate = 1;
					}
				}
				catch (RecordStoreException rse)
				{}
				if (task != null)
				{
					// Store deletion covers progress 0 to 334 of 1000; with 3 stores the steps are
					// 111, 222 and 334.
					task.setProgress(334 * (i + 1) / stores.length);
				}
			}
		}

		if (maxDate != 0)
		{
			// The cutoff as a day number; resetIndexes drops maps built for earlier days, whose
			// stores are now gone.
			int days2 = (int)(cal.getTime().getTime() / 86400000L);
			resetIndexes(days2);
			try
			{
				Settings.closeRecordStore("cpr");
				int newSize = 0, oldSize = 0;
				Vector days = new Vector(),
					channels = new Vector();
				RecordStore cacheStore =
					RecordStore.openRecordStore("cpr",
					false);
				int recordPosition = 1,
					recordNumber = cacheStore.getNumRecords();
				RecordEnumeration e =
					cacheStore.enumerateRecords(null, null, false);
				// With the epoch cutoff days2 is 0, so the scan is skipped and the store is
				// deleted below.
				if (days2 > 0)
				{
					while (e.hasNextElement())
					{
						int recordID = e.nextRecordId();
						byte[] recordData =
							Settings.readRecord(cacheStore, recordID);
						if (recordData != null)
						{
							// oldSize adds up the bytes of every readable record before any
							// deletion.
							oldSize += recordData.length;
			 				ByteArrayInputStream bais =
			 					new ByteArrayInputStream(recordData);
			 				DataInputStream dis =
			 					new DataInputStream(bais);
			 				dis.readInt();
			 				// relevant starts true and turns false when any day in the record is
			 				// on or after the cutoff. Records that stay true cover only deleted
			 				// days and are removed.
			 				boolean relevant = true;
			 				int i, i2;
							int j = dis.readUnsignedByte();
							int[] dc = new int[j];
							for (i = 0; i < j; i ++)
							{
								dc[i] = dis.readUnsignedShort();
							}
							int k = dis.readUnsignedShort();
							int[] cc = new int[k];
							for (i = 0; i < k; i ++)
							{
								cc[i] = dis.readUnsignedShort();
							}
							int[][] cfl = new int[j][k];
							for (i = 0; i < j; i ++)
							{
								for (i2 = 0; i2 < k; i2 ++)
								{
									cfl[i][i2] =
										dis.readUnsignedShort();
								}
							}
							dis.close();
							for (i = 0; i < j; i ++)
						 	{
						 		if (dc[i] >= days2)
						 		{
						 			relevant = false;
						 			if (!days.contains(
						 				new Integer(dc[i])))
						 			{
						 				days.addElement(
						 					new Integer(dc[i]));
						 			}
									for (i2 = 0; i2 < k; i2 ++)
						 			{
										// For each kept day, every channel block adds its length
										// plus 7 to the estimate of the space needed in the pages.
										newSize += cfl[i][i2] + 7;
						 				if (!channels.contains(
						 					new Integer(cc[i2])))
						 				{
						 					channels.addElement(
						 						new Integer(cc[i2]));
						 				}
						 			}
						 		}
							}
						 	if (relevant)
						 	{
				 				cacheStore.deleteRecord(recordID);
				 			}
				 		}
				 		if (task != null)
						{
							// The cache scan covers progress 334 to 667 of 1000, one step per
							// record.
							task.setProgress(
								334 + 333 * recordPosition ++ / recordNumber);
						}
					}
				}
				// If no records remain, the store can be deleted without moving anything.
				boolean reclaim = cacheStore.getNumRecords() == 0;
				cacheStore.closeRecordStore();

				// If the data still needed is smaller than the cache,
				// move it into the page stores and drop the cache.
				if (newSize < oldSize)
				{
					try
					{
						boolean moved = true;
						int dayPosition = 1;
						// Every collected day is loaded with every collected channel, not only the
						// pairs that some record named.
						for (Enumeration e2 = days.elements(),
							e3;
							e2.hasMoreElements();)
						{
			 				int day2 =
			 					((Integer)e2.nextElement()).intValue();
			 				int channelPosition = 1;
			 				for (e3 = channels.elements();
			 					e3.hasMoreElements();)
							{
								// load merges the cache data into the page and saves it, then
								// setFlag(false) clears the partial flag so that deleteMarked
								// keeps the page.
								DayCache.load(day2,
									((Integer)e3.nextElement()).intValue()).
									setFlag(false);
								// merged is the static flag that load sets, so one load that did
								// not reach the end keeps the cache store.
								moved = moved && merged;
								if (task != null)
					 			{
									// Moving covers progress 667 to 1000. With 2 days and 3
									// channels, the first channel of the second day gives 667 +
									// 333*4/6 = 889.
									task.setProgress(
										667 + 333 * ((dayPosition - 1) * channels.size() +
										channelPosition) / (days.size() * channels.size()));
								}
								channelPosition ++;
							}
							dayPosition ++;
						}
						// Once every load merged, the data lives in the page stores, so the cache
						// store can be deleted even though records remain in it.
						reclaim = moved;
					}
					catch (IOException ioe)
					{}
					catch (RecordStoreException rse)
					{}
				}

				// The store goes when it is empty, when all of its data was moved, or when the
				// cutoff is the epoch.
				if (reclaim || days2 == 0)
				{
					Settings.closeRecordStore("cpr");
					RecordStore.deleteRecordStore("cpr");
				}
			}
			catch (IOException ioe)
			{}
			catch (RecordStoreException rse)
			{}
		}

		if (task != null)
		{
			task.setProgress(1000);
		}
	}

	/**
	 * Puts data to an existing Record Store record
	 * or adds a new record.
	 * The record ID is returned.
	 *
	 * @param recordID Record to overwrite.
	 * @param recordData Data.
	 * @param i Offset.
	 * @param j Length.
	 *
	 * @return Record ID.
	 *
	 * @throws RecordStoreNotOpenException
	 * @throws RecordStoreException
	 */
	private static int writeRecord(RecordStore cacheStore,
		int recordID, byte[] recordData, int i, int j)
		throws RecordStoreNotOpenException, RecordStoreException
	{
		// To write a given ID, empty records are added until the store has handed that ID out.
		// With a next ID of 5 and recordID 7, records 5, 6 and 7 are added, the loop stops when
		// the next ID is 8, and then record 7 is overwritten.
		if (recordID > 0)
		{
			int id;
			for  (id = cacheStore.getNextRecordID();
				id <= recordID; id = cacheStore.getNextRecordID())
			{
				cacheStore.addRecord(new byte[0], 0, 0);
			}
			cacheStore.setRecord(recordID, recordData, i, j);
			return recordID;
		}
		// An ID of 0 means append, and the new ID is returned.
		return cacheStore.addRecord(recordData, i, j);
	}

	/**
	 * Puts data to an existing Record Store record
	 * or adds a new record.
	 * This method frees some space in full Record Stores.
	 * The record ID is returned.
	 *
	 * @param recordID Record to overwrite.
	 * @param recordData Data.
	 * @param i Offset.
	 * @param j Length.
	 *
	 * @return Record ID.
	 *
	 * @throws RecordStoreNotOpenException
	 * @throws RecordStoreException
	 */
	public static synchronized int writeRecordSafe(RecordStore cacheStore,
		int recordID, byte[] recordData, int i, int j)
		throws RecordStoreNotOpenException, RecordStoreException
	{
		try
		{
			recordID =
				writeRecord(cacheStore, recordID, recordData, i, j);
		}
		catch (RecordStoreFullException rsfe)
		{
			// A full store makes deleteMarked free space taken by partial pages, and the write is
			// tried once more. A second full error passes to the caller. Because deleteMarked
			// clears both maps, callers that store the returned ID put it into a fresh map.
			deleteMarked();
			try
			{
				recordID =
					writeRecord(cacheStore, recordID, recordData, i, j);
			}
			catch (InvalidRecordIDException iride)
			{
				// The record being rewritten was a partial page that deleteMarked removed.
				recordID =
					writeRecord(cacheStore, 0, recordData, i, j);
			}
		}

		return recordID;
	}
}
