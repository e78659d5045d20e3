/*
 * Holds one process-wide, thread-safe set of listener strings. The set is created lazily on the
 * first getInstance call.
 */
package app.listeners;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerRegistry {
    public final CopyOnWriteArraySet<String> listeners;

    public ListenerRegistry() {
        this.listeners = new CopyOnWriteArraySet<>();
    }

    /**
     * The field must be volatile for the double-checked locking below, so other threads never see
     * a partly built registry.
     */
    public static volatile ListenerRegistry instance = null;

    public static ListenerRegistry getInstance() {
        if (instance == null) {
            synchronized (ListenerRegistry.class) {
                if (instance == null) {
                    instance = new ListenerRegistry();
                }
            }
        }
        return instance;
    }
}
