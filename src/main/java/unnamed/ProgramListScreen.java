/*
 * A scrolling list of program items for one day. It is filled either from each channel's selected
 * programs or from one announcement picked in another screen. loadPrograms first moves the day so
 * that the start minute falls inside each channel's day. It then collects every selected time slot
 * that has not ended by that minute. setPrograms installs the result and resets every scroll
 * field. Keys 3 and 4 step the return screen's focus to the previous or next entry and show that
 * entry's announcement here. Focus mode is off, so inherited scrolling moves by text lines and
 * pages.
 */
package unnamed;

import com.jalrino.click.Click;

public final class ProgramListScreen extends ScrollableScreen {
    private int lastKey;
    public int day;
    /**
     * startMinute is a minute count relative to day; -1, set by the no-argument constructor, skips
     * the day adjustment in loadPrograms.
     */
    private int startMinute;
    private SortedItemList programs;
    /**
     * Set by getAvailablePrograms; -1 when no kept item lies at or after topIndex.
     */
    public int currentIndex;

    public ProgramListScreen() {
        initPrograms();
        // Today as whole days since the epoch: current minutes plus the UTC offset, divided by
        // 1440.
        int today = (int) ((System.currentTimeMillis() / 60000L + Settings.getUtcOffset()) / 1440L);
        setDay(today);
        startMinute = -1;
    }

    public ProgramListScreen(int day, int startMinute) {
        initPrograms();
        setDay(day);
        this.startMinute = startMinute;
    }

    private void initPrograms() {
        this.programs = new SortedItemList();
    }

    /**
     * Keeps the field and the inherited offset in step; loadPrograms changes the day only through
     * here.
     */
    private void setDay(int day) {
        this.day = day;
        setOffset(day);
    }

    /**
     * Keeps only items whose announcement id is nonzero and present in the announce store.
     * currentIndex takes the filtered list's size at the moment the first kept item at or after
     * topIndex is added. For example, topIndex 3 with items 1, 4 and 5 kept gives 1.
     */
    public final SortedItemList getAvailablePrograms() {
        SortedItemList sortedItemList = new SortedItemList();
        this.currentIndex = -1;
        for (int i = 0; i < this.programs.size(); i++) {
            ProgramItem programItem;
            if ((programItem = this.programs.getItem(i)).announceId != 0 &&
                    AnnounceStore.containsId(programItem.announceId)) {
                if (i >= this.topIndex && this.currentIndex < 0)
                    this.currentIndex = sortedItemList.size();
                sortedItemList.addSorted(programItem);
            }
        }
        return sortedItemList;
    }

    /**
     * Afterwards the list always holds at least one item, a placeholder message when it would be
     * empty, so getItemCount never returns 0. The scroll fields go back to the top, so a later
     * layoutContent starts from item 0.
     */
    public final void setPrograms(SortedItemList list) {
        if (list == null)
            list = new SortedItemList();
        if (list.size() == 0)
            list.addSorted(new ProgramItem(-1, -1, null, 0,
                    "Нет выбранных программ", 0));
        this.programs = list;
        this.scrollY = 0;
        this.topIndex = 0;
        this.topOffset = 0;
        this.focusIndex = 0;
        this.itemY = 0;
        this.lastIndex = 0;
    }

    public final void loadPrograms(ProgramCycle cycle) {
        setOverlayText("Выбранное");
        SortedItemList sortedItemList = new SortedItemList();
        // move the day so that the start minute falls within it for each channel
        if (this.startMinute >= 0) {
            cycle.reset();
            while (cycle.hasMore()) {
                // offset is the minute at which this channel's day begins. Example: offset 360 and
                // startMinute 100 move the day back one and make startMinute 1540. Changes add up,
                // so a later channel may move the day again.
                int offset = Settings.getDayStartMinute() + Settings.getUtcOffset() + cycle.current().shift + Settings.getShift();
                if (this.startMinute + 1440 < offset) {
                    setDay(this.day - 2);
                    this.startMinute += 2880;
                } else if (this.startMinute < offset) {
                    setDay(this.day - 1);
                    this.startMinute += 1440;
                } else if (this.startMinute >= offset + 2880) {
                    setDay(this.day + 2);
                    this.startMinute -= 2880;
                } else if (this.startMinute >= offset + 1440) {
                    setDay(this.day + 1);
                    this.startMinute -= 1440;
                }
                cycle.advance();
            }
        }
        cycle.reset();
        // A channel is read only if the day cache has any selected slot for it; the clock entries'
        // own selected flags then choose which slots become items.
        while (cycle.hasMore()) {
            boolean hasSelection = false;
            boolean[] selection = DayCache.loadSelection(this.day, cycle.current().id);
            for (int j = 0; j < selection.length; j++) {
                if (selection[j]) {
                    hasSelection = true;
                    break;
                }
            }
            if (hasSelection) {
                ClockItem[] clocks = cycle.entryAt(this.day).entries;
                for (int k = 0; k < clocks.length; k++) {
                    if (clocks[k].selected) {
                        // A slot is kept while its end, the next slot's start, lies after
                        // startMinute: with startMinute 600, a slot from 580 to 640 is kept.
                        if (k < clocks.length - 1 && clocks[k + 1]
                                .getTotalMinutes() > this.startMinute) {
                            sortedItemList.addSorted(new ProgramItem(clocks[k], clocks[k + 1], cycle
                                    .current()));
                            continue;
                        }
                        // The last slot has no end, so it counts as lasting 60 minutes: a slot at
                        // 550 is kept for startMinute 600, because 610 > 600.
                        if (k == clocks.length - 1 && clocks[k].getTotalMinutes() + 60 > this.startMinute)
                            sortedItemList.addSorted(new ProgramItem(clocks[k], null, cycle
                                    .current()));
                    }
                }
            }
            cycle.advance();
        }
        setPrograms(sortedItemList);
    }

    public final int handleKey(int key) {
        int i = 0;
        // 3 and 4 switch to the previous or next channel
        if (key == 3 || key == 4) {
            // The key is stored because the task reads it later through getLastKey. With no return
            // screen the key does nothing, and 0 is returned.
            this.lastKey = key;
            if (Click.midlet.display.returnScreen != null)
                ProgressScreen.start("Подготовка данных",
                        "Пожалуйста, подождите", null, new ScreenTask() {
                            private final ProgramListScreen outer;

                            {
                                outer = ProgramListScreen.this;
                            }

                            public final void run() {
                                if (ProgramListScreen.getLastKey(outer) == 3) {
                                    // Adding the item count before subtracting one keeps the
                                    // remainder non-negative. With 5 items, focus 0 moves to 4;
                                    // key 4 from 4 wraps to 0.
                                    Click.midlet.display.returnScreen.
                                            setTopIndex((Click.midlet.display.returnScreen.focusIndex + Click.midlet.display.returnScreen.
                                                    getItemCount() - 1) %
                                                    Click.midlet.display.returnScreen.
                                                            getItemCount());
                                } else if (ProgramListScreen.getLastKey(outer) == 4) {
                                    Click.midlet.display.returnScreen.
                                            setTopIndex((Click.midlet.display.returnScreen.focusIndex + 1) %
                                                    Click.midlet.display.returnScreen.
                                                            getItemCount());
                                }
                                // The list holds only the entry at the return screen's focus,
                                // built from Click.currentList with its announcement text, and
                                // layoutContent redraws it.
                                SortedItemList sortedItemList = new SortedItemList();
                                int index = Click.midlet.display.returnScreen.focusIndex;
                                sortedItemList.addSorted(new ProgramItem(Click.currentList
                                        .getItem(index).startMinute, Click.currentList
                                        .getItem(index).endMinute, Click.currentList
                                        .getItem(index).channelName, Click.currentList
                                        .getItem(index).zoneShift, AnnounceStore
                                        .loadAnnounce(Click.currentList
                                                .getItem(index).announceId).text, 0));
                                outer.setPrograms(sortedItemList);
                                outer.layoutContent();
                            }

                            public final void onCancel() {
                            }

                            public final void onFinish() {
                            }
                        });
        } else {
            i = super.handleKey(key);
        }
        return i;
    }

    public final Widget getItem(int index) {
        return this.programs.getItem(index);
    }

    public final int getItemCount() {
        return this.programs.size();
    }

    public final boolean isFocusMode() {
        // With focus mode off, scrolling snaps to text lines and no item is highlighted.
        return false;
    }

    /**
     * Static accessor that lets the anonymous task read the private last key.
     */
    public static int getLastKey(ProgramListScreen screen) {
        return screen.lastKey;
    }
}
