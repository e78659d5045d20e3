/*
 * A FlowCollector whose emit rethrows the stored cause; emitAll checks for it before iterating.
 */
package app.flow.share

import kotlinx.coroutines.flow.FlowCollector

class ErrorEmitter(val cause: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        throw cause
    }
}
