/*
 * Tracks time spans by integer key and, on each tick, folds them into a time window. When items
 * exist and at least ten minutes separate this tick from the previous one, processItems covers
 * lastCheck to now. It drops spans that are invalid or finished before the window and passes
 * overlapping ones to accumulate.
 */
package app.metrics;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.bytedance.apm.core.ActivityLifeObserver;

import spans.TimeSpan;

public abstract class MetricCollector<T extends TimeSpan> implements LifecycleMonitor {
    public final String name;
    public final ConcurrentHashMap<Integer, T> items = new ConcurrentHashMap<>();
    public long lastCheck;
    public boolean foreground;

    public MetricCollector(String name) {
        this.name = name;
        // The starting foreground state is read once from ActivityLifeObserver.
        boolean isForeground = ActivityLifeObserver.getInstance().isForeground();
        foreground = isForeground;
    }

    public abstract void accumulate(T item, long startTime, long endTime);

    public void processItems(long startTime, long endTime) {
        T item;
        Iterator<Map.Entry<Integer, T>> entries = items.entrySet().iterator();
        while (entries.hasNext()) {
            item = entries.next().getValue();
            long itemFinish = item.end;
            // An end of 0 or less means the span is still running. A positive end before its start
            // marks a broken span, which is removed.
            if (0 < itemFinish && itemFinish < item.start) {
                entries.remove();
                continue;
            }
            // A span that finished before the window can never count again, so it is removed for
            // good.
            if (0 < itemFinish && itemFinish < startTime) {
                entries.remove();
                continue;
            }
            // A span that starts after the window is kept for a later window.
            if (endTime < item.start) {
                continue;
            }
            accumulate(item, startTime, endTime);
        }
    }

    // Items are processed only when at least ten minutes passed since the previous tick.
    @Override
    public final void onTick() {
        long origNow = System.currentTimeMillis();
        if (items.size() != 0 && origNow - lastCheck >= 600000) {
            processItems(lastCheck, origNow);
        }
        // lastCheck moves on every tick, including skipped ones, so the ten minutes are measured
        // between consecutive ticks.
        lastCheck = origNow;
    }
}
