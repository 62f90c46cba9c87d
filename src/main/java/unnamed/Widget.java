/*
 * Defines the abstract contract of a widget, which subclasses implement by measuring, drawing and
 * being selected with a Graphics, and two static text helpers. fontsEqual compares fonts by their
 * attributes. drawWrappedText word-wraps a string into a column of the given width centred in the
 * Graphics clip. It either draws the lines or only counts them along the same path, so measuring
 * and drawing give the same line count.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

abstract public class Widget
{
    public abstract int measureContent(Graphics g);

    abstract public void setSelected(boolean selected);

    abstract public int drawContent(Graphics g);

    /**
     * Two nulls are equal and a null never equals a font; otherwise fonts match when size, style
     * and face match, whatever the object identity.
     */
    public static boolean fontsEqual(Font a, Font b)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        return a.getSize() == b.getSize() && a.getStyle() == b.getStyle() && a.getFace() == b.getFace();
    }

    /**
     * Рисует текст с переносом по словам; первая строка начинается со смещения borderX.
     * Если draw == false, то только считает строки.
     * @return Количество занятых строк.
     */
    public static int drawWrappedText(Graphics g, int width, int nextLineNo, int borderX, int align, String s, boolean draw)
    {
        int actualWidth = width;
        int lineHeight = g.getFont().getHeight();
        // The text column is width pixels wide and centred in the clip. With clip 240 and width
        // 200 the left margin is (240 - 200) / 2 = 20, later lines start at x = 21, and characters
        // may reach x = 219. The first line starts borderX pixels further right.
        int fullWidth = g.getClipWidth();
        // currentWidth is the x reached on the current line and is compared with actualWidth - 1
        // when a word is added; after a break it restarts at 1.
        int currentWidth = 1 + borderX + (fullWidth - actualWidth) / 2;
        int currentLineNo = nextLineNo;
        int lastIndex = 0;
        // cursorPosition is the index of the separator that ended the last consumed word, or -1
        // before the first word; lastIndex is where the not-yet-drawn text of the current line
        // starts.
        int cursorPosition = -1;
        int i = 0;
        int newCursorPosition = 0;
        int newLineDelimiterPosition = 0;
        // Set after a word that ended at '\n', so the next word is forced onto a new line.
        boolean wasNewLineDelimiter = false;
        // координата X, с которой рисуется текущая строка при выравнивании влево
        int lineX = currentWidth;
        // Each pass takes one word, up to the next space or newline, and the loop stops after the
        // word that reaches the end of the string.
        while (newCursorPosition >= 0 && newCursorPosition < s.length())
        {
            newCursorPosition = s.indexOf(' ', cursorPosition + 1);
            newLineDelimiterPosition = s.indexOf('\n', cursorPosition + 1);
            if (newCursorPosition < 0)
            {
                newCursorPosition = s.length();
            }
            // A newline at index 0 is not taken as a break, because the test needs a position
            // above 0.
            if (newLineDelimiterPosition < newCursorPosition && newLineDelimiterPosition > 0)
            {
                newCursorPosition = newLineDelimiterPosition;
            }
            // Measures only the word itself, from the character after the previous separator up to
            // but not including its own separator.
            int newWordWidth = g.getFont().substringWidth(s, cursorPosition + 1, newCursorPosition - cursorPosition - 1);
            if (wasNewLineDelimiter || (currentWidth + newWordWidth) > (actualWidth - 1))
            {
                // слово не входит в строку
                if (cursorPosition >= 0 && (wasNewLineDelimiter || ((1 + newWordWidth) <= (actualWidth - 1))))
                {
                    // рисуем текущую строку и переносим новое слово на новую строку
                    if (draw)
                    {
                        // An align other than LEFT, HCENTER or RIGHT draws nothing but still
                        // advances lines, so the returned count does not depend on align.
                        if (align == Graphics.LEFT)
                        {
                            // Lines are numbered from 1: line n is drawn with its top at
                            // lineHeight * (n - 1).
                            g.drawString(s.substring(lastIndex, cursorPosition), lineX, lineHeight * (currentLineNo - 1),
                                    Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            if (align == Graphics.HCENTER)
                            {
                                // The middle of the clip is also the middle of the text column, so
                                // centred lines sit in the column.
                                g.drawString(s.substring(lastIndex, cursorPosition), g.getClipWidth() / 2, lineHeight
                                        * (currentLineNo - 1), Graphics.TOP | Graphics.HCENTER);
                            }
                            else
                            {
                                if (align == Graphics.RIGHT)
                                {
                                    // The right edge of the centred text area, less 1. For
                                    // example, with clip 240 and width 200 it is (240 + 200) / 2 -
                                    // 1 = 219.
                                    g.drawString(s.substring(lastIndex, cursorPosition), (g.getClipWidth() + actualWidth)
                                            / 2 - 1, lineHeight * (currentLineNo - 1), Graphics.TOP | Graphics.RIGHT);
                                }
                            }
                        }
                    }
                    // After a break, lines start at the column's left edge plus 1, without the
                    // borderX indent of the first line.
                    lineX = 1 + (fullWidth - actualWidth) / 2;
                    currentLineNo++;
                    currentWidth = 1;
                    lastIndex = cursorPosition + 1;
                }
                // переносим текущее слово, которое не поместилось на текущую строку
                if ((1 + newWordWidth) <= (actualWidth - 1) && cursorPosition >= 0)
                {
                    // слово целиком помещается в новую строку
                    wasNewLineDelimiter = false;
                }
                else
                {
                    // переносим целое слово или его часть, если оно не помещается целиком
                    // в одну строку
                    i = lastIndex + 1;
                    // i grows until the text from lastIndex to i no longer fits before the right
                    // edge; then the text up to i - 1 is emitted as a full line and the rest
                    // continues on the next line. A position just after a space is never used as a
                    // split point.
                    for (; i <= newCursorPosition; i++)
                    {
                        if ((s.charAt(i - 1) == ' ')
                                || (lineX + g.getFont().substringWidth(s, lastIndex, i - lastIndex)) <= (actualWidth
                                        + (fullWidth - actualWidth) / 2 - 1))
                        {
                            continue;
                        }
                        // выводим то, что поместилось в строку
                        if (draw)
                        {
                            if (align == Graphics.LEFT)
                            {
                                g.drawString(s.substring(lastIndex, i - 1), lineX, lineHeight * (currentLineNo - 1),
                                        Graphics.LEFT | Graphics.TOP);
                            }
                            else
                            {
                                if (align == Graphics.HCENTER)
                                {
                                    g.drawString(s.substring(lastIndex, i - 1), g.getClipWidth() / 2, lineHeight
                                            * (currentLineNo - 1), Graphics.TOP | Graphics.HCENTER);
                                }
                                else
                                {
                                    if (align == Graphics.RIGHT)
                                    {
                                        g.drawString(s.substring(lastIndex, i - 1), (g.getClipWidth() + actualWidth) / 2
                                                - 1, lineHeight * (currentLineNo - 1), Graphics.TOP | Graphics.RIGHT);
                                    }
                                }
                            }
                        }
                        lineX = 1 + (fullWidth - actualWidth) / 2;
                        // Если часть слова уже выведена,
                        if ((i - 2) >= (cursorPosition + 1))
                        {
                            // то убираем её ширину из ширины оставшейся части слова.
                            newWordWidth -= g.getFont().substringWidth(s, cursorPosition + 1, i - 2 - cursorPosition);
                        }
                        currentLineNo++;
                        currentWidth = 1;
                        lastIndex = i - 1;
                        // Moves cursorPosition to i - 2, so cursorPosition + 1 is the first
                        // character not yet emitted, in line with how word widths are measured.
                        cursorPosition = i - 2;
                    }
                }
                wasNewLineDelimiter = false;
            }
            // The space after the word is counted even when the word ends a line.
            currentWidth += newWordWidth + g.getFont().charWidth(' ');
            // True only when this word ended at the newline; with no newline ahead,
            // newLineDelimiterPosition is -1 and cannot equal a word end.
            if (newCursorPosition == newLineDelimiterPosition)
            {
                wasNewLineDelimiter = true;
            }
            cursorPosition = newCursorPosition;
        }
        // outputting all last string
        if (lastIndex < cursorPosition)
        {
            // Draws what remains after the loop, from lastIndex to the end of the string; its line
            // is already counted in currentLineNo.
            if (draw)
            {
                if (align == Graphics.LEFT)
                {
                    g.drawString(s.substring(lastIndex, cursorPosition), lineX, lineHeight * (currentLineNo - 1),
                            Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    if (align == Graphics.HCENTER)
                    {
                        g.drawString(s.substring(lastIndex, cursorPosition), g.getClipWidth() / 2, lineHeight
                                * (currentLineNo - 1), Graphics.TOP | Graphics.HCENTER);
                    }
                    else
                    {
                        if (align == Graphics.RIGHT)
                        {
                            g.drawString(s.substring(lastIndex, cursorPosition), (g.getClipWidth() + actualWidth) / 2
                                    - 1, lineHeight * (currentLineNo - 1), Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
            }
            g.getClipWidth();
        }

        return (currentLineNo - nextLineNo + 1);
    }
}
