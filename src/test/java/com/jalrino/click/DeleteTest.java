/*
 * Checks each entry of the delete menu after a two-channel download with film and serial
 * announces: each entry must remove its own stores or announces and leave the rest. One test runs
 * the entries in sequence, so each step starts from the state the previous step left. It counts
 * records per store, reading -1 for a store that does not exist.
 */
package com.jalrino.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnnounceStore;
import unnamed.ChannelRecord;
import unnamed.DayCache;
import unnamed.ProgramCycle;
import unnamed.ProgramMenu;
import unnamed.Settings;

/** Each Удалить item removes just its data. */
public class DeleteTest {

    @BeforeClass
    public static void downloadProgram() throws Exception {
        Phone.start();
        Phone.serve(GuideTest.DATA);
        Phone.settings(1);
        ChannelRecord.saveSelection(new ProgramCycle(new int[] {1, 2}));
        Settings.setFilmAnnounces(true);
        Settings.setSerialAnnounces(true);
        Phone.home();
        Phone.choose(Click.midlet.display.mainMenu.downloadIndex);
        Settings.setDayStartMinute(0);
    }

    /**
     * Opens the delete menu from home, picks an entry and expects a newly built main menu to be
     * the screen afterwards.
     */
    static void delete(int item) throws Exception {
        Phone.home();
        ProgramMenu menu = Click.midlet.display.mainMenu;
        Phone.choose(menu.deleteIndex);
        assertEquals("Период", Phone.title());
        Phone.choose(item);
        assertNotSame(menu, Click.midlet.display.mainMenu);
        assertSame(Click.midlet.display.mainMenu, Phone.screen());
    }

    static int records(String store) throws Exception {
        try {
            // With false, openRecordStore throws instead of creating the store, so a deleted store
            // reads as -1 and an emptied store reads as 0.
            return RecordStore.openRecordStore(store, false).getNumRecords();
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return -1;
        }
    }

    /**
     * Name of the page store for the day offset days from today.
     */
    static String day(int offset) {
        return StartupTest.storeName("pr", StartupTest.today() + offset);
    }

    @Test
    public void eachItemRemovesJustItsData() throws Exception {
        Phone.choose(3); // today: the guide unpacks a copy of the day
        Phone.choose(0);
        assertEquals(1, records(day(0)));
        // Entry 0 empties today's page store but leaves the single record of cpr.
        delete(0);
        assertEquals(0, records(day(0)));
        assertEquals(1, records("cpr"));

        // No downloaded program carries announce id 999. Entry 4 must remove it but keep 1001 and
        // -2002; the loop polls up to 50 times 100 ms, five seconds, before checking.
        AnnounceStore.saveRecord(new int[] {999}, new byte[] {0, 3, 'o', 'l', 'd'});
        delete(4);
        for (int i = 0; i < 50 && AnnounceStore.containsId(999); i++) {
            Thread.sleep(100);
        }
        assertFalse(AnnounceStore.containsId(999));
        assertTrue(AnnounceStore.containsId(1001));
        assertTrue(AnnounceStore.containsId(-2002));

        delete(5);
        assertFalse(AnnounceStore.containsId(-2002));
        assertTrue(AnnounceStore.containsId(1001));
        delete(6);
        assertFalse(AnnounceStore.containsId(1001));
        assertEquals(0, records("an"));
        // After entry 6 the announce store is empty but still exists; entry 7 deletes the store
        // itself.
        delete(7);
        assertEquals(-1, records("an"));

        // an old download larger than the days kept, so they move from "cpr" into their pages;
        // the page store of one kept day is gone, so "cpr" must stay
        int old = StartupTest.today() - 5;
        DayCache.savePacked(1, new byte[] {1, (byte) (old >> 8), (byte) old},
                new byte[] {0, 1, 0, 1, 0, 0}, new byte[3000]);
        // A record store that is still open cannot be deleted, so it is closed first.
        Settings.closeRecordStore(day(2));
        RecordStore.deleteRecordStore(day(2));
        delete(1);
        assertEquals(-1, records(day(-1)));
        assertTrue(records(day(0)) >= 0);
        assertEquals(2, records(day(1)));
        assertEquals(1, records("cpr"));

        delete(3);
        assertEquals(-1, records(day(0)));
        assertEquals(-1, records("cpr"));
        assertEquals(-1, ChannelRecord.load(2).timestamp);
        // Entry 3 also resets channel 2's timestamp and shrinks the main menu to seven entries.
        assertEquals(7, Click.midlet.display.mainMenu.getItemCount());
    }
}
