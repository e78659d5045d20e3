package joinutil;

/** Joins two parts with a separator. */
public final class KeyJoiner {
    private KeyJoiner() {
    }

    public static String join(String first, String separator, String second) {
        return first + separator + second;
    }
}
