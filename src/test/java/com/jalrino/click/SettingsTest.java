/*
 * Drives the settings screens of one headless MIDlet, started once for the class, through Phone
 * key presses, then checks both the screens and the record stores they write. Channel records and
 * the saved selection persist from test to test, so each test writes the channels and selection it
 * needs before it opens its screen. The tests expect the left soft key to leave a settings screen
 * with its changes saved and the right soft key to leave without them, and they check this by
 * reading the stores afterwards.
 */
package com.jalrino.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChannelRecord;
import unnamed.CheckItem;
import unnamed.ChoiceItem;
import unnamed.DetailScreen;
import unnamed.FavoritesChannelList;
import unnamed.ListMenu;
import unnamed.Panel;
import unnamed.ProgramCycle;
import unnamed.ScrollArrowItem;
import unnamed.Settings;

/** Channel choice, channel order, channel time shift, general settings. */
public class SettingsTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    /**
     * Saves channels with ids 1 to count under the names listed here, so count must be at most 4;
     * the third argument is 100 plus the id.
     */
    static void channels(int count) throws Exception {
        String[] names = {"Первый канал", "Россия", "НТВ", "Культура"};
        for (int i = 1; i <= count; i++) {
            new ChannelRecord(i, names[i - 1], 100 + i).save();
        }
    }

    /** The "ch_sel" record: the saved selection in its order. */
    static String savedSelection() throws Exception {
        // The store is opened without creating it, so this throws if no selection was ever saved;
        // record 1 holds an unsigned short count followed by that many unsigned short channel ids.
        RecordStore store = RecordStore.openRecordStore("ch_sel", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Each id is followed by a space, so a selection of 3, 2, 1 reads as "3 2 1 ".
        StringBuffer ids = new StringBuffer();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            ids.append(in.readUnsignedShort()).append(' ');
        }
        return ids.toString();
    }

    static DetailScreen detail() {
        return (DetailScreen) Phone.screen();
    }

    @Test
    public void chooseChannelsSavesInOrderChosen() throws Exception {
        // Only an empty channel store shows the prompt to load the channel list; four channels are
        // then written, and later runs reuse whatever channels already exist.
        if (ChannelRecord.count() == 0) {
            Phone.settings(2);
            assertEquals("Загрузите список каналов\n", Phone.text());
            channels(4);
        }
        Phone.settings(2);
        assertTrue(Phone.screen() instanceof FavoritesChannelList);
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.RIGHT); // НТВ on, focus to Культура
        Phone.game(Canvas.UP);
        Phone.game(Canvas.UP);
        Phone.game(Canvas.LEFT); // Россия on, focus up to Первый канал
        Phone.game(Canvas.RIGHT); // Первый канал on
        assertTrue(((CheckItem) detailRow(1)).checked);
        Phone.left();
        // Channels are saved in the order they were switched on, not in list order: НТВ, Россия,
        // then Первый канал.
        assertEquals("3 2 1 ", savedSelection());

        Phone.settings(2);
        Phone.game(Canvas.RIGHT); // Первый канал off
        // The right soft key leaves without saving, so switching Первый канал off is lost.
        Phone.right();
        assertEquals("3 2 1 ", savedSelection());
    }

    static Panel detailRow(int index) {
        return (Panel) ((FavoritesChannelList) Phone.screen()).getItem(index);
    }

    @Test
    public void orderMovesTheFocusedChannel() throws Exception {
        channels(3);
        ChannelRecord.saveSelection(new ProgramCycle(new int[] {1, 2, 3}));
        Phone.settings(3);
        assertEquals(2, detail().kind);
        // The first two presses move channel 1 from the top to the bottom, giving 2 3 1; UP then
        // focuses channel 3, and LEFT moves it to the top, giving 3 2 1.
        Phone.game(Canvas.RIGHT); // 1 down
        Phone.game(Canvas.RIGHT); // 1 down again
        Phone.game(Canvas.UP);
        Phone.game(Canvas.LEFT); // 3 up, to the top
        Phone.game(Canvas.LEFT); // no row above: stays
        Phone.left();
        assertEquals("3 2 1 ", savedSelection());

        Phone.settings(3);
        Phone.game(Canvas.RIGHT);
        Phone.right();
        assertEquals("3 2 1 ", savedSelection());

        // a one-word name a little under two rows wide is broken into two lines, not three
        Graphics g = Image.createImage(Phone.screen().getBufferWidth(), 1).getGraphics();
        // The graphics come from a one-pixel-high image of the screen's width and serve only to
        // measure rows.
        int line = Settings.getFont().getHeight();
        String word = "Ш";
        // The loop stops once word plus one more Ш no longer fits on one line, so word is the
        // longest run of Ш that fits; if 10 fit, the name below has 10 + 9 = 19 letters, just
        // under two full lines.
        while (new ScrollArrowItem(new ChannelRecord(9, word + "Ш", 0)).measureContent(g) == line) {
            word += "Ш";
        }
        new ChannelRecord(4, word + word.substring(1), 104).save();
        ChannelRecord.saveSelection(new ProgramCycle(new int[] {4}));
        Phone.settings(3);
        assertEquals(2 * line, detail().getItem(0).measureContent(g));
    }

    @Test
    public void channelTimeShiftIsSaved() throws Exception {
        channels(2);
        ChannelRecord.saveSelection(new ProgramCycle(new int[] {2, 1}));
        Phone.settings(4);
        assertEquals(3, detail().kind);
        // With the selection 2, 1, row 1 is channel 1.
        Phone.choose(1); // Первый канал
        assertTrue(Phone.screen() instanceof ListMenu);
        assertEquals("Первый канал", Phone.title());
        Phone.choose(26); // +1:00
        // Channel 1's row now holds index 26, whose label is +1:00.
        assertEquals("+1:00", ((ChoiceItem) detail().getItem(1)).items[26]);
        assertEquals(26, ((ChoiceItem) detail().getItem(1)).index);
        Phone.left();
        ChannelRecord.load(2);
        // The shift is stored in minutes, 60 for +1:00, and channel 2 keeps 0.
        assertEquals(60, ChannelRecord.load(1).shift);
        assertEquals(0, ChannelRecord.load(2).shift);
    }

    static void media(boolean available) throws Exception {
        // Sets two private flags of Settings so the media check counts as done with the given
        // result; that result decides whether the download-signal row is shown.
        Field checked = Settings.class.getDeclaredField("mediaChecked");
        Field present = Settings.class.getDeclaredField("mediaAvailable");
        checked.setAccessible(true);
        present.setAccessible(true);
        checked.setBoolean(null, true);
        present.setBoolean(null, available);
    }

    static String titles() {
        StringBuffer titles = new StringBuffer();
        for (int i = 0; i < detail().getItemCount(); i++) {
            // Each row must be either a choice row, read by its title, or a check row, read by its
            // label.
            Panel row = (Panel) detail().getItem(i);
            titles.append(row instanceof ChoiceItem ? ((ChoiceItem) row).title : ((CheckItem) row).label).append('\n');
        }
        return titles.toString();
    }

    static final String GENERAL = "Часовой пояс\nВ программе\nСигнал завершения загрузки\nСообщать о новой версии\n"
            + "Загружать анонсы фильмов\nЗагружать анонсы сериалов\nСохранять анонсы сжатыми\n"
            + "Сохранять программу сжатой\nЗагружать программу, группируя каналы по\nЗагружать анонсы группами по\n"
            + "При запуске удалять программу и анонсы\nЛистать по страницам\nПоказывать заголовок\n"
            + "Показывать время в заголовке\nШрифт\n";

    @Test
    public void generalSettingsAreSavedAndApplied() throws Exception {
        media(true);
        Phone.settings(0);
        assertEquals(0, detail().kind);
        assertEquals(GENERAL, titles());
        Phone.choose(0);
        Phone.choose(15); // GMT +3
        Phone.choose(4); // Загружать анонсы фильмов
        // Row 14 is Шрифт; in its list, index 2 is the large font, size 16.
        Phone.choose(14);
        Phone.choose(2); // большой шрифт
        Phone.left();
        // Index 15 of the time zone list is GMT +3, read back as an offset of 180 minutes.
        assertEquals(180, Settings.getUtcOffset());
        assertTrue(Settings.isFilmAnnounces());
        assertEquals(16, Settings.getFontSize());
        assertEquals(16, Settings.getFont().getSize());

        Phone.settings(0);
        Phone.choose(4);
        // Toggling film announces again and leaving with the right soft key keeps the saved value
        // true.
        Phone.right();
        assertTrue(Settings.isFilmAnnounces());

        // Record 1 of store st starts with the offset as a short, the font size as a byte and the
        // film-announce flag as a boolean.
        RecordStore store = RecordStore.openRecordStore("st", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(180, in.readShort());
        assertEquals(16, in.read());
        assertTrue(in.readBoolean());
    }

    @Test
    public void withoutMediaApiTheItemsMoveUpOne() throws Exception {
        media(false);
        Phone.settings(0);
        // Without the media API the download-signal row is gone, so the version-check row moves
        // from index 3 to 2.
        assertEquals(GENERAL.replaceFirst("Сигнал завершения загрузки\n", ""), titles());
        boolean versionCheck = Settings.isVersionCheck();
        Phone.choose(2); // Сообщать о новой версии
        Phone.left();
        assertEquals(!versionCheck, Settings.isVersionCheck());
        // Sets the flag back for the tests that follow.
        media(true);
    }

    @Test
    public void timeZoneAndShiftIndexesMapBothWays() throws Exception {
        media(true);
        // For each of the 30 zones the shift index zone * 48 / 29 spreads over 0 to 48, for
        // example 24 for zone 15 and 48 for zone 29; both indexes are set directly, saved with the
        // left soft key and read back on a freshly opened screen.
        for (int zone = 0; zone < 30; zone++) {
            Phone.settings(0);
            ((ChoiceItem) detail().getItem(0)).index = zone;
            ((ChoiceItem) detail().getItem(1)).index = zone * 48 / 29;
            Phone.left();
            Phone.settings(0);
            assertEquals("zone " + zone, zone, ((ChoiceItem) detail().getItem(0)).index);
            assertEquals("shift " + zone, zone * 48 / 29, ((ChoiceItem) detail().getItem(1)).index);
            // The right soft key closes the reopened screen without changes before the next zone.
            Phone.right();
        }
    }
}
