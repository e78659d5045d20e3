/*
 * Adds interval reporting and per-window rates to MetricCollector. While activeCount is positive,
 * the open interval since lastTime is sent as a TimedReportTask on the background executor. This
 * happens on a foreground or background switch, at each processed window, and when release brings
 * the count to zero. processItems also resets and refills itemCount and totalDuration through
 * accumulate, then reports rates.
 */
package app.metrics;

import scheduling.BackgroundExecutor;
import spans.TimeSpan;

public abstract class TimedMetricCollector<T extends TimeSpan> extends MetricCollector<T> {
    public volatile int activeCount = 0;
    public long lastTime;
    public long totalDuration;
    public int itemCount;

    public TimedMetricCollector(String name) {
        super(name);
    }

    public abstract void onItemDuration(T item, long timeDiff);

    public abstract void onRateComputed(double durationRate, double countRate);

    // Reports the remaining time once the last active user is gone.
    public final synchronized void release() {
        activeCount--;
        if (activeCount == 0) {
            // The flag is captured before anything changes so the report describes the interval
            // that just ended. Setting lastTime to -1 afterwards makes onBackground and
            // processItems skip reporting until lastTime is set again.
            long diff = System.currentTimeMillis() - lastTime;
            boolean foreground = this.foreground;
            TimedReportTask task = new TimedReportTask(this, foreground, diff);
            BackgroundExecutor.shared.execute(task);
            lastTime = -1;
        }
    }

    @Override
    public final void onForeground() {
        long diff;
        if (activeCount > 0) {
            long currentTimeMillis = System.currentTimeMillis();
            diff = currentTimeMillis - lastTime;
            // The interval that ended was spent in the old state, so the flag is read before it is
            // set to true below.
            boolean foreground = this.foreground;
            TimedReportTask task = new TimedReportTask(this, foreground, diff);
            BackgroundExecutor.shared.execute(task);
            lastTime = currentTimeMillis;
        }
        this.foreground = true;
    }

    @Override
    public final void onBackground() {
        long diff;
        if (activeCount > 0 && lastTime > 0) {
            long currentTimeMillis = System.currentTimeMillis();
            diff = currentTimeMillis - lastTime;
            boolean foreground = this.foreground;
            TimedReportTask task = new TimedReportTask(this, foreground, diff);
            BackgroundExecutor.shared.execute(task);
            lastTime = currentTimeMillis;
        }
        this.foreground = false;
    }

    @Override
    public final void processItems(long startTime, long endTime) {
        // The counters cover one window only; accumulate adds to them during super.processItems.
        itemCount = 0;
        totalDuration = 0;
        // The open interval is flushed first, so interval reports are split at each window
        // boundary.
        if (activeCount > 0 && lastTime > 0) {
            long currentTimeMillis = System.currentTimeMillis();
            long diff = currentTimeMillis - lastTime;
            TimedReportTask task = new TimedReportTask(this, foreground, diff);
            BackgroundExecutor.shared.execute(task);
            lastTime = currentTimeMillis;
        }
        super.processItems(startTime, endTime);
        long currentTimeMillis = System.currentTimeMillis();
        // lastCheck still holds the window start here, because onTick updates it only after this
        // method returns. For example, 3 items over 600000 ms gives 3 / 600000 × 600000 = 3.0.
        double last = currentTimeMillis - lastCheck;
        // per-minute rates, scaled by 10
        double totalDurationRate = totalDuration / last * 60000.0d * 10.0d;
        double itemRate = itemCount / last * 60000.0d * 10.0d;
        onRateComputed(totalDurationRate, itemRate);
    }

    @Override
    public final void accumulate(T item, long start, long end) {
        itemCount++;
        long itemBegin = item.start;
        long itemStart = Math.max(itemBegin, start);
        long itemFinish = item.end;
        if (itemFinish > 0 && end >= itemFinish) {
            end = itemFinish;
        }
        // timeDiff runs from the span's own start, not the clamped one. For a running span that
        // started at 100, in window 200..1000, timeDiff is 900 while the overlap added below is
        // 800.
        long timeDiff = end - itemBegin;
        onItemDuration(item, timeDiff);
        long continueEnd = end - itemStart;
        if (continueEnd > 0) {
            totalDuration += continueEnd;
        }
    }
}
