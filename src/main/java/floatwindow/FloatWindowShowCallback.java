package floatwindow;

import callbacks.TriFunction;

import android.util.Log;
import android.view.View;

import lang.KotlinUnit;

/**
 * EasyFloat 显示回调：更新 shown 状态。
 */
public final class FloatWindowShowCallback implements TriFunction {

    private static final String TAG = "AdaptFloatWindow/Android";

    public FloatWindowShowCallback() {
    }

    @Override
    public final Object invoke(Object shown, Object url, Object view) {
        boolean isShown = (Boolean) shown;
        String actualUrl = (String) url;
        View v = (View) view;
        FloatWindowState.shown = isShown;
        // A false flag means the float window could not be created.
        if (isShown) {
            Log.d(TAG, "float shown");
        } else {
            Log.w(TAG, "float create failed");
        }
        // Returns the Kotlin Unit value so this can stand in for a function returning Unit.
        return KotlinUnit.INSTANCE;
    }

}
