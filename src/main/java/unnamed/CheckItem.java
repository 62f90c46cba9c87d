/*
 * A settings row with a check box, where activate flips checked. Drawing and measuring share one
 * paint routine that either draws or only counts wrapped lines. measureContent returns the height
 * cached by the last paint while the font and clip width match; the checked state never changes
 * the height, so it is not part of that check.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A settings row: a check box and its label; activating it flips the box.
 */
public final class CheckItem extends Panel {

    public String label;

    public boolean checked;

    private boolean highlighted;

    private Font cachedFont;

    private int cachedWidth;

    private int cachedHeight;

    public CheckItem(String text) {
        label = text;
    }

    public final void activate() {
        checked = !checked;
    }

    public final void deactivate() {
    }

    public final void refresh() {
    }

    private int paintItem(Graphics g, boolean draw) {
        int contentHeight = 0;
        // Drawing measures first because the background fill needs the full height before the text
        // is laid out; when the cache is stale this runs the same routine once without drawing.
        if (draw) {
            contentHeight = measureContent(g);
        }
        Font lineFont = Settings.getFont();
        g.setFont(lineFont);
        int lineHeight = lineFont.getHeight();
        // The box is three quarters of a line square, centred on the first line.
        int box = lineHeight * 3 / 4;
        // For a 16-pixel line the box is 12 pixels wide and starts 2 pixels down.
        int top = (lineHeight - box) / 2;
        if (draw) {
            if (highlighted) {
                g.setColor(Settings.getPaletteColor34());
            } else {
                g.setColor(Settings.getPaletteColor35());
            }
            g.fillRect(0, 0, g.getClipWidth(), contentHeight);
            g.setColor(Settings.getPaletteColor36());
            g.drawRect(1, top, box - 1, box - 1);
            if (checked) {
                // The tick runs from the box's left middle down to its lower centre, then up to
                // its upper right.
                g.drawLine(3, top + box / 2, box / 2, top + box - 3);
                g.drawLine(box / 2, top + box - 3, box - 2, top + 2);
            }
        }
        // The label wraps beside the box, starting two pixels to the right of it.
        int lines = Widget.drawWrappedText(g, g.getClipWidth(), 1, box + 2, 4, label, draw);
        cachedFont = lineFont;
        cachedWidth = g.getClipWidth();
        cachedHeight = lines * lineHeight;
        return cachedHeight;
    }

    public final int drawContent(Graphics g) {
        return paintItem(g, true);
    }

    public final int measureContent(Graphics g) {
        if (Widget.fontsEqual(Settings.getFont(), cachedFont) &&
                g.getClipWidth() == cachedWidth) {
            return cachedHeight;
        }
        return paintItem(g, false);
    }

    public final void setSelected(boolean focused) {
        highlighted = focused;
    }
}
