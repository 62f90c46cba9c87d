/*
 * Base for screens drawn into an off-screen Image. An optional DateHeader is drawn into the
 * overlay image above a content buffer, and paint blits both at originX and originY. attach
 * records the canvas and position and calls resize only when the total size changed. resize
 * rebuilds both images and calls the subclass's layoutContent, or copies the old pixels when only
 * the height shrank. setOverlayText, setOffset and updateTime change the header and redraw the
 * overlay when it exists.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScrollBuffer {

    public DateHeader header;

    public Image buffer;

    public Image overlay;

    public int originX;

    public int originY;

    /**
     * Null until attach is called; until then requestRepaint does nothing.
     */
    private GameCanvas owner;

    public final int getOverlayHeight() {
        if (overlay != null) {
            return overlay.getHeight();
        }
        return 0;
    }

    public final int getBufferWidth() {
        if (buffer != null) {
            return buffer.getWidth();
        }
        return 0;
    }

    public int getBufferHeight() {
        if (buffer != null) {
            return buffer.getHeight();
        }
        return 0;
    }

    public final void attach(GameCanvas parent, int posX, int posY, int width,
            int height) {
        owner = parent;
        originX = posX;
        originY = posY;
        // The height is compared with buffer plus header, because attach receives the total area.
        if (width != getBufferWidth() ||
                height != getBufferHeight() + getOverlayHeight()) {
            resize(width, height);
        } else {
            // size unchanged: only repaint
            requestRepaint();
        }
    }

    public final void resize(int width, int height) {
        Image oldBuffer = buffer;
        // A rebuild happens when the width changes or the height does not shrink. For example, at
        // an unchanged width of 120, going from a total of 160 to 140 takes the copy path and
        // keeps the top rows.
        if (width != getBufferWidth() ||
                height >= getBufferHeight() + getOverlayHeight()) {
            // The header is built only when a DateHeader exists and the header is not hidden.
            if (header != null && !Settings.isHeaderHidden()) {
                // A one-pixel image supplies a Graphics for measuring the header height before the
                // real overlay is created.
                overlay = Image.createImage(width, 1);
                overlay = Image.createImage(width,
                        header.measureContent(overlay.getGraphics()));
                header.drawContent(overlay.getGraphics());
            }
            // The content area gets whatever height the header leaves.
            buffer = Image.createImage(width, height - getOverlayHeight());
            layoutContent();
        } else {
            // same width, less height: copy the old content
            buffer = Image.createImage(width, height - getOverlayHeight());
            buffer.getGraphics().drawImage(oldBuffer, 0, 0,
                    Graphics.LEFT | Graphics.TOP);
        }
        requestRepaint();
    }

    public abstract void layoutContent();

    /**
     * Returns the total height painted, so callers can stack further content below.
     */
    public final int paint(Graphics g) {
        if (overlay != null) {
            g.drawImage(overlay, originX, originY,
                    Graphics.LEFT | Graphics.TOP);
        }
        if (buffer != null) {
            g.drawImage(buffer, originX, originY + getOverlayHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
        return getOverlayHeight() + getBufferHeight();
    }

    public final void requestRepaint() {
        if (owner != null) {
            owner.repaint();
        }
    }

    /**
     * Requires a header created by setOverlayText, setOffset or updateTime.
     */
    public final String getTitle() {
        return header.label;
    }

    public final void setOverlayText(String title) {
        if (title != null) {
            if (header == null) {
                header = new DateHeader();
            }
            header.label = title;
            // Without an overlay image only the label is stored; the image is built at the next
            // resize.
            if (overlay != null) {
                int oldOverlayHeight = getOverlayHeight();
                overlay = Image.createImage(getBufferWidth(),
                        header.measureContent(overlay.getGraphics()));
                header.drawContent(overlay.getGraphics());
                // When the header shrinks, the buffer grows by the difference and keeps its old
                // pixels at the top. For example, header 20 to 16 turns a 140-pixel buffer into
                // 144. Otherwise the buffer shrinks and is laid out again.
                if (getOverlayHeight() < oldOverlayHeight) {
                    Image oldBuffer = buffer;
                    buffer = Image.createImage(getBufferWidth(),
                            getBufferHeight() + oldOverlayHeight -
                                    getOverlayHeight());
                    buffer.getGraphics().drawImage(oldBuffer, 0, 0,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    buffer = Image.createImage(getBufferWidth(),
                            getBufferHeight() + oldOverlayHeight -
                                    getOverlayHeight());
                    layoutContent();
                }
                requestRepaint();
            }
        } else {
            // A null title drops only the overlay image; the header object and the buffer size
            // stay as they were.
            overlay = null;
        }
    }

    public final void setOffset(int offset) {
        if (header == null) {
            header = new DateHeader();
        }
        // Sets only the header's day field; this class does not check its range.
        header.day = offset;
        if (overlay != null) {
            header.drawContent(overlay.getGraphics());
            requestRepaint();
        }
    }

    public final void updateTime() {
        if (header == null) {
            header = new DateHeader();
        }
        // Minutes since local midnight: (epoch minutes + UTC offset) % 1440.
        header.minutes = (int)
                (((System.currentTimeMillis() / 60000) +
                Settings.getUtcOffset()) % 1440);
        if (overlay != null) {
            header.drawContent(overlay.getGraphics());
            requestRepaint();
        }
    }
}
