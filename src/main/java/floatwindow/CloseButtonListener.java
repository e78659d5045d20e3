package floatwindow;

import floatmanager.FloatWindowHelper;
import floatmanager.FloatWindowManager;

import android.util.Log;
import android.view.View;

import com.lzf.easyfloat.data.FloatConfig;

import collections.MapUtils;

import lang.KeyValuePair;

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
        FloatWindowHelper floatEntity = FloatWindowManager.getHelper(FloatWindowState.floatTag);
        FloatConfig config = floatEntity == null ? null : floatEntity.config;
        // With no helper, no config or a window already hidden, only the flag is reset and nothing
        // is dismissed.
        if (config == null ? true : !config.isShow()) {
            FloatWindowState.shown = false;
            return;
        }
        // The close-button source is recorded only when no extra params were set before; existing
        // params are kept.
        if (FloatWindowState.extraParams == null) {
            FloatWindowState.extraParams = MapUtils.mapOf(new KeyValuePair("source", "closeButton"));
        }
        FloatWindowManager.dismiss(FloatWindowState.floatTag);
        FloatWindowState.shown = false;
    }

}
