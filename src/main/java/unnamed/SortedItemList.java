/*
 * A Vector of ProgramItems ordered by startMinute. The add, set and insert overrides silently drop
 * anything that is not a ProgramItem, and addElement always places items through addSorted.
 * setElementAt and insertElementAt use the caller's index without re-sorting, so the caller must
 * preserve the order.
 */
package unnamed;

import java.util.Vector;

public final class SortedItemList
extends Vector {

    public final ProgramItem getItem(int index) {
        Object element = elementAt(index);
        if (element instanceof ProgramItem) {
            return (ProgramItem) element;
        }
        return null;
    }

    public final void addElement(Object obj) {
        if (obj instanceof ProgramItem) {
            addSorted((ProgramItem) obj);
        }
    }

    public final void setElementAt(Object obj, int index) {
        if (obj instanceof ProgramItem) {
            replaceAt((ProgramItem) obj, index);
        }
    }

    public final void insertElementAt(Object obj, int index) {
        if (obj instanceof ProgramItem) {
            insertAt((ProgramItem) obj, index);
        }
    }

    /**
     * Items with an equal startMinute go after the existing ones. The search keeps the item at or
     * after min and before max until the two are adjacent, then inserts at max. For example, with
     * starts [10, 20, 30, 40] and an item at 25: median 2 (30) sets max to 2, median 1 (20) sets
     * min to 1, and the item is inserted at 2.
     */
    public final void addSorted(ProgramItem item) {
        if (size() == 0) {
            super.addElement(item);
            return;
        }
        if (item.startMinute < getItem(0).startMinute) {
            insertAt(item, 0);
            return;
        }
        if (item.startMinute >= getItem(size() - 1).startMinute) {
            super.addElement(item);
            return;
        }
        int min = 0;
        int max = size() - 1;
        int median = ((max - min) + 1) / 2 + min;
        while (max - min > 1) {
            if (item.startMinute >= getItem(median).startMinute) {
                min = median;
            } else {
                max = median;
            }
            median = ((max - min) + 1) / 2 + min;
        }
        insertAt(item, median);
    }

    private void replaceAt(ProgramItem item, int index) {
        super.setElementAt(item, index);
    }

    private void insertAt(ProgramItem item, int index) {
        super.insertElementAt(item, index);
    }
}
