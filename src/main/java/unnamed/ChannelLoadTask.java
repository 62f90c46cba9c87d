/*
 * Builds the screen that lists the user's selected channels. When the stored selection has
 * entries, it makes a ListMenu of their names, titled after the owner's menu item at index action.
 * Otherwise it makes a ProgramListScreen that holds one placeholder entry. run only stores the
 * result in the display's savedScreen and sets the saved footer, so it is shown once something
 * restores the saved screens. The cancel and finish hooks do nothing.
 */
package unnamed;

import com.jalrino.click.Click;

public final class ChannelLoadTask
extends ScreenTask {

    private final ChannelMenuState state;

    public ChannelLoadTask(ChannelMenuState owner) {
        state = owner;
    }

    public final void run() {
        Click.midlet.display.savedFooter = Click.midlet.getBackToMainMenuFooter();
        // loadSelection hands back the same cached ProgramCycle each time, so reset is called
        // before the names are walked.
        ProgramCycle stored = ChannelRecord.loadSelection();
        if (stored.size() > 0) {
            stored.reset();
            TimedTextItem[] items = new TimedTextItem[stored.size()];
            int i = 0;
            while (stored.hasMore()) {
                ChannelRecord chan = (ChannelRecord) stored.takeNext();
                items[i++] = new TimedTextItem(chan.name);
            }
            ChannelMenuState.getOwner(state).submenu = new ListMenu(
                    ChannelMenuState.getOwner(state).items[
                    state.action].text, items, new ProgramSelectLoader(this));
            // For action 0 the day stamp is recomputed as whole local days since the epoch: (epoch
            // minutes + UTC offset) / 1440. For example, 28,800,000 minutes plus an offset of 180
            // gives 28,800,180 / 1440 = 20000.
            if (state.action == 0) {
                ChannelMenuState.getOwner(state).dayStamps[0] = (int)
                        (((System.currentTimeMillis() / 60000) +
                                Settings.getUtcOffset()) / 1440);
            }
            // The stored day for the current action becomes the day shown in the menu's header.
            ChannelMenuState.getOwner(state).submenu.setOffset(
                    ChannelMenuState.getOwner(state).dayStamps[state.action]);
            Click.midlet.display.savedScreen =
                    ChannelMenuState.getOwner(state).submenu;
        } else {
            ProgramListScreen list = new ProgramListScreen();
            list.setOverlayText(
                    ChannelMenuState.getOwner(state).items[state.action].text);
            SortedItemList programs = new SortedItemList();
            // A single item with -1 ids carries the message text, so the list screen is never
            // empty.
            programs.addSorted(new ProgramItem(-1, -1, null, 0,
                    "Нет выбранных каналов",
                    0));
            list.setPrograms(programs);
            Click.midlet.display.savedScreen = list;
        }
    }

    public final void onCancel() {
    }

    public final void onFinish() {
    }

    /**
     * Gives code outside this class access to the private owner state.
     */
    public static ChannelMenuState getState(ChannelLoadTask task) {
        return task.state;
    }
}
