/*
 * Keeps the application's user settings in static fields, loads them lazily from record 1 of the
 * RMS store "st" and writes them back as one fixed-order binary record. Each getter and setter of
 * a stored field first calls load() when nothing is loaded yet. load() fills the fields from the
 * record, gives defaults to any field the record lacks and then saves, so after the first access
 * the fields always hold values. Setters change only memory, so the new values reach RMS only when
 * save() is called. The class also holds shared helpers: a retrying record reader, a string
 * decoder that mixes a cp1251 byte table with 16-bit escapes, reading of the "/id" resource,
 * probes for optional APIs, and fixed palette colours and key codes.
 */
package unnamed;

import com.jalrino.click.Click;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Settings
{
    /**
     * getDayNames returns this very array rather than a copy, so a caller that writes into it
     * changes the names seen by every other caller.
     */
    private static final String[] dayNames = new String[] {"Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};

    /**
     * Byte-to-char table for readString: a byte b in 0x80..0xFF becomes cp1251Chars[b - 0x80], so
     * the decoded string must hold at least 128 characters.
     */
    public static final char[] cp1251Chars = Encodings.decode("cp1251").toCharArray();

    /** Если true, то настройки уже загружены из RMS или заданы по умолчанию. */
    private static boolean loaded = false;

    /**
     * Set to true by readAppId when "/id" has at least one character after its first newline;
     * nothing in this class sets it back to false.
     */
    public static boolean hasExtraLine = false;
    /** Остаток файла "/id" после первой строки, если он есть. */
    public static String extraLine;

    /** Количество минут, на которое локальное время отличается от UTC. */
    private static int utcOffset;

    /** Размер шрифта (см. Font), бит 1 означает жирный шрифт. */
    private static int fontSize;

    /**
     * Each field from here to versionCheck is one field of the stored record, written by save()
     * and read by load() in the same fixed order; the switch in load() gives each its default.
     */
    private static boolean filmAnnounces;

    private static boolean serialAnnounces;

    private static int cleanupMode;

    private static boolean pageScrolling;

    /**
     * Stored as a full 4-byte int; it defaults to -1 when the record lacks it.
     */
    private static int channelListTimestamp;

    private static boolean timeInHeader;

    private static boolean headerHidden;

    private static boolean announcesPacked;
    private static boolean programPacked;

    /**
     * programGroupSize and announceGroupSize are stored as unsigned 16-bit values and default to
     * 20 and 100.
     */
    private static int programGroupSize;
    private static int announceGroupSize;
    private static boolean filmAnnouncesLoaded;
    private static boolean serialAnnouncesLoaded;
    /**
     * dayStartMinute and shift are stored as signed 16-bit values and default to 180 and 0.
     */
    private static int dayStartMinute;
    private static boolean downloadSignal;
    private static int shift;
    private static boolean versionCheck;

    /**
     * Cached results of the optional API probes: the Checked flag records that Class.forName was
     * tried and the Available flag its outcome, so later calls reuse the first result.
     */
    private static boolean mediaChecked = false;
    private static boolean mediaAvailable = false;
    private static boolean gameCanvasChecked = false;
    private static boolean gameCanvasAvailable = false;

    /**
     * Fills every setting field from record 1 of store "st" in the order save() writes them,
     * counting in readField each field read in full. The store is opened without creating it, so a
     * missing store raises a RecordStoreException, leaves readField at 0 and leads to all
     * defaults. A shorter record makes a read throw EOFException at the first missing field, and
     * readField then tells the finally block where the defaults start.
     */
    private static synchronized void load()
    {
        RecordStore store = null;
        int readField = 0;
        try
        {
            store = RecordStore.openRecordStore("st", false);
            // A store that exists but has no records reads nothing and so takes all defaults.
            if (store.getNumRecords() > 0)
            {
                // Если есть записанная запись с настройками, то считываем её.
                ByteArrayInputStream bais = new ByteArrayInputStream(readRecord(store, 1));
                DataInputStream dis;
                dis = new DataInputStream(bais);

                // readShort sign-extends, so a negative offset comes back negative; a stored -180
                // gives -180 minutes.
                utcOffset = dis.readShort();

                // значение Short.MAX_VALUE означает часовой пояс устройства по умолчанию
                if (utcOffset == Short.MAX_VALUE)
                {
                    // getRawOffset is in milliseconds, and dividing by 60000 gives minutes:
                    // 10800000 ms becomes 180.
                    utcOffset = TimeZone.getDefault().getRawOffset() / 60000;
                }
                readField++;
                // read() returns the next byte as 0..255, which matches the writeByte in save().
                fontSize = dis.read();
                readField++;
                filmAnnounces = dis.readBoolean();
                readField++;
                serialAnnounces = dis.readBoolean();
                readField++;
                cleanupMode = dis.read();
                readField++;
                pageScrolling = dis.readBoolean();
                readField++;
                timeInHeader = dis.readBoolean();
                readField++;
                headerHidden = dis.readBoolean();
                readField++;
                channelListTimestamp = dis.readInt();
                readField++;
                announcesPacked = dis.readBoolean();
                readField++;
                programPacked = dis.readBoolean();
                readField++;
                programGroupSize = dis.readUnsignedShort();
                readField++;
                announceGroupSize = dis.readUnsignedShort();
                readField++;
                filmAnnouncesLoaded = dis.readBoolean();
                readField++;
                serialAnnouncesLoaded = dis.readBoolean();
                readField++;
                dayStartMinute = dis.readShort();
                readField++;
                downloadSignal = dis.readBoolean();
                readField++;
                shift = dis.readShort();
                readField++;
                versionCheck = dis.readBoolean();
                readField++;
                // Set only after the last field is read, so any exception above leaves loaded
                // false and sends control to the default-filling switch.
                loaded = true;
            }
        }
        catch (RecordStoreException rse)
        {
        }
        catch (IOException ioe)
        {
        }
        finally
        {
            // Closing here balances this open; save() later opens and closes its own handle to the
            // same store.
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (RecordStoreException rse)
                {
                }
            }
            // если не удалось считать настройки, то задаём несчитанным значения по умолчанию и записываем
            if (!loaded)
            {
                // The cases deliberately fall through, so starting at case readField resets that
                // field and every later one. For example, an older record that ends after
                // channelListTimestamp (readField 9) keeps its first nine values and takes defaults
                // from announcesPacked onward. Case 0 also covers a missing or empty store.
                switch (readField)
                {
                case 0:
                    utcOffset = TimeZone.getDefault().getRawOffset() / 60000;
                case 1:
                    fontSize = Font.SIZE_MEDIUM;
                case 2:
                    filmAnnounces = false;
                case 3:
                    serialAnnounces = false;
                case 4:
                    cleanupMode = 0;
                case 5:
                    pageScrolling = true;
                case 6:
                    timeInHeader = true;
                case 7:
                    headerHidden = false;
                case 8:
                    channelListTimestamp = -1;
                case 9:
                    announcesPacked = true;
                case 10:
                    programPacked = true;
                case 11:
                    programGroupSize = 20;
                case 12:
                    announceGroupSize = 100;
                case 13:
                    filmAnnouncesLoaded = false;
                case 14:
                    serialAnnouncesLoaded = false;
                case 15:
                    dayStartMinute = 180;
                case 16:
                    downloadSignal = false;
                case 17:
                    shift = 0;
                case 18:
                    versionCheck = true;
                }
                // loaded must be true before save(), because save() calls load() whenever loaded
                // is false and would otherwise recurse.
                loaded = true;
                // Rewrites the record at once, so a record that lacked fields is replaced by one
                // in the current full layout.
                save();
            }
        }
    }

    /**
     * Записывает настройки из памяти в RMS.
     */
    public static void save()
    {
        // Loading first keeps unread fields from being written out as the JVM's zero defaults; on
        // the path from load() loaded is already true, so no loop arises.
        if (!loaded)
        {
            load();
        }
        int tmpUtcOffset = utcOffset;
        // An offset equal to the device's current raw offset is stored as the Short.MAX_VALUE
        // marker, which load() turns back into whatever the device offset is at that time. With a
        // device offset of 180 minutes, a utcOffset of 180 is stored as 32767, while 240 is stored
        // as 240.
        if (tmpUtcOffset == (TimeZone.getDefault().getRawOffset() / 60000))
        {
            tmpUtcOffset = Short.MAX_VALUE;
        }
        try
        {
            // Locks DayCache and Settings by name before writing, so the write is serialised with
            // other code that synchronizes on those classes.
            synchronized (Class.forName("unnamed.DayCache"))
            {
                // The Settings class object is also the monitor of this class's static
                // synchronized methods, so no getter or setter runs while the record is being
                // written.
                synchronized (Class.forName("unnamed.Settings"))
                {
                    RecordStore store;
                    // Opened with create set to true, so the first save creates the store.
                    store = RecordStore.openRecordStore("st", true);
                    try
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos;
                        dos = new DataOutputStream(baos);
                        // Field order and widths must match load() exactly; a new field has to be
                        // appended both here and in load(), with a matching case after 18 in the
                        // load switch.
                        dos.writeShort(tmpUtcOffset);
                        // writeByte keeps only the low 8 bits, so fontSize and cleanupMode must
                        // stay within 0..255 to read back unchanged.
                        dos.writeByte(fontSize);
                        dos.writeBoolean(filmAnnounces);
                        dos.writeBoolean(serialAnnounces);
                        dos.writeByte(cleanupMode);
                        dos.writeBoolean(pageScrolling);
                        dos.writeBoolean(timeInHeader);
                        dos.writeBoolean(headerHidden);
                        dos.writeInt(channelListTimestamp);
                        dos.writeBoolean(announcesPacked);
                        dos.writeBoolean(programPacked);
                        // programGroupSize and announceGroupSize are read back unsigned, so they must
                        // stay within 0..65535. dayStartMinute and shift are read back signed and must
                        // stay within -32768..32767.
                        dos.writeShort(programGroupSize);
                        dos.writeShort(announceGroupSize);
                        dos.writeBoolean(filmAnnouncesLoaded);
                        dos.writeBoolean(serialAnnouncesLoaded);
                        dos.writeShort(dayStartMinute);
                        dos.writeBoolean(downloadSignal);
                        dos.writeShort(shift);
                        dos.writeBoolean(versionCheck);
                        // The whole record goes into record 1, the one load() reads.
                        DayCache.writeRecordSafe(store, 1, baos.toByteArray(), 0, baos.size());
                    }
                    finally
                    {
                        // Closed in finally so a failed write still releases the handle.
                        // Exceptions from writing and closing are swallowed below, which leaves
                        // the in-memory values as they are and gives the caller no sign of
                        // failure.
                        store.closeRecordStore();
                    }
                }
            }
        }
        catch (ClassNotFoundException cnfe)
        {
        }
        catch (RecordStoreException rse)
        {
        }
        catch (IOException ioe)
        {
        }
    }

    /**
     * Each accessor loads on first use, so whichever accessor runs first may wait on RMS I/O while
     * it holds the class lock.
     */
    public static synchronized int getUtcOffset()
    {
        if (!loaded)
        {
            load();
        }
        return utcOffset;
    }

    /**
     * Like every setter here, this changes only memory; the value is persisted by the next save().
     */
    public static synchronized void setUtcOffset(int utcOffset)
    {
        if (!loaded)
        {
            load();
        }
        Settings.utcOffset = utcOffset;
    }

    /**
     * Gives the same font as getFont: proportional, plain unless the stored bold bit is set.
     */
    public static synchronized Font getDefaultFont()
    {
        return getFont();
    }

    /**
     * Always bold, because STYLE_BOLD is requested and the stored bold bit can only force bold;
     * the size is the stored one without that bit.
     */
    public static synchronized Font getBoldFont()
    {
        return getFontWithStyle(Font.STYLE_BOLD);
    }

    /**
     * Gives the same font as getBoldFont.
     */
    public static synchronized Font getHeadingFont()
    {
        return getFontWithStyle(Font.STYLE_BOLD);
    }

    /**
     * fontSize holds the size with the bold bit; the bit is split off to get style and size for
     * Font.getFont.
     */
    public static synchronized Font getFont()
    {
        if (!loaded)
        {
            load();
        }
        int fontStyle = Font.STYLE_PLAIN;
        // Only the local copy is masked, not the field. With MIDP's SIZE_SMALL = 8, SIZE_MEDIUM =
        // 0 and STYLE_BOLD = 1, a stored 9 gives a bold small font and a stored 0 gives a plain
        // medium one.
        int fontSize = getFontSize();
        if ((fontSize & Font.STYLE_BOLD) > 0)
        {
            fontStyle = Font.STYLE_BOLD;
            fontSize &= (~Font.STYLE_BOLD);
        }
        return Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize);
    }

    /**
     * If the bold bit is set in fontSize, it overrides the requested style. Otherwise fontStyle is
     * passed through unchanged.
     */
    public static synchronized Font getFontWithStyle(int fontStyle)
    {
        if (!loaded)
        {
            load();
        }
        int fontSize = getFontSize();
        if ((fontSize & Font.STYLE_BOLD) > 0)
        {
            fontStyle = Font.STYLE_BOLD;
            fontSize &= (~Font.STYLE_BOLD);
        }
        return Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize);
    }

    /**
     * getFont reads this value as a Font.SIZE_* constant with Font.STYLE_BOLD as an optional flag,
     * so it has to be built that way.
     */
    public static synchronized void setFontSize(int fontSize)
    {
        if (!loaded)
        {
            load();
        }
        Settings.fontSize = fontSize;
    }

    public static synchronized int getFontSize()
    {
        if (!loaded)
        {
            load();
        }
        return fontSize;
    }

    public static synchronized boolean isFilmAnnounces()
    {
        if (!loaded)
        {
            load();
        }
        return filmAnnounces;
    }

    public static synchronized void setFilmAnnounces(boolean filmAnnounces)
    {
        if (!loaded)
        {
            load();
        }
        Settings.filmAnnounces = filmAnnounces;
    }

    public static synchronized boolean isSerialAnnounces()
    {
        if (!loaded)
        {
            load();
        }
        return serialAnnounces;
    }

    public static synchronized void setSerialAnnounces(boolean serialAnnounces)
    {
        if (!loaded)
        {
            load();
        }
        Settings.serialAnnounces = serialAnnounces;
    }

    public static synchronized int getCleanupMode()
    {
        if (!loaded)
        {
            load();
        }
        return cleanupMode;
    }

    public static synchronized void setCleanupMode(int cleanupMode)
    {
        if (!loaded)
        {
            load();
        }
        Settings.cleanupMode = cleanupMode;
    }

    public static synchronized boolean isPageScrolling()
    {
        if (!loaded)
        {
            load();
        }
        return pageScrolling;
    }

    public static synchronized void setPageScrolling(boolean pageScrolling)
    {
        if (!loaded)
        {
            load();
        }
        Settings.pageScrolling = pageScrolling;
    }

    public static synchronized int getChannelListTimestamp()
    {
        if (!loaded)
        {
            load();
        }
        return channelListTimestamp;
    }

    public static synchronized void setChannelListTimestamp(int channelListTimestamp)
    {
        if (!loaded)
        {
            load();
        }
        Settings.channelListTimestamp = channelListTimestamp;
    }

    public static synchronized boolean isTimeInHeader()
    {
        if (!loaded)
        {
            load();
        }
        return timeInHeader;
    }

    public static synchronized void setTimeInHeader(boolean timeInHeader)
    {
        if (!loaded)
        {
            load();
        }
        Settings.timeInHeader = timeInHeader;
    }

    public static synchronized boolean isHeaderHidden()
    {
        if (!loaded)
        {
            load();
        }
        return headerHidden;
    }

    public static synchronized void setHeaderHidden(boolean headerHidden)
    {
        if (!loaded)
        {
            load();
        }
        Settings.headerHidden = headerHidden;
    }

    public static synchronized int getProgramGroupSize()
    {
        if (!loaded)
        {
            load();
        }
        return programGroupSize;
    }

    public static synchronized void setProgramGroupSize(int programGroupSize)
    {
        if (!loaded)
        {
            load();
        }
        Settings.programGroupSize = programGroupSize;
    }

    public static synchronized boolean isAnnouncesPacked()
    {
        if (!loaded)
        {
            load();
        }
        return announcesPacked;
    }

    public static synchronized void setAnnouncesPacked(boolean announcesPacked)
    {
        if (!loaded)
        {
            load();
        }
        Settings.announcesPacked = announcesPacked;
    }

    public static synchronized int getAnnounceGroupSize()
    {
        if (!loaded)
        {
            load();
        }
        return announceGroupSize;
    }

    public static synchronized void setAnnounceGroupSize(int announceGroupSize)
    {
        if (!loaded)
        {
            load();
        }
        Settings.announceGroupSize = announceGroupSize;
    }

    public static synchronized boolean isProgramPacked()
    {
        if (!loaded)
        {
            load();
        }
        return programPacked;
    }

    public static synchronized void setProgramPacked(boolean programPacked)
    {
        if (!loaded)
        {
            load();
        }
        Settings.programPacked = programPacked;
    }

    public static synchronized int getDayStartMinute()
    {
        if (!loaded)
        {
            load();
        }
        return dayStartMinute;
    }

    public static synchronized void setDayStartMinute(int dayStartMinute)
    {
        if (!loaded)
        {
            load();
        }
        Settings.dayStartMinute = dayStartMinute;
    }

    public static synchronized boolean isFilmAnnouncesLoaded()
    {
        if (!loaded)
        {
            load();
        }
        return filmAnnouncesLoaded;
    }

    public static synchronized void setFilmAnnouncesLoaded(boolean filmAnnouncesLoaded)
    {
        if (!loaded)
        {
            load();
        }
        Settings.filmAnnouncesLoaded = filmAnnouncesLoaded;
    }

    public static synchronized int getShift()
    {
        if (!loaded)
        {
            load();
        }
        return shift;
    }

    public static synchronized void setShift(int shift)
    {
        if (!loaded)
        {
            load();
        }
        Settings.shift = shift;
    }

    public static synchronized boolean isSerialAnnouncesLoaded()
    {
        if (!loaded)
        {
            load();
        }
        return serialAnnouncesLoaded;
    }

    public static synchronized void setSerialAnnouncesLoaded(boolean serialAnnouncesLoaded)
    {
        if (!loaded)
        {
            load();
        }
        Settings.serialAnnouncesLoaded = serialAnnouncesLoaded;
    }

    public static synchronized boolean isDownloadSignal()
    {
        if (!loaded)
        {
            load();
        }
        return downloadSignal;
    }

    public static synchronized void setDownloadSignal(boolean downloadSignal)
    {
        if (!loaded)
        {
            load();
        }
        Settings.downloadSignal = downloadSignal;
    }

    public static synchronized boolean isVersionCheck()
    {
        if (!loaded)
        {
            load();
        }
        return versionCheck;
    }

    public static synchronized void setVersionCheck(boolean versionCheck)
    {
        if (!loaded)
        {
            load();
        }
        Settings.versionCheck = versionCheck;
    }

    /**
     * The palette colours are fixed 0xRRGGBB values that are returned without loading; they are
     * not part of the stored record and have no setters.
     */
    public static int getPaletteColor1()
    {
        return 0xBFFFBF;
    }

    public static int getPaletteColor2()
    {
        return 0x000000;
    }

    public static int getPaletteColor3()
    {
        return 0xFFFFFF;
    }

    public static int getPaletteColor4()
    {
        return 0x000000;
    }

    public static int getPaletteColor5()
    {
        return 0xBFFFBF;
    }

    public static int getPaletteColor6()
    {
        return 0x000000;
    }

    public static int getPaletteColor7()
    {
        return 0xEEEEEE;
    }

    public static int getPaletteColor8()
    {
        return 0xFFFFFF;
    }

    public static int getPaletteColor9()
    {
        return 0x00FF00;
    }

    public static int getPaletteColor10()
    {
        return 0x0000FF;
    }

    public static int getPaletteColor11()
    {
        return 0x000000;
    }

    public static int getPaletteColor12()
    {
        return 0x000000;
    }

    public static int getPaletteColor13()
    {
        return 0x000000;
    }

    public static int getPaletteColor14()
    {
        return 0xFFFFFF;
    }

    public static int getPaletteColor15()
    {
        return 0x000000;
    }

    public static int getPaletteColor16()
    {
        return 0x00FF00;
    }

    public static int getPaletteColor17()
    {
        return 0xFFFFFF;
    }

    public static int getPaletteColor18()
    {
        return 0x00FF00;
    }

    public static int getPaletteColor19()
    {
        return 0xFF0000;
    }

    public static int getPaletteColor20()
    {
        return 0x0000FF;
    }

    public static int getPaletteColor21()
    {
        return 0xFF0000;
    }

    public static int getPaletteColor22()
    {
        return 0x0000FF;
    }

    public static int getPaletteColor23()
    {
        return 0xFF0000;
    }

    public static int getPaletteColor24()
    {
        return 0x000000;
    }

    public static int getPaletteColor25()
    {
        return 0xFFFFFF;
    }

    public static int getPaletteColor26()
    {
        return 0xFFFFFF;
    }

    public static int getPaletteColor27()
    {
        return 0x0000FF;
    }

    public static int getPaletteColor28()
    {
        return 0x0000FF;
    }

    public static int getPaletteColor29()
    {
        return 0xFF0000;
    }

    public static int getPaletteColor30()
    {
        return 0x000000;
    }

    public static int getPaletteColor31()
    {
        return 0x00FF00;
    }

    public static int getPaletteColor32()
    {
        return 0xFFFFFF;
    }

    public static int getPaletteColor33()
    {
        return 0x000000;
    }

    public static int getPaletteColor34()
    {
        return 0x00FF00;
    }

    public static int getPaletteColor35()
    {
        return 0xFFFFFF;
    }

    public static int getPaletteColor36()
    {
        return 0x000000;
    }

    public static int getPaletteColor37()
    {
        return 0x00FF00;
    }

    public static int getPaletteColor38()
    {
        return 0xFFFFFF;
    }

    public static int getPaletteColor39()
    {
        return 0xFF0000;
    }

    public static int getPaletteColor40()
    {
        return 0x000000;
    }

    /**
     * Fixed key codes, not read from the stored settings.
     */
    public static synchronized int getLeftSoftKeyCode()
    {
        return -6;
    }

    public static synchronized int getRightSoftKeyCode()
    {
        return -7;
    }

    /**
     * Начало недели - воскресенье.
     */
    public static String[] getDayNames()
    {
        return dayNames;
    }

    /**
     * Reads the whole "/id" resource through the midlet's class with the platform default
     * encoding, returns the text before the first '\n' and keeps the rest in extraLine. "abc\nxyz"
     * returns "abc" and sets extraLine to "xyz". "abc\n" returns "abc" and leaves extraLine
     * unchanged. A file that is empty or starts with '\n' throws IOException, because the id would
     * be empty.
     */
    public static synchronized String readAppId() throws IOException
    {
        InputStream inputStream = null;
        inputStream = Click.midlet.getClass().getResourceAsStream("/id");
        if (inputStream == null)
        {
            throw new IOException("Файл не найден.");
        }

        Reader reader = new InputStreamReader(inputStream);
        StringBuffer buffer = new StringBuffer();
        char[] block = new char[32];
        int count = 0;
        // Reads 32 characters at a time until read returns -1 at the end of the stream.
        do
        {
            count = reader.read(block);
            if (count > 0)
            {
                buffer.append(block, 0, count);
            }
        }
        while (count > 0);
        reader.close();
        String fullString = buffer.toString();
        int index = fullString.indexOf('\n');
        if (index < 0)
        {
            index = fullString.length();
        }
        if (index > 0)
        {
            String appId = fullString.substring(0, index);
            // Needs at least one character after the newline; with no newline, index equals the
            // length and the difference is 0.
            if ((fullString.length() - index) > 1)
            {
                Settings.extraLine = fullString.substring(index + 1, fullString.length());
                Settings.hasExtraLine = true;
            }
            return appId;
        }
        else
        {
            throw new IOException("Пустой файл.");
        }
    }

    /**
     * Decodes a string in one of two encodings, chosen by its first byte. A first byte of 255
     * starts the compact form: an unsigned 16-bit byte count, then bytes where 0x01..0x7F are
     * taken as characters, 0x80..0xFF are mapped through cp1251Chars, and 0 is followed by a
     * 16-bit char. Any other first byte is pushed back and the string is read as modified UTF-8
     * with readUTF.
     */
    public static String readString(DataInputStream dis) throws IOException
    {
        String tmp;
        // Locking the stream keeps the marker byte and the body together for callers that also
        // lock on the same stream.
        synchronized (dis)
        {
            tmp = null;
            // mark/reset requires the underlying stream to support marks, as ByteArrayInputStream
            // does; a limit of 1 is enough because only the one marker byte is ever undone.
            dis.mark(1);
            int test = dis.readUnsignedByte();
            if (test == 255)
            {
                int size = dis.readUnsignedShort();
                StringBuffer buf = new StringBuffer();
                while ((size--) > 0)
                {
                    char c = (char) dis.readUnsignedByte();
                    if (c == 0)
                    {
                        // The escape uses three bytes of the count: one from the loop test and two
                        // here. For FF 00 04 41 00 04 10 the size is 4; 'A' leaves 3, the 0 leaves
                        // 2, minus 2 gives 0, and char 0x0410 ends the string at two characters.
                        size -= 2;
                        c = (char) dis.readUnsignedShort();
                    }
                    else if (c >= 0x80)
                    {
                        c = cp1251Chars[c - 0x80];
                    }
                    buf.append(c);
                }
                tmp = buf.toString();
            }
            else
            {
                dis.reset();
                tmp = dis.readUTF();
            }
        }
        return tmp;
    }

    /**
     * Закрывает все открытые экземпляры RecordStore с указанным именем.
     */
    public static void closeRecordStore(String recordStoreName) throws RecordStoreException
    {
        // Opening adds one more open reference, then closeRecordStore is repeated until the store
        // reports it is not open, which also closes any other handles this MIDlet holds for the
        // same name. With create set to false, a store that does not exist makes openRecordStore
        // throw RecordStoreNotFoundException.
        RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
        try
        {
            while (true)
            {
                rs.closeRecordStore();
            }
        }
        catch (RecordStoreNotOpenException ignore)
        {
        }
    }

    /**
     * Probes for the class by name; a missing class is caught as ClassNotFoundException and gives
     * false. The outcome is kept in the two static flags.
     */
    public static boolean isMediaApiAvailable()
    {
        if (!mediaChecked)
        {
            try
            {
                Class.forName("javax.microedition.media.Manager");
                mediaAvailable = true;
            }
            catch (ClassNotFoundException e)
            {
            }
            mediaChecked = true;
        }
        return mediaAvailable;
    }

    /**
     * Same probe and caching as isMediaApiAvailable, applied to GameCanvas.
     */
    public static boolean isGameCanvasAvailable()
    {
        if (!gameCanvasChecked)
        {
            try
            {
                Class.forName("javax.microedition.lcdui.game.GameCanvas");
                gameCanvasAvailable = true;
            }
            catch (ClassNotFoundException e)
            {
            }
            gameCanvasChecked = true;
        }
        return gameCanvasAvailable;
    }

    /**
     * Читает запись, повторяя попытку до трёх раз при общей ошибке RMS.
     */
    public static byte[] readRecord(RecordStore rs, int recordId) throws RecordStoreException
    {
        byte[] result = null;
        // Synchronizing on the store serialises readers that use this helper on the same
        // RecordStore object.
        synchronized (rs)
        {
            result = null;
            RecordStoreException t = null;
            // The loop runs at most three times, and a success sets i to 0 to stop it. Full,
            // not-found and not-open errors are rethrown at once, while any other
            // RecordStoreException is kept in t and retried. t is cleared at the start of each
            // attempt, so a success after a failed attempt returns the record; after three
            // failures the last error is thrown.
            for (int i = 3; (i--) > 0;)
            {
                try
                {
                    t = null;
                    result = rs.getRecord(recordId);
                    i = 0;
                }
                catch (RecordStoreFullException ex)
                {
                    t = ex;
                    throw t;
                }
                catch (RecordStoreNotFoundException ex)
                {
                    t = ex;
                    throw t;
                }
                catch (RecordStoreNotOpenException ex)
                {
                    t = ex;
                    throw t;
                }
                catch (RecordStoreException ex)
                {
                    t = ex;
                }
            }
            if (t != null)
            {
                throw t;
            }
        }
        return result;
    }
}
