/*
 * Returns a new AtomicLong starting at zero on every call, whatever the key or kind.
 */
package app.speech

import functions.Function1
import java.util.concurrent.atomic.AtomicLong

class AtomicLongFactory(private val kind: Int) : Function1<String, AtomicLong> {
    override fun invoke(key: String): AtomicLong {
        return when (kind) {
            0 -> AtomicLong()
            else -> AtomicLong()
        }
    }
}
