/*
 * Persists channels and the user's channel selection in the MIDP record store. Each channel is one
 * record in "ch" at record id equal to its id, and the selection is a list of unsigned shorts in
 * record 1 of "ch_sel". load keeps a one-entry static cache and loadSelection caches the whole
 * list; save and saveSelection update those caches before writing. Both writers lock DayCache's
 * class and then this class, while the static readers lock only this class. Store and stream
 * failures are swallowed everywhere except save, which lets RecordStoreException and IOException
 * reach the caller.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One stored channel: name, server id, timestamp and time shift, kept in record store "ch" under
 * record id equal to id.
 */
public final class ChannelRecord {

    public String name;

    public int id;

    public int serverId;

    /**
     * Both constructors set this to -1.
     */
    public int timestamp;

    /**
     * Stored as a signed short, so only values from -32768 to 32767 survive a save and load.
     */
    public int shift;

    public ChannelRecord() {
        id = 0;
        name = "";
        serverId = 0;
        timestamp = -1;
        shift = 0;
    }

    public ChannelRecord(int recordId, String name, int serverId) {
        id = recordId;
        this.name = name;
        this.serverId = serverId;
        timestamp = -1;
        shift = 0;
    }

    /**
     * Shared by loadSelection and saveSelection; loaded tells loadSelection whether this is
     * already valid.
     */
    private static ProgramCycle selection;

    private static boolean loaded = false;

    /**
     * Opening with create=false throws when "ch" does not exist yet, so a missing store, like any
     * other failure, counts as 0 channels.
     */
    public static synchronized int count() {
        int result = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("ch", false);
            result = rs.getNumRecords();
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            // no channels stored
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * One-entry cache: load returns this same object, not a copy, when asked for cachedId again,
     * so a caller's edits to it are seen by later callers.
     */
    private static ChannelRecord cachedRecord;

    private static int cachedId;

    public static synchronized ChannelRecord load(int recordId) {
        if (recordId == cachedId) {
            return cachedRecord;
        }
        // Defaults returned when the store is missing or the read fails; such a result is not
        // cached.
        ChannelRecord chan = new ChannelRecord(recordId, "", 0);
        try {
            RecordStore rs = RecordStore.openRecordStore("ch", false);
            try {
                int total = rs.getNextRecordID();
                // Ids at or beyond getNextRecordID were never written; such a channel comes back
                // with an empty name and serverId 0.
                if (recordId < total) {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(
                            Settings.readRecord(rs, recordId));
                    DataInputStream intStream = new DataInputStream(byteStream);
                    chan.name = Settings.readString(intStream);
                    // Field order and widths must match save(): UTF name, short serverId, int
                    // timestamp, short shift.
                    chan.serverId = intStream.readUnsignedShort();
                    chan.timestamp = intStream.readInt();
                    chan.shift = intStream.readShort();
                }
            } finally {
                rs.closeRecordStore();
            }
            // The cache is filled only after the store was read and closed without an exception,
            // so a failed load is tried again on the next call.
            cachedId = recordId;
            cachedRecord = chan;
        } catch (RecordStoreException e) {
            // load failed
        } catch (IOException e) {
            // deserialization failed
        } catch (Throwable t) {
        }
        return chan;
    }

    public final void save()
            throws RecordStoreException, IOException {
        try {
            // Locks DayCache and then this class, the same order saveSelection takes,
            // so the two writers cannot deadlock each other.
            synchronized (Class.forName("unnamed.DayCache")) {
                synchronized (getClass()) {
                    // The cache is updated before the write, so load returns these values even if
                    // the write below throws.
                    cachedId = id;
                    cachedRecord = this;
                    RecordStore rs = RecordStore.openRecordStore("ch", true);
                    try {
                        ByteArrayOutputStream byteStream =
                                new ByteArrayOutputStream();
                        DataOutputStream intStream =
                                new DataOutputStream(byteStream);
                        intStream.writeUTF(name);
                        // Written as a 16-bit short but read back unsigned, so serverId
                        // round-trips only for 0 to 65535.
                        intStream.writeShort(serverId);
                        intStream.writeInt(timestamp);
                        intStream.writeShort(shift);
                        DayCache.writeRecordSafe(rs, id, byteStream.toByteArray(),
                                0, byteStream.size());
                    } finally {
                        rs.closeRecordStore();
                    }
                }
            }
        } catch (ClassNotFoundException ce) {
        }
    }

    /**
     * Only the first call reads the store; later calls return the same ProgramCycle until
     * saveSelection replaces it. An empty or unreadable store still sets loaded, giving an empty
     * cycle that is not reread.
     */
    public static synchronized ProgramCycle loadSelection() {
        if (loaded) {
            return selection;
        }
        int[] data = new int[0];
        try {
            RecordStore rs = RecordStore.openRecordStore("ch_sel", false);
            try {
                if (rs.getNumRecords() > 0) {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(
                            Settings.readRecord(rs, 1));
                    DataInputStream intStream = new DataInputStream(byteStream);
                    // The layout is an unsigned-short count followed by that many unsigned shorts.
                    // For example, bytes 00 02 00 05 00 09 give [5, 9].
                    data = new int[intStream.readUnsignedShort()];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = intStream.readUnsignedShort();
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // load failed
        } catch (IOException e) {
            // deserialization failed
        } catch (Throwable t) {
        }
        selection = new ProgramCycle(data);
        loaded = true;
        return selection;
    }

    /**
     * Not a synchronized method: it takes both class locks explicitly, DayCache first, as save
     * does.
     */
    public static void saveSelection(ProgramCycle list) {
        try {
            synchronized (Class.forName("unnamed.DayCache")) {
                synchronized (Class.forName("unnamed.ChannelRecord")) {
                    // Set under the lock loadSelection holds, so it cannot put back the old one.
                    selection = list;
                    loaded = true;
                    RecordStore rs = RecordStore.openRecordStore("ch_sel", true);
                    try {
                        ByteArrayOutputStream byteStream =
                                new ByteArrayOutputStream();
                        DataOutputStream intStream =
                                new DataOutputStream(byteStream);
                        // writeShort keeps only the low 16 bits of the count and of each value,
                        // matching the unsigned reads in loadSelection.
                        intStream.writeShort(selection.size());
                        for (int i = 0; i < selection.size(); i++) {
                            intStream.writeShort(
                                    selection.values[i]);
                        }
                        DayCache.writeRecordSafe(rs, 1, byteStream.toByteArray(), 0,
                                byteStream.size());
                    } finally {
                        rs.closeRecordStore();
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }
}
