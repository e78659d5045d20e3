package textutil;

/** A StringBuilder started with the given pieces. */
public final class ConcatBuilder {
    private ConcatBuilder() {
    }

    /**
     * Null pieces are appended as "null"; no pieces gives an empty builder.
     */
    public static StringBuilder of(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) builder.append(part);
        return builder;
    }
}
