package app.speech

import java.util.concurrent.atomic.AtomicLong

/** True while no bridge reset has happened since the call began (see CallCounter). */
class CallSnapshot(
    private val counter: CallCounter,
    private val unkeyedBefore: Long,
    private val keyed: AtomicLong,
    private val keyedBefore: Long,
) : () -> Boolean {
    /**
     * A reset bumps one of the two counters, so a change in either makes this false.
     */
    override fun invoke(): Boolean = counter.unkeyedCount.get() == unkeyedBefore && keyed.get() == keyedBefore
}
