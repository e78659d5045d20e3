package builderutil;

/** Appends the pieces to the builder. */
public final class KeyBuilder {
    private KeyBuilder() {
    }

    /**
     * Appends the parts in order to the caller's builder and returns that same builder; a null
     * part appends as "null".
     */
    public static StringBuilder append(StringBuilder builder, Object... parts) {
        for (Object part : parts) builder.append(part);
        return builder;
    }
}
