/*
 * Tracks whether the slot is in use through one atomic reference: null means free and the none
 * marker means allocated. allocateLocked fails on a slot that is already taken, and freeLocked
 * resets it to null.
 */
package app.flow.share

import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation

/**
 * Slot that holds the state of one subscriber.
 */
class SingleSubscriberSlot : AbstractSharedFlowSlot<StateFlowHolder<*>>() {
    val state = AtomicReference<Any?>(null)

    override fun allocateLocked(subscriber: StateFlowHolder<*>): Boolean {
        if (state.get() != null) {
            return false
        }
        state.set(none)
        return true
    }

    override fun freeLocked(subscriber: StateFlowHolder<*>): Array<Continuation<Unit>?> {
        state.set(null)
        // The returned array is empty, so freeing resumes no waiting continuations.
        return arrayOfNulls<Continuation<Unit>>(0)
    }
}
