/*
 * Shows every stored channel as a checkable row and keeps the favourite channel numbers that the
 * user toggles. The constructor fills the favorites vector from the saved selection. getItem
 * builds a check item for a channel and caches it in a sliding window of rows. notifySelection and
 * the two toggle keys flip the focused channel in or out of the set. List index i always stands
 * for channel i + 1.
 */
package unnamed;

import java.util.Vector;

public final class FavoritesChannelList extends PanelListScreen {
  public int channelCount;
  /**
   * Holds Integer channel numbers, which are one-based, not list indexes; contains and indexOf
   * rely on Integer equality.
   */
  public Vector favorites;

  /**
   * The list index kept in rows[0]; the cached window covers offset to offset + rows.length - 1.
   */
  private int offset;
  
  public FavoritesChannelList() {
    setOverlayText("Каналы");
    focusIndex = 0;
    favorites = new Vector();
    channelCount = ChannelRecord.count();
    int[] selection = ChannelRecord.loadSelection().values;
    for (int i = 0; i < selection.length; ++i) {
      favorites.addElement(new Integer(selection[i]));
    }
  }

  public final Widget getItem(int index) {
    // paging
    if (rows != null && index >= offset && index - offset < rows.length
        && rows[index - offset] != null) {
      return rows[index - offset];
    }

    ChannelRecord channel = ChannelRecord.load(index + 1);
    CheckItem item = new CheckItem(channel.name);
    if (favorites.contains(new Integer(index + 1))) {
      item.checked = true;
    }

    if (rows == null) {
      // The window holds as many rows as fit on screen plus two, and starts one row above
      // topIndex.
      rows = new Panel[getBufferHeight() / Settings.getFont().getHeight()
          + 1 + 1];
      offset = topIndex - 1;
    } else if (index < offset) {
      // shift downward
      for (int j = rows.length - 1; j >= 0; --j) {
        if (j + index - offset > 0) {
          rows[j] = rows[j + index - offset];
        } else {
          rows[j] = null;
        }
      }
      // Example with six rows and offset 10: asking for index 8 moves rows down two slots and
      // clears each slot whose source index is zero or below. Offset becomes 8, so the new item
      // goes to rows[0].
      offset += index - offset;
    } else if (index - offset >= rows.length) {
      // shift upward
      for (int j = 0; j < rows.length; ++j) {
        if (j + index - offset - (rows.length - 1) < rows.length) {
          rows[j] = rows[j + index - offset - (rows.length - 1)];
        } else {
          rows[j] = null;
        }
      }
      // Example with six rows and offset 10: asking for index 17 gives a shift of 2. Rows move up
      // two slots and the last two are cleared. Offset becomes 12, so the item goes to the last
      // slot.
      offset += index - offset - (rows.length - 1);
    }
    rows[index - offset] = item;

    return item;
  }

  public final int getItemCount() {
    return channelCount;
  }

  // toggles the focused channel in the favorites list
  public final void notifySelection() {
    Integer channel = new Integer(focusIndex + 1);
    int index = favorites.indexOf(channel);
    if (index < 0) {
      favorites.addElement(channel);
    } else {
      favorites.removeElementAt(index);
    }
    super.notifySelection();
  }

  public final int handleKey(int keyCode) {
    // Codes 3 and 4 toggle only when focus is on a real channel, and then reach the base class as
    // 1 and 2. When focus is out of range they pass through unchanged.
    if (keyCode == 3 || keyCode == 4) {
      if (focusIndex >= 0 && focusIndex < channelCount) {
        notifySelection();
        if (keyCode == 3) {
          keyCode = 1;
        } else if (keyCode == 4) {
          keyCode = 2;
        }
      }
    }
    return super.handleKey(keyCode);
  }
}
