package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * The programs of one selected channel for one day, the channel's name as header title and the day
 * as header date. Left and right step to the previous or next selected channel, FIRE marks or
 * unmarks the focused program.
 */
public final class ProgramGuide extends ScrollableScreen {

    public int day;

    /**
     * The focused program's place in the list buildEntries returns, or -1.
     */
    public int selectedRow;

    private ProgramCycle selection;

    private int index;

    // local minute given to setMinute, or -1
    private int minute = -1;

    private DayCache programs;

    private boolean playing;

    public ProgramGuide(int day) {
        setDay(day);
    }

    public final void setDay(int day) {
        this.day = day;
        setOffset(day);
    }

    /**
     * Shows the programs of the selected channel at index, focusing the first.
     */
    public final void attachCycle(ProgramCycle selection, int index) {
        this.selection = selection;
        this.index = index;
        ChannelRecord channel = ChannelRecord.load(selection.values[index]);
        programs = DayCache.load(day, channel.id);
        setOverlayText(channel.name);
        setTopIndex(0);
    }

    /**
     * Focuses the program running at local minute m: the last one that starts at or before it.
     */
    public final void setMinute(int m) {
        minute = m;
        int running = 0;
        // Starts at 1 so the first program is focused when m is before every start. For example,
        // with starts 360, 420 and 480, minute 450 focuses index 1.
        for (int i = 1; i < programs.entries.length && programs.entries[i].getTotalMinutes() <= m; i++) {
            running = i;
        }
        setTopIndex(running);
    }

    public final void toggleCurrent() {
        if (focusIndex >= 0 && focusIndex < getItemCount()) {
            // The mark is saved at once; a failed save keeps the change in memory only.
            programs.entries[focusIndex].selected = !programs.entries[focusIndex].selected;
            try {
                programs.save();
            } catch (RecordStoreException e) {
            } catch (IOException e) {
            }
            layoutContent();
            requestRepaint();
        }
    }

    /**
     * The programs whose announce is stored, as ProgramListScreen.getAvailablePrograms.
     */
    public final SortedItemList buildEntries() {
        SortedItemList list = new SortedItemList();
        ChannelRecord channel = ChannelRecord.load(selection.values[index]);
        ClockItem[] entries = programs.entries;
        selectedRow = -1;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].announceId != 0 && AnnounceStore.containsId(entries[i].announceId)) {
                // selectedRow is the first listed program at or after the focused entry.
                if (i >= focusIndex && selectedRow < 0) {
                    selectedRow = list.size();
                }
                // The next entry of the day, listed or not, gives the end; the last entry has
                // none.
                list.addSorted(new ProgramItem(entries[i], i < entries.length - 1 ? entries[i + 1] : null,
                        channel));
            }
        }
        return list;
    }

    public final void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public final int handleKey(int key) {
        // 3 and 4 switch to the previous or next selected channel, wrapping around
        if (key == 3 || key == 4) {
            int count = selection.size();
            // Wraps at both ends; for example, with 5 channels key 3 at index 0 goes to 4.
            attachCycle(selection, key == 3 ? (index + count - 1) % count : (index + 1) % count);
            // Keeps the same minute focused on the new channel.
            if (minute >= 0) {
                setMinute(minute);
            }
            return 0;
        }
        return super.handleKey(key);
    }

    public final Widget getItem(int index) {
        return programs.entries[index];
    }

    public final int getItemCount() {
        return programs.entries.length;
    }

    public final boolean isFocusMode() {
        return true;
    }
}
