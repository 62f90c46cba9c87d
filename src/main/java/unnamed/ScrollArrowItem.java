/*
 * A list row that shows a channel name centred between a left and a right arrow drawn with lines.
 * When focused, the background uses a highlight colour. paintItem either measures or draws, and
 * caches the height together with the font and clip width so that measureContent can reuse it.
 * activate, deactivate and refresh do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollArrowItem
extends Panel {

    /**
     * Copied from the ChannelRecord's record id, so callers can map the row back to the stored
     * channel.
     */
    public int channelId;

    private String name;

    private boolean highlighted;

    public ScrollArrowItem() {
    }

    public ScrollArrowItem(ChannelRecord chan) {
        loadFrom(chan);
    }

    private void loadFrom(ChannelRecord chan) {
        channelId = chan.id;
        name = chan.name;
    }

    public final void activate() {
    }

    public final void deactivate() {
    }

    private Font cachedFont;

    private int cachedWidth;

    private int cachedHeight;

    /**
     * In draw mode the row height is fetched first, because the background fill and the arrows'
     * vertical centre depend on it.
     */
    private int paintItem(Graphics g, boolean draw) {
        int contentHeight = 0;
        if (draw) {
            contentHeight = measureContent(g);
        }
        Font lineFont = Settings.getFont();
        // Its result is unused; the row is always drawn in the list font.
        Settings.getFontWithStyle(Font.STYLE_BOLD);
        g.setFont(lineFont);
        int lineHeight = lineFont.getHeight();
        // Arrow width is three quarters of the line height and arrow half-height is three eighths.
        // For example, lineHeight 16 gives indent 12 and arrowHeight 6.
        int indent = lineHeight * 3 / 4;
        if (draw) {
            if (highlighted) {
                g.setColor(Settings.getPaletteColor31());
            } else {
                g.setColor(Settings.getPaletteColor32());
            }
            // Arrows are centred on the full row height, so they stay in the middle of multi-line
            // names.
            int arrowCenterY = contentHeight / 2;
            int arrowHeight = lineHeight * 3 / 8;
            g.fillRect(0, 0, g.getClipWidth(), contentHeight);
            g.setColor(Settings.getPaletteColor33());
            // draw left arrow
            g.drawLine(1, arrowCenterY, indent / 2 + 1,
                    arrowCenterY - arrowHeight);
            g.drawLine(indent / 2 + 1, arrowCenterY - arrowHeight,
                    indent, arrowCenterY);
            g.drawLine(1, arrowCenterY, indent / 2,
                    arrowCenterY);
            g.drawLine(indent / 2 + 2, arrowCenterY, indent,
                    arrowCenterY);
            g.drawLine(indent / 2, arrowCenterY, indent / 2,
                    arrowCenterY + arrowHeight);
            g.drawLine(indent / 2 + 2, arrowCenterY,
                    indent / 2 + 2, arrowCenterY + arrowHeight - 2);
            g.drawLine(indent / 2, arrowCenterY + arrowHeight,
                    indent - 1, arrowCenterY + arrowHeight);
            g.drawLine(indent / 2 + 2, arrowCenterY + arrowHeight - 2,
                    indent - 1, arrowCenterY + arrowHeight - 2);
            g.drawLine(indent - 1, arrowCenterY + arrowHeight - 2,
                    indent - 1, arrowCenterY + arrowHeight);
            // draw right arrow
            g.drawLine(g.getClipWidth() - 2, arrowCenterY,
                    g.getClipWidth() - indent / 2 - 2, arrowCenterY +
                    arrowHeight);
            g.drawLine(g.getClipWidth() - indent / 2 - 2,
                    arrowCenterY + arrowHeight,
                    g.getClipWidth() - indent - 1,
                    arrowCenterY);
            g.drawLine(g.getClipWidth() - 2, arrowCenterY,
                    g.getClipWidth() - indent / 2 - 1, arrowCenterY);
            g.drawLine(g.getClipWidth() - indent / 2 - 3, arrowCenterY,
                    g.getClipWidth() - indent - 1, arrowCenterY);
            g.drawLine(g.getClipWidth() - indent / 2 - 3, arrowCenterY,
                    g.getClipWidth() - indent / 2 - 3,
                    arrowCenterY - arrowHeight + 2);
            g.drawLine(g.getClipWidth() - indent / 2 - 1, arrowCenterY,
                    g.getClipWidth() - indent / 2 - 1,
                    arrowCenterY - arrowHeight);
            g.drawLine(g.getClipWidth() - indent / 2 - 3,
                    arrowCenterY - arrowHeight + 2,
                    g.getClipWidth() - indent,
                    arrowCenterY - arrowHeight + 2);
            g.drawLine(g.getClipWidth() - indent / 2 - 1,
                    arrowCenterY - arrowHeight,
                    g.getClipWidth() - indent, arrowCenterY - arrowHeight);
            g.drawLine(g.getClipWidth() - indent,
                    arrowCenterY - arrowHeight,
                    g.getClipWidth() - indent, arrowCenterY - arrowHeight + 2);
        }
        // The text is centred (align 1 is HCENTER) in a width that leaves room for both arrows plus
        // 4 pixels, so it stays clear of the arrows.
        int textHeight = Widget.drawWrappedText(g, g.getClipWidth() -
                indent * 2 - 4, 1, 0, 1, name, draw);
        cachedFont = lineFont;
        cachedWidth = g.getClipWidth();
        // The height is the number of wrapped lines times the list font's line height. For
        // example, 2 lines at 16 pixels give 32.
        cachedHeight = textHeight * lineHeight;
        return cachedHeight;
    }

    public final int drawContent(Graphics g) {
        return paintItem(g, true);
    }

    /**
     * Reuses the last height unless the list font or clip width changed.
     */
    public final int measureContent(Graphics g) {
        if (Widget.fontsEqual(Settings.getFont(), cachedFont) &&
                g.getClipWidth() == cachedWidth) {
            return cachedHeight;
        }
        return paintItem(g, false);
    }

    /**
     * Only changes the background colour used on the next draw; nothing is repainted here.
     */
    public final void setSelected(boolean focused) {
        highlighted = focused;
    }

    public final void refresh() {
    }
}
