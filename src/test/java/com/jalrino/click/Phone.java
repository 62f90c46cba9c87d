package com.jalrino.click;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import tvserver.TvServer;

import unnamed.ProgramItem;
import unnamed.ProgressScreen;
import unnamed.ScrollBuffer;
import unnamed.ScrollableScreen;
import unnamed.TimedTextItem;
import unnamed.Widget;

/**
 * Test helper: the MIDlet started headless in this JVM as the emulator starts it, keys pressed on
 * its canvas, the text of its current screen, and the TV server stand-in as its HTTP proxy.
 */
public final class Phone {

    public static TvServer server;

    static File data;

    /** Has the TV server stand-in serve these data file lines from now on. */
    public static void serve(String lines) throws Exception {
        // Only the first call creates the data file and the server on a free port (0). It also
        // points the HTTP proxy at that server. Later calls only rewrite the file.
        if (server == null) {
            data = File.createTempFile("tv-data", ".txt");
            data.deleteOnExit();
            server = new TvServer(0, data.getPath());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        // Written as UTF-8 so the Cyrillic names reach the server intact.
        Writer out = new OutputStreamWriter(new FileOutputStream(data), "UTF-8");
        out.write(lines);
        out.close();
    }

    public static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "Click.jad",
                "com.jalrino.click.Click"});
        // Waits up to 100 × 100 ms for the MIDlet and a first screen that is not a progress
        // screen.
        for (int i = 0; i < 100 && (Click.midlet == null || screen() == null
                || screen() instanceof ProgressScreen); i++) {
            Thread.sleep(100);
        }
        settle();
    }

    /**
     * Starts the MIDlet again on the same record stores, its static state cleared as in a new
     * process.
     */
    public static void restart() throws Exception {
        // Resets the static caches by reflection so that startApp reloads them from the record
        // stores.
        clear(unnamed.Settings.class, "loaded", Boolean.FALSE);
        clear(unnamed.ChannelRecord.class, "loaded", Boolean.FALSE);
        clear(unnamed.ChannelRecord.class, "cachedId", new Integer(0));
        clear(unnamed.AnnounceStore.class, "cache", null);
        clear(unnamed.DayCache.class, "indexMap", null);
        clear(unnamed.DayCache.class, "selectionMap", null);
        final Click old = Click.midlet;
        onEventThread(new Runnable() {
            public void run() {
                // Click.midlet is cleared before startApp runs on the event thread, in the same
                // way as a first start.
                Click.midlet = null;
                old.startApp();
            }
        });
        settle();
    }

    /**
     * Sets a static field, hence the null owner object.
     */
    static void clear(Class owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static ScrollBuffer screen() {
        return Click.midlet.display.currentScreen;
    }

    public static String title() {
        // Returns null for screens without a header.
        return screen().header == null ? null : screen().header.label;
    }

    /** The texts of the current screen's rows, one a line. */
    public static String text() {
        StringBuffer text = new StringBuffer();
        ScrollableScreen list = (ScrollableScreen) screen();
        for (int i = 0; i < list.getItemCount(); i++) {
            Widget row = list.getItem(i);
            if (row instanceof TimedTextItem) {
                text.append(((TimedTextItem) row).text);
            } else if (row instanceof ProgramItem) {
                ProgramItem item = (ProgramItem) row;
                text.append(item.channelName == null ? "" : item.channelName + " ").append(item.text);
            }
            text.append('\n');
        }
        return text.toString();
    }

    /** The right soft key's label. */
    public static String footer() throws Exception {
        Field right = Click.midlet.display.footer.getClass().getDeclaredField("rightText");
        right.setAccessible(true);
        return (String) right.get(Click.midlet.display.footer);
    }

    /** Presses a key and waits for any task it started to end. */
    public static void key(final int code) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                Click.midlet.display.keyPressed(code);
            }
        });
        // Skips waiting when the caller holds the server's lock, since the worker's request stays
        // held up until that lock is released.
        if (server == null || !Thread.holdsLock(server)) {
            settle();
        }
    }

    /** Runs the action on the emulator's event thread, as it delivers keys, and waits for it. */
    static void onEventThread(final Runnable action) throws Exception {
        // An array, so the inner class can set the flag. The finally sets it even if the action
        // throws, so the waiter is released.
        final boolean[] done = {false};
        Display.getDisplay(Click.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            // Re-checks every 10 s and after each wakeup; there is no overall limit.
            while (!done[0]) {
                done.wait(10000);
            }
        }
    }

    public static void game(int action) throws Exception {
        key(Click.midlet.display.getKeyCode(action));
    }

    public static void fire() throws Exception {
        game(Canvas.FIRE);
    }

    public static void left() throws Exception {
        // Left soft key code, the counterpart of right()'s -7.
        key(-6);
    }

    public static void right() throws Exception {
        key(-7);
    }

    /** Presses the right soft key ("Назад", "Далее", "Отмена") until the main menu shows. */
    public static void home() throws Exception {
        // At most 5 presses, so a screen that never returns to the menu cannot loop forever.
        for (int i = 0; i < 5 && screen() != Click.midlet.display.mainMenu; i++) {
            right();
        }
    }

    /** From the main menu, opens Настройки and chooses item. */
    public static void settings(int item) throws Exception {
        home();
        choose(Click.midlet.display.mainMenu.settingsIndex);
        choose(item);
    }

    /** Moves the focus of the current list down to row index, then presses FIRE. */
    public static void choose(int index) throws Exception {
        ScrollableScreen list = (ScrollableScreen) screen();
        for (int i = 0; list.focusIndex != index; i++) {
            // More than 50 moves means the row is missing. The exception lists the rows of the
            // screen.
            if (i > 50) {
                throw new IllegalStateException("no row " + index + " on " + title() + ":\n" + text());
            }
            game(list.focusIndex < index ? Canvas.DOWN : Canvas.UP);
        }
        fire();
    }

    /** Waits for the progress screen's worker, which restores the screens and runs onFinish. */
    public static void settle() throws Exception {
        Field worker = ProgressScreen.class.getDeclaredField("worker");
        worker.setAccessible(true);
        // A null worker means no task was started. Otherwise this waits at most 30 s for it.
        Thread thread = (Thread) worker.get(null);
        if (thread != null) {
            thread.join(30000);
        }
    }
}
