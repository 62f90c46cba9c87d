/*
 * Runs one of eight data-clearing actions inside a progress-screen task, then rebuilds the main
 * menu. The action number comes from a menu selection. onSelect stores that number in a field, and
 * the anonymous task reads the field when run is called. Actions 0 to 3 work on the day cache,
 * settings and channel records. Actions 4 to 7 work on the announce store. Any other number only
 * rebuilds the menu.
 */
package unnamed;

import com.jalrino.click.Click;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.rms.RecordStoreException;

public final class DataDeleter implements ActionListener {
    public int action;

    /**
     * The menu state argument is not kept; the deleter holds only the last selected action.
     */
    public DataDeleter(ChannelMenuState state) {
    }

    public final void onSelect(int action) {
        this.action = action;
        ProgressScreen.start("Удаление данных",
                "Пожалуйста, подождите", null, new ScreenTask() {
                    private final DataDeleter outer;

                    {
                        outer = DataDeleter.this;
                    }

                    public final void run() {
                        // Action 0 calls deleteMarked with no date. Actions 1 and 2 pass a GMT
                        // calendar to prune together with this task: the current time for 1, the
                        // most recent Monday for 2.
                        if (outer.action == 0) {
                            DayCache.deleteMarked();
                        } else if (outer.action == 1) {
                            Calendar calendarInstance =
                                    Calendar
                                            .getInstance(TimeZone
                                                    .getTimeZone("GMT"));
                            calendarInstance.setTime(new Date(System.currentTimeMillis()));
                            DayCache.prune(calendarInstance, this);
                        } else if (outer.action == 2) {
                            Calendar calendarInstance =
                                    Calendar
                                            .getInstance(TimeZone
                                                    .getTimeZone("GMT"));
                            long millis = System.currentTimeMillis();
                            calendarInstance.setTime(new Date(millis));
                            // step back to the last Monday
                            while (calendarInstance.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                                millis -= 86400000L;
                                calendarInstance.setTime(new Date(millis));
                            }
                            DayCache.prune(calendarInstance, this);
                        } else if (outer.action == 3) {
                            // Action 3 clears both announce-loaded flags and saves them. It then
                            // prunes with a calendar at time 0 and no task, and marks every
                            // selected channel with timestamp -1.
                            Settings.setFilmAnnouncesLoaded(false);
                            Settings.setSerialAnnouncesLoaded(false);
                            Settings.save();
                            Calendar calendarInstance =
                                    Calendar
                                            .getInstance(TimeZone
                                                    .getTimeZone("GMT"));
                            calendarInstance.setTime(new Date(0L));
                            DayCache.prune(calendarInstance, null);
                            int[] ids;
                            ids = ChannelRecord.loadSelection().values;
                            setProgress(0);
                            // Progress counts in thousandths: with 4 selected channels it reports
                            // 250, 500, 750 and 1000. With none, the loop is skipped, so the
                            // division never runs.
                            for (int i = 0; i < ids.length; i++) {
                                ChannelRecord channelRecord =
                                        ChannelRecord.load(ids[i]);
                                channelRecord.timestamp = -1;
                                // Save failures are swallowed, so one channel that cannot be
                                // written does not stop the rest or the progress count.
                                try {
                                    channelRecord.save();
                                } catch (RecordStoreException e) {
                                } catch (IOException e) {

                                }
                                setProgress(1000 * (i + 1) / ids.length);
                            }
                        } else if (outer.action == 4) {
                            AnnounceStore.start(true, true);
                        } else if (outer.action == 5) {
                            AnnounceStore.purgeSerials(this);
                        } else if (outer.action == 6) {
                            AnnounceStore.purgeFilms(this);
                        } else if (outer.action == 7) {
                            AnnounceStore.clearAll();
                        }
                        // Whatever the action, a fresh main menu is built, and both the saved
                        // screen and the saved footer are pointed at it.
                        Click.midlet.display.mainMenu = new ProgramMenu();
                        Click.midlet.display.savedScreen = Click.midlet.display.mainMenu;
                        Click.midlet.display.savedFooter = Click.midlet.getMainMenuFooter();
                    }

                    public final void onCancel() {
                    }

                    public final void onFinish() {
                    }
                });
    }
}
