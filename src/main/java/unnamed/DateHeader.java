/*
 * Draws a list header and reports its total height: an optional date-and-time band, then a wrapped
 * label in the bold font. One private routine both paints and measures, switched by a flag. It
 * records the font and clip width it used along with the height. measureContent returns that
 * stored height until the bold font or the width changes. Painting calls measureContent to size
 * its background rectangles, which may first run a non-painting pass.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DateHeader extends Widget {
    public String label;
    /**
     * day counts days since the epoch, with 0 meaning today; minutes is a minute count wrapped to
     * 24 hours when drawn.
     */
    public int day, minutes;
    private Font font;
    private int cachedWidth, cachedHeight;

    private int draw(Graphics graphics, boolean paint) {
        int height = 0;
        int lines = 1;
        // Resets the origin to x 0 and y 1, whatever translation was in effect before.
        if (paint)
            graphics.translate(0 - graphics.getTranslateX(), 1 - graphics.getTranslateY());
        if (Settings.isTimeInHeader()) {
            if (paint) {
                graphics.setColor(Settings.getPaletteColor3());
                graphics.fillRect(0, -1, graphics.getClipWidth(), measureContent(graphics));
                graphics.setColor(Settings.getPaletteColor4());
            }
            Font font;
            int lineHeight = (font = Settings.getDefaultFont()).getHeight();
            graphics.setFont(font);
            // Example: minutes 1505 gives 25 % 24 = 1 hour and 5 minutes, shown as 01:05.
            int hours = this.minutes / 60 % 24;
            int mins = this.minutes % 60;
            String hourText = (hours < 10) ? ("0" + String.valueOf(hours)) : String
                    .valueOf(hours);
            String time = (mins < 10) ? ("0" + String.valueOf(mins)) : String
                    .valueOf(mins);
            time = hourText + ":" + time;
            int dayNumber;
            // For day 0, today is the current time in minutes plus the UTC offset in minutes,
            // divided by 1440 minutes per day.
            if ((dayNumber = this.day) == 0)
                dayNumber = (int) ((System.currentTimeMillis() / 60000L + Settings.getUtcOffset()) / 1440L);
            Calendar calendar;
            (calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT")))
                    .setTime(new Date((dayNumber) * 24L * 60L * 60L * 1000L));
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            StringBuffer stringBuffer;
            (stringBuffer = new StringBuffer())
                    .append(Settings.getDayNames()[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
            stringBuffer.append(" ");
            if (dayOfMonth < 10)
                stringBuffer.append("0");
            stringBuffer.append(dayOfMonth);
            stringBuffer.append(".");
            if (month < 10)
                stringBuffer.append("0");
            stringBuffer.append(month);
            // add the full or short year only if it fits beside the time
            if (graphics.getFont().stringWidth(stringBuffer.toString() + "." + String.valueOf(year) + " " + time) <= graphics.getClipWidth()) {
                stringBuffer.append(".");
                stringBuffer.append(year);
            } else if (graphics.getFont().stringWidth(stringBuffer.toString() + "." + String.valueOf(year).substring(2) + " " + time) <= graphics.getClipWidth()) {
                stringBuffer.append(".");
                stringBuffer.append(String.valueOf(year).substring(2));
            }
            // The date's line count is added to the starting line count minus one and passed on to
            // the time call; the time call's result sets the band's height.
            int line = lines + (drawWrappedText(graphics, graphics.getClipWidth(), 1, 1, 4, stringBuffer
                    .toString(), paint) - 1);
            lines = drawWrappedText(graphics, graphics.getClipWidth(), line, 0, 8, time, paint);
            height += lineHeight * lines + 2;
            if (paint)
                graphics.translate(0, height);
        }
        if (paint) {
            graphics.setColor(Settings.getPaletteColor5());
            graphics.fillRect(0, -1, graphics.getClipWidth(), measureContent(graphics));
            graphics.setColor(Settings.getPaletteColor6());
        }
        Font font;
        int lineHeight = (font = Settings.getBoldFont()).getHeight();
        graphics.setFont(font);
        lines = drawWrappedText(graphics, graphics.getClipWidth(), lines, 0, 1, this.label, paint);
        // Stores the font, width and height that measureContent compares against.
        this.font = font;
        this.cachedWidth = graphics.getClipWidth();
        this.cachedHeight = height + (lineHeight * lines + 2);
        return this.cachedHeight;
    }

    public final int drawContent(Graphics graphics) {
        return draw(graphics, true);
    }

    public final int measureContent(Graphics graphics) {
        // Reuses the cached height only while the bold font and clip width match the last pass;
        // otherwise it measures again without painting.
        return (!fontsEqual(Settings.getBoldFont(), this.font) || graphics
                .getClipWidth() != this.cachedWidth) ?
                draw(graphics, false) :
                this.cachedHeight;
    }

    /**
     * Selection has no visual effect on this header.
     */
    public final void setSelected(boolean selected) {
    }
}
