/*
 * Base for the Bluetooth helpers: the constructor resolves a BluetoothAdapter, starts from a
 * default OTA configuration and registers a receiver that turns adapter on/off broadcasts into
 * callbacks through the callback manager. Timeouts are main-looper Handler messages keyed by an
 * action code, so at most one is pending per action, and subclasses react to them by overriding
 * handleMessageEvent. release must be called to unregister the receiver, drop pending messages and
 * release the callbacks.
 */
package com.jieli.jl_bt_ota.impl.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.tool.callback.BtAssistantCallbackManager;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

/**
 * 蓝牙接口基类
 */
class BluetoothBase {
    protected static final int OPERATION_TIMEOUT = 6000;

    private BluetoothAdapterReceiver adapterReceiver;
    protected final Context mContext;
    protected final boolean mHasBle;
    protected String TAG = this.getClass().getSimpleName();

    protected final BluetoothAdapter mBluetoothAdapter;
    protected final BtAssistantCallbackManager mCallbackManager;
    protected final Handler mUIHandler;
    private BluetoothOTAConfigure otaConfigure;

    public BluetoothBase(Context context) {
        // Bound to the main looper, so timeout messages and posted runnables run on the UI thread;
        // handleMessageEvent returning true marks each message as handled.
        mUIHandler = new Handler(Looper.getMainLooper(), this::handleMessageEvent);
        mContext = CommonUtil.checkNotNull(context, "Context can not be null.");
        CommonUtil.setMainContext(context);
        mHasBle = BluetoothUtil.hasBle(context);
        mCallbackManager = new BtAssistantCallbackManager();
        otaConfigure = BluetoothOTAConfigure.createDefault();
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        // Falls back to the default adapter when the system service yields none; the result can
        // still be null on hardware without Bluetooth, which isBluetoothEnable allows for.
        mBluetoothAdapter = adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();

        registerAdapterReceiver();
        JL_Log.i(TAG, "init", "clazz : " + this);
    }

    private void registerAdapterReceiver() {
        // Guard keeps the same receiver from being registered twice.
        if (adapterReceiver != null || mContext == null) return;
        adapterReceiver = new BluetoothAdapterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(adapterReceiver, filter);
    }

    private void unregisterAdapterReceiver() {
        if (adapterReceiver != null && mContext != null) {
            mContext.unregisterReceiver(adapterReceiver);
            // Cleared so a repeated release skips unregistering, which would otherwise throw
            // IllegalArgumentException for an unknown receiver.
            adapterReceiver = null;
        }
    }

    public class BluetoothAdapterReceiver extends BroadcastReceiver {
        private BluetoothAdapterReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // -1 marks a missing extra; a missing new state drops the broadcast.
                final int prev = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state != -1) {
                    JL_Log.i(TAG, "ACTION_STATE_CHANGED", "state : " + state + ", prevState : " + prev);
                    // Only the settled STATE_ON and STATE_OFF values are reported; turning-on and
                    // turning-off states fall through without a callback.
                    if (prev != state) {
                        if (BluetoothAdapter.STATE_OFF == state) {
                            onAdapterStatus(false);
                        } else if (BluetoothAdapter.STATE_ON == state) {
                            onAdapterStatus(true);
                        }
                    }
                }
            }
        }
    }

    public void addOnBtAssistantCallback(OnBtAssistantCallback callback) {
        mCallbackManager.addCallback(callback);
    }

    public void configure(BluetoothOTAConfigure configure) {
        // A null argument keeps the current configuration.
        if (null == configure) return;
        otaConfigure = configure;
    }

    public void executeTimeoutTask(int action, BluetoothDevice device, long timeout) {
        // Any pending message for this action is removed first, so re-arming restarts the timer
        // instead of queuing a second timeout.
        removeTimeoutTask(action);
        // Negative delays are clamped to 0, so the message is delivered on the next pass of the
        // main loop.
        if (timeout < 0) {
            timeout = 0;
        }
        if (device != null) {
            // The device travels as the message object, so the handler can tell which device timed
            // out.
            mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(action, device), timeout);
        } else {
            mUIHandler.sendEmptyMessageDelayed(action, timeout);
        }
    }

    /**
     * 获取配置选项
     */
    public BluetoothOTAConfigure getBluetoothOption() {
        return otaConfigure;
    }


    /**
     * 处理UI线程的消息
     */
    public boolean handleMessageEvent(Message msg) {
        // Consumes every message and does nothing; subclasses override this to act on their action
        // codes.
        return true;
    }

    public boolean isBluetoothEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }


    /**
     * True only while a timeout for this action is queued; it becomes false once the message is
     * delivered or removed.
     */
    public boolean isHasTimeoutTask(int action) {
        return mUIHandler.hasMessages(action);
    }

    /**
     * Returns true when the operation must be skipped, checking connect permission, then the
     * device, then whether Bluetooth is on, and logging the first reason found under the caller's
     * tag.
     */
    public boolean isInvalidEnv(String tag, BluetoothDevice device) {
        if (!CommonUtil.checkHasConnectPermission(mContext)) {
            JL_Log.w(TAG, tag, "Missing connect permissions.");
            return true;
        }
        if (device == null) {
            JL_Log.w(TAG, tag, "Device is null.");
            return true;
        }
        if (!BluetoothUtil.isBluetoothEnable()) {
            JL_Log.w(TAG, tag, "Bluetooth is off.");
            return true;
        }
        return false;
    }

    public void onAdapterStatus(boolean isOn) {
        mCallbackManager.onAdapterStatus(isOn, mHasBle);
    }

    public String printBtDeviceInfo(BluetoothDevice device) {
        return printBtDeviceInfo(device, true);
    }

    public String printBtDeviceInfo(BluetoothDevice device, boolean isSplit) {
        return BluetoothUtil.printBtDeviceInfo(mContext, device, isSplit);
    }

    public void release() {
        unregisterAdapterReceiver();
        // A null token removes every pending runnable and message, so all timeouts are cancelled.
        mUIHandler.removeCallbacksAndMessages(null);
        mCallbackManager.release();
        JL_Log.i(TAG, "release", "clazz : " + this);
    }

    public void removeOnBtAssistantCallback(OnBtAssistantCallback callback) {
        mCallbackManager.removeCallback(callback);
    }

    public void removeTimeoutTask(int action) {
        mUIHandler.removeMessages(action);
    }

    public void runOnMainThread(Runnable r) {
        if (r == null) return;
        // Compares thread ids: on the main thread the runnable runs before this returns; from any
        // other thread it is queued and runs later.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            r.run();
        } else {
            mUIHandler.post(r);
        }
    }
}
