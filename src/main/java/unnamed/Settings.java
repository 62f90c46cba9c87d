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

/**
 * Holds the application settings as static fields and persists them as record 1 of the "st" record
 * store; every accessor loads them lazily on first use.
 */
public final class Settings
{
    private static final String[] dayNames = new String[] {"Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};

    /**
     * Looked up by readString for bytes 0x80..0xFF, so it must hold at least 128 characters in
     * byte order.
     */
    public static final char[] cp1251Chars = Encodings.decode("cp1251").toCharArray();

    /** Если true, то настройки уже загружены из RMS или заданы по умолчанию. */
    private static boolean loaded = false;

    public static boolean hasExtraLine = false;
    /** Остаток файла "/id" после первой строки, если он есть. */
    public static String extraLine;

    /** Количество минут, на которое локальное время отличается от UTC. */
    private static int utcOffset;

    /** Размер шрифта (см. Font), бит 1 означает жирный шрифт. */
    private static int mode;

    private static boolean vibrationEnabled;

    private static boolean hintsEnabled;

    private static int layout;

    private static boolean wrapText;

    private static int lastId;

    private static boolean autoRotate;

    private static boolean soundOn;

    private static boolean inverted;
    private static boolean fullscreen;

    private static int margin;
    private static int scale;
    private static boolean smoothing;
    private static boolean compact;
    private static int angle;
    private static boolean loop;
    private static int shift;
    private static boolean legacyMode;

    private static boolean mediaChecked = false;
    private static boolean mediaAvailable = false;
    private static boolean gameCanvasChecked = false;
    private static boolean gameCanvasAvailable = false;

    /**
     * Reads record 1 field by field in the fixed order that save writes. readField counts the
     * fields read successfully, so after a short or failed read the finally block fills in
     * defaults for the rest and rewrites the record.
     */
    private static synchronized void load()
    {
        RecordStore store = null;
        int readField = 0;
        try
        {
            store = RecordStore.openRecordStore("st", false);
            if (store.getNumRecords() > 0)
            {
                // Если есть записанная запись с настройками, то считываем её.
                ByteArrayInputStream bais = new ByteArrayInputStream(readRecord(store, 1));
                DataInputStream dis;
                dis = new DataInputStream(bais);

                // A stored value of Short.MAX_VALUE means no explicit offset was saved, and the
                // device's raw offset is used instead.
                utcOffset = dis.readShort();

                // значение Short.MAX_VALUE означает часовой пояс устройства по умолчанию
                if (utcOffset == Short.MAX_VALUE)
                {
                    // Raw offset in milliseconds divided by 60000 gives minutes, for example
                    // 10800000 / 60000 = 180 for UTC+3.
                    utcOffset = TimeZone.getDefault().getRawOffset() / 60000;
                }
                readField++;
                mode = dis.read();
                readField++;
                vibrationEnabled = dis.readBoolean();
                readField++;
                hintsEnabled = dis.readBoolean();
                readField++;
                layout = dis.read();
                readField++;
                wrapText = dis.readBoolean();
                readField++;
                autoRotate = dis.readBoolean();
                readField++;
                soundOn = dis.readBoolean();
                readField++;
                lastId = dis.readInt();
                readField++;
                inverted = dis.readBoolean();
                readField++;
                fullscreen = dis.readBoolean();
                readField++;
                margin = dis.readUnsignedShort();
                readField++;
                scale = dis.readUnsignedShort();
                readField++;
                smoothing = dis.readBoolean();
                readField++;
                compact = dis.readBoolean();
                readField++;
                angle = dis.readShort();
                readField++;
                loop = dis.readBoolean();
                readField++;
                shift = dis.readShort();
                readField++;
                legacyMode = dis.readBoolean();
                readField++;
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
                // field and every later one. For example, an older record that ends after lastId
                // (readField 9) keeps its first nine values and takes defaults from inverted
                // onward. Case 0 also covers a missing or empty store.
                switch (readField)
                {
                case 0:
                    utcOffset = TimeZone.getDefault().getRawOffset() / 60000;
                case 1:
                    mode = Font.STYLE_PLAIN;
                case 2:
                    vibrationEnabled = false;
                case 3:
                    hintsEnabled = false;
                case 4:
                    layout = 0;
                case 5:
                    wrapText = true;
                case 6:
                    autoRotate = true;
                case 7:
                    soundOn = false;
                case 8:
                    lastId = -1;
                case 9:
                    inverted = true;
                case 10:
                    fullscreen = true;
                case 11:
                    margin = 20;
                case 12:
                    scale = 100;
                case 13:
                    smoothing = false;
                case 14:
                    compact = false;
                case 15:
                    angle = 180;
                case 16:
                    loop = false;
                case 17:
                    shift = 0;
                case 18:
                    legacyMode = true;
                }
                // Set before save because save calls load whenever loaded is false, which would
                // recurse.
                loaded = true;
                save();
            }
        }
    }

    /**
     * Записывает настройки из памяти в RMS.
     */
    public static void save()
    {
        // Without this, save could write uninitialised zeros over the stored record.
        if (!loaded)
        {
            load();
        }
        // An offset equal to the device default is written as Short.MAX_VALUE, so the setting
        // keeps following the device's zone if the zone changes later.
        int tmpUtcOffset = utcOffset;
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
                synchronized (Class.forName("unnamed.Settings"))
                {
                    RecordStore store;
                    store = RecordStore.openRecordStore("st", true);
                    try
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos;
                        dos = new DataOutputStream(baos);
                        // The field order and widths must match load exactly; a new field must go
                        // at the end of both methods and be added as the next case in load's
                        // default switch.
                        dos.writeShort(tmpUtcOffset);
                        // Written as one byte and read back with read(), so only values 0..255
                        // survive a round trip.
                        dos.writeByte(mode);
                        dos.writeBoolean(vibrationEnabled);
                        dos.writeBoolean(hintsEnabled);
                        dos.writeByte(layout);
                        dos.writeBoolean(wrapText);
                        dos.writeBoolean(autoRotate);
                        dos.writeBoolean(soundOn);
                        dos.writeInt(lastId);
                        dos.writeBoolean(inverted);
                        dos.writeBoolean(fullscreen);
                        // margin and scale are read back unsigned, so they must stay within
                        // 0..65535. angle and shift are read back signed and must stay within
                        // -32768..32767.
                        dos.writeShort(margin);
                        dos.writeShort(scale);
                        dos.writeBoolean(smoothing);
                        dos.writeBoolean(compact);
                        dos.writeShort(angle);
                        dos.writeBoolean(loop);
                        dos.writeShort(shift);
                        dos.writeBoolean(legacyMode);
                        DayCache.writeRecordSafe(store, 1, baos.toByteArray(), 0, baos.size());
                    }
                    finally
                    {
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

    public static synchronized int getUtcOffset()
    {
        if (!loaded)
        {
            load();
        }
        return utcOffset;
    }

    /**
     * Changes memory only; call save to persist.
     */
    public static synchronized void setUtcOffset(int utcOffset)
    {
        if (!loaded)
        {
            load();
        }
        Settings.utcOffset = utcOffset;
    }

    public static synchronized Font getDefaultFont()
    {
        return getModeFont();
    }

    public static synchronized Font getBoldFont()
    {
        return getFontWithStyle(Font.STYLE_BOLD);
    }

    public static synchronized Font getHeadingFont()
    {
        return getFontWithStyle(Font.STYLE_BOLD);
    }

    /**
     * mode holds the font size with the bold bit; the bit is split off to get style and size for
     * Font.getFont.
     */
    public static synchronized Font getModeFont()
    {
        if (!loaded)
        {
            load();
        }
        int fontStyle = Font.STYLE_PLAIN;
        int mode = getMode();
        if ((mode & Font.STYLE_BOLD) > 0)
        {
            fontStyle = Font.STYLE_BOLD;
            mode &= (~Font.STYLE_BOLD);
        }
        return Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, mode);
    }

    /**
     * If the bold bit is set in mode, it overrides the requested style. Otherwise fontStyle is
     * passed through unchanged.
     */
    public static synchronized Font getFontWithStyle(int fontStyle)
    {
        if (!loaded)
        {
            load();
        }
        int mode = getMode();
        if ((mode & Font.STYLE_BOLD) > 0)
        {
            fontStyle = Font.STYLE_BOLD;
            mode &= (~Font.STYLE_BOLD);
        }
        return Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, mode);
    }

    public static synchronized void setMode(int mode)
    {
        if (!loaded)
        {
            load();
        }
        Settings.mode = mode;
    }

    public static synchronized int getMode()
    {
        if (!loaded)
        {
            load();
        }
        return mode;
    }

    public static synchronized boolean isVibrationEnabled()
    {
        if (!loaded)
        {
            load();
        }
        return vibrationEnabled;
    }

    public static synchronized void setVibrationEnabled(boolean vibrationEnabled)
    {
        if (!loaded)
        {
            load();
        }
        Settings.vibrationEnabled = vibrationEnabled;
    }

    public static synchronized boolean isHintsEnabled()
    {
        if (!loaded)
        {
            load();
        }
        return hintsEnabled;
    }

    public static synchronized void setHintsEnabled(boolean hintsEnabled)
    {
        if (!loaded)
        {
            load();
        }
        Settings.hintsEnabled = hintsEnabled;
    }

    public static synchronized int getLayout()
    {
        if (!loaded)
        {
            load();
        }
        return layout;
    }

    public static synchronized void setLayout(int layout)
    {
        if (!loaded)
        {
            load();
        }
        Settings.layout = layout;
    }

    public static synchronized boolean isWrapText()
    {
        if (!loaded)
        {
            load();
        }
        return wrapText;
    }

    public static synchronized void setWrapText(boolean wrapText)
    {
        if (!loaded)
        {
            load();
        }
        Settings.wrapText = wrapText;
    }

    public static synchronized int getLastId()
    {
        if (!loaded)
        {
            load();
        }
        return lastId;
    }

    public static synchronized void setLastId(int lastId)
    {
        if (!loaded)
        {
            load();
        }
        Settings.lastId = lastId;
    }

    public static synchronized boolean isAutoRotate()
    {
        if (!loaded)
        {
            load();
        }
        return autoRotate;
    }

    public static synchronized void setAutoRotate(boolean autoRotate)
    {
        if (!loaded)
        {
            load();
        }
        Settings.autoRotate = autoRotate;
    }

    public static synchronized boolean isSoundOn()
    {
        if (!loaded)
        {
            load();
        }
        return soundOn;
    }

    public static synchronized void setSoundOn(boolean soundOn)
    {
        if (!loaded)
        {
            load();
        }
        Settings.soundOn = soundOn;
    }

    public static synchronized int getMargin()
    {
        if (!loaded)
        {
            load();
        }
        return margin;
    }

    public static synchronized void setMargin(int margin)
    {
        if (!loaded)
        {
            load();
        }
        Settings.margin = margin;
    }

    public static synchronized boolean isInverted()
    {
        if (!loaded)
        {
            load();
        }
        return inverted;
    }

    public static synchronized void setInverted(boolean inverted)
    {
        if (!loaded)
        {
            load();
        }
        Settings.inverted = inverted;
    }

    public static synchronized int getScale()
    {
        if (!loaded)
        {
            load();
        }
        return scale;
    }

    public static synchronized void setScale(int scale)
    {
        if (!loaded)
        {
            load();
        }
        Settings.scale = scale;
    }

    public static synchronized boolean isFullscreen()
    {
        if (!loaded)
        {
            load();
        }
        return fullscreen;
    }

    public static synchronized void setFullscreen(boolean fullscreen)
    {
        if (!loaded)
        {
            load();
        }
        Settings.fullscreen = fullscreen;
    }

    public static synchronized int getAngle()
    {
        if (!loaded)
        {
            load();
        }
        return angle;
    }

    public static synchronized void setAngle(int angle)
    {
        if (!loaded)
        {
            load();
        }
        Settings.angle = angle;
    }

    public static synchronized boolean isSmoothing()
    {
        if (!loaded)
        {
            load();
        }
        return smoothing;
    }

    public static synchronized void setSmoothing(boolean smoothing)
    {
        if (!loaded)
        {
            load();
        }
        Settings.smoothing = smoothing;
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

    public static synchronized boolean isCompact()
    {
        if (!loaded)
        {
            load();
        }
        return compact;
    }

    public static synchronized void setCompact(boolean compact)
    {
        if (!loaded)
        {
            load();
        }
        Settings.compact = compact;
    }

    public static synchronized boolean isLoop()
    {
        if (!loaded)
        {
            load();
        }
        return loop;
    }

    public static synchronized void setLoop(boolean loop)
    {
        if (!loaded)
        {
            load();
        }
        Settings.loop = loop;
    }

    public static synchronized boolean isLegacyMode()
    {
        if (!loaded)
        {
            load();
        }
        return legacyMode;
    }

    public static synchronized void setLegacyMode(boolean legacyMode)
    {
        if (!loaded)
        {
            load();
        }
        Settings.legacyMode = legacyMode;
    }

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
     * Returns the first line of the "/id" resource. Any text after the first newline goes to
     * extraLine, but only when at least two characters follow it. Throws if the resource is
     * missing or the first line is empty.
     */
    public static synchronized String readAppId() throws IOException
    {
        InputStream inputStream = null;
        inputStream = Click.midlet.getClass().getResourceAsStream("/id");
        if (inputStream == null)
        {
            throw new IOException("Файл не найден.");
        }

        // Uses the platform default encoding, because no charset is given.
        Reader reader = new InputStreamReader(inputStream);
        StringBuffer buffer = new StringBuffer();
        char[] block = new char[32];
        int count = 0;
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
            // For example, "abc\nx" has index 3 and length 5, so 5 - 3 = 2 and extraLine becomes
            // "x".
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
     * Reads a string in one of two formats. A leading byte 255 marks a custom format: an unsigned
     * 16-bit length followed by one byte per character, where 0x80..0xFF map through cp1251Chars
     * and a 0 byte introduces a 16-bit char. Anything else is read as standard modified UTF-8.
     */
    public static String readString(DataInputStream dis) throws IOException
    {
        String tmp;
        synchronized (dis)
        {
            tmp = null;
            // The stream must support mark/reset; the reset in the else branch rewinds one byte so
            // readUTF sees its length prefix.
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
                        // The escaped 16-bit char uses two more bytes of the declared length. For
                        // example, size 5 covers the bytes [0, hi, lo, 'a', 'b'] and yields three
                        // characters.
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
        // Opening adds one more open reference, then the loop closes until the store reports it is
        // not open, which releases every open instance including this one.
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
     * The result is cached after the first check; a missing class just means false.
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
        synchronized (rs)
        {
            result = null;
            RecordStoreException t = null;
            // Up to three attempts; setting i to 0 after a successful getRecord ends the loop.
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
