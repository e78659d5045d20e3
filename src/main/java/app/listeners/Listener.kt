package app.listeners

import android.view.View
import app.floatwindow.FloatWindowState

/** A float window's show callback; kind 1, the subtitle float's, tells the Dart side it is shown. */
class Listener(private val kind: Int) : (View) -> Unit {
    override fun invoke(view: View) {
        // Other kinds do nothing, and with no sink the event is dropped.
        if (kind == 1) FloatWindowState.eventSink?.success(mapOf("event" to "show", "tag" to FloatWindowState.tag))
    }
}
