/*
 * Lazily creates one instance whose constructor builds an Android Handler on the main looper. The
 * handler's callback accepts only messages whose what is 0, reading obj as a HandlerToken under
 * the shared lock. Any other message is left unhandled.
 */
package starburst.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class MainThreadHandler {
    public static MainThreadHandler instance;
    /**
     * Guards the token check in the handler callback.
     */
    public final Object lock = new Object();

    /**
     * Marker type carried in Message.obj.
     */
    public static final class HandlerToken {
        // Empty class used as a message object for the handler
    }

    public MainThreadHandler() {
        // Creates a main-looper handler with a callback that processes messages
        new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override // android.os.Handler.Callback
            public final boolean handleMessage(Message message) {
                // Returning false lets the Handler fall back to its own handleMessage for this
                // message.
                if (message.what != 0) {
                    return false;
                }
                MainThreadHandler handler = MainThreadHandler.this;
                HandlerToken token = (HandlerToken) message.obj;
                synchronized (handler.lock) {
                    if (token == null || token == null) {
                        token.getClass();
                        throw null;
                    }
                }
                return true;
            }
        });
    }

    public static MainThreadHandler getInstance() {
        if (instance == null) {
            instance = new MainThreadHandler();
        }
        return instance;
    }
}
