package app.plugin

import app.speech.CallSnapshot
import app.speech.OnceResult
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import com.pellanex.sdk.business.FileResultTaskPoller
import ota.flutter.OtaPlugin

/**
 * The action picks a branch, and target and argument are cast to that branch's types, so a wrong
 * pairing throws ClassCastException. Any other action does nothing.
 */
class TaskCreatedJob(val action: Int, val target: Any?, val argument: Any?) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                (target as AsrCallback).register((argument as FloatView).createWindow())
            }
            1 -> {
                val map = mapOf("code" to 200, "message" to "ok", "taskId" to (argument as String?))
                (target as OnceResult).success(map)
            }
            2 -> {
                val result = (argument as CallSnapshot).invoke()
                (target as OnceResult).success(result)
            }
            6 -> {
                FileResultTaskPoller.pollTask(target as FileResultTaskPoller, argument as String)
            }
            7 -> {
                (target as OtaPlugin).eventSink?.success(argument as Map<*, *>?)
            }
            11 -> {
                (target as MethodResult).success(argument as ArrayList<*>?)
            }
        }
    }
}
