/*
 * Serves as the app's launch screen and gives Flutter its native side: configureFlutterEngine adds
 * five plugins and binds three method channels, for foreground tasks, the app market and the
 * connection sheet. The foreground-task channel and TaskForegroundService.currentEngineId are
 * given the same engine id, made from this engine's identity hash. Calls for the sheet are handed
 * to the overlay's main handler as tasks. onResume and onPause keep
 * TaskForegroundService.appVisible in step with whether this activity is in front.
 */
package cn.fentelix.ruoshui.client

import app.bridge2.AppMarketChannel
import app.bridge2.ChannelHandler
import app.bridge2.ForegroundTaskChannel
import app.device.UsbHidPlugin
import app.floatwindow.AdaptFloatWindowPlugin
import app.garnemex.overlay.ConnectionOverlay
import app.garnemex.overlay.OverlayModeTask
import app.garnemex.overlay.OverlayShowTask
import app.speech.StarburstBleAuthPlugin
import app.trace.VolceTracePlugin
import cn.fentelix.ruoshui.client.foreground.TaskForegroundService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import ota.flutter.OtaPlugin

/** The program's start: the Flutter activity whose engine carries the app's plugins and channels. */
class MainActivity : FlutterActivity() {
    /** The earbuds' connection sheet, driven over [CONNECTION_OVERLAY_CHANNEL]. */
    val connectionOverlay = ConnectionOverlay(this)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(StarburstBleAuthPlugin())
        flutterEngine.plugins.add(OtaPlugin())
        flutterEngine.plugins.add(UsbHidPlugin())
        flutterEngine.plugins.add(VolceTracePlugin())
        flutterEngine.plugins.add(AdaptFloatWindowPlugin())
        // This engine owns the foreground tasks.
        val engineId = "engine-" + System.identityHashCode(flutterEngine)
        TaskForegroundService.currentEngineId = engineId
        MethodChannel(flutterEngine.dartExecutor, FOREGROUND_TASK_CHANNEL)
            .setMethodCallHandler(ChannelHandler(1, ForegroundTaskChannel(applicationContext, engineId)))
        MethodChannel(flutterEngine.dartExecutor, APP_MARKET_CHANNEL).setMethodCallHandler(ChannelHandler(0, AppMarketChannel(this)))
        MethodChannel(flutterEngine.dartExecutor, CONNECTION_OVERLAY_CHANNEL).setMethodCallHandler { call, result ->
            val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
            when (call.method) {
                // Both answer true once the sheet is shown (after its enter animation) or updated in place.
                "show", "update" -> {
                    // Adding a pair to a map makes a new map, and an existing updateOnly key is
                    // replaced. For example, "update" with {overlayMode: true} gives params
                    // {overlayMode: true, updateOnly: true} and overlayMode true.
                    val params = if (call.method == "update") args + ("updateOnly" to true) else args
                    val overlayMode = ConnectionOverlay.toBoolean(args["overlayMode"], false)
                    // The result goes with the task, so Dart's answer waits until the task has run
                    // on the main handler.
                    connectionOverlay.mainHandler.post(OverlayShowTask(connectionOverlay, result, params, overlayMode))
                }
                "hide" -> {
                    connectionOverlay.mainHandler.post(OverlayModeTask(connectionOverlay, 0))
                    // The answer is sent right away, before the posted task has hidden the sheet.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set after super, so the flag turns true only once the activity has resumed.
        TaskForegroundService.appVisible = true
    }

    override fun onPause() {
        // Cleared before super, so the service sees the app as hidden as soon as pausing starts.
        TaskForegroundService.appVisible = false
        super.onPause()
    }

    companion object {
        const val CONNECTION_OVERLAY_CHANNEL = "garnemex/connection_overlay"
        const val FOREGROUND_TASK_CHANNEL = "garnemex/foreground_task"
        const val APP_MARKET_CHANNEL = "garnemex/app_market"
    }
}
