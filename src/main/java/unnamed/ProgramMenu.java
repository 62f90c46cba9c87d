/*
 * Builds the top-level list from the device's record stores. Each store named pr followed by
 * yyyymmdd becomes a dated entry, placed oldest first between the fixed Now and Selected entries
 * and the five command entries, and the index fields record where each command landed. dayStamps
 * holds a day number for every entry before the commands. The menu also carries the state its
 * ChannelMenuState listener shares during downloads, and reload rebuilds everything in place.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

public final class ProgramMenu extends ListMenu implements RecordComparator {

    // internal stuff
    public int[] dayStamps; // days since epoch for each days menu item
    /**
     * Day numbers parallel to the Selected list; the listener fills them, not this class.
     */
    public int[] selectedDays;
    /**
     * Index of the first command entry; entries 2 to fixedStart - 1 are saved days.
     */
    public int fixedStart = 0;
    public ListMenu submenu;

    /**
     * Written by the download task and read by its finish step to decide which screens to show.
     */
    public String errorMessage;
    public boolean hasPendingMessage;
    public boolean hasNewVersion;

    public ProgramMenu() {
        buildMenu();
    }

    /*
     * bubble sort
     */
    private static void sortStrings(String[] ss) {
        if (ss == null) {
            return;
        }
        // Store names are pr plus yyyymmdd, so ascending string order is chronological order, and
        // day entries appear oldest first.
        for (int size = 0; size < ss.length - 1; size++) {
            for (int i = 0; i < ss.length - 1 - size; i++) {
                if (ss[i].compareTo(ss[i + 1]) > 0) {
                    String temp = ss[i];
                    ss[i] = ss[i + 1];
                    ss[i + 1] = temp;
                }
            }
        }
    }

    public TimedTextItem[] items;

    public int settingsIndex;

    public int deleteIndex;

    public int memoryIndex;

    public int helpIndex;

    public int downloadIndex;

    private void buildMenu() {

        // check saved days
        String[] saved = RecordStore.listRecordStores();
        sortStrings(saved);
        Vector savedDays = new Vector();
        if (saved != null) {
            for (int i = 0; i < saved.length; i++) {
                if (saved[i].startsWith("pr")) {
                    savedDays.addElement(saved[i].substring(2));
                }
            }
        }

        // create menu
        items = new TimedTextItem[2 + savedDays.size() + 5];
        // With three saved days, items has 10 slots and dayStamps 5, and the five commands land at
        // indices 5 to 9.
        dayStamps = new int[2 + savedDays.size()];
        items[0] = new TimedTextItem("Сейчас");
        // Minutes since the epoch plus the configured offset, divided by 1440 minutes per day,
        // give today's local day number.
        dayStamps[0] = (int) ((System.currentTimeMillis() / 60000 + Settings.getUtcOffset()) / 1440);
        items[1] = new TimedTextItem("Выбранное");

        int k = 2;
        Enumeration days = savedDays.elements();
        while (days.hasMoreElements()) {
            // create day date
            String day = (String) days.nextElement();
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Starting from the epoch clears the time fields, so the day number derived below
            // falls exactly on midnight GMT of the named date.
            date.setTime(new Date(0L));
            date.set(Calendar.YEAR, Integer.parseInt(day.substring(0, 4)));
            date.set(Calendar.MONTH, Integer.parseInt(day.substring(4, 6)) - 1);
            date.set(Calendar.DATE, Integer.parseInt(day.substring(6)));
            // create day text
            String s = (String) Settings.getDayNames()[date.get(
                    Calendar.DAY_OF_WEEK) - 1] + " " + day.substring(6) + "."
                    + day.substring(4, 6) + "." + day.substring(0, 4);
            // The label is the weekday name followed by dd.mm.yyyy. DAY_OF_WEEK starts at 1 for
            // Sunday, so index 0 of the day names is Sunday.
            items[k] = new TimedTextItem(s);
            dayStamps[k] = (int) (date.getTime().getTime() / 86400000);
            k++;
        }

        // add other commands
        fixedStart = k;
        settingsIndex = k++;
        items[settingsIndex] = new TimedTextItem("Настройки");
        deleteIndex = k++;
        items[deleteIndex] = new TimedTextItem("Удалить");
        memoryIndex = k++;
        items[memoryIndex] = new TimedTextItem("Память");
        helpIndex = k++;
        items[helpIndex] = new TimedTextItem("Помощь");
        downloadIndex = k;
        items[downloadIndex] = new TimedTextItem("Загрузить программу");

        super.setOverlayText("Click");
        super.setItems(items);

        super.listener = new ChannelMenuState(this);
    }

    // RecordComparator implementation
    public final int compare(final byte[] rec1, final byte[] rec2) {
        // A record shorter than four bytes raises an IOException, which leaves its key at 0.
        int i1 = 0, i2 = 0;
        try {
            DataInputStream in;
            in = new DataInputStream(new ByteArrayInputStream(rec1));
            i1 = in.readInt();
            in.close();
            in = new DataInputStream(new ByteArrayInputStream(rec2));
            i2 = in.readInt();
            in.close();
        } catch (IOException e) {
        }
        // ascending by the leading int of each record
        return i1 < i2 ? -1 : i1 > i2 ? 1 : 0;
    }

    public static void reload(final ProgramMenu m) {
        m.buildMenu();
    }
}
