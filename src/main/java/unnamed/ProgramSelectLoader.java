/*
 * Opens a program guide for one channel of the saved selection, using a progress-screen task; the
 * menu's index picks the channel. The day comes from the owner's dayStamps at the state's action.
 * Action 0 means today: its stamp is refreshed and its minute of the day is moved onto the
 * channel's broadcast day.
 */
package unnamed;

import com.jalrino.click.Click;

public final class ProgramSelectLoader implements ActionListener {
  private final ChannelLoadTask source;
  public int index;

  public ProgramSelectLoader(ChannelLoadTask source) {
    this.source = source;
  }

  public final void onSelect(int index) {
    // Stored so the right key on the program-list footer can return to this submenu.
    Click.midlet.display.submenu = ChannelMenuState.getOwner(ChannelLoadTask.getState(source)).submenu;

    this.index = index;
    ProgressScreen.start("Подготовка данных", "Пожалуйста, подождите", null,
        new ScreenTask() {
          public final void run() {
            ProgramCycle selection = ChannelRecord.loadSelection();
            // Today's stamp is worked out again from the clock on each run, before the guide is
            // built from it.
            if (ChannelLoadTask.getState(source).action == 0) {
              ChannelMenuState.getOwner(ChannelLoadTask.getState(source)).dayStamps[0] = (int) ((System
                  .currentTimeMillis()
                  / 60000 + Settings.getUtcOffset()) / 1440);
            }
            ProgramGuide programGuide = new ProgramGuide(
                ChannelMenuState.getOwner(ChannelLoadTask.getState(source)).dayStamps[ChannelLoadTask.getState(source).action]);
            Click.midlet.display.savedFooter = Click.midlet
                .getProgramListFooter();
            Click.midlet.display.savedScreen = programGuide;

            if (ChannelLoadTask.getState(source).action == 0) {
              // rev is the minute within the day where this channel's broadcast day begins, so it
              // shifts with the day start, UTC offset, channel shift and shift.
              int rev = Settings.getDayStartMinute()
                  + Settings.getUtcOffset()
                  + ChannelRecord.load(selection.values[ProgramSelectLoader.this.index]).shift
                  + Settings.getShift();
              int minute = (int) ((System.currentTimeMillis() / 60000 + Settings
                  .getUtcOffset()) % 1440);
              // Shifts the day by up to two until minute falls in the 1440 minutes starting at
              // rev. For example, with rev 540 and minute 300, the guide goes back one day and
              // minute becomes 1740, which is still below rev + 1440 = 1980.
              if (minute + 1440 < rev) {
                // two days back
                programGuide.setDay(programGuide.day - 2);
                minute += 2880;
              } else if (minute < rev) {
                // one day back
                programGuide.setDay(programGuide.day - 1);
                minute += 1440;
              } else if (minute >= rev + 2880) {
                // two days forward
                programGuide.setDay(programGuide.day + 2);
                minute -= 2880;
              } else if (minute >= rev + 1440) {
                // one day forward
                programGuide.setDay(programGuide.day + 1);
                minute -= 1440;
              }
              
              // attachCycle takes an index into selection.values, not a channel number, and the
              // minute is set only after it.
              programGuide.attachCycle(selection, ProgramSelectLoader.this.index);
              programGuide.setMinute(minute);
            } else {
              programGuide.attachCycle(selection, ProgramSelectLoader.this.index);
            }
          }

          public final void onCancel() {
          }

          public final void onFinish() {
          }
        });
  }
}
