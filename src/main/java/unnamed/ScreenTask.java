/*
 * Base class for background jobs shown by ProgressScreen. Subclasses implement run and the cancel
 * and finish hooks, and use the helpers to report progress, status and title. setProgress does
 * nothing without an attached screen, but setStatus and refresh need one.
 */
package unnamed;

import com.jalrino.click.Click;

public abstract class ScreenTask
implements Runnable {

    public ProgressScreen screen;

    public abstract void onCancel();

    public abstract void onFinish();

    public final void setProgress(int progress) {
        if (screen != null) {
            screen.drawProgress(progress);
        }
    }

    public final void setStatus(String overlay) {
        screen.setOverlayText(overlay);
    }

    public final void setMessageTitle(String line) {
        ProgressScreen.setTitle(line);
    }

    public final void refresh() {
        screen.layoutContent();
        Click.midlet.display.repaint();
    }

    public abstract void run();
}
