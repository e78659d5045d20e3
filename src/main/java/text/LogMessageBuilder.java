package text;

/** Builds log messages from pieces. */
public final class LogMessageBuilder {
    private LogMessageBuilder() {
    }

    public static StringBuilder create(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) builder.append(part);
        return builder;
    }

    /**
     * A null exception message is appended as the text "null"; the passed builder is changed too.
     */
    public static String appendExceptionMessage(Throwable e, StringBuilder message) {
        return message.append(e.getMessage()).toString();
    }
}
