/*
 * Drives downloads through Phone against served text. C lines list channels by server id, P lines
 * give a channel's program with start time, announce id and name, A lines give announce texts, and
 * ERROR, MESSAGE and VERSION lines lead to their own screens. Each test sets what Phone.serve
 * returns, runs the settings or download entry, and checks record stores, pages read back with
 * DayCache.load, and the screens shown. The tests share one started midlet, so each test sets up
 * the selection and settings it relies on.
 */
package com.jalrino.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnnounceStore;
import unnamed.ChannelRecord;
import unnamed.ClockItem;
import unnamed.DayCache;
import unnamed.ProgramCycle;
import unnamed.ProgramMenu;
import unnamed.Settings;

/** Channel list and program download, through the stand-in server. */
public class DownloadTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    /**
     * Days since the epoch in UTC, at 86,400,000 ms per day; day pages are looked up by this
     * number.
     */
    static int today() {
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    @Test
    public void channelListIsStoredAndRenamedNotDoubled() throws Exception {
        Phone.serve("C 101 Первый канал\nC 102 Россия\n");
        Phone.settings(1);
        assertEquals(2, ChannelRecord.count());
        assertEquals("Россия", ChannelRecord.load(2).name);

        // The second list renames server id 102 and adds 103. The record for 102 keeps local
        // number 2 and takes the new name, so the count grows by one only.
        Phone.serve("C 101 Первый канал\nC 102 Россия 1\nC 103 НТВ\n");
        Phone.settings(1);
        assertEquals(3, ChannelRecord.count());
        assertEquals("Россия 1", ChannelRecord.load(2).name);
        assertEquals(102, ChannelRecord.load(2).serverId);
        assertEquals("НТВ", ChannelRecord.load(3).name);
    }

    /**
     * Starts are given as hh:mm and read back as minutes, so 03:00 becomes 180 and 12:30 becomes
     * 750; a negative announce id is kept as it is.
     */
    static final String PROGRAM = "C 101 Первый канал\nC 102 Россия\n"
            + "P 101 03:00 0 Доброе утро\nP 101 12:30 1001 Х/ф «Солярис»\nP 101 16:00 -2002 Сериал «Ликвидация»\n"
            + "P 102 04:00 0 Утро России\nP 102 21:00 1004 Х/ф «Ирония судьбы»\n"
            + "A 1001 Драма Андрея Тарковского.\nA 1004 Комедия Эльдара Рязанова.\nA -2002 Одесса, 1946 год.\n";

    static String programOf(int channel) {
        StringBuffer text = new StringBuffer();
        ClockItem[] entries = DayCache.load(today(), channel).entries;
        for (int i = 0; i < entries.length; i++) {
            text.append(entries[i].minutes).append(' ').append(entries[i].label).append(' ')
                    .append(entries[i].announceId).append('\n');
        }
        return text.toString();
    }

    static void downloadProgram() throws Exception {
        Phone.home();
        Phone.choose(Click.midlet.display.mainMenu.downloadIndex);
    }

    @Test
    public void programAndAnnouncesStoredPackedOrNotReadBackTheSame() throws Exception {
        Phone.serve(PROGRAM);
        Phone.settings(1);
        ChannelRecord.saveSelection(new ProgramCycle(new int[] {2, 1}));
        Settings.setFilmAnnounces(true);
        Settings.setSerialAnnounces(true);

        // Packed storage with announces in groups of ten; after the download the test expects cpr
        // to hold one record.
        Settings.setProgramPacked(true);
        Settings.setAnnouncesPacked(true);
        Settings.setAnnounceGroupSize(10);
        downloadProgram();
        assertTrue(Phone.screen() instanceof ProgramMenu);
        // Eleven main menu entries after a download, compared with seven once DeleteTest has
        // removed everything.
        assertEquals(11, Click.midlet.display.mainMenu.getItemCount());
        assertEquals(1, RecordStore.openRecordStore("cpr", false).getNumRecords());
        String packed = programOf(1);
        assertEquals("180 Доброе утро 0\n750 Х/ф «Солярис» 1001\n960 Сериал «Ликвидация» -2002\n", packed);
        assertEquals("240 Утро России 0\n1260 Х/ф «Ирония судьбы» 1004\n", programOf(2));
        assertEquals("Драма Андрея Тарковского.", AnnounceStore.loadAnnounce(1001).text);
        assertEquals("Одесса, 1946 год.", AnnounceStore.loadAnnounce(-2002).text);

        // The download is repeated unpacked after DayCache.prune from the epoch and
        // AnnounceStore.clearAll; it must read back the same program text and the same announces.
        Calendar epoch = Calendar.getInstance();
        epoch.setTime(new Date(0L));
        DayCache.prune(epoch, null);
        AnnounceStore.clearAll();
        Settings.setFilmAnnounces(true);
        Settings.setSerialAnnounces(true);
        Settings.setProgramPacked(false);
        Settings.setAnnouncesPacked(false);
        Settings.setProgramGroupSize(1);
        Settings.setAnnounceGroupSize(1);
        downloadProgram();
        assertTrue(Phone.screen() instanceof ProgramMenu);
        // With true the store is created if it is absent, so zero holds whether or not it existed.
        assertEquals(0, RecordStore.openRecordStore("cpr", true).getNumRecords());
        assertEquals(packed, programOf(1));
        assertEquals("Комедия Эльдара Рязанова.", AnnounceStore.loadAnnounce(1004).text);
        assertEquals("Одесса, 1946 год.", AnnounceStore.loadAnnounce(-2002).text);

        // a later program than the stored page holds: the page is still updated
        Phone.serve(PROGRAM.replaceFirst("Доброе утро", "Утро") + "P 101 23:00 0 Ночь\n");
        downloadProgram();
        // Only the renamed entry changes; the extra 23:00 program, minute 1380, does not appear in
        // the page.
        assertEquals(packed.replaceFirst("Доброе утро", "Утро"), programOf(1));
    }

    @Test
    public void serverRecordsShownAfterDownload() throws Exception {
        Phone.serve(PROGRAM);
        Phone.settings(1);
        ChannelRecord.saveSelection(new ProgramCycle(new int[] {1}));

        // A trailing ERROR line shows its text on an error screen with Далее on the right soft
        // key.
        Phone.serve(PROGRAM + "ERROR Неверный идентификатор\n");
        downloadProgram();
        assertEquals("Ошибка", Phone.title());
        assertEquals("Неверный идентификатор\n", Phone.text());
        assertEquals("Далее", Phone.footer());

        // MESSAGE and VERSION give two screens in a row: first the message, then the offer to
        // install the named version, and refusing the offer returns to the main menu.
        Phone.serve(PROGRAM + "MESSAGE Сервер обновлён\nVERSION 9.0.1\n");
        downloadProgram();
        assertEquals("Сообщение", Phone.title());
        assertEquals("Сервер обновлён\n", Phone.text());
        Phone.right();
        assertEquals("Новая версия", Phone.title());
        assertEquals("Доступна новая версия (9.0.1) мидлета. Установить новую версию?\n", Phone.text());
        assertEquals("Нет", Phone.footer());
        Phone.right();
        assertTrue(Phone.screen() == Click.midlet.display.mainMenu);
    }

    @Test
    public void withoutServerTheErrorScreenLeadsBack() throws Exception {
        // Binding port 0 gets a free port; closing it leaves nothing listening there, so the proxy
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            Phone.settings(1);
        } finally {
            // The proxy port is restored in finally so later tests reach the server even if
            // settings throws.
            System.setProperty("http.proxyPort", String.valueOf(Phone.server.getPort()));
        }
        assertEquals("Ошибка", Phone.title());
        assertTrue(Phone.text(), Phone.text().startsWith("Ошибка при передаче. "));
        assertEquals("Далее", Phone.footer());
        Phone.right();
        assertEquals("Настройки", Phone.title());
    }

    @Test
    public void cancelStopsAfterTheBatchUnderWay() throws Exception {
        Phone.serve(PROGRAM);
        Phone.settings(1);
        ChannelRecord.saveSelection(new ProgramCycle(new int[] {1, 2}));
        Calendar epoch = Calendar.getInstance();
        epoch.setTime(new Date(0L));
        DayCache.prune(epoch, null);
        // After the prune both pages are empty; with a group size of 1 the test expects only
        // channel 1's batch to arrive before the cancel takes effect.
        Settings.setProgramPacked(false);
        Settings.setProgramGroupSize(1);
        Phone.home();
        // While holding Phone.server's monitor, the test opens the download, sees its screen and
        // cancels with the right soft key, which must return to the main menu at once.
        synchronized (Phone.server) {
            Phone.choose(Click.midlet.display.mainMenu.downloadIndex);
            assertEquals("Загрузка", Phone.title());
            assertEquals("Отмена", Phone.footer());
            Thread.sleep(500); // the first request waits for the server
            Phone.right();
            assertTrue(Phone.screen() == Click.midlet.display.mainMenu);
        }
        Phone.settle();
        // Channel 1 got its three programs, while channel 2 stays empty because the download
        // stopped after that batch.
        assertEquals(3, DayCache.load(today(), 1).entries.length);
        assertEquals(0, DayCache.load(today(), 2).entries.length);
    }
}
