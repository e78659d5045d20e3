/*
 * Immutable count and duration limits copied from a Builder, defaulting to 0 and Integer.MAX_VALUE
 * milliseconds.
 */
package app.apm.core;

public final class LimitConfig {
    public final int maxCount;
    public final long maxDurationMs;

    public LimitConfig(Builder builder) {
        this.maxCount = builder.maxCount;
        this.maxDurationMs = builder.maxDurationMs;
    }

    public static final class Builder {
        public int maxCount = 0;
        public long maxDurationMs = 2147483647L;
    }
}
