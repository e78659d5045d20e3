package text;

/** The value between a prefix and a suffix. */
public final class StringHelper {
    private StringHelper() {
    }

    /**
     * A null piece shows up as the text "null" in the result.
     */
    public static String wrap(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }
}
