package unnamed;

/**
 * The ordered channel selection: the channel ids walked by one cursor.
 */
public final class ProgramCycle {

    public int[] values;

    /**
     * Starts at 0; reset returns there.
     */
    private int position;

    public ProgramCycle(int[] ids) {
        values = ids;
    }

    public final int size() {
        return values.length;
    }

    public final void reset() {
        position = 0;
    }

    public final boolean hasMore() {
        return position < values.length;
    }

    /**
     * Valid only while hasMore is true; past the end the array index throws.
     */
    public final ChannelRecord current() {
        return ChannelRecord.load(values[position]);
    }

    public final void advance() {
        position++;
    }

    public final ChannelRecord takeNext() {
        ChannelRecord channel = current();
        advance();
        return channel;
    }

    /**
     * The programs of the current channel for a day.
     */
    public final DayCache entryAt(int day) {
        return DayCache.load(day, current().id);
    }
}
