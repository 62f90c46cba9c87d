package unnamed;

/**
 * Receives the index chosen in a ListMenu.
 */
public interface ActionListener {
    /**
     * Called with the position of the chosen entry in the menu.
     */
    void onSelect(int index);
}
