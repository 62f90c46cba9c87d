/*
 * Scrolls a vertical list of widgets drawn into an off-screen buffer. Subclasses supply the items,
 * their count and whether one item holds focus. The public fields describe the visible window: the
 * first drawn item and its y, the last drawn item and its y, and in focus mode the focused item
 * and its y. layoutContent repaints the whole buffer from these fields. handleKey moves them,
 * corrects them with shiftScroll, then shifts the old picture and draws only the exposed strip.
 * setTopIndex jumps to an item, and a jump made before the buffer exists is applied by the next
 * layoutContent.
 */
package unnamed;

import com.jalrino.click.Click;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScrollableScreen extends ScrollBuffer {
    /**
     * y of item topIndex within the buffer: negative when that item is cut off at the top,
     * positive when item topIndex - 1 is drawn partly above it.
     */
    public int scrollY = 0;
    /**
     * topOffset is the y of the focused item's top; every scroll moves it by the same amount, so
     * it keeps tracking that item.
     */
    public int topIndex = 0, topOffset = 0;
    /**
     * itemY is the y of item lastIndex, the last item starting inside the buffer; focusIndex stays
     * -1 until a jump or reset sets it.
     */
    public int focusIndex = -1, itemY = 0, lastIndex = 0;
    // index requested before the buffer existed, or -1
    private int pendingIndex = -1;

    public abstract Widget getItem(int index);

    public abstract int getItemCount();

    public abstract boolean isFocusMode();

    public final void layoutContent() {
        // A pending jump is applied first; setTopIndex sees pendingIndex set and skips its own
        // layoutContent call, so this does not recurse.
        if (this.pendingIndex >= 0)
            setTopIndex(this.pendingIndex);
        Graphics graphics = this.buffer.getGraphics();
        int y = this.scrollY;
        graphics.setColor(Settings.getPaletteColor25());
        graphics.fillRect(0, 0, getBufferWidth(), getBufferHeight());
        graphics.translate(-graphics.getTranslateX(), this.scrollY - graphics.getTranslateY());
        // When there is a gap above topIndex's item, the item before it is drawn there, shifted up
        // by its own height.
        if (this.topIndex > 0 && this.scrollY > 0) {
            graphics.translate(0, -getItem(this.topIndex - 1).measureContent(graphics));
            if (this.focusIndex == this.topIndex - 1 && isFocusMode() && this.focusIndex < getItemCount())
                getItem(this.focusIndex).setSelected(true);
            graphics.translate(0, getItem(this.topIndex - 1).drawContent(graphics));
        }
        // Draws items until one would start at or below the bottom edge, recording the last one
        // drawn and its y.
        for (int index = this.topIndex; index < getItemCount() && y < getBufferHeight(); index++) {
            this.itemY = y;
            this.lastIndex = index;
            // The focused item is marked selected only while it is drawn; the mark is cleared
            // after the loop, so only the buffer shows it.
            if (this.focusIndex == index && isFocusMode())
                getItem(this.focusIndex).setSelected(true);
            int height = getItem(index).drawContent(graphics);
            graphics.translate(0, height);
            y += height;
        }
        if (isFocusMode() && this.focusIndex >= 0 && this.focusIndex < getItemCount())
            getItem(this.focusIndex).setSelected(false);
    }

    /**
     * Corrects a proposed scroll so the view stays in bounds, and returns the adjusted delta: the
     * signed pixel distance the content actually moved, positive meaning down.
     */
    public final int shiftScroll(int delta, boolean alignBottom) {
        Graphics graphics = this.buffer.getGraphics();
        int height = Settings.getFont().getHeight();
        int mod = this.scrollY % height;
        // snap to whole text lines when not in focus mode
        if (!isFocusMode() && mod != 0) {
            // Java's remainder keeps the sign of scrollY, so a negative remainder is first raised
            // into 0..height-1. Example: height 16 and scrollY -20 give mod -4, raised to 12, so
            // scrollY becomes -32 and delta drops by 12.
            while (mod < 0)
                mod += height;
            this.scrollY -= mod;
            this.topOffset -= mod;
            this.itemY -= mod;
            delta -= mod;
            // Moving up can expose more items, so lastIndex advances while the current last item
            // ends above the bottom edge.
            while (this.lastIndex < getItemCount() - 1 && this.itemY + getItem(this.lastIndex).measureContent(graphics) < getBufferHeight())
                this.itemY += getItem(this.lastIndex++).measureContent(graphics);
        }
        // With alignBottom, a list end above the bottom edge is pushed down until the last item
        // touches it. Example: buffer 200 and last item at 120 with height 40 give fill 40.
        // Earlier items are then pulled in above.
        if (this.lastIndex == getItemCount() - 1 && this.itemY + getItem(this.lastIndex).measureContent(graphics) < getBufferHeight() && alignBottom) {
            int fill = getBufferHeight() - this.itemY - getItem(this.lastIndex).measureContent(graphics);
            this.scrollY += fill;
            this.topOffset += fill;
            this.itemY += fill;
            delta += fill;
            while (this.topIndex > 0 && this.scrollY - getItem(this.topIndex - 1).measureContent(graphics) >= 0)
                this.scrollY -= getItem(--this.topIndex).measureContent(graphics);
        }
        // If the top is cut off while the end does not reach the bottom, or the first item starts
        // below the top edge, everything moves so topIndex's item starts at y 0.
        if ((this.scrollY < 0 && this.itemY + getItem(this.lastIndex).measureContent(graphics) < getBufferHeight()) || (this.topIndex == 0 && this.scrollY > 0)) {
            this.topOffset -= this.scrollY;
            this.itemY -= this.scrollY;
            delta -= this.scrollY;
            while (this.lastIndex < getItemCount() - 1 && this.itemY + getItem(this.lastIndex).measureContent(graphics) < getBufferHeight())
                this.itemY += getItem(this.lastIndex++).measureContent(graphics);
            this.scrollY = 0;
        }
        return delta;
    }

    public int handleKey(int key) {
        Graphics gfx = this.buffer.getGraphics();
        int shift = 0;
        // 5/1 scroll up, 6/2 scroll down
        if (getItemCount() > 0 && (key == 5 || key == 1 || key == 6 || key == 2)) {
            // With the first item partly hidden, the first fully shown item is the next one; after
            // scrolling up, oldTop bounds the items that must be redrawn.
            int oldTop = this.topIndex;
            if (this.scrollY < 0)
                oldTop++;
            int oldOffset = this.topOffset;
            int oldFocus = this.focusIndex;
            int oldItemY = this.itemY;
            int oldLast = this.lastIndex;
            // The settings font's line height is the unit for line steps, pages and centring.
            int height = Settings.getFont().getHeight();
            boolean skipAlign = false;
            if ((key == 5 || key == 1) && (this.topIndex > 0 || this.scrollY < 0 || (isFocusMode() && this.focusIndex > 0))) {
                if (isFocusMode()) {
                    if (key == 1) {
                        // Key 1 in focus mode scrolls one line while the focused item is the top
                        // one and still cut off; otherwise focus moves up one item.
                        if (this.focusIndex <= this.topIndex && this.topOffset < 0) {
                            shift = height;
                        } else {
                            this.topOffset -= getItem(--this.focusIndex).measureContent(gfx);
                            // In a ProgramGuide opened from "Сейчас" (main menu focus 0), moving
                            // focus up while the list end is above the bottom edge skips
                            // centering. Only bottom clamping runs in that case.
                            skipAlign = this.focusIndex >= this.topIndex && this.itemY + getItem(this.lastIndex)
                                    .measureContent(gfx) < getBufferHeight() && this instanceof ProgramGuide &&
                                    Click.midlet.display.mainMenu.focusIndex == 0;
                            if (!skipAlign)
                                shift = getBufferHeight() / 2 - height - this.topOffset;
                        }
                    } else {
                        // Key 5 in focus mode moves focus up about a page. It steps back until
                        // topOffset passes a page above, then undoes the overshooting step unless
                        // focus reached 0.
                        int limit = this.topOffset - (getBufferHeight() / height - 1) * height;
                        while (this.focusIndex > 0 && this.topOffset > limit)
                            this.topOffset -= getItem(--this.focusIndex).measureContent(gfx);
                        if (this.focusIndex > 0)
                            this.topOffset += getItem(this.focusIndex++).measureContent(gfx);
                        shift = getBufferHeight() / 2 - height - this.topOffset;
                    }
                } else if ((key == 1 && Settings.isPageScrolling()) || (key == 5 && !Settings
                        .isPageScrolling())) {
                    shift = (getBufferHeight() / height - 1) * height;
                } else {
                    shift = height;
                }
                this.scrollY += shift;
                this.topOffset += shift;
                this.itemY += shift;
                // Items pushed past the bottom edge are dropped from lastIndex.
                while (this.lastIndex > 0 && this.itemY >= getBufferHeight())
                    this.itemY -= getItem(--this.lastIndex).measureContent(gfx);
                // If the shift pushed the focused last item across the bottom edge after it had
                // fit, it is pulled back by the overflow. The pull-back is capped at topOffset, so
                // the item's top does not rise above y 0.
                if (isFocusMode() && this.focusIndex == this.lastIndex && this.topOffset > 0 && this.itemY + getItem(this.lastIndex)
                        .measureContent(gfx) > getBufferHeight() && this.itemY - shift + getItem(this.lastIndex)
                        .measureContent(gfx) < getBufferHeight()) {
                    int excess = Math.min(this.itemY + getItem(this.lastIndex).measureContent(gfx) - getBufferHeight(), this.topOffset);
                    this.scrollY -= excess;
                    this.topOffset -= excess;
                    this.itemY -= excess;
                    shift -= excess;
                }
                // Items above topIndex that now fit above scrollY become the new topIndex.
                while (this.topIndex > 0 && this.scrollY - getItem(this.topIndex - 1).measureContent(gfx) >= 0)
                    this.scrollY -= getItem(--this.topIndex).measureContent(gfx);
            } else if ((key == 6 || key == 2) && (this.lastIndex < getItemCount() - 1 || this.itemY + getItem(this.lastIndex).measureContent(gfx) > getBufferHeight() || (isFocusMode() && this.focusIndex < getItemCount() - 1))) {
                if (isFocusMode()) {
                    if (key == 2) {
                        // Key 2 scrolls one line while the focused item is the last drawn one and
                        // runs past the bottom; otherwise focus moves down one item.
                        if (this.focusIndex == this.lastIndex && this.itemY + getItem(this.lastIndex).measureContent(gfx) > getBufferHeight()) {
                            shift = height;
                        } else {
                            this.topOffset += getItem(this.focusIndex++).measureContent(gfx);
                            // skipAlign is true only in a ProgramGuide opened from main menu item
                            // 0. It applies while the focused item sits above the centre line or
                            // the list end is above the bottom edge, and then focus moves without
                            // centring.
                            skipAlign = !((this.topOffset >= (getBufferHeight() / 2 - height) && this.itemY + getItem(this.lastIndex).measureContent(gfx) >= getBufferHeight()) || !(this instanceof ProgramGuide) || Click.midlet.display.mainMenu.focusIndex != 0);
                            if (!skipAlign)
                                shift = this.topOffset - getBufferHeight() / 2 + height;
                        }
                    } else {
                        // Key 6 moves focus down about a page, stepping forward until topOffset
                        // reaches a page below and then back one item, which also keeps focus
                        // below the item count.
                        int limit = this.topOffset + (getBufferHeight() / height - 1) * height;
                        while (this.focusIndex < getItemCount() && this.topOffset < limit)
                            this.topOffset += getItem(this.focusIndex++).measureContent(gfx);
                        this.topOffset -= getItem(--this.focusIndex).measureContent(gfx);
                        shift = this.topOffset - getBufferHeight() / 2 + height;
                    }
                } else if ((key == 2 && Settings.isPageScrolling()) || (key == 6 && !Settings
                        .isPageScrolling())) {
                    shift = (getBufferHeight() / height - 1) * height;
                } else {
                    shift = height;
                }
                this.scrollY -= shift;
                this.topOffset -= shift;
                this.itemY -= shift;
                while (this.lastIndex < getItemCount() - 1 && this.itemY + getItem(this.lastIndex).measureContent(gfx) < getBufferHeight())
                    this.itemY += getItem(this.lastIndex++).measureContent(gfx);
                // The same overflow pull-back as when scrolling up; it is added to shift because
                // shift is negated below.
                if (isFocusMode() && this.focusIndex == this.lastIndex && this.topOffset > 0 && this.itemY + getItem(this.lastIndex)
                        .measureContent(gfx) > getBufferHeight()) {
                    int excess = Math.min(this.itemY + getItem(this.lastIndex).measureContent(gfx) - getBufferHeight(), this.topOffset);
                    this.scrollY -= excess;
                    this.topOffset -= excess;
                    this.itemY -= excess;
                    shift += excess;
                }
                // Items scrolled fully above the top edge are dropped from topIndex.
                while (this.topIndex < getItemCount() - 1 && this.scrollY < 0)
                    this.scrollY += getItem(this.topIndex++).measureContent(gfx);
                // Negated so that, as in the up branch, a positive value means the content moved
                // down.
                shift = -shift;
            }
            // skipAlign forces a redraw even with no shift because focus moved, and shiftScroll
            // then skips bottom alignment.
            if (shift != 0 || skipAlign) {
                shift = shiftScroll(shift, !skipAlign);
                if (isFocusMode()) {
                    // The previously focused item is redrawn unselected at its old y to remove its
                    // highlight before the picture moves.
                    gfx.translate(-gfx.getTranslateX(), oldOffset - gfx.getTranslateY());
                    getItem(oldFocus).drawContent(gfx);
                    getItem(this.focusIndex).setSelected(true);
                }
                // move the old picture and redraw only the uncovered part
                Image image = Image.createImage(getBufferWidth(), getBufferHeight());
                Graphics graphics = image.getGraphics();
                // Anchor 20 is TOP | LEFT; drawing the old buffer offset by shift moves every
                // visible pixel at once.
                graphics.drawImage(this.buffer, 0, shift, 20);
                this.buffer = image;
                // Content moved down, leaving a gap at the top. Items are redrawn from topIndex up
                // to the old first fully visible item, or just topIndex. The focused item is
                // redrawn too if it lies in the moved area.
                if (shift > 0) {
                    if (isFocusMode() && this.focusIndex >= oldTop) {
                        graphics.translate(-graphics.getTranslateX(), this.topOffset - graphics.getTranslateY());
                        getItem(this.focusIndex).drawContent(graphics);
                    }
                    graphics.translate(-graphics.getTranslateX(), this.scrollY - graphics.getTranslateY());
                    if (this.topIndex > 0 && this.scrollY > 0) {
                        graphics.translate(0, -getItem(this.topIndex - 1).measureContent(graphics));
                        graphics.translate(0, getItem(this.topIndex - 1).drawContent(graphics));
                    }
                    int end = (oldTop > this.topIndex) ? oldTop : (this.topIndex + 1);
                    for (int index = this.topIndex; index < end; index++)
                        graphics.translate(0, getItem(index).drawContent(graphics));
                } else {
                    // Content moved up; drawing resumes at the old last item's new y and continues
                    // to the new lastIndex, covering the exposed bottom strip.
                    if (isFocusMode() && this.focusIndex < oldLast) {
                        graphics.translate(-graphics.getTranslateX(), this.topOffset - graphics.getTranslateY());
                        getItem(this.focusIndex).drawContent(graphics);
                    }
                    graphics.translate(-graphics.getTranslateX(), oldItemY + shift - graphics.getTranslateY());
                    for (int index = oldLast; index <= this.lastIndex; index++)
                        graphics.translate(0, getItem(index).drawContent(graphics));
                }
                if (isFocusMode())
                    getItem(this.focusIndex).setSelected(false);
                requestRepaint();
            }
        } else if (getItemCount() > 0 && key == 7) {
            // Key 7 jumps to the first item, focusing it in focus mode, with a full relayout, but
            // only when not already there.
            if (this.topIndex > 0 || this.scrollY < 0 || (isFocusMode() && this.focusIndex > 0)) {
                int oldPos = this.scrollY + this.topIndex;
                this.topIndex = 0;
                this.scrollY = 0;
                if (isFocusMode()) {
                    this.focusIndex = 0;
                    this.topOffset = 0;
                    getItem(this.focusIndex).setSelected(true);
                }
                layoutContent();
                if (isFocusMode())
                    getItem(this.focusIndex).setSelected(false);
                requestRepaint();
                shift = oldPos - this.scrollY;
            }
        } else if (getItemCount() > 0 && key == 8) {
            // Key 8 jumps to the end: the last item is placed flush with the bottom edge, and
            // earlier items are added above it while they fit.
            if (this.lastIndex < getItemCount() - 1 || this.itemY + getItem(this.lastIndex).measureContent(gfx) > getBufferHeight() || (isFocusMode() && this.focusIndex < getItemCount() - 1)) {
                int oldScroll = this.scrollY;
                this.lastIndex = getItemCount() - 1;
                this.itemY = getBufferHeight() - getItem(this.lastIndex).measureContent(gfx);
                this.topIndex = this.lastIndex;
                this.scrollY = this.itemY;
                while (this.topIndex > 0 && this.scrollY - getItem(this.topIndex - 1).measureContent(gfx) >= 0) {
                    int itemHeight = getItem(--this.topIndex).measureContent(gfx);
                    this.scrollY -= itemHeight;
                    oldScroll -= itemHeight;
                }
                // A list shorter than the buffer goes back to the top instead of ending at the
                // bottom.
                if (this.topIndex == 0 && this.scrollY > 0) {
                    this.topOffset -= this.scrollY;
                    this.itemY -= this.scrollY;
                    oldScroll -= this.scrollY;
                    this.scrollY = 0;
                }
                if (isFocusMode()) {
                    this.focusIndex = this.lastIndex;
                    this.topOffset = this.itemY;
                    getItem(this.focusIndex).setSelected(true);
                }
                layoutContent();
                if (isFocusMode())
                    getItem(this.focusIndex).setSelected(false);
                requestRepaint();
                shift = this.scrollY - oldScroll;
            }
        } else if (key == 9) {
            if (!Settings.isHeaderHidden()) {
                Settings.setHeaderHidden(true);
                // Turning the header option on or off here also shows or hides the overlay and
                // resizes the buffer. The overlay height is added back into the new buffer height.
                int newHeight = getBufferHeight() + getOverlayHeight();
                setOverlayText(null);
                resize(getBufferWidth(), newHeight);
                // Keeps the main menu in step when this screen is not the main menu. The setting
                // is flipped back so that the main menu's own handler flips it again.
                if (Click.midlet.display.mainMenu != this &&
                        Click.midlet.display.mainMenu.overlay != null) {
                    Settings.setHeaderHidden(false);
                    Click.midlet.display.mainMenu.handleKey(key);
                }
            } else {
                Settings.setHeaderHidden(false);
                int newHeight = getBufferHeight() + getOverlayHeight();
                resize(getBufferWidth(), newHeight);
                if (Click.midlet.display.mainMenu != this &&
                        Click.midlet.display.mainMenu.overlay == null) {
                    Settings.setHeaderHidden(true);
                    Click.midlet.display.mainMenu.handleKey(key);
                }
            }
            Settings.save();
            // After the resize, focus mode recentres the focused item, then moves topIndex back or
            // forward so scrollY again refers to the first drawn item.
            if (isFocusMode()) {
                int lineHeight = Settings.getFont().getHeight();
                shift = getBufferHeight() / 2 - lineHeight - this.topOffset;
                this.scrollY += shift;
                this.topOffset += shift;
                this.itemY += shift;
                while (this.topIndex > 0 && this.scrollY - getItem(this.topIndex - 1).measureContent(gfx) >= 0)
                    this.scrollY -= getItem(--this.topIndex).measureContent(gfx);
                while (this.topIndex < getItemCount() - 1 && this.scrollY < 0)
                    this.scrollY += getItem(this.topIndex++).measureContent(gfx);
            }
            // The buffer height changed, so lastIndex and itemY are recomputed in both directions
            // before shiftScroll corrects the view.
            while (this.lastIndex > 0 && this.itemY >= getBufferHeight())
                this.itemY -= getItem(--this.lastIndex).measureContent(gfx);
            while (this.lastIndex < getItemCount() - 1 && this.itemY + getItem(this.lastIndex).measureContent(gfx) < getBufferHeight())
                this.itemY += getItem(this.lastIndex++).measureContent(gfx);
            shift = shiftScroll(shift, true);
            // A full relayout runs only when shiftScroll reports movement.
            if (shift != 0)
                layoutContent();
            updateTime();
        }
        return shift;
    }

    /**
     * Makes item index the first drawn item, or in focus mode the focused one; a call before the
     * buffer exists only records the index.
     */
    public final void setTopIndex(int index) {
        if (this.buffer == null) {
            this.pendingIndex = index;
            return;
        }
        // Skips centering in a ProgramGuide opened from "Сейчас" (main menu item 0), so the list
        // starts at the top instead.
        boolean atTop = this instanceof ProgramGuide && Click.midlet.display.mainMenu.focusIndex == 0;
        Graphics graphics = this.buffer.getGraphics();
        this.topIndex = index;
        if (isFocusMode()) {
            if (!atTop) {
                // The focused item is placed one line above the middle, matching the key handler's
                // centring, or at the top in the case above.
                this.scrollY = getBufferHeight() / 2 - Settings.getFont().getHeight();
            } else {
                this.scrollY = 0;
            }
            this.focusIndex = this.topIndex;
            this.topOffset = this.scrollY;
        } else {
            this.scrollY = 0;
        }
        this.lastIndex = this.topIndex;
        this.itemY = this.scrollY;
        // topIndex walks back over items that fit above, and lastIndex forward over items that fit
        // below, so the window is filled before shiftScroll clamps it.
        while (this.topIndex > 0 && this.scrollY - getItem(this.topIndex - 1).measureContent(graphics) >= 0)
            this.scrollY -= getItem(--this.topIndex).measureContent(graphics);
        while (this.lastIndex < getItemCount() - 1 && this.itemY + getItem(this.lastIndex).measureContent(
                graphics) < getBufferHeight())
            this.itemY += getItem(this.lastIndex++).measureContent(graphics);
        shiftScroll(0, !atTop);
        // When a pending index is being applied, layoutContent is already running and will draw,
        // so it is not called again here.
        if (this.pendingIndex < 0)
            layoutContent();
        this.pendingIndex = -1;
    }
}
