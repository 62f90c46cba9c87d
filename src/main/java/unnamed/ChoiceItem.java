/*
 * A settings row showing a title and the chosen entry of its list; activate hands the row to
 * Click.midlet.buildSelectorMenu. Drawing and measuring share one routine that draws only when
 * asked and always records the height it counted. measureContent reuses that height while the
 * font, the clip width and index are unchanged, because a different choice can wrap to a different
 * number of lines.
 */
package unnamed;

import com.jalrino.click.Click;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A settings row: a title and the current one of its choices; activating it opens the list of
 * choices (Click.buildSelectorMenu).
 */
public final class ChoiceItem extends Panel {

    public String title;

    public String[] items;

    /**
     * Position of the shown choice in items; it must lie inside items, because paintItem indexes
     * the array directly.
     */
    public int index;

    private boolean highlighted;

    private Font cachedFont;

    private int cachedWidth;

    private int cachedHeight;

    private int cachedIndex;

    public ChoiceItem(String title, String[] items) {
        this(title, items, 0);
    }

    public ChoiceItem(String title, String[] items, int index) {
        this.title = title;
        this.items = items;
        this.index = index;
    }

    public final void activate() {
        Click.midlet.buildSelectorMenu(this);
    }

    public final void deactivate() {
    }

    public final void refresh() {
    }

    /**
     * The title takes the first lines, the current choice the lines under it, right-aligned.
     */
    private int paintItem(Graphics g, boolean draw) {
        int contentHeight = 0;
        // The fill height comes from measureContent, which runs this routine without drawing when
        // its cache is stale.
        if (draw) {
            contentHeight = measureContent(g);
        }
        Font lineFont = Settings.getFont();
        g.setFont(lineFont);
        if (draw) {
            if (highlighted) {
                g.setColor(Settings.getPaletteColor37());
            } else {
                g.setColor(Settings.getPaletteColor38());
            }
            g.fillRect(0, 0, g.getClipWidth(), contentHeight);
            g.setColor(Settings.getPaletteColor40());
        }
        int lines = Widget.drawWrappedText(g, g.getClipWidth(), 1, 0, 4, title, draw);
        if (draw) {
            g.setColor(Settings.getPaletteColor39());
        }
        // The choice starts on the line after the title's last line; with a one-line title, a
        // two-line choice and 16-pixel lines the row is 48 pixels high.
        lines += Widget.drawWrappedText(g, g.getClipWidth(), lines + 1, 0, 8, items[index], draw);
        cachedFont = lineFont;
        cachedWidth = g.getClipWidth();
        cachedIndex = index;
        cachedHeight = lines * lineFont.getHeight();
        return cachedHeight;
    }

    public final int drawContent(Graphics g) {
        return paintItem(g, true);
    }

    public final int measureContent(Graphics g) {
        if (Widget.fontsEqual(Settings.getFont(), cachedFont) &&
                g.getClipWidth() == cachedWidth && index == cachedIndex) {
            return cachedHeight;
        }
        return paintItem(g, false);
    }

    public final void setSelected(boolean focused) {
        highlighted = focused;
    }
}
