/*
 * Draws one list row: an optional HH:MM prefix followed by wrapped text on a filled background,
 * with colours that change when the row is highlighted. paintRow both draws and measures. It
 * stores the font, clip width and height it used, so measureContent can skip a new layout.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TimedTextItem extends Widget {
  public String text;
  public int textColor;  // background fill color, 0xRRGGBB
  /**
   * A value of zero or less draws no time prefix, so a time of 0 shows no time.
   */
  private int minutesOfDay;
  private boolean highlighted;
  
  // cached measurement
  private Font font;
  private int clipWidth;
  private int rowHeight;

  public TimedTextItem() {
    this.textColor = Settings.getPaletteColor8();
  }

  public TimedTextItem(String text) {
    this.text = text;
    this.textColor = Settings.getPaletteColor8();
  }

  public TimedTextItem(String text, int minutesOfDay) {
    this.text = text;
    this.minutesOfDay = minutesOfDay;
    this.textColor = Settings.getPaletteColor8();
  }
  
  private int getHours() {
    // The % 24 wraps values past one day: 1500 minutes is hour 25, shown as 01.
    return minutesOfDay / 60 % 24;
  }

  private int getMinutes() {
    return minutesOfDay % 60;
  }

  public final void setSelected(boolean selected) {
    highlighted = selected;
  }

  /**
   * With repaint false, nothing is filled or drawn; the same text wrap runs only to count rows,
   * which is how measureContent gets a height.
   */
  private int paintRow(Graphics g, boolean repaint) {
    if (repaint) {
      if (highlighted) {
        g.setColor(Settings.getPaletteColor9());
      } else {
        g.setColor(textColor);
      }
      // The fill height comes from measureContent, which either reuses the cache or first runs a
      // measuring pass.
      g.fillRect(0, 0, g.getClipWidth(), measureContent(g));  // setup background
    }

    Font normalFont = Settings.getFont();
    g.setFont(normalFont);
    int fontHeight = normalFont.getHeight();

    int timeXOffset = 0;
    if (minutesOfDay > 0) {
      int hours = getHours();
      int minutes = getMinutes();

      // Hours and minutes are padded to two digits; for example, 545 minutes gives "09:05 ".
      String hoursString = (hours < 10 ? "0" + String.valueOf(hours) : String
          .valueOf(hours));
      String minutesString = (minutes < 10 ? "0" + String.valueOf(minutes)
          : String.valueOf(minutes));
      // The prefix width is measured even when nothing is drawn, so a measuring pass passes the
      // same offset as a drawing pass and gets the same height.
      timeXOffset = g.getFont().stringWidth(
          hoursString + ":" + minutesString + " ");

      if (repaint) {
        if (highlighted) {
          g.setColor(Settings.getPaletteColor11());
        } else {
          g.setColor(Settings.getPaletteColor10());
        }
        g.drawString(hoursString + ":" + minutesString + " ",
            1, 0, Graphics.LEFT | Graphics.TOP);
      }
    }

    if (repaint) {
      if (highlighted) {
        g.setColor(Settings.getPaletteColor13());
      } else {
        g.setColor(Settings.getPaletteColor12());
      }
    }
    int rowCount;
    if (minutesOfDay > 0) {
      rowCount = drawWrappedText(g, g.getClipWidth(), 1, timeXOffset,
          4, text, repaint);
    } else {
      rowCount = drawWrappedText(g, g.getClipWidth(), 1, 0,
          1, text, repaint);
    }

    // cache computed heights
    font = normalFont;
    // Height is the row count times the list font's line height.
    clipWidth = g.getClipWidth();
    rowHeight = rowCount * fontHeight;
    return rowHeight;
  }

  public final int drawContent(Graphics g) {
    return paintRow(g, true);
  }

  public final int measureContent(Graphics g) {
    // The cached height is valid only while both the list font and the clip width match the last
    // layout.
    if (fontsEqual(Settings.getFont(), font)
        && g.getClipWidth() == clipWidth) {
      return rowHeight;
    }
    return paintRow(g, false);
  }
}
