package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One row of a program list: start and end time, the channel's name and the program's name. A
 * start of -1 makes a message row that shows only its wrapped name.
 */
public final class ProgramItem extends Widget {

    public int startMinute;

    public int endMinute;

    public String channelName;

    public int zoneShift;

    public String text;

    /**
     * The program's announce id, 0 for none.
     */
    public int announceId;

    private Font cachedFont;

    private int cachedWidth;

    private int cachedHeight;

    public ProgramItem(int start, int end, String channelName, int shift, String text, int announceId) {
        startMinute = start;
        endMinute = end;
        this.channelName = channelName;
        zoneShift = shift;
        this.text = text;
        this.announceId = announceId;
    }

    /**
     * A program of a channel; the next program, or null, gives its end.
     */
    public ProgramItem(ClockItem program, ClockItem next, ChannelRecord channel) {
        // An end of -1 means there is no next program, so only the start is shown.
        this(program.minutes, next != null ? next.minutes : -1, channel.name, program.offset,
                program.label, program.announceId);
    }

    /**
     * The shown start, as ClockItem.getTotalMinutes; it may be negative or exceed a day.
     */
    public final int getStartMinutes() {
        // The entry's own offset and the user settings are added to the stored minute.
        return startMinute + Settings.getUtcOffset() + zoneShift + Settings.getShift();
    }

    private static String formatTime(int minutes) {
        // Negative minutes are lifted by whole days and % 24 folds those past a day; for example
        // -30 shows 23:30 and 1500 shows 01:00.
        while (minutes < 0) {
            minutes += 1440;
        }
        int h = minutes / 60 % 24;
        int m = minutes % 60;
        return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }

    private int paintItem(Graphics g, boolean draw) {
        if (draw) {
            g.setColor(Settings.getPaletteColor26());
            // Measured first so the background fill covers every line.
            g.fillRect(0, 0, g.getClipWidth(), measureContent(g));
        }
        Font lineFont = Settings.getFont();
        g.setFont(lineFont);
        int lines;
        // A negative start marks a message row with no time or channel.
        if (startMinute < 0) {
            if (draw) {
                g.setColor(Settings.getPaletteColor30());
            }
            lines = Widget.drawWrappedText(g, g.getClipWidth(), 1, 0, 4, text, draw);
        } else {
            String time = formatTime(getStartMinutes());
            if (endMinute >= 0) {
                // The end keeps the program's length on top of the shifted start; start 600, end
                // 660 with a 60-minute shift shows 11:00-12:00.
                time += "-" + formatTime(getStartMinutes() + endMinute - startMinute);
            }
            time += " ";
            if (draw) {
                g.setColor(Settings.getPaletteColor27());
                g.drawString(time, 1, 0, Graphics.LEFT | Graphics.TOP);
                g.setColor(Settings.getPaletteColor28());
            }
            // The channel name starts after the time text, and the program name goes on the lines
            // below it.
            lines = Widget.drawWrappedText(g, g.getClipWidth(), 1, g.getFont().stringWidth(time), 4,
                    channelName, draw);
            // A program whose announce is stored is drawn in its own colour, as in ClockItem.
            if (draw) {
                if (announceId != 0 && AnnounceStore.containsId(announceId)) {
                    g.setColor(Settings.getPaletteColor29());
                } else {
                    g.setColor(Settings.getPaletteColor30());
                }
            }
            lines += Widget.drawWrappedText(g, g.getClipWidth(), lines + 1, 0, 4, text, draw);
        }
        cachedFont = lineFont;
        cachedWidth = g.getClipWidth();
        cachedHeight = lines * lineFont.getHeight();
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

    public final void setSelected(boolean selected) {
    }
}
