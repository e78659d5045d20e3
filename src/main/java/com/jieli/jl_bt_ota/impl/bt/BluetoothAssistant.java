/*
 * Keeps one process-wide Bluetooth helper: init builds it once under a class lock, getInstance
 * returns it (null before init or after release), and release tears it down and clears the slot so
 * a later init can build a fresh one.
 */
package com.jieli.jl_bt_ota.impl.bt;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * 蓝牙助手
 */
public class BluetoothAssistant extends BluetoothBle {

    @SuppressLint("StaticFieldLeak")
    private static volatile BluetoothAssistant sInstance;

    private BluetoothAssistant(Context context) {
        super(context);
    }

    public static BluetoothAssistant getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        // Double-checked locking on a volatile field; once an instance exists, later init calls
        // ignore their context.
        if (null == sInstance) {
            synchronized (BluetoothAssistant.class) {
                if (null == sInstance) {
                    sInstance = new BluetoothAssistant(context);
                }
            }
        }
    }

    public static boolean isInit() {
        return sInstance != null;
    }

    @Override
    public void release() {
        super.release();
        sInstance = null;
    }

}
