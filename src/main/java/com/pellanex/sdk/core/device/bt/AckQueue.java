/*
 * Keeps a first-in, first-out queue of acknowledgements, each a hex string with a number, and
 * sends the head one to the master device from its own looper thread. addAck appends and, when
 * idle, posts message 101; each 101 message sends the head again and schedules the next 101 after
 * 200 ms. removeAck drops the head once its number is confirmed, and a head sent four times
 * without confirmation is dropped on the next message. ackHandler exists only after init has
 * started the thread and that thread has run, and all shared fields are read and written under
 * ackLock.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AckQueue {
    private static AckQueue INSTANCE;
    /**
     * Assigned on the looper thread inside AckLooperThread.run, so it stays null until that thread
     * has prepared its looper; code that finds it null skips posting.
     */
    private Handler ackHandler;
    private AckLooperThread ackLooperThread;
    /**
     * True while a chain of 101 messages is running; addAck posts a new message only when this is
     * false, so a second add does not start a second chain.
     */
    private boolean isSending;
    /**
     * Number of times the current head has been sent; reset to 0 whenever the head changes or the
     * queue empties.
     */
    private int sendNum = 0;
    private String TAG = "AckQueue";
    /**
     * ackMap maps each hex string to its number and ackList holds the strings in send order.
     * Adding the same string twice overwrites its number but leaves two list entries; once the
     * first entry is removed together with its map entry, the second finds no number and is
     * dropped as stale.
     */
    private HashMap<String, Integer> ackMap = new HashMap<>();
    private ArrayList<String> ackList = new ArrayList<>();
    private final Object ackLock = new Object();
    /**
     * Same value as the literal 101 used by every post, remove and check below.
     */
    private final int MSG_SEND_ACK = 101;

    public AckQueue() {
        this.isSending = false;
    }

    public class AckLooperThread extends Thread {
        private AckLooperThread() {
        }

        @Override
        public void run() {
            // Looper.prepare must come before creating the Handler so the Handler binds to this
            // thread's looper; Looper.loop then blocks this thread, handling messages.
            Looper.prepare();
            AckQueue.this.ackHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message message) {
                    super.handleMessage(message);
                    if (message.what != 101) {
                        return;
                    }
                    // The whole step runs under ackLock, including sendAck, so addAck, removeAck
                    // and clear wait until the send call returns.
                    synchronized (AckQueue.this.ackLock) {
                        if (AckQueue.this.ackMap == null) {
                            return;
                        }
                        LogUtils.debug(AckQueue.this.TAG, "MSG_SEND_ACK--" + AckQueue.this.sendNum);
                        // Each head is sent at most four times: sendNum goes from 0 to 4 over four
                        // messages 200 ms apart, and the fifth message, about 800 ms after the
                        // first send, lands here.
                        if (AckQueue.this.sendNum >= 4) {
                            // Retry limit reached: drop the head ack and move on
                            if (AckQueue.this.ackList.size() > 0) {
                                AckQueue.this.ackMap.remove(AckQueue.this.ackList.get(0));
                                AckQueue.this.ackList.remove(0);
                            }
                            AckQueue.this.sendNum = 0;
                            if (AckQueue.this.ackList.size() > 0) {
                                AckQueue.this.ackHandler.sendEmptyMessage(101);
                            } else {
                                AckQueue.this.isSending = false;
                                // Cancels any pending 101 so the chain stops; the next addAck
                                // restarts it.
                                AckQueue.this.ackHandler.removeMessages(101);
                            }
                        } else if (AckQueue.this.ackList.size() == 0) {
                            AckQueue.this.sendNum = 0;
                            AckQueue.this.isSending = false;
                            AckQueue.this.ackHandler.removeMessages(101);
                        } else {
                            String str = (String) AckQueue.this.ackList.get(0);
                            Integer num = (Integer) AckQueue.this.ackMap.get(str);
                            // No number for the head means its map entry was already removed, as
                            // happens with a duplicated string, so the entry is discarded without
                            // sending.
                            if (num == null) {
                                LogUtils.debug(AckQueue.this.TAG, "MSG_SEND_ACK drop stale ack--" + str);
                                AckQueue.this.ackList.remove(0);
                                AckQueue.this.sendNum = 0;
                                if (AckQueue.this.ackList.size() > 0) {
                                    AckQueue.this.ackHandler.sendEmptyMessage(101);
                                } else {
                                    AckQueue.this.isSending = false;
                                    AckQueue.this.ackHandler.removeMessages(101);
                                }
                            } else {
                                AckQueue.this.sendNum++;
                                // The head stays in the queue; only removeAck or the retry limit
                                // removes it.
                                AckQueue.this.sendAck(ByteTools.hexToByteArr(str), num.intValue());
                                // Schedules the next resend; removeAck cancels it when the
                                // matching number arrives.
                                AckQueue.this.ackHandler.sendEmptyMessageDelayed(101, 200L);
                            }
                        }
                    }
                }
            };
            Looper.loop();
        }
    }

    public static AckQueue getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AckQueue();
        }
        return INSTANCE;
    }

    /**
     * Starts the looper thread once, and repeated calls do nothing. ackHandler is set
     * asynchronously, so an addAck right after init may still find it null.
     */
    public void init() {
        if (this.ackLooperThread == null) {
            this.ackLooperThread = new AckLooperThread();
            this.ackLooperThread.start();
        }
    }

    /**
     * Appends under the lock and starts the chain only if idle and the handler exists; otherwise
     * the entry waits until a later addAck finds the handler ready.
     */
    public void addAck(String str, int i) {
        synchronized (this.ackLock) {
            this.ackMap.put(str, Integer.valueOf(i));
            this.ackList.add(str);
            LogUtils.debug(this.TAG, "addAck--" + this.isSending);
            if (!this.isSending && this.ackHandler != null) {
                this.sendNum = 0;
                this.isSending = true;
                this.ackHandler.sendEmptyMessage(101);
            }
        }
    }

    /**
     * Drops all queued acks, resets the counters and cancels pending 101 messages, so nothing more
     * is sent until the next addAck.
     */
    public void clear() {
        synchronized (this.ackLock) {
            LogUtils.debug(this.TAG, "clear--");
            this.ackMap.clear();
            this.ackList.clear();
            this.sendNum = 0;
            this.isSending = false;
            if (this.ackHandler != null) {
                this.ackHandler.removeMessages(101);
            }
        }
    }

    /**
     * Confirms only the head. With head number 7, removeAck(7) during a chain removes it and posts
     * 101 at once for the next head, while removeAck(8) changes nothing.
     */
    public void removeAck(int i) {
        synchronized (this.ackLock) {
            if (this.ackList.size() == 0) {
                LogUtils.debug(this.TAG, "ackList size 0");
                return;
            }
            LogUtils.debug(this.TAG, "removeAck--111--" + i);
            String str = this.ackList.get(0);
            Integer num = this.ackMap.get(str);
            if (num != null) {
                if (num.intValue() == i && this.isSending) {
                    LogUtils.debug(this.TAG, "removeAck--222--" + i);
                    this.ackHandler.removeMessages(101);
                    this.ackList.remove(0);
                    this.ackMap.remove(str);
                    this.sendNum = 0;
                    if (this.ackList.size() > 0) {
                        this.ackHandler.sendEmptyMessage(101);
                    } else {
                        this.isSending = false;
                    }
                }
            } else {
                // The head has no number, so it is discarded as stale whatever i is; sending
                // continues only if a chain was running and entries remain.
                LogUtils.debug(this.TAG, "removeAck drop stale ack--" + str);
                this.ackList.remove(0);
                this.sendNum = 0;
                if (this.isSending && this.ackList.size() > 0) {
                    if (this.ackHandler != null) {
                        this.ackHandler.sendEmptyMessage(101);
                    } else {
                        this.isSending = false;
                    }
                } else {
                    this.isSending = false;
                }
            }
        }
    }

    /**
     * Receives the head string already decoded from hex and passes it, with the fixed value 255
     * and the ack's number, to BleMsgManager for sending without encryption to the device that
     * getMasterDevice returns, which is null when no device is connected.
     */
    private void sendAck(byte[] bArr, int i) {
        LogUtils.debug(this.TAG, "sendAck--sendAck--");
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 255, i, bArr);
    }
}
