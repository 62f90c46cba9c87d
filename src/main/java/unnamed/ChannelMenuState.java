/*
 * Reacts to selections in the main program menu by comparing the chosen index with the index
 * fields of its owning ProgramMenu. Depending on the index, it opens the selected-days list,
 * starts a load for the current moment or a stored day, shows the settings, delete, memory or help
 * screens, or runs the download. The download task first posts batches of channel server ids and
 * parses a typed-record response, storing program data through DayCache and updating each
 * channel's timestamp while collecting announce ids. It then requests those announces in groups
 * and stores them in AnnounceStore. Errors, the new-version notice and server messages pass from
 * run to onFinish through the owner's fields and the display's saved-screen fields, and the owner
 * menu is rebuilt once run ends.
 */
package unnamed;

import com.jalrino.click.Click;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * ProgramMenu.buildMenu creates a new instance on every build and installs it as the list
 * listener, so each rebuild of the menu, including the one at the end of a download, replaces the
 * previous instance.
 */
public final class ChannelMenuState implements ActionListener {

    /**
     * Menu whose index fields decide the dispatch in onSelect, and whose errorMessage,
     * hasPendingMessage and hasNewVersion fields carry download state between run and onFinish;
     * other classes reach it only through getOwner.
     */
    private final ProgramMenu owner;

    /**
     * Index of the last selected menu entry, written before any branch runs; it is public, and the
     * handlers created below are given this instance.
     */
    public int action;

    public ChannelMenuState(final ProgramMenu menu) {
        owner = menu;
    }

    /**
     * Branches are tested in order: 1 first, then 0 or the saved-day range 2 to fixedStart - 1,
     * then each command index by equality. Because buildMenu places every command at fixedStart or
     * above, the tests never overlap, and an index matching none of them does nothing.
     */
    public final void onSelect(final int action) {
        this.action = action;
        if (action == 1) {
            // список дней для выбранного
            Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
            // Builds one entry fewer than dayStamps has, leaving out the Selected entry at index
            // 1. With two saved days dayStamps holds four values, so three items result: the Now
            // entry at 0 and the two days moved down one place. selectedDays receives
            // dayStamps[0], [2] and [3], so it stays parallel to the list positions.
            TimedTextItem[] items = new TimedTextItem[owner.dayStamps.length - 1];
            owner.selectedDays = new int[owner.dayStamps.length - 1];
            items[0] = new TimedTextItem(owner.items[0].text);
            owner.selectedDays[0] = owner.dayStamps[0];
            for (int i = 1; i < items.length; i++) {
                items[i] = new TimedTextItem(owner.items[i + 1].text);
                owner.selectedDays[i] = owner.dayStamps[i + 1];
            }
            // The new list replaces any earlier one in the owner's submenu field;
            // ProgramListOpener receives this instance when it is constructed.
            owner.submenu = new ListMenu("Выбранное", items,
                    new ProgramListOpener(this));
            Click.midlet.display.setScreen(owner.submenu);
            Click.midlet.display.setFooter(Click.midlet
                    .getBackToMainMenuFooter());
        } else if (action == 0 || action > 1 && action < owner.fixedStart) {
            // пускаем выбранный день, сейчас или текущую передачу
            ProgressScreen.start("Подготовка данных",
                    "Пожалуйста, подождите", null, new ChannelLoadTask(this));
        } else if (action == owner.settingsIndex) {
            // показываем список настроек
            Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
            TimedTextItem[] items;
            // The five settings entries are fixed in this order and handed to MainMenuController
            // together with this instance.
            items = new TimedTextItem[5];
            items[0] = new TimedTextItem("Общие");
            items[1] = new TimedTextItem("Загрузить каналы");
            items[2] = new TimedTextItem("Выбор каналов");
            items[3] = new TimedTextItem("Порядок каналов");
            items[4] = new TimedTextItem("Время каналов");
            owner.submenu = new ListMenu("Настройки", items,
                    new MainMenuController(this));
            Click.midlet.display.setScreen(owner.submenu);
            Click.midlet.display.setFooter(Click.midlet
                    .getBackToMainMenuFooter());
        } else if (action == owner.downloadIndex) {
            // загрузка

            final class ChMenuDataTask extends ScreenTask {
                /**
                 * Set by onCancel and read only at the top of each channel iteration and each
                 * request attempt, so a response already being parsed is finished and stored
                 * first. Once it is set during the announce phase, the remaining ids are still
                 * drained from their vectors, but no further request is sent.
                 */
                public boolean cancelled = false;

                /**
                 * Runs the program phase, then the announce phase, then merges their errors,
                 * records which announce types are now loaded and rebuilds the owner menu.
                 * Progress uses a 0 to 1000 scale: the program phase takes all of it when neither
                 * announce type is enabled, and the lower half otherwise.
                 */
                public final void run() {

                    // read app id
                    owner.errorMessage = null;
                    // A failed read leaves errorMessage set, and since channelLoop requires it to
                    // be null, no channel request is made. The announce phase then finds both id
                    // vectors empty, so the error reaches onFinish unchanged.
                    String appId = "";
                    try {
                        appId = Settings.readAppId();
                    } catch (IOException e) {
                        owner.errorMessage = "Ошибка при считывании идентификатора программы. "
                                + e.toString();
                    }

                    // get selected stations
                    int[] channels = ChannelRecord.loadSelection().values;

                    // for each channel
                    int start = 0;
                    // channels holds the local record ids of the selected channels in selection
                    // order, and batches are contiguous slices of it. ids holds the
                    // comma-separated server ids of the open batch, and start is the index of its
                    // first channel. announces collects positive film announce ids and hints
                    // collects negative serial announce ids across every batch, each without
                    // duplicates, for the announce phase.
                    StringBuffer ids = new StringBuffer();
                    // Shared by every attempt of both phases; each attempt assigns a fresh
                    // connection, and that attempt's finally block closes it.
                    HttpConnection conn = null;
                    Vector hints = new Vector();
                    Vector announces = new Vector();
                    setProgress(0);
                    // The loop stops at the first error still set after an attempt's retries, on
                    // cancellation, or after the last channel. The label lets storage failures
                    // deep in the response parsing leave the whole program phase at once, while
                    // the finally block of the current attempt still closes the connection.
                    channelLoop: for (int i = 0; owner.errorMessage == null && !cancelled
                            && i < channels.length; i++) {

                        // load channel
                        ChannelRecord channel = ChannelRecord.load(channels[i]);

                        // add to selection
                        if (ids.length() == 0) {
                            // ids is empty only before the first channel and again after each
                            // request, so this marks the first index of every batch. With a group
                            // size of 3 and seven channels, requests go out after i = 2, 5 and 6,
                            // covering indices 0-2, 3-5 and 6.
                            start = i;
                        } else {
                            ids.append(',');
                        }
                        // The request carries server ids, while everything stored afterwards is
                        // keyed by the local record ids from channels.
                        ids.append(channel.serverId);

                        // send request if batch is full or it's the last one
                        if (i - start + 1 >= Settings.getProgramGroupSize()
                                || i >= channels.length - 1) {
                            // timestamp for new data
                            int now = (int) (System.currentTimeMillis() / 1000);

                            // send request
                            for (int t = 1; t <= 3 && !cancelled; t++) {
                                // Cleared at the start of every attempt, so only the outcome of
                                // the last attempt survives; if all three fail, the remaining
                                // message ends channelLoop.
                                owner.errorMessage = null;
                                try {
                                    // send request
                                    String req = "id=" + appId + "&cid="
                                            + ids.toString() + "&last="
                                            + String.valueOf(channel.timestamp)
                                            + "&now=" + String.valueOf(now)
                                            + "&enc=cp1251";
                                    // ia packs announce wishes into bits: 1 when film announces
                                    // are on, plus 4 while they are not yet loaded, and 2 when
                                    // serial announces are on, plus 8 while those are not yet
                                    // loaded. Both on and neither loaded gives 15, both on and
                                    // both loaded gives 3, and with both off the parameter is left
                                    // out. The last parameter is the timestamp of channel i, the
                                    // one that closed the batch, and now is in seconds since the
                                    // epoch.
                                    int ia = 0;
                                    if (Settings.isFilmAnnounces()) {
                                        ia++;
                                        if (!Settings.isFilmAnnouncesLoaded()) {
                                            ia += 4;
                                        }
                                    }
                                    if (Settings.isSerialAnnounces()) {
                                        ia += 2;
                                        if (!Settings.isSerialAnnouncesLoaded()) {
                                            ia += 8;
                                        }
                                    }
                                    if (ia > 0) {
                                        req += "&ia=" + String.valueOf(ia);
                                    }
                                    // The request is sent as an urlencoded POST body; getBytes
                                    // uses the platform default encoding.
                                    conn = (HttpConnection) Connector
                                            .open("http://tvguide.example/get_program.php");
                                    conn.setRequestMethod(HttpConnection.POST);
                                    conn
                                            .setRequestProperty(
                                                    "Content-Type",
                                                    "application/x-www-form-urlencoded");
                                    OutputStream out;
                                    out = conn.openOutputStream();
                                    out.write(req.getBytes());
                                    // The body is written and closed before getResponseCode, which
                                    // sends the request and reads the status line.
                                    out.close();

                                    // check response HTTP code
                                    int responseCode = conn.getResponseCode();
                                    // Any status other than 200 becomes an IOException, which the
                                    // handlers below treat as a transfer error and retry.
                                    if (responseCode != HttpConnection.HTTP_OK) {
                                        throw new IOException(
                                                "HTTP response code: "
                                                        + responseCode
                                                        + " "
                                                        + conn
                                                                .getResponseMessage());
                                    }

                                    // read stream
                                    DataInputStream in;
                                    in = conn.openDataInputStream();
                                    // getLength returns the Content-Length, or -1 when the server
                                    // gives none. With -1 or 0 the record loop is skipped, and the
                                    // attempt still counts as successful with nothing stored.
                                    int length = (int) conn.getLength();

                                    // нет сообщений
                                    owner.hasPendingMessage = false;
                                    // Both flags are reset at the start of every parsed response,
                                    // before the records that may set them are read.
                                    owner.hasNewVersion = false;

                                    // обрабатываем остальные, считывая их
                                    // длину
                                    while (length > 0) {

                                        // read record
                                        int s;
                                        int l;
                                        // Each record starts with a one-byte type and a two-byte
                                        // unsigned body length l. The three header bytes are
                                        // subtracted from length here, and l at the end of the
                                        // iteration. Types 255, 5, 4, 3, 2 and 1 are read field by
                                        // field, and any other type is skipped by l bytes.
                                        s = in.readUnsignedByte();
                                        l = in.readUnsignedShort();
                                        length -= 3;
                                        if (s == 255) {
                                            // error message from the server ends the stream
                                            owner.errorMessage = in.readUTF();
                                            // This break leaves only the record loop: the stream
                                            // is closed and the attempt ends as a success, but the
                                            // server's text stays in errorMessage and stops
                                            // channelLoop.
                                            break;
                                        } else if (s == 5) {
                                            // проверка версии
                                            int major = in.readUnsignedByte();
                                            // The server's version comes as three unsigned bytes,
                                            // which are consumed from the stream even when version
                                            // checking is off.
                                            int minor = in.readUnsignedByte();
                                            int revision = in.readUnsignedByte();
                                            if (Settings.isVersionCheck()) {
                                                // извлекаем реальную версию, по
                                                // которой работает мидлет
                                                String current = Click.midlet
                                                        .getAppProperty("MIDlet-Version");
                                                // MIDlet-Version is expected to contain at least one
                                                // dot. For 1.2.3, d1 = 1 and d2 = 3 give rcur = 1,
                                                // ccur = 2 and icur = 3. For 1.2 there is no second
                                                // dot, so d2 becomes the length 3, icur stays 0 and
                                                // ccur = 2.
                                                int d1 = current.indexOf('.');
                                                int rcur = Integer
                                                        .parseInt(current
                                                                .substring(0,
                                                                        d1));
                                                int d2 = current.indexOf('.',
                                                        d1 + 1);
                                                int icur = 0;
                                                if (d2 < 0) {
                                                    d2 = current.length();
                                                } else {
                                                    icur = Integer
                                                            .parseInt(current
                                                                    .substring(
                                                                            d2 + 1,
                                                                            current
                                                                                    .length()));
                                                }
                                                // Versions are compared by major, then minor, then
                                                // revision: server version 1.3.0 against 1.2.9 is
                                                // newer because 3 > 2, while an equal version such
                                                // as 1.2.3 against 1.2.3 is not.
                                                int ccur = Integer
                                                        .parseInt(current
                                                                .substring(
                                                                        d1 + 1,
                                                                        d2));
                                                // сравниваем с полученной
                                                if (major > rcur
                                                        || (major == rcur && (minor > ccur || minor == ccur
                                                                && revision > icur))) {
                                                    // отмечаем, что появилась
                                                    // новая версия
                                                    owner.hasNewVersion = true;
                                                    // Every text screen built in this class has the same
                                                    // shape: a ProgramListScreen with overlay text and a
                                                    // single ProgramItem (-1, -1, null, 0, text, 0) in a
                                                    // SortedItemList. The install question is appended
                                                    // only when both isGameCanvasAvailable and
                                                    // hasExtraLine are true.
                                                    ProgramListScreen screen = new ProgramListScreen();
                                                    screen
                                                            .setOverlayText("Новая версия");
                                                    SortedItemList list = new SortedItemList();
                                                    StringBuffer sb = new StringBuffer();
                                                    sb
                                                            .append("Доступна новая версия (");
                                                    sb.append(major);
                                                    sb.append('.');
                                                    sb.append(minor);
                                                    sb.append('.');
                                                    sb.append(revision);
                                                    sb.append(") мидлета.");
                                                    if (Settings
                                                            .isGameCanvasAvailable()
                                                            && Settings.hasExtraLine) {
                                                        sb
                                                                .append(" Установить новую версию?");
                                                    }
                                                    list
                                                            .addSorted(new ProgramItem(
                                                                    -1, -1,
                                                                    null, 0, sb
                                                                            .toString(),
                                                                    0));
                                                    screen.setPrograms(list);
                                                    // Queuing is arranged so that when a message and a
                                                    // version notice arrive in the same response, in
                                                    // either order, the message ends up in savedScreen
                                                    // and the notice in returnScreen; the message branch
                                                    // below moves a notice that was queued first.
                                                    if (owner.hasPendingMessage) {
                                                        // a message screen is
                                                        // already queued
                                                        Click.midlet.display.returnScreen = screen;
                                                    } else {
                                                        // queue the notice with
                                                        // its footer
                                                        Click.midlet.display.savedScreen = screen;
                                                        // The new-version footer depends on hasExtraLine
                                                        // alone; without it, the notice gets the same footer
                                                        // as server messages.
                                                        FooterBar f = Settings.hasExtraLine ? Click.midlet
                                                                .getNewVersionFooter()
                                                                : Click.midlet
                                                                        .getNextToMainMenuFooter();
                                                        Click.midlet.display.savedFooter = f;
                                                    }
                                                }
                                            }
                                        } else if (s == 4) {
                                            // считываем начало суток
                                            int dayStartMinute = in.readUnsignedShort();
                                            // A single unsigned short in minutes, saved at once,
                                            // so it persists even if a later record or batch
                                            // fails.
                                            Settings.setDayStartMinute(dayStartMinute);
                                            Settings.save();
                                        } else if (s == 3) {
                                            // текстовое сообщение от сервера
                                            int lll = in.readUnsignedShort();
                                            byte[] recss = new byte[2 + lll];
                                            recss[0] = (byte) (lll >> 8 & 0xff);
                                            recss[1] = (byte) (lll & 0xff);
                                            in.readFully(recss, 2, lll);
                                            ByteArrayInputStream bais;
                                            DataInputStream dis;
                                            bais = new ByteArrayInputStream(
                                                    recss);
                                            dis = new DataInputStream(bais);
                                            String message = dis.readUTF();
                                            dis.close();
                                            // Setting this makes a version record later in the
                                            // same response go to returnScreen instead of
                                            // savedScreen.
                                            owner.hasPendingMessage = true;
                                            ProgramListScreen screen = new ProgramListScreen();
                                            screen.setOverlayText("Сообщение");
                                            SortedItemList list = new SortedItemList();
                                            list
                                                    .addSorted(new ProgramItem(
                                                            -1,
                                                            -1,
                                                            null,
                                                            0,
                                                            message, 0));
                                            screen.setPrograms(list);
                                            if (owner.hasNewVersion) {
                                                // the queued version notice
                                                // moves to the main screen
                                                Click.midlet.display.returnScreen = (ScrollableScreen) Click.midlet.display.savedScreen;
                                            }
                                            // The message always takes savedScreen with the
                                            // next-to-main footer, replacing whatever was queued
                                            // there.
                                            Click.midlet.display.savedScreen = screen;
                                            FooterBar f = Click.midlet
                                                    .getNextToMainMenuFooter();
                                            Click.midlet.display.savedFooter = f;
                                        } else if (s == 2) {
                                            // идентификаторы анонсов
                                            int numberOfIds = in
                                                    .readUnsignedShort();
                                            // The body is a count followed by that many signed
                                            // four-byte ids. Positive ids are queued in announces
                                            // while film announces are on, and negative ids in
                                            // hints while serial announces are on. An id already
                                            // in AnnounceStore or already queued is dropped;
                                            // Vector.contains compares Integer values, so
                                            // duplicates across batches are caught. An id of 0 is
                                            // never queued.
                                            if (numberOfIds > 0) {
                                                for (int j = 0; j < numberOfIds; j++) {
                                                    // add to vector if there's
                                                    // no
                                                    // such id in storage
                                                    // and it's supported
                                                    int aid = in.readInt();
                                                    Integer id = new Integer(
                                                            aid);
                                                    if (aid > 0
                                                            && Settings
                                                                    .isFilmAnnounces()
                                                            && !AnnounceStore
                                                                    .containsId(aid)
                                                            && !announces
                                                                    .contains(id)) {
                                                        announces
                                                                .addElement(id);
                                                    } else if (aid < 0
                                                            && Settings
                                                                    .isSerialAnnounces()
                                                            && !AnnounceStore
                                                                    .containsId(aid)
                                                            && !hints
                                                                    .contains(id)) {
                                                        hints.addElement(id);
                                                    }
                                                }
                                            }
                                        } else if (s == 1) {
                                            // A program record holds a day-count byte, one
                                            // unsigned short per day (days since the epoch) and
                                            // then the program bytes, so the remainder is l2 = L -
                                            // (1 + 2 * days). For L = 105 and two days, l2 = 100.
                                            // With a day count of 0, nothing more of the body is
                                            // read here.
                                            int L = l;
                                            int days = in.readUnsignedByte();
                                            if (days > 0) {
                                                // считываем даты
                                                int[] dd = new int[days];
                                                for (int j = 0; j < dd.length; j++) {
                                                    dd[j] = in
                                                            .readUnsignedShort();
                                                }
                                                // считываем программу для
                                                // всех дат
                                                int l2 = L - (1 + 2 * days);
                                                // When isProgramPacked is true, the program bytes of
                                                // the whole batch are stored as received through
                                                // DayCache.savePacked. Otherwise a size table
                                                // precedes a ByteCompressor stream, which is split
                                                // into one page per day and channel.
                                                if (Settings.isProgramPacked()) {
                                                    // full program data
                                                    byte[] pp;
                                                    // checkLength turns a negative remainder into an
                                                    // IOException, which is handled as a transfer error
                                                    // and retried. For example, a five-byte body
                                                    // claiming three days gives 5 - (1 + 2 * 3) = -2.
                                                    pp = new byte[checkLength(l2)];
                                                    in.readFully(pp);
                                                    in.close();
                                                    // записываем список дат
                                                    ByteArrayOutputStream baos;
                                                    baos = new ByteArrayOutputStream();
                                                    DataOutputStream dateOut;
                                                    dateOut = new DataOutputStream(
                                                            baos);
                                                    // The date list is stored in the same shape as it
                                                    // arrived: one count byte and one short per day.
                                                    dateOut.writeByte(days);
                                                    for (int j = 0; j < dd.length; j++) {
                                                        dateOut
                                                                .writeShort(dd[j]);
                                                        // отмечаем, что за эту
                                                        // дату
                                                        // инфа загружена
                                                        Calendar date = Calendar
                                                                .getInstance(TimeZone
                                                                        .getTimeZone("GMT"));
                                                        // A day number times 86,400,000 ms is midnight GMT
                                                        // of that day, formatted as yyyymmdd with zero
                                                        // padding. Calendar.MONTH counts from 0, hence the +
                                                        // 1, and the store name is pr followed by those
                                                        // eight digits.
                                                        date
                                                                .setTime(new Date(
                                                                        (long) dd[j]
                                                                                * 24
                                                                                * 60
                                                                                * 60
                                                                                * 1000));
                                                        int year = date
                                                                .get(Calendar.YEAR);
                                                        int month = date
                                                                .get(Calendar.MONTH) + 1;
                                                        int day = date
                                                                .get(Calendar.DAY_OF_MONTH);
                                                        StringBuffer day_name = new StringBuffer();
                                                        day_name.append(year);
                                                        if (month < 10) {
                                                            day_name.append("0");
                                                        }
                                                        day_name.append(month);
                                                        if (day < 10) {
                                                            day_name.append("0");
                                                        }
                                                        day_name.append(day);
                                                        // Обновляем день
                                                        RecordStore store = null;
                                                        // The store is created if absent and closed at once,
                                                        // so a pr store exists for each received day;
                                                        // ProgramMenu.buildMenu lists pr stores to build its
                                                        // day entries. Failures to open or close it are
                                                        // ignored.
                                                        try {
                                                            store = RecordStore
                                                                    .openRecordStore(
                                                                            "pr"
                                                                                    + day_name
                                                                                            .toString(),
                                                                            true);
                                                        } catch (RecordStoreException rse) {
                                                        } finally {
                                                            try {
                                                                if (store != null) {
                                                                    store
                                                                            .closeRecordStore();
                                                                }
                                                            } catch (RecordStoreException rse) {
                                                            }
                                                        }
                                                    }
                                                    // пишем идентификаторы
                                                    // каналов
                                                    ByteArrayOutputStream channelIds;
                                                    channelIds = new ByteArrayOutputStream();
                                                    DataOutputStream ds;
                                                    ds = new DataOutputStream(
                                                            channelIds);
                                                    // The id list is a short count followed by the local
                                                    // record ids of the batch: for indices 3 to 5 it is
                                                    // 3, then channels[3], channels[4] and channels[5].
                                                    ds.writeShort(i - start
                                                            + 1);
                                                    for (int q = start; q <= i; q++) {
                                                        ds
                                                                .writeShort(channels[q]);
                                                    }
                                                    try {
                                                        // Timestamps are written only after savePacked
                                                        // returns, so when storing fails, every channel of
                                                        // the batch keeps its old timestamp.
                                                        DayCache
                                                                .savePacked(
                                                                        now,
                                                                        baos
                                                                                .toByteArray(),
                                                                        channelIds
                                                                                .toByteArray(),
                                                                        pp);
                                                        // данные записаны,
                                                        // обновляем каналы
                                                        for (int j = start; j <= i; j++) {
                                                            ChannelRecord ch = ChannelRecord
                                                                    .load(channels[j]);
                                                            ch.timestamp = now;
                                                            try {
                                                                // A failure to save a single channel record is
                                                                // ignored and does not stop the batch.
                                                                ch.save();
                                                            } catch (RecordStoreException e) {
                                                            } catch (IOException e) {
                                                            }
                                                        }
                                                    } catch (RecordStoreFullException rse) {
                                                        // A full record store and any other storage failure
                                                        // differ only in the message. Both end the program
                                                        // phase through channelLoop, and the announce phase
                                                        // still runs with the ids gathered so far.
                                                        owner.errorMessage = "Недостаточно места для сохранения программы. Удалите старые данные, выберите меньше каналов или отключите загрузку анонсов. "
                                                                + rse
                                                                        .toString();
                                                        break channelLoop;
                                                    } catch (RecordStoreException rse) {
                                                        owner.errorMessage = "Ошибка при сохранении программы. "
                                                                + rse
                                                                        .toString();
                                                        break channelLoop;
                                                    }
                                                } else {
                                                    // compressed program data
                                                    int[][] sizes = new int[days][i
                                                            - start + 1];
                                                    // The size table has one unsigned short per day and
                                                    // channel, day by day. For two days and three
                                                    // channels it has six entries, or twelve bytes, so
                                                    // the compressed block is l2 - 12 bytes long.
                                                    for (int m = 0; m < days; m++) {
                                                        for (int n = 0; n < i
                                                                - start + 1; n++) {
                                                            sizes[m][n] = in
                                                                    .readUnsignedShort();
                                                        }
                                                    }
                                                    byte[] d = new byte[checkLength(l2 - 2
                                                            * days
                                                            * (i - start + 1))];
                                                    in.readFully(d);
                                                    in.close();
                                                    // The decompressed bytes are read back through a new
                                                    // stream in the same day-by-day, channel-by-channel
                                                    // order as the size table. A size of 0 means no page
                                                    // for that day and channel, and no bytes are
                                                    // consumed for it.
                                                    d = ByteCompressor
                                                            .decompress(d);
                                                    in = new DataInputStream(
                                                            new ByteArrayInputStream(
                                                                    d));
                                                    for (int m = 0; m < days; m++) {
                                                        for (int n = start; n <= i; n++) {
                                                            if (sizes[m][n
                                                                    - start] > 0) {
                                                                byte[] da = new byte[sizes[m][n
                                                                        - start]];
                                                                in
                                                                        .readFully(da);
                                                                // update
                                                                // channel
                                                                try {
                                                                    // 1.
                                                                    // update
                                                                    // timestamp
                                                                    ChannelRecord channel2;
                                                                    // The channel's timestamp is saved before its page,
                                                                    // and DayCache.savePage is keyed by the day number
                                                                    // dd[m] and the local channel id.
                                                                    channel2 = ChannelRecord
                                                                            .load(channels[n]);
                                                                    channel2.timestamp = now;
                                                                    try {
                                                                        channel2
                                                                                .save();
                                                                    } catch (RecordStoreException rse) {
                                                                    } catch (IOException e) {
                                                                    }
                                                                    // 2.
                                                                    // update
                                                                    // cache
                                                                    if (da.length > 0) {
                                                                        DayCache
                                                                                .savePage(
                                                                                        dd[m],
                                                                                        channel2.id,
                                                                                        now,
                                                                                        false,
                                                                                        da);
                                                                    }
                                                                } catch (RecordStoreFullException rse) {
                                                                    // As with packed data, a storage failure ends the
                                                                    // program phase; pages and timestamps already
                                                                    // written for earlier days or channels of this batch
                                                                    // remain.
                                                                    owner.errorMessage = "Недостаточно места для сохранения программы. Удалите старые данные, выберите меньше каналов или отключите загрузку анонсов. "
                                                                            + rse
                                                                                    .toString();
                                                                    break channelLoop;
                                                                } catch (RecordStoreException rse) {
                                                                    owner.errorMessage = "Ошибка при сохранении программы. "
                                                                            + rse
                                                                                    .toString();
                                                                    break channelLoop;
                                                                }
                                                            }
                                                            if (!Settings
                                                                    .isFilmAnnounces()
                                                                    && !Settings
                                                                            .isSerialAnnounces()) {
                                                                // For four channels, two days and no announce types,
                                                                // n = 1 and m = 0 give 1000 * 1 / 4 + 1000 * 1 / 8 =
                                                                // 250 + 125 = 375. With announces enabled, the same
                                                                // terms use 500, halving the scale.
                                                                setProgress(1000
                                                                        * n
                                                                        / channels.length
                                                                        + 1000
                                                                        * (m + 1)
                                                                        / (channels.length * days));
                                                            } else {
                                                                setProgress(500
                                                                        * n
                                                                        / channels.length
                                                                        + 500
                                                                        * (m + 1)
                                                                        / (channels.length * days));
                                                            }
                                                        }
                                                    }
                                                    if (!Settings
                                                            .isFilmAnnounces()
                                                            && !Settings
                                                                    .isSerialAnnounces()) {
                                                        // After the whole batch, progress is set from the
                                                        // last index: i = 1 of four channels gives 1000 * 2
                                                        // / 4 = 500. Only the size-table branch updates
                                                        // progress during the program phase.
                                                        setProgress(1000
                                                                * (i + 1)
                                                                / channels.length);
                                                    } else {
                                                        setProgress(500
                                                                * (i + 1)
                                                                / channels.length);
                                                    }
                                                }
                                            }
                                        } else {
                                            // skip record
                                            in.skip(l);
                                        }
                                        // length counts the response bytes not yet accounted for;
                                        // the loop ends once it reaches 0 or less.
                                        length -= l;
                                    }
                                    in.close();
                                    // A fully parsed response, including one cut short by an error
                                    // record, ends the retry loop.
                                    break;
                                } catch (SecurityException e) {
                                    // запрещено загружать данные
                                    owner.errorMessage = "Подключение запрещено. Проверьте разрешения программы. "
                                            + e.toString();
                                    // Permission and connection-setup failures end the retries at
                                    // once, while interrupted and other I/O failures fall through
                                    // to the next of up to three attempts.
                                    break;
                                } catch (ConnectionNotFoundException e) {
                                    // ошибка при соединении
                                    owner.errorMessage = "Ошибка при соединении. Проверьте настройки. "
                                            + e.toString();
                                    break;
                                } catch (InterruptedIOException e) {
                                    // InterruptedIOException is caught before IOException because
                                    // it is a subclass of it.
                                    owner.errorMessage = "Подключение прервано. "
                                            + e.toString();
                                } catch (IOException e) {
                                    // ошибка чтения/записи
                                    owner.errorMessage = "Ошибка при передаче. "
                                            + e.toString();
                                } finally {
                                    // close connections
                                    if (conn != null) {
                                        try {
                                            // The connection is closed after every attempt,
                                            // successful or not, and close errors are ignored.
                                            conn.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                            }
                            // reset id's
                            ids = new StringBuffer();
                        }
                    }

                    // сформировали список всех анонсов, загружаем их
                    String programError = owner.errorMessage;
                    // The announce phase runs even after a program error, using the ids gathered
                    // up to that point, as long as either announce type is enabled.
                    if (Settings.isFilmAnnounces() || Settings.isSerialAnnounces()) {
                        // Film announces (positive ids) are fetched before serial ones (negative
                        // ids), and the label lets a storage failure end both.
                        Vector vs[] = {announces, hints};
                        announceLoop: for (int m = 0; m < vs.length; m++) {
                            Vector v = vs[m];
                            Vector cv = new Vector();
                            StringBuffer aidList = new StringBuffer();
                            int progress = v.size();
                            int progressed = 0;
                            // Ids are taken from the front one at a time, and a request is sent
                            // once the group reaches getAnnounceGroupSize or the vector runs out.
                            // With a group size of 3 and seven ids, groups of 3, 3 and 1 are
                            // requested.
                            for (; v.size() > 0;) {
                                // добавляем Id пока длина собранных
                                // параметров
                                // не
                                // будет равна нужной
                                if (aidList.length() > 0) {
                                    aidList.append(',');
                                }
                                aidList.append(((Integer) v.elementAt(0))
                                        .intValue());
                                cv.addElement(v.elementAt(0));
                                v.removeElementAt(0);
                                if (cv.size() < Settings.getAnnounceGroupSize()
                                        && v.size() > 0) {
                                    // продолжаем собирать
                                    continue;
                                }
                                // список собран, начинаем передачу
                                if (cv.size() > 0) {
                                    for (int t = 1; t <= 3 && !cancelled; t++) {
                                        owner.errorMessage = null;
                                        try {
                                            // send request
                                            String req = "id=" + appId
                                                    + "&aid="
                                                    + aidList.toString()
                                                    + "&enc=cp1251";
                                            conn = (HttpConnection) Connector
                                                    .open("http://tvguide.example/get_announce.php");
                                            conn
                                                    .setRequestMethod(HttpConnection.POST);
                                            conn
                                                    .setRequestProperty(
                                                            "Content-Type",
                                                            "application/x-www-form-urlencoded");

                                            OutputStream out = conn
                                                    .openOutputStream();
                                            out.write(req.getBytes());
                                            out.close();

                                            // check response HTTP code
                                            int responseCode = conn
                                                    .getResponseCode();
                                            if (responseCode != HttpConnection.HTTP_OK) {
                                                throw new IOException(
                                                        "HTTP response code: "
                                                                + responseCode
                                                                + " "
                                                                + conn
                                                                        .getResponseMessage());
                                            }

                                            // in stream
                                            DataInputStream in;
                                            in = conn.openDataInputStream();
                                            int length = (int) conn
                                                    .getLength();

                                            // process
                                            int[] sizes = null;
                                            // A length of 0 or -1 skips processing and still ends
                                            // the attempt as a success.
                                            if (length > 0) {
                                                // актуальные идентификаторы
                                                // анонсов
                                                int[] aids = null;
                                                // For a group of more than one id, the response
                                                // lists the ids it carries, and that list, not the
                                                // request, decides what is stored. The count and ids
                                                // take 2 + 4 * count bytes, which is 14 for three
                                                // ids. A single-id request has no list in the
                                                // response and reuses the requested id.
                                                if (cv.size() > 1) {
                                                    // идентификаторы
                                                    // передаются в ответе
                                                    aids = new int[in
                                                            .readUnsignedShort()];
                                                    for (int k = 0; k < aids.length; k++) {
                                                        aids[k] = in.readInt();
                                                    }
                                                    length -= 2 + 4
                                                            * aids.length;
                                                } else {
                                                    aids = new int[] {((Integer) cv
                                                            .elementAt(0))
                                                            .intValue()};
                                                }
                                                // When isAnnouncesPacked is true, the remaining
                                                // bytes are stored as one record under all ids of
                                                // the group, without ByteCompressor.
                                                if (Settings.isAnnouncesPacked()) {
                                                    // uncompressed announce data
                                                    try {
                                                        // save bytes
                                                        byte[] an;
                                                        an = new byte[checkLength(length)];
                                                        in.readFully(an);
                                                        AnnounceStore
                                                                .saveRecord(aids, an);
                                                    } catch (RecordStoreFullException rse) {
                                                        owner.errorMessage = "Недостаточно места для сохранения анонсов. Удалите старые данные, выберите меньше каналов или отключите загрузку анонсов. "
                                                                + rse
                                                                        .toString();
                                                        break announceLoop;
                                                    } catch (RecordStoreException rse) {
                                                        owner.errorMessage = "Ошибка при сохранении анонсов. "
                                                                + rse
                                                                        .toString();
                                                        break announceLoop;
                                                    }
                                                } else {
                                                    // compressed anons data
                                                    // считываем
                                                    // размеры анонсов
                                                    if (aids.length > 1) {
                                                        // Sizes are sent only for groups of more than one
                                                        // id. For a single id, the whole decompressed buffer
                                                        // belongs to it, measured with available(), which
                                                        // for a ByteArrayInputStream is the count of unread
                                                        // bytes.
                                                        sizes = new int[aids.length];
                                                        for (int k = 0; k < sizes.length; k++) {
                                                            sizes[k] = in
                                                                    .readUnsignedShort();
                                                        }
                                                        length -= 2
                                                                * sizes.length;
                                                    }
                                                    // загружаем сжатое
                                                    byte[] d = new byte[checkLength(length)];
                                                    // After the optional size table, the rest of the
                                                    // body is the compressed block, whose length
                                                    // checkLength has already checked for a negative
                                                    // value.
                                                    in.readFully(d);
                                                    // распаковываем
                                                    d = ByteCompressor
                                                            .decompress(d);
                                                    // сохраняем результат
                                                    in.close();
                                                    in = new DataInputStream(
                                                            new ByteArrayInputStream(
                                                                    d));
                                                    // The decompressed buffer is cut into one record per
                                                    // id in list order, and empty pieces are not stored.
                                                    for (int k = 0; k < aids.length; k++) {
                                                        if (aids.length == 1) {
                                                            sizes = new int[] {in
                                                                    .available()};
                                                        }
                                                        byte[] da = new byte[sizes[k]];
                                                        in.readFully(da);
                                                        if (da.length > 0) {
                                                            try {
                                                                AnnounceStore
                                                                        .saveRecord(
                                                                                new int[] {aids[k]},
                                                                                da);
                                                            } catch (RecordStoreFullException rse) {
                                                                owner.errorMessage = "Недостаточно места для сохранения анонса. Удалите старые данные, выберите меньше каналов или отключите загрузку анонсов. "
                                                                        + rse
                                                                                .toString();
                                                                break announceLoop;
                                                            } catch (RecordStoreException rse) {
                                                                owner.errorMessage = "Ошибка при сохранении анонса. "
                                                                        + rse
                                                                                .toString();
                                                                break announceLoop;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // close stream
                                            in.close();
                                            break;
                                        } catch (SecurityException e) {
                                            owner.errorMessage = "Подключение запрещено. Проверьте разрешения программы. "
                                                    + e.toString();
                                            break;
                                        } catch (ConnectionNotFoundException e) {
                                            owner.errorMessage = "Ошибка при соединении. Проверьте настройки. "
                                                    + e.toString();
                                            break;
                                        } catch (InterruptedIOException e) {
                                            owner.errorMessage = "Подключение прервано. "
                                                    + e.toString();
                                        } catch (IOException e) {
                                            owner.errorMessage = "Ошибка при передаче. "
                                                    + e.toString();
                                        } finally {
                                            // close connections
                                            if (conn != null) {
                                                try {
                                                    conn.close();
                                                } catch (IOException e) {
                                                }
                                            }
                                        }
                                    }
                                }
                                // reset
                                cv = new Vector();
                                // The group is reset whether or not its request succeeded. Its ids
                                // were already removed from the vector, so a failed group is not
                                // retried later in this run. Announce progress then starts at 500
                                // and grows with each group, measured against the number of ids
                                // the vector held when its loop began.
                                aidList = new StringBuffer();
                                // прогресс
                                setProgress(500 + 500 * (progressed + 1)
                                        / progress);
                                progressed++;
                            }
                        }
                    }
                    // each announce attempt clears the message, so the program's error is kept
                    if (owner.errorMessage == null) {
                        owner.errorMessage = programError;
                    }
                    // The loaded flags are recorded only after an error-free, uncancelled run.
                    // Setting them to the current enabled state drops the 4 and 8 bits from ia in
                    // the next request for the types that are on.
                    if (owner.errorMessage == null && !cancelled) {
                        Settings.setFilmAnnouncesLoaded(Settings.isFilmAnnounces());
                        Settings.setSerialAnnouncesLoaded(Settings.isSerialAnnounces());
                        Settings.save();
                    }
                    // Runs whether or not the download failed or was cancelled. Rebuilding picks
                    // up any new pr stores as day entries and installs a fresh listener, and
                    // layoutContent is then called on the rebuilt menu.
                    ProgramMenu.reload(owner);
                    owner.layoutContent();
                }

                /**
                 * Only raises the flag; run notices it at its next check.
                 */
                public final void onCancel() {
                    cancelled = true;
                }

                /**
                 * The download signal plays on success and failure alike, and only an error
                 * produces a screen here. When a version notice or message was queued, the current
                 * screen is first stored in the display's submenu field. The error screen then
                 * takes savedScreen and its footer before restoreScreens is called.
                 */
                public final void onFinish() {
                    if (Settings.isDownloadSignal()) {
                        Click.midlet.display.startMusic();
                    }
                    // показываем ошибку
                    if (owner.errorMessage != null) {
                        // запоминаем текущий экран, он станет старым
                        if (owner.hasNewVersion || owner.hasPendingMessage) {
                            Click.midlet.display.submenu = (ScrollableScreen) Click.midlet.display.currentScreen;
                        }
                        // создаём ошибку
                        ProgramListScreen screen = new ProgramListScreen();
                        screen.setOverlayText("Ошибка");
                        SortedItemList list = new SortedItemList();
                        list.addSorted(new ProgramItem(-1, -1, null, 0,
                                owner.errorMessage, 0));
                        screen.setPrograms(list);

                        Click.midlet.display.savedScreen = screen;
                        FooterBar f = Click.midlet.getNextToMainMenuFooter();
                        Click.midlet.display.savedFooter = f;
                        Click.midlet.display.restoreScreens();
                    }
                }
            }
            // показываем диалог
            ProgressScreen.start("Загрузка", "Данные загружаются, подождите.",
                    "Отмена", new ChMenuDataTask());
        } else if (action == owner.deleteIndex) {
            // удаление
            Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
            // The eight deletion choices are fixed in this order and passed to DataDeleter
            // together with this instance. Unlike the other lists, this one is not stored in the
            // owner's submenu field.
            TimedTextItem[] items;
            items = new TimedTextItem[8];
            items[0] = new TimedTextItem("Временно распакованную программу");
            items[1] = new TimedTextItem("Программу до сегодня");
            items[2] = new TimedTextItem("Программу до начала недели");
            items[3] = new TimedTextItem("Всю программу");
            items[4] = new TimedTextItem("Старые анонсы");
            items[5] = new TimedTextItem("Анонсы сериалов");
            items[6] = new TimedTextItem("Анонсы фильмов");
            items[7] = new TimedTextItem("Все анонсы");
            Click.midlet.display.setScreen(new ListMenu("Период",
                    items, new DataDeleter(this)));
            Click.midlet.display.setFooter(Click.midlet
                    .getBackToMainMenuFooter());
        } else if (action == owner.memoryIndex) {

            // memory report
            Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
            // listRecordStores returns null when the MIDlet suite has no stores, hence the null
            // check below.
            String[] saved = RecordStore.listRecordStores();
            // sizes
            int channelSize = 0;
            int compressedSize = 0;
            int programSize = 0;
            int announceSize = 0;
            int settingsSize = 0;
            int available = 0;
            // summ
            if (saved != null) {
                for (int i = 0; i < saved.length; i++) {
                    try {
                        RecordStore store = RecordStore.openRecordStore(
                                saved[i], false);
                        // Stores are grouped by name: names starting with pr or sel count as
                        // program; cpr, ch and an, matched by exact name, count as compressed
                        // program, channels and announces; and any other name counts as settings.
                        // cpr does not start with pr, so it reaches its own check.
                        if (saved[i].startsWith("pr")
                                || saved[i].startsWith("sel")) {
                            programSize += store.getSize();
                        } else if (saved[i].equals("cpr")) {
                            compressedSize += store.getSize();
                        } else if (saved[i].equals("ch")) {
                            channelSize += store.getSize();
                        } else if (saved[i].equals("an")) {
                            announceSize += store.getSize();
                        } else {
                            // Free space is read from the first store that falls into the settings
                            // group; when there is none, the report shows 0.
                            if (available == 0) {
                                available = store.getSizeAvailable();
                            }
                            settingsSize += store.getSize();
                        }
                        // A store that fails to open is left out of every total.
                        store.closeRecordStore();
                    } catch (RecordStoreException rse) {
                    }
                }
            }
            // вывод результатов
            ProgramListScreen screen = new ProgramListScreen();
            // Each label and its byte count are separate items added one after another to the
            // SortedItemList.
            screen.setOverlayText("Память");
            SortedItemList list = new SortedItemList();
            list.addSorted(new ProgramItem(-1, -1, null, 0,
                    "Занято списком каналов:", 0));
            list.addSorted(new ProgramItem(-1, -1, null, 0, String
                    .valueOf(channelSize)
                    + " байт", 0));
            list.addSorted(new ProgramItem(-1, -1, null, 0,
                    "Занято программой (в том числе временно распакованной):",
                    0));
            list.addSorted(new ProgramItem(-1, -1, null, 0, String
                    .valueOf(programSize)
                    + " байт", 0));
            list.addSorted(new ProgramItem(-1, -1, null, 0,
                    "Занято сжатой программой:", 0));
            list.addSorted(new ProgramItem(-1, -1, null, 0, String
                    .valueOf(compressedSize)
                    + " байт", 0));
            list.addSorted(new ProgramItem(-1, -1, null, 0,
                    "Занято анонсами:", 0));
            list.addSorted(new ProgramItem(-1, -1, null, 0, String
                    .valueOf(announceSize)
                    + " байт", 0));
            list.addSorted(new ProgramItem(-1, -1, null, 0,
                    "Занято настройками:", 0));
            list.addSorted(new ProgramItem(-1, -1, null, 0, String
                    .valueOf(settingsSize)
                    + " байт", 0));
            list.addSorted(new ProgramItem(-1, -1, null, 0, "Свободно:", 0));
            list.addSorted(new ProgramItem(-1, -1, null, 0, String
                    .valueOf(available)
                    + " байт", 0));
            screen.setPrograms(list);
            Click.midlet.display.setScreen(screen);
            Click.midlet.display.setFooter(Click.midlet
                    .getBackToMainMenuFooter());

        } else if (action == owner.helpIndex) {
            // помощь
            Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
            ProgramListScreen screen = new ProgramListScreen();
            screen.setOverlayText("Помощь");
            // text
            SortedItemList list = new SortedItemList();
            String appId = null;
            try {
                // On failure, the error text takes the place of the id in the help text.
                appId = Settings.readAppId();
            } catch (IOException e) {
                appId = "Ошибка при считывании идентификатора программы. "
                        + e.toString();
            }
            // One item holds the whole help text: the MIDlet name and version from the application
            // properties, a fixed line, the text StringDecoder.getString returns for help_text,
            // and the app id.
            list.addSorted(new ProgramItem(-1,
                    -1,
                    null,
                    0,
                    Click.midlet.getAppProperty("MIDlet-Name") + " версия "
                            + Click.midlet
                                    .getAppProperty("MIDlet-Version")
                            + " beta\nCopyright © 2006 Jane Doe\nhttp://tvguide.example/\n\n"
                            + StringDecoder.getString("help_text")
                            + "\n\nИдентификатор программы: " + appId, 0));
            screen.setPrograms(list);
            Click.midlet.display.setScreen(screen);
            Click.midlet.display.setFooter(Click.midlet
                    .getBackToMainMenuFooter());
        }
    }

    /**
     * Static accessor for the private owner field.
     */
    public static ProgramMenu getOwner(ChannelMenuState channelMenuState) {
        return channelMenuState.owner;
    }

    /**
     * Guards lengths derived from response fields: any negative value becomes an IOException, so
     * no array is allocated with it, while 0 and positive values pass unchanged.
     */
    private static int checkLength(final int n) throws IOException {
        if (n < 0) {
            throw new IOException("Invalid data length: " + n);
        }
        return n;
    }
}
