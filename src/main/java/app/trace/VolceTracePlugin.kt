/*
 * Exposes the APM SDK to Flutter over a method channel: onMethodCall dispatches each method name
 * to a handler and turns any thrown exception into a VOLCE_TRACE_ERROR reply. init resolves a
 * device id, registers the HTTP client, configures the SDK and sets up VLog. Event and exception
 * reports are handed to EventSink as Runnables, while log writing and upload go through VLog and
 * ConcatBuilder. Upload replies later, either through UploadCallback or through a five-second
 * fallback on the main looper. userId and deviceId are volatile and read by dynamicParams, so
 * later setUserId or setDeviceId calls are visible.
 */
package app.trace

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config.NetworkRegistry
import app.event.EventSink
import app.logs.ConcatBuilder
import app.prefs.PreferencesHelper
import com.apm.insight.log.VLog
import com.bytedance.apm.insight.ApmInsight
import com.bytedance.apm.insight.ApmInsightInitConfig
import com.bytedance.apm.insight.IDynamicParams
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Flutter plugin bridging the apm_insight Android SDK.
 *
 * Supports event reporting, exception capture, and log writing/upload.
 */
class VolceTracePlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Only init reads it; reading it before onAttachedToEngine throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private var channel: MethodChannel? = null

    /**
     * Set only at the end of init, so an init that throws partway leaves it false and a later init
     * can retry.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var userId: String? = null

    @Volatile
    private var deviceId: String? = null

    /**
     * The user id and the unique user id both return the same field; ssid and AB SDK version are
     * always null.
     */
    private val dynamicParams = object : IDynamicParams {
        override fun getDid(): String? = deviceId
        override fun getUserId(): String? = this@VolceTracePlugin.userId
        override fun getSsid(): String? = null
        override fun getAbSdkVersion(): String? = null
        override fun getUserUniqueID(): String? = userId
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.rose.volce_trace/methods")
        channel?.setMethodCallHandler(this)
    }

    /**
     * Only unregisters the handler; SDK state and the initialized flag are left as they are.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Every branch except uploadLogs replies before returning; uploadLogs keeps result and replies
     * later.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            when (call.method) {
                "init" -> {
                    init(call)
                    result.success(null)
                }
                "setUserId" -> {
                    userId = call.argument<String>("userId")
                    result.success(null)
                }
                "setDeviceId" -> {
                    deviceId = call.argument<String>("deviceId")
                    result.success(null)
                }
                "reportEvent" -> {
                    reportEvent(call)
                    result.success(null)
                }
                "reportException" -> {
                    reportException(call)
                    result.success(null)
                }
                "uploadLogs" -> {
                    uploadLogs(call, result)
                }
                "writeLogs" -> {
                    writeLogs(call)
                    result.success(null)
                }
                "getSdkVersion" -> {
                    result.success("apm_insight 1.5.25.cn")
                }
                else -> result.notImplemented()
            }
        } catch (e: Throwable) {
            // Any throwable, including the IllegalArgumentException for a missing required
            // argument, becomes an error reply with the stack trace as details.
            result.error("VOLCE_TRACE_ERROR", e.message, e.stackTraceToString())
        }
    }

    // ---------------------------------------------------------------------------
    // Init
    // ---------------------------------------------------------------------------

    private fun init(call: MethodCall) {
        // Repeat calls return here, so new appId, userId or deviceId arguments are ignored.
        if (initialized) return

        val appId = call.argument<String>("appId") ?: throw IllegalArgumentException("appId is required")
        val appToken = call.argument<String>("appToken") ?: throw IllegalArgumentException("appToken is required")
        val channelName = call.argument<String>("channel") ?: "sampleapp"
        val debug = call.argument<Boolean>("debug") ?: false
        userId = call.argument<String>("userId")

        // Order: explicit argument, then the stored id, else a new id of the form volce- plus a
        // random UUID, which is persisted; an empty stored string counts as missing.
        deviceId = call.argument<String>("deviceId") ?: run {
            val sp = context.getSharedPreferences("volce_trace", Context.MODE_PRIVATE)
            val storedId = sp.getString("device_id", null)
            if (storedId.isNullOrEmpty()) {
                val newId = "volce-${UUID.randomUUID()}"
                PreferencesHelper.putString(sp, "device_id", newId)
                newId
            } else {
                storedId
            }
        }

        // Register the shared network client and hand it to the config as well.
        val networkClient = HttpNetworkClient()
        // The same instance is stored globally and passed to the config below.
        NetworkRegistry.networkClient = networkClient

        val config = ApmInsightInitConfig.Builder()
            .aid(appId)
            .token(appToken)
            .debugMode(debug)
            // Disable native APM collectors.
            .startMonitor(false)
            .netMonitor(false)
            .pageMonitor(false)
            .memoryMonitor(false)
            .fpsMonitor(false)
            .cpuMonitor(false)
            .batteryMonitor(false)
            // Enable log recovery and APMPlus local logs
            .enableLogRecovery(true)
            .enableAPMPlusLocalLog(true)
            .setDynamicParams(dynamicParams)
            .setNetworkClient(networkClient)

        // An empty channel argument falls back to the same default as a missing one.
        if (channelName.isNotEmpty()) {
            config.channel(channelName)
        } else {
            config.channel("sampleapp")
        }

        ApmInsight.getInstance().init(context, config.build())

        // Initialize VLog for local logging.
        VLog.init(context, 50)
        VLog.changeLevel(2)

        initialized = true
    }

    // ---------------------------------------------------------------------------
    // Event reporting
    // ---------------------------------------------------------------------------

    private fun reportEvent(call: MethodCall) {
        val serviceName = call.argument<String>("serviceName")
            ?: throw IllegalArgumentException("serviceName is required")
        @Suppress("UNCHECKED_CAST")
        val categoryMap = call.argument<Map<String, Any?>>("category") ?: mapOf()
        @Suppress("UNCHECKED_CAST")
        val metricMap = call.argument<Map<String, Any?>>("metric") ?: mapOf()
        @Suppress("UNCHECKED_CAST")
        val extraMap = call.argument<Map<String, Any?>>("extra").orEmpty()
        // Non-numeric or null values become 0.0, e.g. {ms: 12, x: "a"} gives {ms=12.0, x=0.0}.
        val metric = metricMap.mapValues { (_, v) -> (v as? Number)?.toDouble() ?: 0.0 }
        val extra = JSONObject().apply {
            extraMap.forEach { (k, v) -> put(k, v) }
        }
        // The event task (app/apm/MapEventTask) stays out of the build; the SDK's own report runs instead.
        EventSink.instance.send(Runnable {
            ApmInsight.getInstance().monitorEvent(serviceName, JSONObject(categoryMap), JSONObject(metric), extra)
        })
    }

    // ---------------------------------------------------------------------------
    // Exception reporting
    // ---------------------------------------------------------------------------

    private fun reportException(call: MethodCall) {
        val errorType = call.argument<String>("type")
            ?: throw IllegalArgumentException("type is required")
        // category always carries type, plus title and subTitle only when they are given as
        // strings.
        val category = mutableMapOf<String, Any?>("type" to errorType)
        call.argument<String>("title")?.let { category["title"] = it }
        call.argument<String>("subTitle")?.let { category["subTitle"] = it }

        val extra = JSONObject()
        call.argument<String>("stack")?.let { extra.put("stack", it) }
        @Suppress("UNCHECKED_CAST")
        val params = call.argument<Map<String, Any?>>("params").orEmpty()
        // params are added after stack, so a params key named stack replaces it.
        params.forEach { (k, v) -> extra.put(k, v) }

        EventSink.instance.send(Runnable {
            // Sent as an event named custom_exception with an empty metric object.
            ApmInsight.getInstance().monitorEvent("custom_exception", JSONObject(category), JSONObject(), extra)
        })
    }

    // ---------------------------------------------------------------------------
    // Logs
    // ---------------------------------------------------------------------------

    private fun writeLogs(call: MethodCall) {
        // Before VLog is ready, or with no logs list, nothing is written but the caller still gets
        // success.
        if (!VLog.isInitSuccess()) return
        @Suppress("UNCHECKED_CAST")
        val logs = call.argument<List<Map<String, Any?>>>("logs") ?: return

        for (entry in logs) {
            // Entries without a string message are skipped; a missing or unknown level logs at
            // debug, and the tag defaults to flutter.
            val message = entry["message"] as? String ?: continue
            val level = entry["level"] as? String
            val tag = entry["tag"] as? String ?: "flutter"

            when (level) {
                "info" -> VLog.i(tag, message)
                "warn" -> VLog.w(tag, message)
                "error" -> VLog.e(tag, message)
                else -> VLog.d(tag, message)
            }
        }
    }

    private fun uploadLogs(call: MethodCall, result: Result) {
        // Replies false rather than an error when VLog is not ready.
        if (!VLog.isInitSuccess()) {
            result.success(false)
            return
        }
        // A missing time defaults to 0; any Dart number is accepted and truncated to Long.
        val startTime = (call.argument<Number>("startTime"))?.toLong() ?: 0L
        val endTime = (call.argument<Number>("endTime"))?.toLong() ?: 0L
        val logTypeStr = call.argument<String>("type") ?: "vlog"

        // Shared with UploadCallback; the timeout below replies only if done is still false.
        val done = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        val callback = UploadCallback(done, handler, result)

        // Any other type, including a missing one, flushes VLog and collects alog files.
        if (logTypeStr == "apmplus") {
            // Upload APMPlus local logs
            ConcatBuilder.collectLogs(startTime, endTime, callback, "apmplus")
        } else {
            // Default: flush VLog and upload alog files
            VLog.flush()
            ConcatBuilder.collectLogs(startTime, endTime, callback, "alog")
        }

        // Timeout fallback in case the upload callback never replies.
        handler.postDelayed({
            // compareAndSet lets the timeout reply false only if done was not set within 5000 ms,
            // so result is not answered a second time from here.
            if (done.compareAndSet(false, true)) {
                result.success(false)
            }
        }, 5000)
    }
}
