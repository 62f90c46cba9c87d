/*
 * A modal progress screen for a ScreenTask. The private constructor saves the current screen and
 * footer, shows this screen with a footer holding the cancel label, and starts a worker thread.
 * The worker's run starts the task in a further thread and waits for it. When the task ends,
 * unless cancelled was set, the saved screens are restored and onFinish is called. All shared
 * state is static, so each start overwrites the previous title, task and cancel flag.
 */
package unnamed;

import com.jalrino.click.Click;

import javax.microedition.lcdui.Graphics;

public final class ProgressScreen extends ScrollBuffer
implements Runnable {

    public static String title;

    public static String cancelLabel;

    private static Thread worker;

    public static ScreenTask task;

    public static boolean cancelled;

    private TimedTextItem textLayout;

    public final void run() {
        Thread executor = new Thread(task);
        executor.start();
        try {
            executor.join();
        } catch (InterruptedException e) {
        }
        // Cleared even when cancelled, so a stale cancel label does not outlive the task.
        cancelLabel = null;
        // cancelled is public and static and is not set in this class; when it is true, the saved
        // screens are not restored and onFinish is not called.
        if (!cancelled) {
            Click.midlet.display.restoreScreens();
            task.onFinish();
        }
    }

    /**
     * Clears the buffer and centres the title vertically when the title plus 16 pixels for the bar
     * fits. For example, a buffer height of 200 and a content height of 40 give a top offset of
     * 80.
     */
    public final void layoutContent() {
        Graphics g = buffer.getGraphics();
        g.setColor(Settings.getPaletteColor14());
        g.fillRect(0, 0, getBufferWidth(), getBufferHeight());
        textLayout = new TimedTextItem(title);
        int contentHeight = textLayout.measureContent(g);
        if (contentHeight + 16 < getBufferHeight()) {
            g.translate(-g.getTranslateX(), (getBufferHeight() -
                    contentHeight) / 2 - g.getTranslateY());
        } else {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }
        textLayout.drawContent(g);
    }

    /**
     * progress is in thousandths. The bar goes just below the centred title: (200 + 40) / 2 = 120
     * for the example above. The fill width is (width - 8) * progress / 1000, so width 128 at 500
     * gives 60 pixels.
     */
    public final void drawProgress(int progress) {
        Graphics g = buffer.getGraphics();
        int contentHeight = textLayout.measureContent(g);
        if (contentHeight + 16 < getBufferHeight()) {
            g.translate(-g.getTranslateX(), (getBufferHeight() +
                    contentHeight) / 2 - g.getTranslateY());
        } else {
            g.translate(-g.getTranslateX(), contentHeight - g.getTranslateY());
        }
        g.setColor(Settings.getPaletteColor15());
        g.drawRect(3, 1, getBufferWidth() - 7, 6);
        g.setColor(Settings.getPaletteColor16());
        g.fillRect(4, 2, (getBufferWidth() - 8) * progress / 1000, 5);
        requestRepaint();
    }

    /**
     * The constructor starts the worker and stores it in the static field, which is then returned
     * to the caller.
     */
    public static Thread start(String overlay, String title, String cancelLabel,
            ScreenTask action) {
        new ProgressScreen(overlay, title, cancelLabel, action);
        return worker;
    }

    private ProgressScreen(String overlay, String title, String cancelLabel,
            ScreenTask action) {
        setTitle(title);
        ProgressScreen.cancelLabel = cancelLabel;
        action.screen = this;
        task = action;
        cancelled = false;
        // The current screen and footer are saved before setScreen replaces them, so
        // restoreScreens in run can bring them back.
        Click.midlet.display.savedScreen = Click.midlet.display.currentScreen;
        Click.midlet.display.savedFooter = Click.midlet.display.footer;
        Click.midlet.display.setFooter(Click.midlet.getEmptyFooter());
        setOverlayText(overlay);
        Click.midlet.display.setScreen(this);
        FooterBar fb = new FooterBar();
        fb.setTexts("", cancelLabel);
        Click.midlet.display.setFooter(fb);
        worker = new Thread(this);
        worker.start();
    }

    public static void setTitle(String newTitle) {
        title = newTitle;
    }
}
