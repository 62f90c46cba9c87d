/*
 * Turns a main-menu selection index into a screen or a background job. Index 0 builds the settings
 * form from the current Settings values. Index 1 runs a progress task that fetches the channel
 * list over HTTP, decompresses it and merges it into the stored channel records. Indexes 2 to 4
 * show channel screens built from stored records, or a one-line notice when there is nothing to
 * show. The download task and its completion handler share one value, the errorMessage field of
 * the host's owner: the task writes it and onFinish reads it to decide whether to show an error
 * screen.
 */
package unnamed;

import com.jalrino.click.Click;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class MainMenuController implements ActionListener {
	
	/**
	 * Menu state this controller serves; the owner reached through it holds the submenu and the
	 * shared errorMessage.
	 */
	private final ChannelMenuState host;
	
	public MainMenuController(ChannelMenuState state)
	{
		host = state;
	}
	
	public final void onSelect(int i)
	{
		// The owner's current submenu is copied to the display first, so each branch below runs
		// with it already set.
		Click.midlet.display.submenu = ChannelMenuState.getOwner(host).submenu;
		if (i == 0)
		{
			 // The array size must equal the number of items added below; the download signal item exists
			 // only when the media API is present, hence 15 or 14 slots.
			 final Panel apanel[];
			Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
			DetailScreen screen = new DetailScreen();
			screen.kind = 0;
			screen.setOverlayText("Настройки");
			boolean mediaApiAvailable = Settings.isMediaApiAvailable();
			if (mediaApiAvailable)
			{
				apanel = new Panel [15];
			} else
			{
				apanel = new Panel [14];
			}
			// The parameter is reused as the slot cursor; this is harmless because the branch has
			// already been chosen, and each filled slot is followed by i++.
			i = 0;
			apanel[i] = new ChoiceItem("Часовой пояс", new String[] {"GMT -12", "GMT -11", "GMT -10", "GMT -9", "GMT -8", "GMT -7", "GMT -6", "GMT -5", "GMT -4", "GMT -3", "GMT -2", "GMT -1", "GMT", "GMT +1", "GMT +2", "GMT +3", "GMT +4", "GMT +5", "GMT +5:30", "GMT +5:45", "GMT +6", "GMT +6:30", "GMT +7", "GMT +8", "GMT +9", "GMT +9:30", "GMT +10", "GMT +11", "GMT +12", "GMT +13"});
			// The offset is in minutes and is mapped to the index of the matching label. Whole
			// hours up to +5 use hour + 12, so -180 gives 9 ("GMT -3"). +7 to +9 use hour + 15, so
			// 420 gives 22. +10 and above use hour + 16, so 600 gives 26. Half-hour and
			// quarter-hour zones are matched exactly, so 330 gives 18. An offset that matches no
			// case keeps the index the constructor set.
			if (Settings.getUtcOffset() > 12 * 60 + 60)
			{
				((ChoiceItem)apanel[i]).index = 29;
			} else
			if (Settings.getUtcOffset() < -12 * 60)
			{
				((ChoiceItem)apanel[i]).index = 0;
			} else
			if (Settings.getUtcOffset() <= 5 * 60)
			{
				((ChoiceItem)apanel[i]).index = Settings.getUtcOffset() / 60 + 12;
			} else
			if (Settings.getUtcOffset() >= 7 * 60 && Settings.getUtcOffset() <= 9 * 60)
			{
				((ChoiceItem)apanel[i]).index = Settings.getUtcOffset() / 60 + 15;
			} else
			if (Settings.getUtcOffset() >= 10 * 60)
			{
				((ChoiceItem)apanel[i]).index = Settings.getUtcOffset() / 60 + 16;
			} else
			if (Settings.getUtcOffset() == 5 * 60 + 30)
			{
				((ChoiceItem)apanel[i]).index = 18;
			} else
			if (Settings.getUtcOffset() == 5 * 60 + 45)
			{
				((ChoiceItem)apanel[i]).index = 19;
			} else
			if (Settings.getUtcOffset() == 6 * 60)
			{
				((ChoiceItem)apanel[i]).index = 20;
			} else
			if (Settings.getUtcOffset() == 6 * 60 + 30)
			{
				((ChoiceItem)apanel[i]).index = 21;
			} else
			if (Settings.getUtcOffset() == 9 * 60 + 30)
			{
				((ChoiceItem)apanel[i]).index = 25;
			}
			i++;
			// Shift is in minutes and each label is 30 minutes apart, with index 24 meaning no
			// shift; -90 gives 24 - 3 = 21, the "-1:30" label.
			apanel[i] = new ChoiceItem("В программе", new String[] {"-12:00", "-11:30", "-11:00", "-10:30", "-10:00", "-9:30", "-9:00", "-8:30", "-8:00", "-7:30", "-7:00", "-6:30", "-6:00", "-5:30", "-5:00", "-4:30", "-4:00", "-3:30", "-3:00", "-2:30", "-2:00", "-1:30", "-1:00", "-0:30", "не сдвигать время", "+0:30", "+1:00", "+1:30", "+2:00", "+2:30", "+3:00", "+3:30", "+4:00", "+4:30", "+5:00", "+5:30", "+6:00", "+6:30", "+7:00", "+7:30", "+8:00", "+8:30", "+9:00", "+9:30", "+10:00", "+10:30", "+11:00", "+11:30", "+12:00"}, 24 + Settings.getShift() / 30);
			i++;
			// This slot is taken only when the media API is present, which is why the array has
			// one more element in that case.
			if (mediaApiAvailable)
			{
				apanel[i] = new CheckItem("Сигнал завершения загрузки");
				if (Settings.isDownloadSignal())
				{
					((CheckItem)apanel[i]).checked = true;
				}
				i++;
			}
			apanel[i] = new CheckItem("Сообщать о новой версии");
			if (Settings.isVersionCheck())
			{
				((CheckItem)apanel[i]).checked = true;
			}
			i++;
			apanel[i] = new CheckItem("Загружать анонсы фильмов");
			if (Settings.isFilmAnnounces())
			{
				((CheckItem)apanel[i]).checked = true;
			}
			i++;
			apanel[i] = new CheckItem("Загружать анонсы сериалов");
			if (Settings.isSerialAnnounces())
			{
				((CheckItem)apanel[i]).checked = true;
			}
			i++;
			apanel[i] = new CheckItem("Сохранять анонсы сжатыми");
			if (Settings.isAnnouncesPacked())
			{
				((CheckItem)apanel[i]).checked = true;
			}
			i++;
			apanel[i] = new CheckItem("Сохранять программу сжатой");
			if (Settings.isProgramPacked())
			{
				((CheckItem)apanel[i]).checked = true;
			}
			i++;
			apanel[i] = new ChoiceItem("Загружать программу, группируя каналы по", new String[] {"1", "5", "10", "20", "30", "40", "50"});
			// A stored group size is mapped to the nearest listed group size by midpoints between
			// neighbours, for example 12 falls in "10" and 46 in "50".
			if (Settings.getProgramGroupSize() <= 1)
			{
				((ChoiceItem)apanel[i]).index = 0;
			} else
			if (Settings.getProgramGroupSize() <= 7)
			{
				((ChoiceItem)apanel[i]).index = 1;
			} else
			if (Settings.getProgramGroupSize() <= 15)
			{
				((ChoiceItem)apanel[i]).index = 2;
			} else
			if (Settings.getProgramGroupSize() <= 25)
			{
				((ChoiceItem)apanel[i]).index = 3;
			} else
			if (Settings.getProgramGroupSize() <= 35)
			{
				((ChoiceItem)apanel[i]).index = 4;
			} else
			if (Settings.getProgramGroupSize() <= 45)
			{
				((ChoiceItem)apanel[i]).index = 5;
			} else
			{
				((ChoiceItem)apanel[i]).index = 6;
			}
			i++;
			// Sizes are mapped to the nearest label by midpoints, in the same way as the program
			// group size; for example 60 selects "50" (index 3) and 130 selects "150" (index 5).
			apanel[i] = new ChoiceItem("Загружать анонсы группами по", new String[] {"1", "10", "25", "50", "100", "150", "200"});
			if (Settings.getAnnounceGroupSize() <= 1)
			{
				((ChoiceItem)apanel[i]).index = 0;
			} else
			if (Settings.getAnnounceGroupSize() <= 17)
			{
				((ChoiceItem)apanel[i]).index = 1;
			} else
			if (Settings.getAnnounceGroupSize() <= 37)
			{
				((ChoiceItem)apanel[i]).index = 2;
			} else
			if (Settings.getAnnounceGroupSize() <= 75)
			{
				((ChoiceItem)apanel[i]).index = 3;
			} else
			if (Settings.getAnnounceGroupSize() <= 125)
			{
				((ChoiceItem)apanel[i]).index = 4;
			} else
			if (Settings.getAnnounceGroupSize() <= 175)
			{
				((ChoiceItem)apanel[i]).index = 5;
			} else
			{
				((ChoiceItem)apanel[i]).index = 6;
			}
			i++;
			apanel[i] = new ChoiceItem("При запуске удалять программу и анонсы", new String[] {"не удалять", "за прошедшие дни", "за прошедшие недели"});
			// Modes outside 0 to 2 fall back to the first choice instead of giving an out-of-range
			// index.
			if (Settings.getCleanupMode() < 0 || Settings.getCleanupMode() > 2)
			{
				((ChoiceItem)apanel[i]).index = 0;
			} else
			{
				((ChoiceItem)apanel[i]).index = Settings.getCleanupMode();
			}
			i++;
			apanel[i] = new CheckItem("Листать по страницам");
			if (Settings.isPageScrolling())
			{
				((CheckItem)apanel[i]).checked = true;
			}
			i++;
			apanel[i] = new CheckItem("Показывать заголовок");
			// The stored flag says the header is hidden, so the box is ticked when that flag is
			// false.
			if (!Settings.isHeaderHidden())
			{
				((CheckItem)apanel[i]).checked = true;
			}
			i++;
			apanel[i] = new CheckItem("Показывать время в заголовке");
			if (Settings.isTimeInHeader())
			{
				((CheckItem)apanel[i]).checked = true;
			}
			i++;
			apanel[i] = new ChoiceItem("Шрифт", new String[] {"маленький", "средний", "большой", "большой полужирный"});
			// Only these four stored values select a label; any other value keeps the
			// constructor's index.
			switch (Settings.getFontSize())
			{
			case Font.SIZE_SMALL:
				((ChoiceItem)apanel[i]).index = 0;
				break;

			case Font.SIZE_MEDIUM:
				((ChoiceItem)apanel[i]).index = 1;
				break;

			case Font.SIZE_LARGE:
				((ChoiceItem)apanel[i]).index = 2;
				break;

			case Font.SIZE_LARGE | Font.STYLE_BOLD:
				((ChoiceItem)apanel[i]).index = 3;
				break;
			}
			screen.setItems(apanel);
			Click.midlet.display.setScreen(screen);
			Click.midlet.display.setFooter(Click.midlet.getSetupListFooter());
		} else
		if (i == 1)
		{
			// The task body downloads the list; onCancel only raises a flag, which run checks
			// before each attempt; onFinish reports the outcome.
			ProgressScreen.start("Загрузка", "Данные загружаются, подождите.", "Отмена", new ScreenTask() {

				public boolean cancelled;
					private final MainMenuController outer;

				{
					outer = MainMenuController.this;
					cancelled = false;
				}
				
				public final void run() {
					int last;
					byte tmp[] = null;
					HttpConnection connection = null;
					DataInputStream in = null;
					// Cleared first so that a message left by an earlier run cannot be shown as
					// this run's error.
					ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage = null;
					String appId = "";
					try
					{
						appId = Settings.readAppId();
					}
					catch (IOException e)
					{
						ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage = "Ошибка при считывании идентификатора программы. " + e.toString();
					}
					setProgress(0);
					// Stays -1 unless a response body is parsed, and is saved as the channel list
					// timestamp on the success path.
					last = -1;
					// The server is contacted only when the program id could be read
					if (ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage == null)
					{
					// At most three attempts. Interruptions and other I/O errors continue to the
					// next attempt; security, connection-not-found and record store errors stop
					// the loop. The message is reset at the start of each attempt, so only the
					// last attempt's error survives.
					for(int i = 1; i <= 3; i++)
					{
						if(cancelled)
							break;
						ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage = null;
						try
						{
							// The query sends the program id and the timestamp of the last
							// received list, so the server can compare them against its own data.
							connection = (HttpConnection)Connector.open("http://tvprogram.example/get_channels.php?id=" + appId + "&last=" + String.valueOf(Settings.getChannelListTimestamp()) + "&enc=cp1251");
							in = connection.openDataInputStream();
							// A non-positive length, such as an unknown length, skips parsing, but
							// the attempt still reaches the timestamp save and the break below.
							int length = (int)connection.getLength();
							if(length > 0)
							{
								tmp = readBody(in, length);
								in.close();
								tmp = ByteCompressor.decompress(tmp);
								if(tmp.length > 0)
								{
									in = new DataInputStream(new ByteArrayInputStream(tmp));
									// Decompressed layout: an int timestamp, a short count, then
									// count pairs of an unsigned short id and a string. A negative
									// count means a UTF error text follows instead.
									last = in.readInt();
									short count = in.readShort();
									if(count >= 0)
									{
										Hashtable names = new Hashtable();
										int ids[] = new int[count];
										for(int l = 0; l < count; l++)
										{
											int id = in.readUnsignedShort();
											String name = Settings.readString(in);
											names.put(new Integer(id), name);
											ids[l] = id;
										}
										try
										{
											// Existing records are matched by their server id
											// against the received ids; matches get the new name
											// and are removed from the table so they are not added
											// twice.
											for(int id = 0; id < ChannelRecord.count(); id++)
											{
												// Records are numbered from 1, so loop position id
												// maps to record id + 1.
												ChannelRecord channel = ChannelRecord.load(id + 1);
												String name = (String)names.get(new Integer(channel.serverId));
												if(name != null)
												{
													channel.name = name;
													channel.save();
													names.remove(new Integer(channel.serverId));
												}
											}

											// New channels take record numbers right after the
											// existing ones, in the order the server sent them.
											int nextId = ChannelRecord.count() + 1;
											for(int l = 0; l < ids.length; l++)
											{
												String name = (String)names.get(new Integer(ids[l]));
												if(name != null)
												{
													new ChannelRecord(nextId, name, ids[l]).save();
													nextId++;
												}
												// Progress is scaled to 0..1000; with 10 ids, the
												// fifth one (l = 4) reports 500. An empty list never
												// enters the loop, so there is no division by zero.
												setProgress((1000 * (l + 1)) / ids.length);
											}

										}
										catch(RecordStoreFullException e)
										{
											ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage = "Недостаточно места для сохранения каналов. " + e.toString();
											// This break leaves the retry loop itself, skipping
											// the timestamp save, so the server is asked for the
											// same data next time.
											break;
										}
										catch(RecordStoreException e)
										{
											ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage = "Ошибка при сохранении каналов. " + e.toString();
											break;
										}
									} else
									{
										ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage = in.readUTF();
									}
								}
							}
							in.close();
							// Reached only after the whole response was handled without an
							// exception.
							Settings.setChannelListTimestamp(last);
							Settings.save();
							break;
						}
						catch(SecurityException e)
						{
							ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage = "Подключение запрещено. Проверьте разрешения программы. " + e.toString();
							break;
						}
						catch(ConnectionNotFoundException e)
						{
							ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage = "Ошибка при соединении. Проверьте настройки. " + e.toString();
							break;
						}
						catch(InterruptedIOException e)
						{
							ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage = "Подключение прервано. " + e.toString();
							continue;
						}
						catch(IOException e)
						{
							ChannelMenuState.getOwner(MainMenuController.getHost(outer)).errorMessage = "Ошибка при передаче. " + e.toString();
							continue;
						}
						finally
						{
							// Runs after every attempt, including successful ones; the stream may
							// already have been closed above, and errors on closing are ignored.
							if(in != null)
								try
								{
									in.close();
								}
								catch(IOException e) { }
							if(connection != null)
								try
								{
									connection.close();
								}
								catch(IOException e) { }
						}
					}
					}

				}
					public final void onCancel() {
						cancelled = true;
					}

					// Plays the signal whether or not the download succeeded.
					public final void onFinish() {
						if (Settings.isDownloadSignal())
						{
							Click.midlet.display.startMusic();
						}
						// An error is shown as a single-item program list. It is stored as the
						// saved screen and footer, and restoreScreens then displays it.
						if (ChannelMenuState.getOwner(MainMenuController.getHost(this.outer)).errorMessage != null)
						{
							final ProgramListScreen screen = new ProgramListScreen();
							screen.setOverlayText("Ошибка");
							SortedItemList list = new SortedItemList();
							ProgramItem programItem  = new ProgramItem(-1, -1, null, 0, ChannelMenuState.getOwner(MainMenuController.getHost(this.outer)).errorMessage, 0);
							list.addSorted(programItem);
							screen.setPrograms(list);
							Click.midlet.display.savedScreen = screen;
							final FooterBar footer = Click.midlet.getNextToMainMenuFooter();
							Click.midlet.display.savedFooter = footer;
							Click.midlet.display.restoreScreens();
						}
					}
			});
		}else
		if (i == 2)
		{
			// With no stored channels, a notice asking the user to download the channel list is
			// shown instead, with a footer leading back to the main menu.
			if (ChannelRecord.count() > 0)
			{
				Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
				FavoritesChannelList screen = new FavoritesChannelList();
				Click.midlet.display.setScreen(screen);
				Click.midlet.display.setFooter(Click.midlet.getSetupListFooter());
			} else
			{
				Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
				ProgramListScreen screen = new ProgramListScreen();
				screen.setOverlayText("Каналы");
				SortedItemList list = new SortedItemList();
				list.addSorted(new ProgramItem(-1, -1, null, 0, "Загрузите список каналов", 0));
				screen.setPrograms(list);
				Click.midlet.display.setScreen(screen);
				Click.midlet.display.setFooter(Click.midlet.getBackToMainMenuFooter());
			}
		} else
		if (i == 3)
		{
			// The selection is reset before reading, and then each of its size() entries is read
			// once, with current() followed by advance().
			ProgramCycle selection = ChannelRecord.loadSelection();
			if (selection.size() > 0)
			{
				Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
				selection.reset();
				DetailScreen screen = new DetailScreen();
				screen.kind = 2;
				screen.setOverlayText("Каналы");
				Panel rows[] = new Panel[selection.size()];
				for (i = 0; i < selection.size(); i++)
				{
					rows[i] = new ScrollArrowItem(selection.current());
					selection.advance();
				}

				screen.setItems(rows);
				Click.midlet.display.setScreen(screen);
				Click.midlet.display.setFooter(Click.midlet.getSetupListFooter());
			} else
			{
				Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
				ProgramListScreen screen = new ProgramListScreen();
				screen.setOverlayText("Каналы");
				SortedItemList list = new SortedItemList();
				list.addSorted(new ProgramItem(-1, -1, null, 0, "Нет выбранных каналов", 0));
				screen.setPrograms(list);
				Click.midlet.display.setScreen(screen);
				Click.midlet.display.setFooter(Click.midlet.getBackToMainMenuFooter());
			}
		} else
		if (i == 4)
		{
			ProgramCycle selection = ChannelRecord.loadSelection();
			if (selection.size() > 0)
			{
				Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
				selection.reset();
				DetailScreen screen = new DetailScreen();
				screen.kind = 3;
				screen.setOverlayText("Каналы");
				Panel rows[] = new Panel[selection.size()];
				// Same labels and index rule as the program shift setting, applied here per
				// channel from its own stored shift.
				final String data[] = new String[] {"-12:00", "-11:30", "-11:00", "-10:30", "-10:00", "-9:30", "-9:00", "-8:30", "-8:00", "-7:30", "-7:00", "-6:30", "-6:00", "-5:30", "-5:00", "-4:30", "-4:00", "-3:30", "-3:00", "-2:30", "-2:00", "-1:30", "-1:00", "-0:30", "не сдвигать время", "+0:30", "+1:00", "+1:30", "+2:00", "+2:30", "+3:00", "+3:30", "+4:00", "+4:30", "+5:00", "+5:30", "+6:00", "+6:30", "+7:00", "+7:30", "+8:00", "+8:30", "+9:00", "+9:30", "+10:00", "+10:30", "+11:00", "+11:30", "+12:00"};
				for (i = 0; i < selection.size(); i++)
				{
					ChannelRecord record = selection.current();
					rows[i] = new ChoiceItem(record.name, data, 24 + record.shift / 30);
					selection.advance();
				}

				screen.setItems(rows);
				Click.midlet.display.setScreen(screen);
				Click.midlet.display.setFooter(Click.midlet.getSetupListFooter());
			} else
			{
				Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
				ProgramListScreen screen = new ProgramListScreen();
				screen.setOverlayText("Каналы");
				SortedItemList list = new SortedItemList();
				list.addSorted(new ProgramItem(-1, -1, null, 0, "Нет выбранных каналов", 0));
				screen.setPrograms(list);
				Click.midlet.display.setScreen(screen);
				Click.midlet.display.setFooter(Click.midlet.getBackToMainMenuFooter());
			}
		}
	}

	/**
	 * Static accessor that lets the anonymous task reach host through its saved outer instance.
	 */
	public static ChannelMenuState getHost(MainMenuController controller) {
		return controller.host;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 1024; for example, 2500 bytes take at least
	 * three reads (1024, 1024, 452). A stream that ends early throws EOFException, which the
	 * caller treats as an I/O error and retries.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buffer[] = new byte[1024];
		int remaining = length;
		while (remaining > 0)
		{
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0)
			{
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
