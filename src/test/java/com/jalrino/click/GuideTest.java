/*
 * Exercises the program guide, its marks and announces, and the lists of marked programs, all
 * against one download of three channels made in the shared setup. Tests move through screens with
 * Phone key helpers and check focus, titles, texts and marks read back from DayCache. They
 * therefore depend on the stored program of DATA and on the current time, and each test opens its
 * screen from home.
 */
package com.jalrino.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChannelRecord;
import unnamed.ClockItem;
import unnamed.DayCache;
import unnamed.ListMenu;
import unnamed.ProgramCycle;
import unnamed.ProgramGuide;
import unnamed.ProgramListScreen;
import unnamed.Settings;

/** Program guide and marks, announces, marked programs. */
public class GuideTest {

    /**
     * Первый канал has five programs, Россия three and НТВ one without an announce; ids 1001,
     * 1003, 1004 and -2002 have announces.
     */
    static final String DATA = "C 101 Первый канал\nC 102 Россия\nC 103 НТВ\nP 103 05:00 0 Сегодня\n"
            + "P 101 03:00 0 Доброе утро\nP 101 09:00 1001 Х/ф «Солярис»\nP 101 14:00 -2002 Сериал «Ликвидация»\n"
            + "P 101 20:00 0 Время\nP 101 23:00 1003 Х/ф «Брат»\n"
            + "P 102 04:00 0 Утро России\nP 102 12:00 0 Вести\nP 102 21:00 1004 Х/ф «Ирония судьбы»\n"
            + "A 1001 Драма Андрея Тарковского.\nA 1003 Драма Алексея Балабанова.\nA 1004 Комедия Эльдара Рязанова.\n"
            + "A -2002 Одесса, 1946 год.\n";

    @BeforeClass
    public static void downloadProgram() throws Exception {
        Phone.start();
        Phone.serve(DATA);
        Phone.settings(1);
        ChannelRecord.saveSelection(new ProgramCycle(new int[] {1, 2, 3}));
        Settings.setFilmAnnounces(true);
        Settings.setSerialAnnounces(true);
        Phone.home();
        Phone.choose(Click.midlet.display.mainMenu.downloadIndex);
    }

    static ProgramGuide guide() {
        return (ProgramGuide) Phone.screen();
    }

    /**
     * Minute of the day with the UTC offset added, wrapping at 1440.
     */
    static int minuteNow() {
        return (int) ((System.currentTimeMillis() / 60000 + Settings.getUtcOffset()) % 1440);
    }

    /** Сейчас, then the channel at index. */
    static void openNow(int channel) throws Exception {
        Phone.home();
        Phone.choose(0);
        Phone.choose(channel);
    }

    @Test
    public void nowFocusesTheRunningProgramAndKeysMove() throws Exception {
        openNow(0);
        ProgramGuide guide = guide();
        assertEquals("Первый канал", Phone.title());
        int minute = minuteNow();
        // before 03:00 UTC (DAYSTART) the running program belongs to the previous broadcast day
        int today = (int) (System.currentTimeMillis() / 86400000L);
        assertEquals(minute < 180 ? today - 1 : today, guide.day);
        assertEquals(guide.day, guide.header.day);
        // Before minute 180 the guide shows the previous day, so the minute is counted past that
        // day's start: 01:30, which is minute 90, becomes 1530.
        if (minute < 180) {
            minute += 1440;
        }
        ClockItem[] programs = DayCache.load(guide.day, 1).entries;
        // Same rule as ProgramGuide.setMinute: the running program is the last one starting at or
        // before the minute.
        int running = 0;
        while (running < programs.length - 1 && programs[running + 1].getTotalMinutes() <= minute) {
            running++;
        }
        assertEquals(running, guide.focusIndex);

        // '9' jumps to the last of the five programs and '3' jumps back to the first.
        Phone.key('9');
        assertEquals(4, guide.focusIndex);
        Phone.key('3');
        assertEquals(0, guide.focusIndex);
        Phone.game(Canvas.DOWN);
        assertEquals(1, guide.focusIndex);
        Phone.game(Canvas.RIGHT);
        assertEquals("Россия", Phone.title());
        assertEquals(3, guide.getItemCount());
        // Right twice more passes НТВ and wraps to the first channel; left from there wraps to the
        // third, (0 + 3 - 1) % 3 = 2.
        Phone.game(Canvas.RIGHT);
        Phone.game(Canvas.RIGHT);
        assertEquals("Первый канал", Phone.title());
        Phone.game(Canvas.LEFT);
        assertEquals("НТВ", Phone.title());
    }

    @Test
    public void upOntoATallProgramShowsItsFoot() throws Exception {
        // Writes a page by hand: a count of 8, then for each program a short start minute, a UTF
        // label and an int, with starts 600, 610 and so on up to 670.
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(page);
        String news = "Новости дня и погода и спорт и культура, итоги недели, года и века. ";
        out.writeByte(8);
        for (int i = 0; i < 8; i++) {
            out.writeShort(600 + 10 * i);
            // The seventh label is long enough to wrap over many lines.
            out.writeUTF(i == 6 ? news + news + "Новости дня и погода и спорт и культура" : "Время");
            out.writeInt(0);
        }
        DayCache.savePage(StartupTest.today() + 10, 1, ChannelRecord.load(1).timestamp, false,
                page.toByteArray());
        Phone.restart();
        Phone.choose(Click.midlet.display.mainMenu.settingsIndex - 1); // that day
        Phone.choose(0);
        Phone.key('9');
        Phone.game(Canvas.UP); // onto the tall one, which then reaches down to the bottom edge
        // An image one pixel high and the buffer's width gives the same clip width as the guide,
        // which is all measureContent uses. The tall row's bottom must meet the buffer's bottom
        // edge.
        Graphics g = Image.createImage(guide().getBufferWidth(), 1).getGraphics();
        assertEquals(guide().getBufferHeight(), guide().topOffset + guide().getItem(6).measureContent(g));
    }

    @Test
    public void fireMarksAndUnmarksByPosition() throws Exception {
        Phone.home();
        Phone.choose(2); // the first stored day
        Phone.choose(0);
        ProgramGuide guide = guide();
        // '3' goes to the first program and two downs focus the third, index 2.
        Phone.key('3');
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.DOWN);
        Phone.fire();
        // Marks are read back from the store, which toggleCurrent saves on each FIRE.
        assertTrue(DayCache.load(guide.day, 1).entries[2].selected);
        assertFalse(DayCache.load(guide.day, 1).entries[1].selected);
        Phone.fire();
        assertFalse(DayCache.load(guide.day, 1).entries[2].selected);
    }

    @Test
    public void announcesOfTheGuide() throws Exception {
        Phone.home();
        Phone.choose(2);
        Phone.choose(0);
        Phone.key('3');
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.DOWN); // Сериал «Ликвидация»
        // The left soft key lists the programs with a stored announce in time order. Focus falls
        // on the first one at or after the guide's focus, which is the serial at index 1.
        Phone.left();
        assertTrue(Phone.screen() instanceof ListMenu);
        assertEquals("Х/ф «Солярис»\nСериал «Ликвидация»\nХ/ф «Брат»\n", Phone.text());
        assertEquals(1, ((ListMenu) Phone.screen()).focusIndex);
        Phone.fire();
        assertEquals("Анонс", Phone.title());
        assertEquals("Первый канал Одесса, 1946 год.\n", Phone.text());
        // Right steps to the next announce in the list, then wraps from Брат to Солярис.
        Phone.game(Canvas.RIGHT);
        assertEquals("Первый канал Драма Алексея Балабанова.\n", Phone.text());
        Phone.game(Canvas.RIGHT);
        assertEquals("Первый канал Драма Андрея Тарковского.\n", Phone.text());
        Phone.right();
        assertTrue(Phone.screen() instanceof ListMenu);
        Phone.right();
        assertTrue(Phone.screen() instanceof ProgramGuide);
        assertEquals("Назад", Phone.footer());

        // From Первый канал, left wraps to НТВ, whose one program has announce id 0.
        Phone.game(Canvas.LEFT); // НТВ
        Phone.left();
        assertEquals("Анонсы", Phone.title());
        assertEquals("Нет анонсов\n", Phone.text());
        Phone.right();
        assertEquals("НТВ", Phone.title());
    }

    /**
     * From today's guide of the channel at index channel, marks the program at index program.
     */
    static void mark(int channel, int program) throws Exception {
        Phone.home();
        Phone.choose(3); // today
        Phone.choose(channel);
        Phone.key('3');
        for (int i = 0; i < program; i++) {
            Phone.game(Canvas.DOWN);
        }
        Phone.fire();
    }

    @Test
    public void markedProgramsInTimeOrderAndThoseNotOver() throws Exception {
        Phone.home();
        Phone.choose(1);
        Phone.choose(2); // today
        assertEquals("Выбранное", Phone.title());
        assertEquals("Нет выбранных программ\n", Phone.text());

        // the shift puts "now" inside Вести (12:00-21:00 UTC on Россия)
        Settings.setShift(minuteNow() - 900);
        try {
            // Marks Утро России, Вести and Ирония судьбы on Россия, then Солярис on Первый канал.
            mark(1, 0);
            mark(1, 1);
            mark(1, 2);
            mark(0, 1);
            Phone.home();
            Phone.choose(1);
            Phone.choose(2);
            assertTrue(Phone.screen() instanceof ProgramListScreen);
            // Marked programs of both channels are merged by start time: 04:00, 09:00, 12:00,
            // 21:00.
            assertEquals("Россия Утро России\nПервый канал Х/ф «Солярис»\nРоссия Вести\nРоссия Х/ф «Ирония судьбы»\n",
                    Phone.text());
            Phone.left();
            // The left soft key keeps only the marked programs that have an announce.
            assertEquals("Х/ф «Солярис»\nХ/ф «Ирония судьбы»\n", Phone.text());

            Phone.home();
            Phone.choose(1);
            Phone.choose(0); // Сейчас
            // Сейчас drops the marked programs that are already over and keeps the running Вести.
            assertEquals("Россия Вести\nРоссия Х/ф «Ирония судьбы»\n", Phone.text());
        } finally {
            // Reset in finally so the shift does not carry over into other tests.
            Settings.setShift(0);
        }
    }
}
