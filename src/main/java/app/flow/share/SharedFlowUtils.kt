/*
 * Helpers for channel-backed flows: two shared CallbackAdapter markers, a loop that drains a
 * channel into a collector, and a buffering step that can leave a flow unwrapped.
 */
package app.flow.share

import app.bridge.CallbackAdapter
import kotlinx.coroutines.flow.internal.ChannelFlowOperatorImpl
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow

/**
 * SingleSubscriberSlot stores this marker in its state to show the slot is taken.
 */
val none = CallbackAdapter(7, "NONE")

val pending = CallbackAdapter(7, "PENDING")

suspend fun <T> emitAll(collector: FlowCollector<T>, channel: ReceiveChannel<T>, consume: Boolean) {
    // When the collector is an ErrorEmitter, its cause is thrown before any element is read, and
    // the channel is not cancelled even when consume is true.
    val iterator = when (collector) {
        is ErrorEmitter -> throw collector.cause
        else -> channel.iterator()
    }
    try {
        while (iterator.hasNext()) collector.emit(iterator.next())
    } catch (e: Throwable) {
        if (consume) {
            // A CancellationException is reused as it is; any other failure is wrapped as the
            // cause of a new one. Either way, the original exception is rethrown.
            channel.cancel((e as? CancellationException) ?: CancellationException("Channel was consumed, consumer had failed").apply { initCause(e) })
        }
        throw e
    }
    if (consume) {
        channel.cancel()
    }
}

fun <T> buffered(flow: Flow<T>, context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): Flow<T> {
    // Capacities 0, 1 and -2 with DROP_OLDEST, or 0 and -3 with SUSPEND, keep the flow as it is
    if ((capacity in 0..1 || capacity == -2) && onBufferOverflow == BufferOverflow.DROP_OLDEST ||
        (capacity == 0 || capacity == -3) && onBufferOverflow == BufferOverflow.SUSPEND) {
        return flow
    }
    return ChannelFlowOperatorImpl(flow, context, capacity, onBufferOverflow)
}
