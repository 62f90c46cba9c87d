/*
 * A list row that shows an optional "HH:MM " time followed by a wrapped label. The time is the
 * stored minutes shifted by the UTC offset, the per-item offset and the user shift, folded into
 * one day. A negative minutes value hides the time. paintClock both measures and draws, and
 * records the height with the font and clip width so that measureContent can skip the layout. A
 * label is drawn bold when its announceId is present in AnnounceStore.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ClockItem
extends Widget {

    /**
     * Negative means no time column; only the label is drawn and it starts at x offset 0.
     */
    public int minutes;

    public String label;

    public int announceId;

    public int offset;

    /**
     * Set by callers rather than by setSelected; together with highlighted it picks one of four
     * time colours.
     */
    public boolean selected;

    public boolean highlighted;

    public ClockItem() {
    }

    public ClockItem(int timeMinutes, String label, int announceId, int offset) {
        minutes = timeMinutes;
        this.label = label;
        this.announceId = announceId;
        this.offset = offset;
    }

    public final int getTotalMinutes() {
        // Stored minutes plus UTC offset, per-item offset and user shift; the result may be
        // negative or exceed a day.
        return minutes + Settings.getUtcOffset() + offset + Settings.getShift();
    }

    /**
     * Adds whole days until the total is non-negative, then folds into 0..23. For example, -30
     * becomes 1410, which gives hour 23 and minute 30; 1500 gives 25 % 24 = hour 1.
     */
    private int getHour() {
        int totalMinutes = getTotalMinutes();
        while (totalMinutes < 0) {
            totalMinutes += 1440;
        }
        return totalMinutes / 60 % 24;
    }

    private int getMinute() {
        int totalMinutes = getTotalMinutes();
        while (totalMinutes < 0) {
            totalMinutes += 1440;
        }
        return totalMinutes % 60;
    }

    /**
     * Sets focus, which puts a filled box behind the time, not the selected flag.
     */
    public final void setSelected(boolean focused) {
        highlighted = focused;
    }

    private Font cachedFont;

    private int cachedWidth;

    private int cachedHeight;

    /**
     * With draw=false nothing is painted and only the height is computed. With draw=true the
     * background is filled to measureContent's height first, which may itself run a measuring
     * pass.
     */
    private int paintClock(Graphics g, boolean draw) {
        if (draw) {
            g.setColor(Settings.getPaletteColor17());
            g.fillRect(0, 0, g.getClipWidth(), measureContent(g));
        }
        Font timeFont = Settings.getFont();
        Font titleFont = Settings.getFontWithStyle(Font.STYLE_BOLD);
        g.setFont(timeFont);
        int lineHeight = timeFont.getHeight();
        int clockWidth = 0;
        if (minutes >= 0) {
            int h = getHour();
            int m = getMinute();
            // Hours and minutes are zero-padded to two digits, so 7:05 shows as "07:05".
            String hours = h < 10 ? new StringBuffer().append("0")
                    .append(String.valueOf(h)).toString() : String.valueOf(h);
            String mins = m < 10 ? new StringBuffer().append("0")
                    .append(String.valueOf(m)).toString() : String.valueOf(m);
            String text = new StringBuffer().append(hours).append(":")
                    .append(mins).append(" ").toString();
            // The measured width includes the trailing space, which keeps the label clear of the
            // time.
            clockWidth = g.getFont().stringWidth(text);
            if (draw) {
                if (highlighted) {
                    g.setColor(Settings.getPaletteColor18());
                    // The highlight box covers the time without the trailing space, plus one
                    // pixel.
                    g.fillRect(0, 0, clockWidth - g.getFont().charWidth(' ')
                            + 1, lineHeight);
                    if (selected) {
                        g.setColor(Settings.getPaletteColor19());
                    } else {
                        g.setColor(Settings.getPaletteColor20());
                    }
                } else {
                    if (selected) {
                        g.setColor(Settings.getPaletteColor21());
                    } else {
                        g.setColor(Settings.getPaletteColor22());
                    }
                }
                g.drawString(text, 1,
                        0, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Labels whose announceId is found in AnnounceStore are drawn bold in their own colour.
        if (announceId != 0 && AnnounceStore.containsId(announceId)) {
            g.setFont(titleFont);
            if (draw) {
                g.setColor(Settings.getPaletteColor23());
            }
        } else {
            g.setFont(timeFont);
            if (draw) {
                g.setColor(Settings.getPaletteColor24());
            }
        }
        // The returned value is multiplied by the line height below, so it counts lines. The time
        // width is passed so the label is laid out after the time column.
        int textHeight = Widget.drawWrappedText(g, g.getClipWidth(), 1,
                clockWidth, 4, label, draw);
        // The cache is keyed on the list font and clip width; any other change needs a call with
        // draw=true or a font or width change to refresh.
        cachedFont = timeFont;
        cachedWidth = g.getClipWidth();
        // Uses the regular font's line height even when the label was set in the bold font.
        cachedHeight = textHeight * lineHeight;
        return cachedHeight;
    }

    public final int drawContent(Graphics g) {
        return paintClock(g, true);
    }

    public final int measureContent(Graphics g) {
        // Reuses the last height when neither the list font nor the clip width changed.
        if (Widget.fontsEqual(Settings.getFont(), cachedFont) &&
                g.getClipWidth() == cachedWidth) {
            return cachedHeight;
        }
        return paintClock(g, false);
    }
}
