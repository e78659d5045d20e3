/*
 * Counts calls per key and in total so that a TrackedCall can capture the counter values at the
 * start of a call. beginCall records the unkeyed count and the counter for its key at that moment.
 * countCall later advances those counters, and BleBridge.resetSdkBridge calls it on each reset.
 * Keys are upper-cased with Locale.ROOT, so "dev1" and "DEV1" share a counter.
 */
package app.speech

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class CallCounter {
    val unkeyedCount = AtomicLong()
    val totalCount = AtomicLong()
    val countsByKey = ConcurrentHashMap<String, AtomicLong>()

    /**
     * With a null key the total counter is captured in place of a keyed one. The two reads are
     * separate, so they are not an atomic pair.
     */
    fun beginCall(key: String?, label: String?): TrackedCall {
        val beforeUnkeyed = unkeyedCount.get()
        val counter = key?.uppercase(Locale.ROOT)?.let { rawKey ->
            countsByKey.computeIfAbsent(rawKey) {
                AtomicLong()
            }
        } ?: totalCount
        val current = counter.get()
        return TrackedCall(
            label = label,
            snapshot = CallSnapshot(this, beforeUnkeyed, counter, current)
        )
    }

    /**
     * A null key advances only unkeyedCount. Any other key advances its own counter and
     * totalCount: countCall("ab") moves "AB" from 2 to 3 and the total by one.
     */
    fun countCall(key: String?) {
        if (key == null) {
            unkeyedCount.incrementAndGet()
            return
        }

        countsByKey.computeIfAbsent(key.uppercase(Locale.ROOT)) {
            AtomicLong()
        }.incrementAndGet()
        totalCount.incrementAndGet()
    }

    class TrackedCall(
        val label: String?,
        val snapshot: CallSnapshot
    )
}
