package app.trace

import android.os.Handler
import com.bytedance.apm.insight.IUploadCallback
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Answers a log upload on the main looper: true on success, false on failure, unless the plugin's
 * timeout, which shares [done], has answered first.
 */
class UploadCallback(
    private val done: AtomicBoolean,
    private val handler: Handler,
    private val result: Result
) : IUploadCallback {
    override fun onSuccess() = reply(true)

    override fun onFail(message: String?) = reply(false)

    private fun reply(success: Boolean) {
        // The first of success, failure or the timeout to set done answers, and the others do
        // nothing, because a Flutter Result may be answered only once.
        if (done.compareAndSet(false, true)) handler.post { result.success(success) }
    }
}
