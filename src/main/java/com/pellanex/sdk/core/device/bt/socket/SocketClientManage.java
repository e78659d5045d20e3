/*
 * Runs a dedicated background thread with its own Android Looper and installs a Handler on it. The
 * Handler receives SocketCMD codes as Message.what and writes one debug line for each code it
 * recognises. A lazily created singleton owns the thread: the constructor starts it, and the
 * thread's run method assigns the Handler to the outer field mSocketHandle after Looper.prepare.
 * That field stays null until the thread has run that far.
 */
package com.pellanex.sdk.core.device.bt.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pellanex.sdk.utils.LogUtils;

import java.net.Socket;

public class SocketClientManage {

    private static String TAG = "--SocketClientManage--";
    private static SocketClientManage sInstance;
    /**
     * The field starts null, so the check in the constructor always passes there, and every
     * constructed instance starts its own looper thread.
     */
    private SocketLooperThread mSocketLooperThread;
    /**
     * Assigned on the looper thread inside run, not by the constructor; messages sent to it are
     * handled one at a time on that thread, in queue order.
     */
    private Handler mSocketHandle;

    public SocketClientManage() {
        LogUtils.debug(TAG, "-----SocketClientManage-----init----" + mSocketLooperThread);
        if (mSocketLooperThread == null) {
            mSocketLooperThread = new SocketLooperThread();
            mSocketLooperThread.start();
        }

        Socket mClientSocket = new Socket();
    }

    /**
     * Double-checked locking: the first check skips the lock once an instance exists, and the
     * second check inside the lock stops two racing callers from each building an instance and
     * each starting a looper thread.
     */
    public static SocketClientManage getInstance() {
        if (sInstance == null) {
            synchronized (SocketClientManage.class) {
                if (sInstance == null) {
                    sInstance = new SocketClientManage();
                }
            }
        }
        return sInstance;
    }

    //线程
    public class SocketLooperThread extends Thread {

        /**
         * Private, so only the enclosing manager creates the thread.
         */
        private SocketLooperThread() {
        }

        @Override
        public void run() {
            // Must run before the Handler is built, because the no-argument Handler constructor
            // binds to the current thread's Looper and throws if there is none.
            Looper.prepare();
            mSocketHandle = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Codes outside the SocketCMD values match no case and are dropped without a
                    // log line.
                    switch (msg.what) {
                        case SocketCMD.MSG_SCOKET_SCOKET:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_SCOKET");
                            break;
                        case SocketCMD.MSG_SCOKET_BIND:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_BIND");
                            break;
                        case SocketCMD.MSG_SCOKET_GETSOCKETOPT:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_GETSOCKETOPT");
                            break;
                        case SocketCMD.MSG_SCOKET_SETSOCKETOPT:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_SETSOCKETOPT");
                            break;
                        case SocketCMD.MSG_SCOKET_CONNECT:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_CONNECT");
                            break;
                        case SocketCMD.MSG_SCOKET_RECV:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_RECV");
                            break;
                        case SocketCMD.MSG_SCOKET_RECVFROM:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_RECVFROM");
                            break;
                        case SocketCMD.MSG_SCOKET_READ:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_READ");
                            break;
                        case SocketCMD.MSG_SCOKET_SEND:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_SEND");
                            break;
                        case SocketCMD.MSG_SCOKET_SENDMSG:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_SENDMSG");
                            break;
                        case SocketCMD.MSG_SCOKET_WRITE:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_WRITE");
                            break;
                        case SocketCMD.MSG_SCOKET_SELECT:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_SELECT");
                            break;
                        case SocketCMD.MSG_SCOKET_FCNTL:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_FCNTL");
                            break;
                        case SocketCMD.MSG_SCOKET_GETADDRINFO:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_GETADDRINFO");
                            break;
                        case SocketCMD.MSG_SCOKET_GETHOSTBYNAME:
                            LogUtils.debug(TAG, "收到Socket消息--MSG_SCOKET_GETHOSTBYNAME");
                            break;
                    }
                }
            };
            // Blocks this thread while it dispatches queued messages to the Handler above; run
            // returns only if the Looper is quit.
            Looper.loop();
        }
    }
}
