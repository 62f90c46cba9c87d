package unnamed;

/**
 * Stand-in: the product keeps its help strings hidden, and they are not decoded here. getString
 * returns the name it is given.
 */
public final class StringDecoder {

    /**
     * Returns the name it is given unchanged, so callers see the name itself as the text.
     */
    public static String getString(String name) {
        return name;
    }
}
