/*
 * Copies the shown flag into FloatWindowState.showing and logs a debug line on success or a
 * warning on failure, always returning Unit.
 */
package floatwindow;

import app.floatwindow.FloatWindowState;

import android.util.Log;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * EasyFloat 显示回调：更新 shown 状态。
 */
public final class FloatWindowShowCallback implements Function3<Boolean, String, View, Unit> {

    private static final String TAG = "AdaptFloatWindow/Android";

    public FloatWindowShowCallback() {
    }

    @Override
    public final Unit invoke(Boolean shown, String url, View view) {
        // Unboxing makes a null shown throw NullPointerException before the state changes.
        boolean isShown = shown;
        String actualUrl = url;
        View v = view;
        FloatWindowState.showing = isShown;
        if (isShown) {
            Log.d(TAG, "float shown");
        } else {
            Log.w(TAG, "float create failed");
        }
        return Unit.INSTANCE;
    }

}
