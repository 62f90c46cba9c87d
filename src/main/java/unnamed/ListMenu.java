/*
 * Shows a fixed array of timed text rows with alternating background colours. When a select key is
 * pressed, it passes the focused index to an ActionListener. Moving focus past the first or last
 * row is rewritten as code 8 or 7 for the base class.
 */
package unnamed;

public class ListMenu extends ScrollableScreen {
  public ActionListener listener;
  private TimedTextItem[] items;

  public ListMenu(String title, TimedTextItem[] items, ActionListener listener) {
    setOverlayText(title);
    setItems(items);
    this.listener = listener;
  }

  public ListMenu() {
  }

  public final int handleKey(int keyCode) {
    int keyLine = 0;
    if (keyCode == 3 || keyCode == 4) {
      notifySelection();
    } else if ((keyCode == 5 || keyCode == 1) && focusIndex == 0) {
      keyLine = super.handleKey(8);
    } else if ((keyCode == 6 || keyCode == 2)
        && focusIndex == getItemCount() - 1) {
      keyLine = super.handleKey(7);
    } else {
      keyLine = super.handleKey(keyCode);
    }
    return keyLine;
  }

  public final boolean isFocusMode() {
    return true;
  }

  public final void notifySelection() {
    listener.onSelect(focusIndex);
  }

  /**
   * Rows at odd indexes get palette color 7 and even rows keep their own colour. The array passed
   * in is changed in place, and scroll and focus are reset to the top.
   */
  public final void setItems(TimedTextItem[] items) {
    for (int index = 0; index < items.length; ++index) {
      if (index % 2 == 1) {
        items[index].textColor = Settings.getPaletteColor7();
      }
    }
    this.items = items;
    scrollY = 0;
    topIndex = 0;
    topOffset = 0;
    focusIndex = 0;
    itemY = 0;
    lastIndex = 0;
  }

  public final Widget getItem(int index) {
    return items[index];
  }

  public final int getItemCount() {
    return items.length;
  }
}
