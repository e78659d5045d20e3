/*
 * Holds a single onView method that takes an Android View and returns nothing.
 */
package starburst.handler;

import android.view.View;

public final class ViewCallback {
    public final void onView(View view) {
        throw null;
    }
}
