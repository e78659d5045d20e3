package app.holder;

import android.content.Context;

public final class ContextHolder {
    public final Context context;

    /**
     * Holds whatever context it is given; null is not rejected.
     */
    public ContextHolder(Context context) {
        this.context = context;
    }
}
