/*
 * Keeps announce texts in the record store "an", where each record holds one or more announce ids
 * and their text, with a static cache from announce id to record id that containsId, loadAnnounce
 * and saveRecord load on first use. start launches a low-priority run that gathers the announce
 * ids still referenced by the day caches of the selected channels, for each day named by a "pr"
 * record store, and passes every record to pruneRecord, which deletes or splits the unreferenced
 * ones before the cache is rebuilt. purgeSerials, purgeFilms and clearAll drop records by the sign
 * of their first id, negative for serials and positive for films, or drop the whole store. The
 * static synchronized methods share this class's monitor, which saveRecord takes after the
 * DayCache class monitor.
 */
package unnamed;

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

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AnnounceStore
    implements Runnable
{

    /**
     * Announce text, or null when loadAnnounce could not find or read it.
     */
    public String text;
    /**
     * Announce id to record id, both as Integer; null until first loaded, and rebuilt after each
     * prune run or purge.
     */
    private static Hashtable cache;
    /**
     * Set by start from its serials argument; lets pruneRecord touch records whose first id is
     * negative. Both flags are cleared when run ends.
     */
    private static boolean negativeEnabled;
    /**
     * Set by start from its films argument; lets pruneRecord touch records whose first id is
     * positive.
     */
    private static boolean positiveEnabled;

    /**
     * The id argument is not kept; only the text is stored.
     */
    private AnnounceStore(int i, String s)
    {
        text = s;
    }

    private AnnounceStore()
    {
    }

    // Deletes a record whose announces are no longer referenced; a record holding
    // several announces has its still referenced ones saved again on their own.
    private static synchronized void pruneRecord(int i, Hashtable hashtable)
        throws RecordStoreException, IOException
    {
        byte data[] = null;
        // The store is closed as soon as the record is read: saving the split entries below opens
        // and closes it again.
        RecordStore rs = RecordStore.openRecordStore("an", false);
        data = Settings.readRecord(rs, i);
        rs.closeRecordStore();
        if(data == null)
        {
            return;
        } else
        {
            ByteArrayInputStream byteinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(byteinputstream);
            // Header: an unsigned short count, then count ints of announce ids, then, only when
            // count is above one, count unsigned shorts giving each entry's payload size, then the
            // payload.
            int count = datainputstream.readUnsignedShort();
            int ids[] = new int[count];
            boolean keep[] = new boolean[count];
            for(int m = 0; m < count; m++)
            {
                ids[m] = datainputstream.readInt();
                keep[m] = false;
            }

            // Records of a kind not enabled in start are left alone, judged by the sign of the
            // first id only.
            if(ids[0] > 0 && !positiveEnabled || ids[0] < 0 && !negativeEnabled)
            {
                return;
            }
            int sizes[];
            if(count > 1)
            {
                sizes = new int[count];
                for(int m = 0; m < sizes.length; m++)
                    sizes[m] = datainputstream.readUnsignedShort();

            } else
            {
                // A single entry has no size table; its payload is the rest of the record.
                sizes = (new int[] {
                    0
                });
            }
            // Despite its name, true here means at least one entry is still referenced, so the
            // record survives unless split below. It ends false, and the record is deleted, when
            // nothing is referenced or after a split.
            boolean deleteEntire = false;
            int spaceNeeded = 0;
            for(int k = 0; k < count; k++)
                if(hashtable.containsKey(new Integer(ids[k])))
                {
                    keep[k] = true;
                    deleteEntire = true;
                    // Each kept entry would cost its payload plus 6 header bytes (2 for the count,
                    // 4 for the id) as a record of its own; e.g. three entries of 100, 200 and 300
                    // bytes with only the second referenced need 206 bytes, so a record longer
                    // than that is split.
                    spaceNeeded += sizes[k] + 6;
                }

            if(count > 1 && deleteEntire && spaceNeeded < data.length)
            {
                // The payload after the size table is decompressed and walked in id order: each
                // kept entry is copied out by its size and saved as a single-id record, and the
                // others are skipped.
                byte dec[] = new byte[datainputstream.available()];
                datainputstream.mark(datainputstream.available());
                datainputstream.readFully(dec);
                dec = ByteCompressor.decompress(dec);
                datainputstream.close();
                datainputstream = new DataInputStream(new ByteArrayInputStream(dec));
                for(int m = 0; m < count; m++)
                    if(keep[m])
                    {
                        byte day[] = new byte[sizes[m]];
                        datainputstream.readFully(day);
                        saveRecord(new int[] {
                            ids[m]
                        }, day);
                    } else
                    {
                        datainputstream.skip(sizes[m]);
                    }

                // The kept entries now live in new records, so the original is deleted below.
                deleteEntire = false;
            }
            datainputstream.close();
            if(!deleteEntire)
            {
                rs = RecordStore.openRecordStore("an", false);
                rs.deleteRecord(i);
                rs.closeRecordStore();
            }
        }
    }

    public final void run()
    {
        // Announce ids still referenced, as keys; the values are not used.
        Hashtable announceHash = new Hashtable();
        int channelIds[] = ChannelRecord.loadSelection().values;
        String stores[] = RecordStore.listRecordStores();
        Vector rs2 = new Vector();
        if(stores != null)
        {
            for(int i = 0; i < stores.length; i++)
            {
                // The name after the "pr" prefix is read as a four-digit year, a two-digit month
                // and the day.
                if(stores[i].startsWith("pr"))
                {
                    rs2.addElement(stores[i].substring(2));
                    Thread.yield();
                }
            }

        }
        for(Enumeration e = rs2.elements(); e.hasMoreElements();)
        {
            String storeName = (String)e.nextElement();
            // Midnight GMT of that day, turned into whole days since the epoch, gives the day
            // number DayCache is loaded with; e.g. 172800000 ms divided by 86400000 gives day 2.
            Calendar pc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            pc.setTime(new Date(0L));
            pc.set(Calendar.YEAR, Integer.parseInt(storeName.substring(0, 4)));
            pc.set(Calendar.MONTH, Integer.parseInt(storeName.substring(4, 6)) - 1);
            pc.set(Calendar.DAY_OF_MONTH, Integer.parseInt(storeName.substring(6)));
            Date d = pc.getTime();
            long time = d.getTime();
            int pd = (int)(time / 86400000L);
            // Only channels in the saved selection count; an id referenced on any listed day of
            // any of them is kept.
            for(int i = 0; i < channelIds.length; i++)
            {
                ChannelRecord channelRecord = ChannelRecord.load(channelIds[i]);
                Thread.yield();
                DayCache dayCache = DayCache.load(pd, channelRecord.id);
                ClockItem clockItems[] = dayCache.entries;
                Thread.yield();
                for(int j = 0; j < clockItems.length; j++)
                {
                    int id = clockItems[j].announceId;
                    // Id 0 marks a clock item without an announce.
                    if(id != 0 && !announceHash.containsKey(new Integer(id)))
                    {
                        announceHash.put(new Integer(id), new Boolean(true));
                        Thread.yield();
                    }
                }

            }

        }

        try
        {
            RecordStore rs = RecordStore.openRecordStore("an", false);
            try
            {
                // Not kept updated, so it walks the records present when created; records saved
                // while splitting are not visited.
                RecordEnumeration groupRe = rs.enumerateRecords(null, null, false);
                for(; groupRe.hasNextElement(); Thread.yield())
                {
                    int recordId = groupRe.nextRecordId();
                    // An exception from any record ends the whole walk, as it is caught outside
                    // the loop.
                    pruneRecord(recordId, announceHash);
                }
            }
            finally
            {
                // The cache is rebuilt before the close, which fails where pruneRecord's closes
                // have already closed the store.
                loadCache();
                rs.closeRecordStore();
            }
        }
        catch(RecordStoreException rse) { }
        catch(IOException ioe) { }
        // The flags hold for one run only; start must be called again to prune.
        negativeEnabled = false;
        positiveEnabled = false;
    }

    /**
     * With both arguments false no thread is started.
     */
    public static void start(boolean serials, boolean films)
    {
        negativeEnabled = serials;
        positiveEnabled = films;
        if(positiveEnabled || negativeEnabled)
        {
            Thread worker = new Thread(new AnnounceStore());
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        }
    }

    public static synchronized void purgeSerials(ScreenTask task)
    {
        // The loaded flag is cleared and saved before any deletion, so an interrupted purge leaves
        // serial announces marked as not loaded.
        Settings.setSerialAnnouncesLoaded(false);
        Settings.save();
        try
        {
            task.setProgress(0);
            RecordStore rs = RecordStore.openRecordStore("an", false);
            // Progress runs up to 1000 in one step per record; e.g. with 4 records it reports 250,
            // 500, 750 and 1000. An empty store never enters the loop, so there is no division by
            // zero.
            int processed = 1;
            int recordCount = rs.getNumRecords();
            for(RecordEnumeration re = rs.enumerateRecords(null, null, false); re.hasNextElement();)
            {
                int recordId = re.nextRecordId();
                byte recordData[] = null;
                if((recordData = Settings.readRecord(rs, recordId)) != null)
                {
                    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordData));
                    // The count is skipped; only the first id decides the kind of the whole
                    // record.
                    datainputstream.readUnsignedShort();
                    int id = datainputstream.readInt();
                    if(id < 0)
                        rs.deleteRecord(recordId);
                    datainputstream.close();
                }
                task.setProgress((1000 * processed++) / recordCount);
            }

            rs.closeRecordStore();
            // The cache is rebuilt so it drops the ids of deleted records.
            loadCache();
        }
        catch(RecordStoreException rse) { }
        catch(IOException ioe) { }
    }

    /**
     * Same as purgeSerials, but deletes film records, whose first id is positive.
     */
    public static synchronized void purgeFilms(ScreenTask task)
    {
        Settings.setFilmAnnouncesLoaded(false);
        Settings.save();
        try
        {
            task.setProgress(0);
            RecordStore rs = RecordStore.openRecordStore("an", false);
            int processed = 1;
            int recordCount = rs.getNumRecords();
            for(RecordEnumeration re = rs.enumerateRecords(null, null, false); re.hasNextElement();)
            {
                int recordId = re.nextRecordId();
                byte recordData[] = null;
                if((recordData = Settings.readRecord(rs, recordId)) != null)
                {
                    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordData));
                    datainputstream.readUnsignedShort();
                    int id = datainputstream.readInt();
                    // A positive first id marks a film record.
                    if(id > 0)
                        rs.deleteRecord(recordId);
                    datainputstream.close();
                }
                task.setProgress((1000 * processed++) / recordCount);
            }

            rs.closeRecordStore();
            loadCache();
        }
        catch(RecordStoreException rse) { }
        catch(IOException ioe) { }
    }

    /**
     * Removes the whole store rather than walking its records; Settings closes its own handle
     * first, since a store that is still open cannot be deleted.
     */
    public static synchronized void clearAll()
    {
        Settings.setFilmAnnouncesLoaded(false);
        Settings.setSerialAnnouncesLoaded(false);
        Settings.save();
        try
        {
            Settings.closeRecordStore("an");
            RecordStore.deleteRecordStore("an");
            // An empty but non-null cache keeps later lookups from reloading the deleted store.
            resetCache();
        }
        catch(RecordStoreException rse) { }
    }

    private static synchronized void resetCache()
    {
        cache = new Hashtable();
    }

    // Maps every announce id to the id of the record that holds it.
    private static synchronized void loadCache()
        throws RecordStoreException, IOException
    {
        // A missing store leaves the cache empty but non-null. When an id appears in several
        // records, the last one enumerated wins.
        cache = new Hashtable();
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("an", false);
        }
        catch(RecordStoreException rse) { }
        if(store != null)
        {
            for(RecordEnumeration re = store.enumerateRecords(null, null, false); re.hasNextElement();)
            {
                int recordId = re.nextRecordId();
                System.err.println((new StringBuffer("recordID = ")).append(recordId).toString());
                byte recordData[] = null;
                if((recordData = Settings.readRecord(store, recordId)) != null)
                {
                    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordData));
                    int clockCount = datainputstream.readUnsignedShort();
                    for(int i = 0; i < clockCount; i++)
                    {
                        int id = datainputstream.readInt();
                        System.err.println((new StringBuffer("announceID = ")).append(id).toString());
                        cache.put(new Integer(id), new Integer(recordId));
                    }

                    datainputstream.close();
                }
            }

            store.closeRecordStore();
        }
    }

    /**
     * Loads the cache on first use; any failure, including a failed load, yields false.
     */
    public static synchronized boolean containsId(int id)
    {
        boolean result;
        result = false;
        try
        {
            if(cache == null)
                loadCache();
            result = cache.containsKey(new Integer(id));
        }
        catch(RecordStoreException rse) { }
        catch(IOException rse) { }
        catch(Throwable t) { }
        return result;
    }

    /**
     * An id not in the cache makes get return null and the unboxing throw NullPointerException,
     * which loadAnnounce catches as a Throwable.
     */
    private static synchronized int findRecordId(int id)
        throws RecordStoreException, IOException
    {
        if(cache == null)
            loadCache();
        return ((Integer)cache.get(new Integer(id))).intValue();
    }

    /**
     * Returns an object whose text is null when the id has no record or any step fails.
     */
    public static synchronized AnnounceStore loadAnnounce(int id)
    {
        String text = null;
        try
        {
            RecordStore store = RecordStore.openRecordStore("an", false);
            int recordId = findRecordId(id);
            byte data[] = Settings.readRecord(store, recordId);
            store.closeRecordStore();
            if(data != null)
            {
                ByteArrayInputStream byteinputstream = new ByteArrayInputStream(data);
                DataInputStream datainputstream = new DataInputStream(byteinputstream);
                int count = datainputstream.readUnsignedShort();
                int ids[] = new int[count];
                for(int m = 0; m < ids.length; m++)
                    ids[m] = datainputstream.readInt();

                int sizes[];
                if(count > 1)
                {
                    sizes = new int[count];
                    for(int m = 0; m < sizes.length; m++)
                        sizes[m] = datainputstream.readUnsignedShort();

                } else
                {
                    sizes = (new int[] {
                        0
                    });
                }
                // The mark is set at the start of the payload so that reset can rewind to it if
                // decompression fails.
                byte day[] = new byte[datainputstream.available()];
                datainputstream.mark(datainputstream.available());
                datainputstream.readFully(day);
                // Falls back to the raw bytes when the payload is not compressed.
                try
                {
                    day = ByteCompressor.decompress(day);
                    datainputstream.close();
                    datainputstream = new DataInputStream(new ByteArrayInputStream(day));
                }
                catch(IOException ioe)
                {
                    datainputstream.reset();
                }
                // Entries before the wanted one are skipped by their sizes; e.g. ids 7, 9 and 12
                // with sizes 40, 55 and 30, asked for id 12, skip 40 then 55 bytes before reading.
                // A single-id record has size 0 and skips nothing.
                for(int m = 0; m < ids.length; m++)
                    if(ids[m] == id)
                    {
                        text = Settings.readString(datainputstream);
                        break;
                    } else
                    {
                        datainputstream.skip(sizes[m]);
                    }

                datainputstream.close();
            }
        }
        catch(RecordStoreException rse) { }
        catch(IOException rse) { }
        catch(Throwable t) { }
        return new AnnounceStore(id, text);
    }

    // Record layout: id count, the ids, then the given payload.
    public static void saveRecord(int announceIds[], byte text[])
        throws RecordStoreException, IOException
    {
        // With more than one id, text must begin with the size table that pruneRecord and
        // loadAnnounce read; the bytes are written as given, compressed or not.
        try
        {
            // Takes the DayCache class monitor, then this class's, which is the same monitor the
            // static synchronized methods use.
            synchronized(Class.forName("unnamed.DayCache"))
            {
                synchronized(Class.forName("unnamed.AnnounceStore"))
                {
                    // A null cache is loaded first so the puts below have a table, which then also
                    // holds every stored record.
                    if(cache == null)
                        loadCache();
                    // Unlike the other methods, this creates the store when it is missing.
                    RecordStore store = RecordStore.openRecordStore("an", true);
                    byte recordData[] = null;
                    ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream();
                    DataOutputStream dataoutputstream = new DataOutputStream(byteoutputstream);
                    // The count is written as a short and read back unsigned, so a record can hold
                    // at most 65535 ids.
                    dataoutputstream.writeShort(announceIds.length);
                    for(int m = 0; m < announceIds.length; m++)
                        dataoutputstream.writeInt(announceIds[m]);

                    dataoutputstream.write(text);
                    recordData = byteoutputstream.toByteArray();
                    // The returned record id is mapped for every id in the record.
                    int recordId = DayCache.writeRecordSafe(store, 0, recordData, 0, byteoutputstream.size());
                    for(int i = 0; i < announceIds.length; i++)
                        cache.put(new Integer(announceIds[i]), new Integer(recordId));

                    store.closeRecordStore();
                }
            }
        }
        catch(ClassNotFoundException ex)
        {
            // A failed class lookup returns without writing anything.
            return;
        }
    }

}
