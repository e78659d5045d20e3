package keys;

/** A file or cache name from its parts. */
public final class CacheKeyBuilder {
    private CacheKeyBuilder() {
    }

    public static String buildKey(String first, Object second, String suffix) {
        return first + second + suffix;
    }
}
