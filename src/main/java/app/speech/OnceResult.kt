/*
 * Wraps a Flutter MethodChannel.Result so that only the first reply is forwarded. The reply can be
 * success, error or notImplemented, and later replies are logged and discarded.
 */
package app.speech

import android.util.Log
import crash.report.LogSettings
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

private const val LOG_TAG = "StarburstBleAuthPlugin"

class OnceResult(
    val result: MethodChannel.Result
) : MethodChannel.Result {

    /**
     * compareAndSet lets exactly one of several racing threads pass, and the Int overload of error
     * goes through the same check.
     */
    val replied = AtomicBoolean(false)

    override fun success(result: Any?) {
        if (!replied.compareAndSet(false, true)) {
            if (LogSettings.ready) Log.w(LOG_TAG, "MethodChannel.Result: duplicate reply ignored")
            return
        }
        this.result.success(result)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        if (!replied.compareAndSet(false, true)) {
            if (LogSettings.ready) Log.w(LOG_TAG, "MethodChannel.Result: duplicate reply ignored")
            return
        }
        result.error(errorCode, errorMessage, errorDetails)
    }

    /** An SDK error: its numeric code as the error code. */
    fun error(code: Int, message: String?) = error(code.toString(), message, null)

    override fun notImplemented() {
        if (!replied.compareAndSet(false, true)) {
            if (LogSettings.ready) Log.w(LOG_TAG, "MethodChannel.Result: duplicate reply ignored")
            return
        }
        result.notImplemented()
    }
}
