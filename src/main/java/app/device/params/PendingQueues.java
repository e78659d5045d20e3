/*
 * Holds two static, process-wide lists of pending events and pending key strings.
 */
package app.device.params;

import data.PendingEvent;

import java.util.LinkedList;

public final class PendingQueues {
    public static final LinkedList<PendingEvent> pendingEvents = new LinkedList<PendingEvent>();
    public static final LinkedList<String> pendingKeys = new LinkedList<String>();
}
