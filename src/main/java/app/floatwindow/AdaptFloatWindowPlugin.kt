/*
 * Connects Flutter's "adapt_float_window" method channel and its events channel to an EasyFloat
 * system overlay. Dart can check or request overlay permission, show a float built from a payload
 * and config map, hide it, rewrite its two text views and read a fixed capability map. Between
 * calls, the state lives in FloatWindowState. The tag names the float that FloatManager looks up,
 * showing is the plugin's own flag, dismissArgs records why a float was closed, and the event sink
 * is set by the stream handler. onAttachedToEngine must run before any call, and requestPermission
 * also needs an attached activity.
 */
package app.floatwindow

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.bridge.CallbackAdapter
import com.lzf.easyfloat.data.FloatConfig
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.interfaces.FloatCallbacks
import app.plugin.FloatManager
import cn.fentelix.ruoshui.client.R
import floatwindow.FloatWindowShowCallback
import overlay.OverlayHelper
import permission.OverlayPermission
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AdaptFloatWindowPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, ActivityAware {
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set on engine attach and cleared on detach; while it is null, every method call is answered
     * with NO_CONTEXT.
     */
    private var appContext: Context? = null
    /**
     * Null during configuration changes and after detach; requestPermission needs it, and show
     * prefers it as the float host.
     */
    private var currentActivity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        // Dart must open channels with exactly these names, or its calls and event listens reach
        // no handler.
        methodChannel = MethodChannel(binding.binaryMessenger, "adapt_float_window")
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "adapt_float_window/events")
        eventChannel.setStreamHandler(this)
        Log.d("AdaptFloatWindow/Android", "onAttachedToEngine")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing both handlers stops a detached engine's channels from calling into this
        // instance.
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        appContext = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
    }

    /**
     * Between this and onReattachedToActivityForConfigChanges, a requestPermission call answers
     * false.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        currentActivity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
    }

    override fun onDetachedFromActivity() {
        currentActivity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context = appContext
        if (context == null) {
            result.error("NO_CONTEXT", "Application context unavailable", null)
            return
        }

        when (call.method) {
            "hasPermission" -> {
                result.success(OverlayPermission.granted(context))
            }

            "requestPermission" -> {
                // Without an activity there is nothing to launch the request from, so the reply is
                // false rather than an error.
                val activity = currentActivity ?: run {
                    result.success(false)
                    return
                }

                if (OverlayPermission.granted(context)) {
                    result.success(true)
                    return
                }

                // The Dart reply is deferred into this lambda, which is passed, wrapped in
                // CallbackAdapter, to OverlayPermission.request when permission is still missing.
                val onPermissionResult: (Boolean) -> Unit = { granted -> result.success(granted) }
                Log.d("AdaptFloatWindow/Android", "requestOverlayPermission")
                if (OverlayPermission.granted(activity)) {
                    onPermissionResult(true)
                } else {
                    OverlayPermission.request(activity, CallbackAdapter(5, onPermissionResult))
                }
            }

            "isShowing" -> {
                // Both conditions must hold: the flag written by show and hide, and FloatManager's
                // float for the current tag reporting isShow; if no such float exists, the result
                // is false.
                val showing = FloatWindowState.showing &&
                    FloatManager.findFloat(FloatWindowState.tag)?.config?.isShow == true
                result.success(showing)
            }

            "show" -> {
                // payload is required, but config may be absent; an empty map makes every option
                // below take its default.
                val payload = call.argument<Map<String, Any?>>("payload")
                val config = call.argument<Map<String, Any?>>("config") ?: emptyMap()
                if (payload == null) {
                    result.error("INVALID_ARGS", "payload required", null)
                    return
                }
                if (!OverlayPermission.granted(context)) {
                    result.error("NO_PERMISSION", "overlay permission not granted", null)
                    return
                }
                // A tag given in config replaces the stored one, and later hide, updateSubtitle
                // and isShowing calls use it.
                FloatWindowState.tag = config["tag"] as? String ?: FloatWindowState.tag
                // A missing or non-Boolean value falls back to true.
                val supportsDrag = config["draggable"] as? Boolean ?: true
                val showCloseButton = config["showCloseButton"] as? Boolean ?: true
                Log.d("AdaptFloatWindow/Android", "show float tag=${FloatWindowState.tag} primary=${payload["primaryText"]}")

                // If a float with the same tag exists and is showing, dismiss it first
                val existingFloat = FloatManager.findFloat(FloatWindowState.tag)
                // The dismiss source is recorded as "replaced" before dismissing, so the old
                // float's close is told apart from a hide call.
                if (existingFloat?.config?.isShow == true) {
                    FloatWindowState.dismissArgs = mapOf("source" to "replaced")
                    FloatManager.dismiss(FloatWindowState.tag)
                }

                // Parse Flutter alignment strings into Android gravity
                val gravityStr = config["gravity"] as? String
                // Tokens split on "|" are ORed together; for example, "Bottom|Right" gives BOTTOM
                // or END. If no token is recognised, as with "middle", the fold yields 0 and the
                // default TOP or CENTER_HORIZONTAL is used.
                val gravityValue = if (gravityStr.isNullOrEmpty()) {
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL
                } else {
                    gravityStr.lowercase().split("|").fold(0) { acc, s ->
                        acc or when (s.trim()) {
                            "top" -> Gravity.TOP
                            "bottom" -> Gravity.BOTTOM
                            "start", "left" -> Gravity.START
                            "end", "right" -> Gravity.END
                            "center" -> Gravity.CENTER
                            else -> 0
                        }
                    }.takeIf { it != 0 } ?: (Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                }

                val applicationContext = context.applicationContext
                // An Activity host is preferred: the application context if it is one, else the
                // activity the plugin is attached to, else the application context.
                val floatHost = if (applicationContext is Activity) {
                    applicationContext
                } else {
                    currentActivity ?: applicationContext
                }
                val overlayHelper = OverlayHelper(floatHost)
                val floatView = FloatContentView(
                    payload = payload,
                    config = config,
                    showCloseButton = showCloseButton
                )
                // The helper's state must be a FloatConfig, or this cast throws
                // ClassCastException; the fields set below configure the float before it is shown.
                val floatConfig = overlayHelper.state as FloatConfig
                floatConfig.apply {
                    this.layoutId = R.layout.adapt_subtitle_float_layout
                    this.invokeView = floatView
                    this.showPattern = ShowPattern.ALL_TIME
                    this.sidePattern = SidePattern.RESULT_HORIZONTAL
                    this.dragEnable = supportsDrag
                    this.floatTag = FloatWindowState.tag
                    this.gravity = gravityValue
                    this.offsetPair = Pair(0, 120)

                    // Apply initial position
                    val initialX = (config["initialX"] as? Number)?.toInt()
                    val initialY = (config["initialY"] as? Number)?.toInt()
                    // A position is applied only when both coordinates are present; Number accepts
                    // Dart ints and doubles, and toInt truncates, so 12.7 becomes 12.
                    if (initialX != null && initialY != null) {
                        this.locationPair = Pair(initialX, initialY)
                    }

                    // The created, show and dismiss hooks go into a Builder, which is attached to
                    // the FloatCallbacks that the config carries.
                    val callbacks = FloatCallbacks()
                    val listeners = FloatCallbacks.Builder()
                    listeners.createdResult = FloatWindowShowCallback()
                    listeners.show = app.listeners.Listener(1)
                    listeners.dismiss = app.handlers.Listener(1)
                    callbacks.builder = listeners
                    this.floatCallbacks = callbacks
                }

                // Create the float now, or ask for the overlay permission first
                if (floatConfig.layoutId == null && floatConfig.layoutView == null) {
                    overlayHelper.reportError("No layout exception. You need to set up the layout file.")
                } else if (floatConfig.showPattern == ShowPattern.CURRENT_ACTIVITY) {
                    overlayHelper.showFloat()
                } else {
                    // With permission, the float is shown at once; without it, only an Activity
                    // host can start the request, and the helper is passed as that request's
                    // callback. Any other host reports an error.
                    val hostContext = overlayHelper.host as Context
                    if (OverlayPermission.granted(hostContext)) {
                        overlayHelper.showFloat()
                    } else if (hostContext is Activity) {
                        OverlayPermission.request(hostContext, overlayHelper)
                    } else {
                        overlayHelper.reportError("Context exception. Request Permission need to pass in a activity context.")
                    }
                }
                // The flag is set whichever branch ran, including a pending permission request,
                // which is why isShowing also checks the live float.
                FloatWindowState.showing = true
                result.success(null)
            }

            "hide" -> {
                // The source written to dismissArgs on this path is always "programmatic".
                val source = "programmatic"
                Log.d("AdaptFloatWindow/Android", "hide source=$source")
                val float = FloatManager.findFloat(FloatWindowState.tag)
                if (float?.config?.isShow == true) {
                    // Arguments that are already set, such as "replaced" from show, are kept
                    // rather than overwritten.
                    if (FloatWindowState.dismissArgs == null) {
                        FloatWindowState.dismissArgs = mapOf("source" to source)
                    }
                    FloatManager.dismiss(FloatWindowState.tag)
                    FloatWindowState.showing = false
                } else {
                    // 直接标记为隐藏
                    FloatWindowState.showing = false
                }
                result.success(null)
            }

            "updateSubtitle" -> {
                // The whole argument object is the payload here, whereas show reads it from a
                // "payload" key.
                val payload = call.arguments as? Map<*, *>
                if (payload == null) {
                    result.error("INVALID_ARGS", "payload required", null)
                    return
                }
                Log.d("AdaptFloatWindow/Android", "updateSubtitle: ${payload["primaryText"]}")
                // If no float exists for the tag, or it has no layoutView, nothing changes, and
                // the call still succeeds.
                val view = FloatManager.findFloat(FloatWindowState.tag)?.config?.layoutView
                if (view != null) {
                    val primaryView = view.findViewById<TextView>(R.id.primaryText)!!
                    val secondaryView = view.findViewById<TextView>(R.id.secondaryText)!!
                    // A missing or non-String primaryText clears the text to empty.
                    primaryView.text = payload["primaryText"] as? String ?: ""
                    val secondaryText = payload["secondaryText"] as? String
                    // An empty or missing secondary line is set to GONE, so it takes up no space
                    // in the layout.
                    if (!secondaryText.isNullOrEmpty()) {
                        secondaryView.visibility = View.VISIBLE
                        secondaryView.text = secondaryText
                    } else {
                        secondaryView.visibility = View.GONE
                    }
                }
                result.success(null)
            }

            "getCapabilities" -> {
                // Every value is fixed except platformVersion, which reports the device's Android
                // release.
                result.success(
                    mapOf(
                        "displayMode" to "systemOverlay",
                        "supportsDrag" to true,
                        "supportsClose" to true,
                        "requiresPermission" to true,
                        "supportsCrossApp" to true,
                        "platformVersion" to "Android ${Build.VERSION.RELEASE}",
                        "notes" to "基于 EasyFloat 的系统悬浮窗",
                    )
                )
            }

            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // The sink is kept in the shared FloatWindowState object instead of on this instance, and
        // onCancel sets it back to null.
        FloatWindowState.eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        FloatWindowState.eventSink = null
    }

}
