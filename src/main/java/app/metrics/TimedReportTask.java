/*
 * Runs on the background executor. It builds a TimedEvent from the owner's name and the foreground
 * flag and duration captured at creation, stamps it with the time the task actually runs, and
 * passes it to the shared EventReporter.
 */
package app.metrics;

import events.TimedEvent;
import reporting.EventReporter;

public final class TimedReportTask implements Runnable {
    public final TimedMetricCollector owner;
    public final long duration;
    public final boolean foreground;
    public TimedReportTask(TimedMetricCollector owner, boolean foreground, long duration) {
        this.owner = owner;
        this.foreground = foreground;
        this.duration = duration;
    }

    @Override
    public final void run() {
        long currentTimeMillis = System.currentTimeMillis();
        String name = this.owner.name;
        long elapsed = this.duration;
        boolean isForeground = foreground;
        TimedEvent event = new TimedEvent(isForeground, name, currentTimeMillis, elapsed);
        EventReporter.Holder.INSTANCE.report(event);
    }
}
