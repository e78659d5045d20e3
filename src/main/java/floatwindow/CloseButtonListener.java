/*
 * Each click logs, then looks up the window registered under FloatWindowState.tag. If none is
 * found, it has no config, or isShow() is false, only the showing flag is cleared; otherwise the
 * close source is recorded, the window is dismissed, and showing is cleared.
 */
package floatwindow;

import app.floatwindow.FloatWindowState;
import app.plugin.FloatManager;
import app.plugin.FloatView;

import android.util.Log;
import android.view.View;

import com.lzf.easyfloat.data.FloatConfig;

import kotlin.Pair;
import kotlin.collections.MapsKt;


/**
 * 关闭按钮点击监听：隐藏浮窗。
 */
public final class CloseButtonListener implements View.OnClickListener {

    private static final String TAG = "AdaptFloatWindow/Android";

    public CloseButtonListener() {
    }

    @Override
    public final void onClick(View v) {
        Log.d(TAG, "close button clicked");
        Log.d(TAG, "hide source=" + "closeButton");
        FloatView floatEntity = FloatManager.INSTANCE.findFloat(FloatWindowState.tag);
        FloatConfig config = floatEntity == null ? null : floatEntity.getConfig();
        if (config == null ? true : !config.isShow()) {
            FloatWindowState.showing = false;
            return;
        }
        // An existing dismissArgs is kept, so an earlier source is not overwritten by closeButton.
        if (FloatWindowState.dismissArgs == null) {
            FloatWindowState.dismissArgs = MapsKt.mapOf(new Pair("source", "closeButton"));
        }
        FloatManager.INSTANCE.dismiss(FloatWindowState.tag);
        FloatWindowState.showing = false;
    }

}
