/*
 * Keeps a list of listeners of type T and delivers each event to all of them on the Android main
 * thread. A subclass wraps the event in an ICallbackHandler and passes it to callbackEvent.
 * callbackEvent pairs that handler with the list in a CallbackRunnable, which runs at once on the
 * main thread or is posted there from any other thread. release empties the list and drops posted
 * runnables that have not yet run.
 */
package com.jieli.jl_bt_ota.tool.callback;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * 异步回调帮助类
 */
public abstract class BaseCallbackHelper<T> {

    protected final ArrayList<T> callbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns false only for null. A callback that is already present is not added twice, yet the
     * call still yields true.
     */
    public boolean addCallback(T callback) {
        if (null == callback) return false;
        boolean contains = callbacks.contains(callback);
        if (!contains) {
            return callbacks.add(callback);
        }
        return contains;
    }

    public boolean removeCallback(T callback) {
        if (null == callback || callbacks.isEmpty()) return false;
        return callbacks.remove(callback);
    }

    public void release() {
        callbacks.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 事件回调处理接口
     * @param handler 处理器
     */
    public void callbackEvent(final ICallbackHandler<T> handler) {
        if (null == handler) return;
        final BaseCallbackHelper.CallbackRunnable<T> runnable
                = new BaseCallbackHelper.CallbackRunnable<>(callbacks, handler);
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public interface ICallbackHandler<T> {
        /**
         * 处理方法
         * @param callback  回调
         */
        void onHandle(T callback);
    }

    public static class CallbackRunnable<T> implements Runnable {

        private final ArrayList<T> items;

        private final ICallbackHandler<T> handler;

        public CallbackRunnable(ArrayList<T> items, ICallbackHandler<T> handler) {
            this.items = items;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (null == items || items.isEmpty() || null == handler) return;
            // The list is copied at run time, so a listener that adds or removes callbacks inside
            // onHandle cannot disturb the loop.
            final ArrayList<T> arrayList = new ArrayList<>(items);
            for (T item : arrayList) {
                handler.onHandle(item);
            }
        }
    }
}
