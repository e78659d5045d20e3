package strings;

/** A log line of two labelled numbers, left open for a third label's value. */
public final class KeyBuilder {
    private KeyBuilder() {
    }

    /** firstLabel + first + thirdLabel + second + secondLabel; the caller appends the last value. */
    public static StringBuilder build(int first, int second, String firstLabel, String secondLabel, String thirdLabel) {
        return new StringBuilder(firstLabel).append(first).append(thirdLabel).append(second).append(secondLabel);
    }
}
