package app.handlers

import app.floatwindow.FloatWindowState

/**
 * A float window's dismiss callback; kind 1, the subtitle float's, tells the Dart side it was
 * dismissed, with the reason recorded in FloatWindowState.dismissArgs, which it then clears.
 */
class Listener(private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind != 1) return
        // With no recorded reason the system dismissed it. Clearing the reason keeps it from
        // serving a later dismiss.
        val args = FloatWindowState.dismissArgs ?: mapOf("source" to "system")
        FloatWindowState.dismissArgs = null
        FloatWindowState.eventSink?.success(mapOf("event" to "dismiss", "tag" to FloatWindowState.tag) + args)
    }
}
