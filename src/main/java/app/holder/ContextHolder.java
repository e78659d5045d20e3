package app.holder;

import android.content.Context;

public final class ContextHolder {
    private static volatile ContextHolder instance = new ContextHolder(null);

    public final Context context;

    /** The holder of the SDK's context; its context is null until the SDK is initialised. */
    public static ContextHolder getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new ContextHolder(context);
    }

    /**
     * Holds whatever context it is given; null is not rejected.
     */
    public ContextHolder(Context context) {
        this.context = context;
    }
}
