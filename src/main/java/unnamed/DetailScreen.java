package unnamed;

/**
 * A settings screen of Panel rows. kind tells Click.saveSetup how to read it back: 0 general
 * settings, 2 channel order, 3 channel times.
 */
public final class DetailScreen extends PanelListScreen {

    public int kind;

    public final void setItems(Panel[] items) {
        rows = items;
        // Scroll and focus state reset so a new item set starts at the top.
        scrollY = 0;
        topIndex = 0;
        topOffset = 0;
        focusIndex = 0;
        itemY = 0;
        lastIndex = 0;
    }

    public final void handleSelect() {
        notifySelection();
    }

    /**
     * On the channel order screen left moves the focused channel up and right moves it down; the
     * focus goes with it.
     */
    public final int handleKey(int key) {
        // Keys 3 and 4 only swap when a neighbour exists; at either end they fall through to the
        // default handling.
        if (kind == 2 && (key == 3 && focusIndex > 0 || key == 4 && focusIndex < rows.length - 1)) {
            int other = key == 3 ? focusIndex - 1 : focusIndex + 1;
            Panel moved = rows[focusIndex];
            rows[focusIndex] = rows[other];
            rows[other] = moved;
            // The focus is moved with keys 1 and 2 so it stays on the moved row.
            int shift = super.handleKey(key == 3 ? 1 : 2);
            layoutContent();
            requestRepaint();
            return shift;
        }
        return super.handleKey(key);
    }
}
