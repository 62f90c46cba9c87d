/*
 * Opens a program list for the day chosen in a menu, building the list inside a progress-screen
 * task.
 */
package unnamed;

import com.jalrino.click.Click;

public final class ProgramListOpener implements ActionListener {
  private final ChannelMenuState owner;
  public int index;

  public ProgramListOpener(ChannelMenuState owner) {
    this.owner = owner;
  }

  public final void onSelect(int index) {
    // Stores the owner's submenu so the right key on the program-list footer can return to it.
    Click.midlet.display.submenu = ChannelMenuState.getOwner(owner).submenu;

    // The task reads this field when it runs, not the argument.
    this.index = index;
    ProgressScreen.start("Подготовка данных", "Пожалуйста, подождите", null,
        new ScreenTask() {
          public final void run() {
            ProgramListScreen programList;
            // Entry 0 means now: local minutes since the epoch are split into a day number and a
            // minute of the day. For example, 2,000,000 minutes gives day 1388 and minute 1280.
            // Other entries use the stored day with minute -1.
            if (ProgramListOpener.this.index == 0) {
              programList = new ProgramListScreen((int) ((System
                  .currentTimeMillis()
                  / 60000 + Settings.getUtcOffset()) / 1440),
                  (int) ((System.currentTimeMillis() / 60000 + Settings
                      .getUtcOffset()) % 1440));
            } else {
              programList = new ProgramListScreen(
                  ChannelMenuState.getOwner(owner).selectedDays[ProgramListOpener.this.index], -1);
            }
            programList.loadPrograms(ChannelRecord.loadSelection());
            // The built list and its footer are placed in savedScreen and savedFooter rather than
            // shown here.
            Click.midlet.display.savedFooter = Click.midlet
                .getProgramListFooter();
            Click.midlet.display.savedScreen = programList;
          }

          public final void onCancel() {
          }

          public final void onFinish() {
          }
        });
  }
}
