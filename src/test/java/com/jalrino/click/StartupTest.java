/*
 * Checks what the MIDlet does to its record stores on start: it converts data written in an older
 * layout, deletes old program days and keeps the header setting. Each test writes stores and
 * settings directly, then Phone.restart runs startApp again over the same stores with the static
 * caches cleared, and the asserts read the stores or screens that result. Program days live in
 * stores named pr plus the GMT date of a day number. The tests set cleanup mode and shift back to
 * 0 so the tests after them start from those values.
 */
package com.jalrino.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChannelRecord;
import unnamed.ClockItem;
import unnamed.DayCache;
import unnamed.ProgramCycle;
import unnamed.ProgramGuide;
import unnamed.ProgramMenu;
import unnamed.Settings;

/** Conversion of old data and clean-up at start, header on and off. */
public class StartupTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    static int today() {
        // Days since the epoch in UTC, the numbering that storeName expects.
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    static String storeName(String prefix, int day) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date.setTime(new Date(day * 86400000L));
        // The date is packed as yyyymmdd, so day 0 gives the prefix followed by 19700101.
        return prefix + (date.get(Calendar.YEAR) * 10000 + (date.get(Calendar.MONTH) + 1) * 100
                + date.get(Calendar.DAY_OF_MONTH));
    }

    static void add(String store, byte[] record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(record, 0, record.length);
        rs.closeRecordStore();
    }

    static boolean exists(String store) {
        // listRecordStores returns null when no store exists, hence the null check.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                return true;
            }
        }
        return false;
    }

    /** A page of format 0: channel, count, the marks, then gzipped chunks of the programs. */
    static byte[] oldPage() throws Exception {
        // Each program is a short minute, its title and an int announce id; 1001 links the film to
        // the announce the test writes.
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream programs = new DataOutputStream(chunk);
        programs.writeShort(200);
        programs.writeUTF("Новости");
        programs.writeInt(0);
        programs.writeShort(300);
        programs.writeUTF("Х/ф «Солярис»");
        programs.writeInt(1001);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(packed);
        gzip.write(chunk.toByteArray());
        gzip.close();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(page);
        // Channel 1, two programs, one boolean mark per program, then the gzipped chunk after its
        // length.
        out.writeShort(1);
        out.writeShort(2);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeShort(packed.size());
        out.write(packed.toByteArray());
        return page.toByteArray();
    }

    @Test
    public void oldDataIsConvertedOnceAtStart() throws Exception {
        ChannelRecord channel = new ChannelRecord(1, "Первый канал", 101);
        channel.shift = 1;
        channel.timestamp = 1000;
        channel.save();
        Settings.setShift(1);
        Settings.setCleanupMode(0);
        Settings.save();
        // Deleting ver makes the next start treat the stores as old data and convert them.
        RecordStore.deleteRecordStore("ver");
        add("sel_ch", new byte[] {0, 1, 0, 1});
        ByteArrayOutputStream announce = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(announce);
        out.writeInt(1001);
        out.writeUTF("Драма Андрея Тарковского.");
        add("an", announce.toByteArray());
        add(storeName("pr", today()), oldPage());

        Phone.restart();
        assertFalse(exists("sel_ch"));
        // After conversion the first byte of ver is 2, and the old sel_ch store is gone.
        assertEquals(2, RecordStore.openRecordStore("ver", false).getRecord(1)[0]);
        // A shift of 1 comes back as 60, both in the settings and in the channel record.
        assertEquals(60, Settings.getShift());
        assertEquals(60, ChannelRecord.load(1).shift);
        Phone.choose(2); // the day
        Phone.choose(0); // Первый канал
        ClockItem[] rows = DayCache.load(((ProgramGuide) Phone.screen()).day, 1).entries;
        assertEquals(2, rows.length);
        assertEquals("Новости", rows[0].label);
        assertEquals(300, rows[1].minutes);
        // The marks false, true become the rows' selected flags.
        assertFalse(rows[0].selected);
        assertTrue(rows[1].selected);
        Phone.left();
        Phone.fire();
        // The screen reached by FIRE must show the announce stored under 1001 after the channel
        // name.
        assertEquals("Первый канал Драма Андрея Тарковского.\n", Phone.text());

        // A second start must not convert again: the shifts stay at 60.
        Phone.restart();
        assertEquals(60, Settings.getShift());
        assertEquals(60, ChannelRecord.load(1).shift);
        Settings.setShift(0);
        Settings.save();

        // a conversion that fails keeps the version below 2, so it is tried again
        RecordStore.deleteRecordStore("ver");
        // A page cut short after its header makes the conversion fail.
        add(storeName("pr", today() + 1), new byte[] {0, 1, 0, 2, 0});
        Phone.restart();
        // The failed conversion leaves ver unwritten, so the next start tries again.
        assertFalse(exists("ver"));
        Settings.closeRecordStore(storeName("pr", today() + 1));
        RecordStore.deleteRecordStore(storeName("pr", today() + 1));
        // Writing version 2 back stops later restarts from converting.
        add("ver", new byte[] {2});
    }

    static byte[] page(int channel) throws Exception {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(page);
        out.writeShort(channel);
        out.writeInt(1);
        out.writeBoolean(false);
        out.writeByte(0);
        return page.toByteArray();
    }

    @Test
    public void cleanupAtStartDeletesOlderDays() throws Exception {
        Calendar monday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long millis = System.currentTimeMillis();
        monday.setTime(new Date(millis));
        // Walks back one day at a time in GMT until a Monday, so mondayDay starts the current
        // week, or is today on a Monday.
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            millis -= 86400000L;
            monday.setTime(new Date(millis));
        }
        int mondayDay = (int) (millis / 86400000L);
        // no selected channel shifts the cut-off day
        ChannelRecord.saveSelection(new ProgramCycle(new int[0]));
        Settings.setDayStartMinute(0);
        Settings.setShift(0);
        // Mode 2 must delete the day before that Monday and keep the Monday itself.
        Settings.setCleanupMode(2);
        Settings.save();
        add(storeName("pr", mondayDay - 1), page(1));
        add(storeName("pr", mondayDay), page(1));
        Phone.restart();
        assertFalse(exists(storeName("pr", mondayDay - 1)));
        assertTrue(exists(storeName("pr", mondayDay)));

        // Mode 1 must delete yesterday and keep today.
        Settings.setCleanupMode(1);
        Settings.save();
        add(storeName("pr", today() - 1), page(1));
        add(storeName("pr", today()), page(1));
        Phone.restart();
        assertFalse(exists(storeName("pr", today() - 1)));
        assertTrue(exists(storeName("pr", today())));
        Settings.setCleanupMode(0);
        Settings.save();
    }

    @Test
    public void keyZeroTogglesTheHeaderEverywhereAndIsKept() throws Exception {
        Phone.home();
        assertNotNull(Phone.screen().overlay);
        // Key '0' hides the header and stores that in the settings.
        Phone.key('0');
        assertNull(Phone.screen().overlay);
        assertTrue(Settings.isHeaderHidden());
        Phone.choose(((ProgramMenu) Phone.screen()).settingsIndex);
        assertNull(Phone.screen().overlay);
        // Showing the header again on the settings screen also brings it back on the main menu.
        Phone.key('0');
        assertNotNull(Phone.screen().overlay);
        assertNotNull(Click.midlet.display.mainMenu.overlay);
        Phone.home();
        Phone.key('0');
        assertNull(Phone.screen().overlay);
        // The hidden state must survive a restart.
        Phone.restart();
        assertNull(Phone.screen().overlay);
        Phone.key('0');
        assertNotNull(Phone.screen().overlay);
        assertFalse(Settings.isHeaderHidden());
    }
}
