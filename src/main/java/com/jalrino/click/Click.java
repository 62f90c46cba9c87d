/*
 * Starts the MIDlet and runs a one-time start-up task on a progress screen. The task converts
 * stored record stores to data format 2, prunes old programme days according to the cleanup mode,
 * starts the announce store and prepares the main menu. After start-up, the class builds list
 * menus for announces and for choice selectors, and writes the items of setup and channel screens
 * into Settings and channel records. It also creates footer bars on demand and caches them. Later
 * calls share state through the static midlet and currentList fields and the savedList and
 * selector fields, so startApp must have run before any other method.
 */
package com.jalrino.click;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ActionListener;
import unnamed.AnnounceStore;
import unnamed.ChannelRecord;
import unnamed.ClockItem;
import unnamed.ChoiceItem;
import unnamed.CheckItem;
import unnamed.DayCache;
import unnamed.DetailScreen;
import unnamed.FavoritesChannelList;
import unnamed.FooterBar;
import unnamed.GameCanvas;
import unnamed.ListMenu;
import unnamed.ProgramCycle;
import unnamed.ProgramGuide;
import unnamed.ProgramItem;
import unnamed.ProgramListScreen;
import unnamed.ProgramMenu;
import unnamed.ProgressScreen;
import unnamed.ScreenTask;
import unnamed.ScrollArrowItem;
import unnamed.ScrollBuffer;
import unnamed.ScrollableScreen;
import unnamed.Settings;
import unnamed.SortedItemList;
import unnamed.TimedTextItem;

public class Click extends MIDlet {
   public FooterBar mainMenuFooter;
   public ListMenu announceMenu;
   /**
    * Entries read from the guide or list screen on the last buildAnnounceMenu call. The field is
    * static so the announce listener can index into it when a row is picked, and every call
    * replaces it.
    */
   public static SortedItemList currentList;
   public FooterBar backToMainMenuFooter;
   public FooterBar nextToMainMenuFooter;
   public FooterBar setupListFooter;
   public FooterBar backToSetupListFooter;
   public FooterBar programListFooter;
   public FooterBar programListViewFooter;
   /**
    * Day value copied from the guide or list screen. It is passed as the offset to the announce
    * menu and to the screens built from it, and getSelectedIndex exposes it.
    */
   private int selectedIndex;
   public FooterBar backToProgramListFooter;
   public FooterBar newVersionFooter;
   /**
    * Choice item being edited by the selector menu; the menu's listener writes the picked index
    * back into it.
    */
   private ChoiceItem selector;
   /**
    * Set by the first startApp call; saveSetup and the announce listeners reach the canvas through
    * this field.
    */
   public static Click midlet = null;
   public GameCanvas display;
   public FooterBar emptyFooter;
   /**
    * Screen that was current before a selector or announce menu opened, so the selector listener
    * can return to it.
    */
   public ScrollBuffer savedList;

   public Click() {
   }

   /**
    * The first call, or any call made before a canvas exists, creates the canvas, makes it current
    * and runs the start-up task. Later calls, such as a resume after pauseApp, only repaint.
    */
   public void startApp() {
      if(midlet != null && this.display != null) {
         this.display.repaint();
      } else {
         // midlet is assigned before the canvas and the progress task are created.
         midlet = this;
         this.display = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(this.display);
         ProgressScreen.start("Запуск", "Мидлет запускается, подождите.", null, new ScreenTask() {
            public final void run() {
               // Stays 0 when the "ver" store is absent or empty, which makes the full conversion
               // below run.
               int version = 0;
               try {
                  RecordStore store = null;
                  try {
                     // Opening with create set to false throws when the store does not exist; the
                     // exception is swallowed and store stays null.
                     store = RecordStore.openRecordStore("ver", false);
                  } catch (RecordStoreException e) {
                  }

                  if(store != null) {
                     if(store.getNumRecords() > 0) {
                        ByteArrayInputStream stream = new ByteArrayInputStream(Settings.readRecord(store, 1));
                        DataInputStream in;
                        // Record 1 holds a single unsigned byte with the format number, as written
                        // at the end of the migration.
                        version = (in = new DataInputStream(stream)).readUnsignedByte();
                        in.close();
                     }

                     store.closeRecordStore();
                  }

                  // stored data older than format 2 is converted in place
                  if(version < 2) {
                     this.setStatus("Преобразование");
                     this.setMessageTitle("Данные преобразуются в новый формат, подождите.");
                     this.refresh();
                     // For version 0 the 0-to-1 steps run here. Because version is still 0
                     // afterwards, the version <= 1 step below also runs, so both conversions
                     // happen during one start.
                     if(version == 0) {
                        try {
                           // Progress runs on a 0 to 1000 scale: 0 to 50 for the selection copy,
                           // 50 to 350 for announces, 350 to 750 for programme stores and 750 to
                           // 1000 for the shift update.
                           this.setProgress(0);
                           RecordStore oldSelection = null;
                           try {
                              oldSelection = RecordStore.openRecordStore("sel_ch", false);
                           } catch (RecordStoreException e) {
                           }

                           if(oldSelection != null) {
                              byte[] data = null;
                              if(oldSelection.getNumRecords() > 0) {
                                 data = Settings.readRecord(oldSelection, 1);
                              }

                              oldSelection.closeRecordStore();
                              if(data != null) {
                                 RecordStore newSelection;
                                 // Record 1 of the old selection store is copied unchanged into
                                 // record 1 of the new store. The old store is then deleted, even
                                 // when it held no record.
                                 DayCache.writeRecordSafe(newSelection = RecordStore.openRecordStore("ch_sel", true), 1, data, 0, data.length);
                                 newSelection.closeRecordStore();
                              }

                              RecordStore.deleteRecordStore("sel_ch");
                           }

                           this.setProgress(50);
                           RecordStore announces = null;
                           try {
                              announces = RecordStore.openRecordStore("an", false);
                           } catch (RecordStoreException e) {
                           }

                           if(announces != null) {
                              RecordEnumeration records = announces.enumerateRecords(null, null, false);
                              // With 4 records, progress goes 125, 200, 275, 350, ending where the
                              // next stage begins. An empty store never enters the loop, so total
                              // 0 is never divided by.
                              int done = 1;
                              int total = announces.getNumRecords();
                              while(records.hasNextElement()) {
                                 int recordId = records.nextRecordId();
                                 byte[] data;
                                 // A record that reads as null is skipped but still counts toward
                                 // progress.
                                 if((data = Settings.readRecord(announces, recordId)) != null) {
                                    // prefix each announce with two header bytes
                                    byte[] converted;
                                    (converted = new byte[data.length + 2])[0] = 0;
                                    converted[1] = 1;
                                    System.arraycopy(data, 0, converted, 2, data.length);
                                    // The longer record replaces the old one under the same id.
                                    DayCache.writeRecordSafe(announces, recordId, converted, 0, converted.length);
                                 }

                                 this.setProgress(50 + 300 * done++ / total);
                              }

                              announces.closeRecordStore();
                           }

                           String[] names;
                           if((names = RecordStore.listRecordStores()) != null) {
                              for(int i = 0; i < names.length; ++i) {
                                 // Only stores whose names start with "pr" are converted; every
                                 // other name is skipped but still advances progress.
                                 if(names[i].startsWith("pr")) {
                                    // store name is "pr" followed by the date as yyyyMMdd
                                    Calendar date;
                                    (date = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).setTime(new Date(0L));
                                    date.set(Calendar.YEAR, Integer.parseInt(names[i].substring(2, 6)));
                                    date.set(Calendar.MONTH, Integer.parseInt(names[i].substring(6, 8)) - 1);
                                    date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(names[i].substring(8)));
                                    // Midnight GMT of the parsed date, divided by the milliseconds
                                    // in a day, gives the day number since the epoch, which keys
                                    // the DayCache. Characters 2 to 5 are the year, 6 to 7 the
                                    // month and 8 onward the day. A name that does not parse as
                                    // digits makes Integer.parseInt throw NumberFormatException.
                                    int day = (int)(date.getTime().getTime() / 86400000L);
                                    RecordStore programs;
                                    RecordEnumeration records = (programs = RecordStore.openRecordStore(names[i], false)).enumerateRecords(null, null, false);
                                    while(records.hasNextElement()) {
                                       int recordId = records.nextRecordId();
                                       byte[] data;
                                       if((data = Settings.readRecord(programs, recordId)) != null) {
                                          ByteArrayInputStream stream = new ByteArrayInputStream(data);
                                          DataInputStream in;
                                          // An old record starts with an unsigned short channel id
                                          // and an unsigned short count, followed by count
                                          // booleans. Each true boolean marks the matching
                                          // ClockItem as selected.
                                          int channel = (in = new DataInputStream(stream)).readUnsignedShort();
                                          int count;
                                          if((count = in.readUnsignedShort()) > 0) {
                                             ClockItem[] marks = new ClockItem[count];
                                             for(int j = 0; j < count; ++j) {
                                                boolean marked = in.readBoolean();
                                                marks[j] = new ClockItem();
                                                if(marked) {
                                                   marks[j].selected = true;
                                                }
                                             }

                                             // The marks move into a DayCache for this day and
                                             // channel; a count of zero saves nothing.
                                             new DayCache(day, channel, marks).save();
                                          }

                                          in.close();
                                          // insert the channel timestamp and a zero byte after the channel id
                                          byte[] converted = new byte[data.length + 5];
                                          // The original record is shifted right by 5 bytes. Bytes
                                          // 0-1 keep the channel id, and bytes 2-5 are then
                                          // overwritten with the timestamp. Byte 6 (partial) is set to zero, so
                                          // the old bytes 1 and 2 that were copied there are
                                          // replaced.
                                          System.arraycopy(data, 0, converted, 5, data.length);
                                          // After the writes below, bytes 0-1 hold the channel id,
                                          // 2-5 the timestamp and 6 a zero. The old bytes from
                                          // index 2 onward (count and marks) sit from index 7. The
                                          // copies of old bytes 0 and 1 that land at indexes 5 and
                                          // 6 are overwritten.
                                          converted[0] = data[0];
                                          converted[1] = data[1];
                                          // The channel record must already be readable for this
                                          // channel id, because the timestamp stored in it is
                                          // embedded in every converted program record.
                                          int code = ChannelRecord.load(channel).timestamp;
                                          // The timestamp is written big-endian across bytes
                                          // 2-5. A value of 0x01020304 becomes 01 02 03 04.
                                          converted[2] = (byte)(code >> 24 & 0xff);
                                          converted[3] = (byte)(code >> 16 & 0xff);
                                          converted[4] = (byte)(code >> 8 & 0xff);
                                          converted[5] = (byte)(code & 0xff);
                                          converted[6] = 0;
                                          // Written back under the same record id, as with the
                                          // announces.
                                          DayCache.writeRecordSafe(programs, recordId, converted, 0, converted.length);
                                       }
                                    }

                                    // The enumeration is released before its store closes.
                                    records.destroy();
                                    programs.closeRecordStore();
                                 }

                                 // With 8 store names, progress goes 400, 450 and so on up to 750
                                 // as i runs from 0 to 7. Every name counts, not only the "pr"
                                 // ones.
                                 this.setProgress(350 + 400 * (i + 1) / names.length);
                              }
                           }

                           this.setProgress(750);
                        } catch (RecordStoreException e) {
                           // a failed conversion leaves the version below 2, to be tried again
                           throw e;
                        } catch (IOException e) {
                           // Like the store error above, this reaches the outer catch. That skips
                           // the shift update and the version write, and start-up goes on to
                           // cleanup.
                           throw e;
                        }
                     }

                     if(version <= 1) {
                        this.setProgress(750);
                        // Format 2 keeps shifts in a unit 60 times finer than format 1, so the
                        // global shift and each channel's shift are multiplied by 60.
                        Settings.setShift(Settings.getShift() * 60);
                        Settings.save();
                        ProgramCycle selection;
                        // Runs only when the saved selection holds at least one channel; the cycle
                        // is rewound before being walked with hasMore and takeNext.
                        if((selection = ChannelRecord.loadSelection()).size() > 0) {
                           selection.reset();
                           int done = 1;
                           while(selection.hasMore()) {
                              ChannelRecord record;
                              (record = selection.takeNext()).shift = record.shift * 60;
                              record.save();
                              // With 3 channels, progress goes 833, 916, 1000.
                              this.setProgress(750 + 250 * done++ / selection.size());
                           }
                        }

                        // Format byte 2 is written only after every step above has finished; an
                        // exception at any step jumps past this and leaves the old number in
                        // place.
                        RecordStore versionStore = RecordStore.openRecordStore("ver", true);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(stream)).writeByte(2);
                        DayCache.writeRecordSafe(versionStore, 1, stream.toByteArray(), 0, stream.size());
                        versionStore.closeRecordStore();
                        this.setProgress(1000);
                     }
                  }
               } catch (RecordStoreException e) {
               } catch (IOException e) {
               }

               // Cleanup runs whether or not the migration succeeded. Mode 1 prunes relative to
               // the current GMT time and mode 2 relative to the Monday of this week. Any other
               // positive mode prunes nothing but still starts the announce store.
               if(Settings.getCleanupMode() > 0) {
                  this.setStatus("Удаление");
                  this.setMessageTitle("Удаляется старая программа, подождите.");
                  this.refresh();
                  if(Settings.getCleanupMode() == 1) {
                     Calendar now;
                     (now = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).setTime(new Date(System.currentTimeMillis()));
                     DayCache.prune(now, this);
                  } else if(Settings.getCleanupMode() == 2) {
                     // step back to the start of the week
                     Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                     long currentTimeMillis = System.currentTimeMillis();
                     now.setTime(new Date(currentTimeMillis));
                     // Steps back one day at a time with the time of day unchanged. On a Sunday
                     // the loop takes six steps to reach the Monday before.
                     while(now.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                        currentTimeMillis -= 86400000L;
                        now.setTime(new Date(currentTimeMillis));
                     }

                     DayCache.prune(now, this);
                  }

                  if(Settings.getCleanupMode() > 0) {
                     Calendar local;
                     (local = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).setTime(new Date(System.currentTimeMillis() + Settings.getUtcOffset() * 60 * 1000));
                     AnnounceStore.start(local.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY, local.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
                  }
               }

               this.setStatus("Запуск");
               this.setMessageTitle("Мидлет запускается, подождите.");
               this.refresh();
               // The main menu and its footer go into the display's saved slots instead of being
               // shown directly, and any earlier submenu is dropped.
               Click.this.display.savedFooter = Click.this.getMainMenuFooter();
               Click.midlet.display.mainMenu = new ProgramMenu();
               Click.midlet.display.submenu = null;
               Click.this.display.savedScreen = Click.midlet.display.mainMenu;
            }

            public final void onCancel() {
            }

            public final void onFinish() {
            }
         });
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      // The current displayable is cleared before notifyDestroyed tells the platform that the
      // MIDlet has ended.
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
   }

   /**
    * Each footer getter creates its bar on the first request and returns the cached bar after
    * that, until saveSetup clears the fields.
    */
   public FooterBar getEmptyFooter() {
      if(this.emptyFooter == null) {
         this.emptyFooter = new FooterBar();
      }

      return this.emptyFooter;
   }

   public FooterBar getMainMenuFooter() {
      if(this.mainMenuFooter == null) {
         this.mainMenuFooter = new FooterBar();
         this.mainMenuFooter.setTexts("", "Выход");
      }

      return this.mainMenuFooter;
   }

   public FooterBar getBackToMainMenuFooter() {
      if(this.backToMainMenuFooter == null) {
         this.backToMainMenuFooter = new FooterBar();
         this.backToMainMenuFooter.setTexts("", "Назад");
      }

      return this.backToMainMenuFooter;
   }

   public FooterBar getNextToMainMenuFooter() {
      if(this.nextToMainMenuFooter == null) {
         this.nextToMainMenuFooter = new FooterBar();
         this.nextToMainMenuFooter.setTexts("", "Далее");
      }

      return this.nextToMainMenuFooter;
   }

   public FooterBar getProgramListFooter() {
      if(this.programListFooter == null) {
         this.programListFooter = new FooterBar();
         this.programListFooter.setTexts("Анонсы", "Назад");
      }

      return this.programListFooter;
   }

   public FooterBar getProgramListViewFooter() {
      if(this.programListViewFooter == null) {
         this.programListViewFooter = new FooterBar();
         this.programListViewFooter.setTexts("Анонсы", "Просмотр");
      }

      return this.programListViewFooter;
   }

   public FooterBar getBackToProgramListFooter() {
      if(this.backToProgramListFooter == null) {
         this.backToProgramListFooter = new FooterBar();
         this.backToProgramListFooter.setTexts("", "Назад");
      }

      return this.backToProgramListFooter;
   }

   public FooterBar getSetupListFooter() {
      if(this.setupListFooter == null) {
         this.setupListFooter = new FooterBar();
         this.setupListFooter.setTexts("Сохранить", "Отмена");
      }

      return this.setupListFooter;
   }

   public FooterBar getBackToSetupListFooter() {
      if(this.backToSetupListFooter == null) {
         this.backToSetupListFooter = new FooterBar();
         this.backToSetupListFooter.setTexts("", "Назад");
      }

      return this.backToSetupListFooter;
   }

   public FooterBar getNewVersionFooter() {
      if(this.newVersionFooter == null) {
         this.newVersionFooter = new FooterBar();
         this.newVersionFooter.setTexts("Да", "Нет");
      }

      return this.newVersionFooter;
   }

   public void buildAnnounceMenu() {
      // Acts only on a programme guide or programme list screen; on any other screen nothing
      // changes.
      if(this.display.currentScreen instanceof ProgramGuide || this.display.currentScreen instanceof ProgramListScreen) {
         int currentIndex = 0;
         this.selectedIndex = 0;
         if(this.display.currentScreen instanceof ProgramGuide) {
            // Both screen types supply a day, their entries and a starting row. The day becomes
            // selectedIndex and later the offset of every screen built here.
            this.selectedIndex = ((ProgramGuide)this.display.currentScreen).day;
            currentList = ((ProgramGuide)this.display.currentScreen).buildEntries();
            currentIndex = ((ProgramGuide)this.display.currentScreen).selectedRow;
         } else if(this.display.currentScreen instanceof ProgramListScreen) {
            this.selectedIndex = ((ProgramListScreen)this.display.currentScreen).day;
            currentList = ((ProgramListScreen)this.display.currentScreen).getAvailablePrograms();
            currentIndex = ((ProgramListScreen)this.display.currentScreen).currentIndex;
         }

         TimedTextItem[] items = new TimedTextItem[currentList.size()];

         for(int i = 0; i < currentList.size(); ++i) {
            // Each start time is moved forward by 1440 minutes, one full day, before it goes into
            // the menu item.
            items[i] = new TimedTextItem(currentList.getItem(i).text, currentList.getItem(i).getStartMinutes() + 1440);
         }

         // The empty footer is shown while the new screen is swapped in; both branches end by
         // setting the back-to-programme-list footer.
         this.savedList = this.display.currentScreen;
         this.display.setFooter(this.getEmptyFooter());
         if(items.length > 0) {
            this.announceMenu = new ListMenu("Анонсы", items, new ActionListener() {
               // The parameter of onSelect is not final, so the inner task reads the chosen row
               // through this field instead.
               public int announceIndex;

               public final void onSelect(int index) {
                  // returnScreen is set before the range check, so even an out-of-range index
                  // changes it. Only an index inside currentList starts the task.
                  Click.midlet.display.returnScreen = Click.this.announceMenu;
                  if(index >= 0 && index < Click.currentList.size()) {
                     this.announceIndex = index;
                     ProgressScreen.start("Подготовка данных", "Пожалуйста, подождите", null, new ScreenTask() {
                        public final void run() {
                           ProgramListScreen screen = new ProgramListScreen();
                           screen.setOverlayText("Анонс");
                           SortedItemList programs = new SortedItemList();
                           // Builds a one-item list: the chosen program, with its announce id
                           // used to load the text.
                           programs.addSorted(new ProgramItem(Click.currentList.getItem(announceIndex).startMinute, Click.currentList.getItem(announceIndex).endMinute, Click.currentList.getItem(announceIndex).channelName, Click.currentList.getItem(announceIndex).zoneShift, AnnounceStore.loadAnnounce(Click.currentList.getItem(announceIndex).announceId).text, 0));
                           // The one-item screen gets the same day offset as the menu and becomes
                           // the saved screen, not the current one.
                           screen.setPrograms(programs);
                           screen.setOffset(Click.this.selectedIndex);
                           Click.this.display.savedScreen = screen;
                        }

                        public final void onCancel() {
                        }

                        public final void onFinish() {
                        }
                     });
                  }

               }
            });
            // The menu opens on the row that the source screen had selected.
            this.announceMenu.setTopIndex(currentIndex);
            this.announceMenu.setOffset(this.selectedIndex);
            this.display.setScreen(this.announceMenu);
         } else {
            // With no entries, a list screen holding a single placeholder item (start and end -1,
            // no channel) is shown instead.
            ProgramListScreen screen = new ProgramListScreen();
            screen.setOverlayText("Анонсы");
            SortedItemList programs = new SortedItemList();
            programs.addSorted(new ProgramItem(-1, -1, null, 0, "Нет анонсов", 0));
            screen.setOffset(this.selectedIndex);
            screen.setPrograms(programs);
            this.display.setScreen(screen);
         }

         this.display.setFooter(this.getBackToProgramListFooter());
      }

   }

   /**
    * Opens a list of the choice's texts. Picking a text writes its index back into the choice,
    * returns to the earlier screen, lays that screen out again and shows the setup footer.
    */
   public void buildSelectorMenu(ChoiceItem selector) {
      this.selector = selector;
      TimedTextItem[] items = new TimedTextItem[this.selector.items.length];

      for(int i = 0; i < items.length; ++i) {
         items[i] = new TimedTextItem(this.selector.items[i]);
      }

      this.savedList = this.display.currentScreen;
      this.display.setFooter(this.getEmptyFooter());
      ListMenu menu;
      (menu = new ListMenu(this.selector.title, items, new ActionListener() {
         public final void onSelect(int index) {
            Click.this.selector.index = index;
            Click.this.display.setFooter(Click.this.getEmptyFooter());
            Click.this.display.setScreen(Click.this.savedList);
            Click.this.display.currentScreen.layoutContent();
            Click.this.display.setFooter(Click.this.getSetupListFooter());
            Click.this.display.footer.requestRepaint();
         }
      })).setTopIndex(this.selector.index);
      this.display.setScreen(menu);
      this.display.setFooter(this.getBackToSetupListFooter());
   }

   public void saveSetup() {
      // A detail screen of kind 0 is read by position. Each index step must match the order in
      // which that screen's items were added, or values land in the wrong settings.
      if(this.display.currentScreen instanceof DetailScreen && ((DetailScreen)this.display.currentScreen).kind == 0) {
         DetailScreen screen = (DetailScreen)this.display.currentScreen;
         int index = 0;
         if(screen.getItem(index) instanceof ChoiceItem) {
            int zone = ((ChoiceItem)screen.getItem(index)).index;
            // Positions map to offsets in minutes that rise with the index: 0 gives -720, 12 gives
            // 0, 17 gives 300. Positions 18 to 21 give 330, 345, 360 and 390, 22 to 24 give 420 to
            // 540, 25 gives 570, and 26 gives 600.
            if(zone <= 17) {
               Settings.setUtcOffset((zone - 12) * 60);
            } else if(zone >= 22 && zone <= 24) {
               Settings.setUtcOffset((zone - 15) * 60);
            } else if(zone >= 26) {
               Settings.setUtcOffset((zone - 16) * 60);
            } else if(zone == 18) {
               Settings.setUtcOffset(330);
            } else if(zone == 19) {
               Settings.setUtcOffset(345);
            } else if(zone == 20) {
               Settings.setUtcOffset(360);
            } else if(zone == 21) {
               Settings.setUtcOffset(390);
            } else if(zone == 25) {
               Settings.setUtcOffset(570);
            }
         }

         ++index;
         if(screen.getItem(index) instanceof ChoiceItem) {
            // Position 24 gives a shift of 0 and each step adds 30, so position 26 gives 60 and
            // position 0 gives -720.
            Settings.setShift((((ChoiceItem)screen.getItem(index)).index - 24) * 30);
         }

         ++index;
         // The download-signal item exists only when the media API is available. Otherwise the
         // index skips it and every later item sits one place earlier.
         if(Settings.isMediaApiAvailable()) {
            if(screen.getItem(index) instanceof CheckItem) {
               Settings.setDownloadSignal(((CheckItem)screen.getItem(index)).checked);
            }

            ++index;
         }

         if(screen.getItem(index) instanceof CheckItem) {
            Settings.setVersionCheck(((CheckItem)screen.getItem(index)).checked);
         }

         ++index;
         if(screen.getItem(index) instanceof CheckItem) {
            Settings.setFilmAnnounces(((CheckItem)screen.getItem(index)).checked);
         }

         ++index;
         if(screen.getItem(index) instanceof CheckItem) {
            Settings.setSerialAnnounces(((CheckItem)screen.getItem(index)).checked);
         }

         ++index;
         if(screen.getItem(index) instanceof CheckItem) {
            Settings.setAnnouncesPacked(((CheckItem)screen.getItem(index)).checked);
         }

         ++index;
         if(screen.getItem(index) instanceof CheckItem) {
            Settings.setProgramPacked(((CheckItem)screen.getItem(index)).checked);
         }

         ++index;
         if(screen.getItem(index) instanceof ChoiceItem) {
            // Positions 0 to 6 map to group sizes 1, 5, 10, 20, 30, 40 and 50; any other position
            // falls back to 20.
            switch(((ChoiceItem)screen.getItem(index)).index) {
            case 0:
               Settings.setProgramGroupSize(1);
               break;
            case 1:
               Settings.setProgramGroupSize(5);
               break;
            case 2:
               Settings.setProgramGroupSize(10);
               break;
            case 3:
               Settings.setProgramGroupSize(20);
               break;
            case 4:
               Settings.setProgramGroupSize(30);
               break;
            case 5:
               Settings.setProgramGroupSize(40);
               break;
            case 6:
               Settings.setProgramGroupSize(50);
               break;
            default:
               Settings.setProgramGroupSize(20);
            }
         }

         ++index;
         if(screen.getItem(index) instanceof ChoiceItem) {
            // Positions 0 to 6 map to 1, 10, 25, 50, 100, 150 and 200; any other position falls
            // back to 100.
            switch(((ChoiceItem)screen.getItem(index)).index) {
            case 0:
               Settings.setAnnounceGroupSize(1);
               break;
            case 1:
               Settings.setAnnounceGroupSize(10);
               break;
            case 2:
               Settings.setAnnounceGroupSize(25);
               break;
            case 3:
               Settings.setAnnounceGroupSize(50);
               break;
            case 4:
               Settings.setAnnounceGroupSize(100);
               break;
            case 5:
               Settings.setAnnounceGroupSize(150);
               break;
            case 6:
               Settings.setAnnounceGroupSize(200);
               break;
            default:
               Settings.setAnnounceGroupSize(100);
            }
         }

         ++index;
         if(screen.getItem(index) instanceof ChoiceItem) {
            // The position is stored directly as the cleanup mode that startApp reads, where 1 and
            // 2 select the two prune rules.
            Settings.setCleanupMode(((ChoiceItem)screen.getItem(index)).index);
         }

         ++index;
         if(screen.getItem(index) instanceof CheckItem) {
            Settings.setPageScrolling(((CheckItem)screen.getItem(index)).checked);
         }

         ++index;
         if(screen.getItem(index) instanceof CheckItem) {
            // The checkbox "Показывать заголовок" stores the inverse of the "header hidden" setting.
            Settings.setHeaderHidden(!((CheckItem)screen.getItem(index)).checked);
         }

         ++index;
         if(screen.getItem(index) instanceof CheckItem) {
            Settings.setTimeInHeader(((CheckItem)screen.getItem(index)).checked);
         }

         ++index;
         if(screen.getItem(index) instanceof ChoiceItem) {
            // Position 3 combines the large size with the bold style bit; a position outside 0 to
            // 3 leaves the font size unchanged.
            switch(((ChoiceItem)screen.getItem(index)).index) {
            case 0:
               Settings.setFontSize(Font.SIZE_SMALL);
               break;
            case 1:
               Settings.setFontSize(Font.SIZE_MEDIUM);
               break;
            case 2:
               Settings.setFontSize(Font.SIZE_LARGE);
               break;
            case 3:
               Settings.setFontSize(Font.SIZE_LARGE | Font.STYLE_BOLD);
            }
         }

         Settings.save();
         // The overlay height is added back into the buffer height. When the header is hidden the
         // overlay text is cleared, so the resized buffer takes up the freed space.
         int height = midlet.display.mainMenu.getBufferHeight() + midlet.display.mainMenu.getOverlayHeight();
         if(Settings.isHeaderHidden()) {
            midlet.display.mainMenu.setOverlayText(null);
         }

         midlet.display.mainMenu.resize(midlet.display.mainMenu.getBufferWidth(), height);
         // After resizing, the menu scrolls so that its focused row is at the top.
         midlet.display.mainMenu.setTopIndex(midlet.display.mainMenu.focusIndex);
         // The submenu, when one exists, is resized in the same way.
         if(midlet.display.submenu != null) {
            height = midlet.display.submenu.getBufferHeight() + midlet.display.submenu.getOverlayHeight();
            if(Settings.isHeaderHidden()) {
               midlet.display.submenu.setOverlayText(null);
            }

            midlet.display.submenu.resize(midlet.display.submenu.getBufferWidth(), height);
            midlet.display.submenu.setTopIndex(midlet.display.submenu.focusIndex);
         }

         // All cached footers are dropped so that the getters build new ones on their next call.
         this.mainMenuFooter = null;
         this.emptyFooter = null;
         this.backToMainMenuFooter = null;
         this.nextToMainMenuFooter = null;
         this.programListFooter = null;
         this.programListViewFooter = null;
         this.backToProgramListFooter = null;
         this.setupListFooter = null;
         this.backToSetupListFooter = null;
         this.newVersionFooter = null;
      } else {
         // Other screens save channel data. The favourites list and a kind 2 detail screen store
         // channel ids in on-screen order, and a kind 3 detail screen stores a shift for each
         // channel.
         if(this.display.currentScreen instanceof FavoritesChannelList) {
            FavoritesChannelList favoritesList;
            int[] values = new int[(favoritesList = (FavoritesChannelList)this.display.currentScreen).favorites.size()];

            for(int i = 0; i < values.length; ++i) {
               values[i] = ((Integer)favoritesList.favorites.elementAt(i)).intValue();
            }

            ChannelRecord.saveSelection(new ProgramCycle(values));
         } else if(this.display.currentScreen instanceof DetailScreen && ((DetailScreen)this.display.currentScreen).kind == 2) {
            DetailScreen screen = (DetailScreen)this.display.currentScreen;
            Vector ids = new Vector();

            for(int i = 0; i < screen.getItemCount(); ++i) {
               // Every item on this screen is cast to ScrollArrowItem, and their order becomes the
               // saved channel order.
               ids.addElement(new Integer(((ScrollArrowItem)screen.getItem(i)).channelId));
            }

            int[] values = new int[ids.size()];

            for(int i = 0; i < values.length; ++i) {
               values[i] = ((Integer)ids.elementAt(i)).intValue();
            }

            ChannelRecord.saveSelection(new ProgramCycle(values));
         } else if(this.display.currentScreen instanceof DetailScreen && ((DetailScreen)this.display.currentScreen).kind == 3) {
            DetailScreen screen;
            // Item i is paired with the i-th channel of the saved selection, so the screen must
            // list the same channels in the same order. Each shift uses the same rule as the
            // global shift: position minus 24, times 30.
            int[] values = ChannelRecord.loadSelection().values;

            for(int i = 0; i < (screen = (DetailScreen)this.display.currentScreen).getItemCount(); ++i) {
               ChannelRecord record;
               (record = ChannelRecord.load(values[i])).shift = (((ChoiceItem)screen.getItem(i)).index - 24) * 30;

               try {
                  // A failed save is ignored and the loop moves on to the next channel.
                  record.save();
               } catch (RecordStoreException e) {
               } catch (IOException e) {
               }
            }
         }
      }

   }

   /**
    * Static accessor for the day that buildAnnounceMenu last copied from the source screen.
    */
   public static int getSelectedIndex(Click click) {
      return click.selectedIndex;
   }

   /**
    * Static accessor for the choice item currently edited by the selector menu.
    */
   public static ChoiceItem getSelector(Click click) {
      return click.selector;
   }
}
