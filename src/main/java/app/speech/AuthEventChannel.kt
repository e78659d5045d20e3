package app.speech

import io.flutter.plugin.common.EventChannel

/** The sign-in event channel of the plugin. */
object AuthEventChannel {
    /** The Dart side's listener on the channel, as captured when it listened. */
    class Sink(private val events: EventChannel.EventSink?) : EventChannel.EventSink {
        /**
         * With no captured listener, as in NONE, every call does nothing.
         */
        override fun success(event: Any?) {
            events?.success(event)
        }

        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            events?.error(errorCode, errorMessage, errorDetails)
        }

        override fun endOfStream() {
            events?.endOfStream()
        }

        companion object {
            /** No listener: events sent to it go nowhere. */
            @JvmField
            val NONE = Sink(null)
        }
    }
}
