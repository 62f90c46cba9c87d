package unnamed;

/**
 * A focus list of Panel rows; selecting activates the focused row and redraws the list.
 */
public class PanelListScreen extends ScrollableScreen {

    public Panel[] rows;

    public Widget getItem(int index) {
        return rows[index];
    }

    public int getItemCount() {
        return rows.length;
    }

    public final boolean isFocusMode() {
        return true;
    }

    public void notifySelection() {
        ((Panel) getItem(focusIndex)).activate();
        layoutContent();
        requestRepaint();
    }
}
