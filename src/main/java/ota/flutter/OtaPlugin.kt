/*
 * Bridges a Flutter method channel and event channel to an OTA manager built on the jl_bt_ota SDK,
 * for a BLE device whose link is driven from Dart. Dart calls arrive in onMethodCall, which
 * dispatches to handlers that share plugin state (bound address, MTU, auth flag, protocol-link
 * readiness) and lazily create a single BluetoothOtaManagerImpl through getOtaManager. Results of
 * SDK callbacks go back to Dart as maps posted on the main looper to the one EventChannel sink. A
 * queryDeviceInfo that arrives before the protocol link is ready is parked in pendingReconnect
 * until the rcsp init callback runs it, with an 8-second timeout as fallback. The release call and
 * engine detach both clear that state and the manager.
 */
package ota.flutter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jieli.jl_bt_ota.constant.JL_Constant
import com.jieli.jl_bt_ota.impl.RcspAuth
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.interfaces.rcsp.OnRcspCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * JieLi BLE OTA Flutter plugin.
 *
 * === Flutter flow ===
 * 1. `configure` — optionally set useAuth / mtu / timeoutMs / supportNewReconnectWay
 * 2. `updateConnectionState(connected)` — notify OTA after connection
 * 3. `isOta` — check whether the device is currently OTA
 * 4. `queryDeviceInfo` — query device info once the protocol link is ready
 * 5. `startOta` to begin OTA
 * 6. Dart receives connection, error and OTA events via the event stream
 */
class OtaPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /** Where the OTA manager sends its event maps. */
    fun interface EventSink {
        fun invoke(event: Map<String, Any?>)
    }

    companion object {
        /**
         * Every key is always present, and each value is null when error is null, so Dart sees the
         * same four keys either way.
         */
        fun errorToMap(error: BaseError?): Map<String, Any?> {
            return mapOf(
                "code" to error?.getCode(),
                "subCode" to error?.getSubCode(),
                "opCode" to error?.getOpCode(),
                "message" to error?.getMessage(),
            )
        }

        fun upgradeInfoToMap(info: TargetInfoResponse?): Map<String, Any?> {
            // A null info gives an empty map rather than keys with null values, unlike errorToMap.
            if (info == null) return emptyMap()
            return mapOf(
                "mandatoryUpgrade" to info.isMandatoryUpgrade(),
                "versionCode" to info.getVersionCode(),
                "versionName" to info.getVersionName(),
                "sdkType" to info.getSdkType(),
                "bleOnly" to info.isBleOnly(),
                "bleAddress" to info.getBleAddr(),
                "sendMtu" to info.getSendMtu(),
                "receiveMtu" to info.getReceiveMtu(),
                "supportReuseSpaceOta" to info.isSupportReuseSpaceOTA(),
                "supportDoubleBackup" to info.isSupportDoubleBackup(),
            )
        }

        @SuppressLint("MissingPermission")
        fun getBluetoothDevice(address: String): BluetoothDevice {
            // Both failures escape to onMethodCall's catch and become a JL_OTA_ERROR. A device
            // without Bluetooth yields this exception, and getRemoteDevice throws
            // IllegalArgumentException for a malformed address.
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: throw IllegalStateException("BluetoothAdapter is not available")
            return adapter.getRemoteDevice(address)
        }
    }

    private lateinit var context: Context
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    /**
     * Set by onListen and cleared by onCancel and detach. Events posted while it is null are
     * silently dropped, because emit reads it only when the posted block runs.
     */
    var eventSink: EventChannel.EventSink? = null

    private var otaManager: BluetoothOtaManagerImpl? = null
    /**
     * The last address bound by bindDevice, completeReconnect or updateConnectionState. It tags
     * every event and is the fallback address for handleIncomingData and updateConnectionState.
     */
    var deviceAddress: String? = null
    private var timeoutMs: Int? = null
    /**
     * Holds the queryDeviceInfo action waiting for rcsp init, or null. Only the main looper reads
     * or writes it.
     */
    var pendingReconnect: Runnable? = null
    /**
     * All event delivery and rcsp state changes are posted here. They therefore run on the same
     * main thread that Flutter uses for method calls.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    // Defaults: useAuth=true, mtu=20, supportNewReconnectWay=true
    private var useAuth = true
    /**
     * Every input site clamps to a floor of 20, so 15 becomes 20 while 185 stays 185.
     */
    private var mtu = 20
    var newReconnectWay = true
    /** Whether the update runs in two stages; the progress of each then fills half. */
    var twoStageUpgrade = false
    private var otaActive = false
    // Whether the protocol link is ready; set when rcsp_init reports it.
    private var deviceConnected = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // The channel names must match the ones the Dart side opens, or calls and events never
        // arrive.
        methodChannel = MethodChannel(binding.binaryMessenger, "com.jieli.jl_ota/methods").also {
            it.setMethodCallHandler(this)
        }
        eventChannel = EventChannel(binding.binaryMessenger, "com.jieli.jl_ota/events").also {
            it.setStreamHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Drops a waiting queryDeviceInfo action; its timeout runnable stays posted and answers
        // that call with an error.
        pendingReconnect?.let { mainHandler.removeCallbacks(it) }
        pendingReconnect = null
        deviceConnected = false
        // The manager is released before the reference is dropped, so its resources are freed
        // rather than left to an unreachable object.
        otaManager?.release()
        otaManager = null
        deviceAddress = null
        // Unregistering the handlers stops the engine from calling into a detached plugin.
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        methodChannel = null
        eventChannel = null
        eventSink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any Throwable from a handler, including the IllegalArgumentException for a missing
        // argument, becomes a JL_OTA_ERROR carrying the message and stack trace.
        try {
            when (call.method) {
                "configure" -> {
                    configure(call)
                    result.success(null)
                }
                "bindDevice" -> {
                    bindDevice(call)
                    result.success(null)
                }
                "isOta" -> {
                    // Reports false when no manager exists yet, without creating one.
                    result.success(otaManager?.isOTA() == true)
                }
                "cancelOta" -> {
                    // Creates a manager if none exists, so cancelling before any update is not an
                    // error.
                    getOtaManager().cancelOTA()
                    result.success(null)
                }
                "release" -> {
                    // Clears the same state as onDetachedFromEngine but keeps the channels and
                    // eventSink, so Dart can bind and start again afterwards.
                    pendingReconnect?.let { mainHandler.removeCallbacks(it) }
                    pendingReconnect = null
                    deviceConnected = false
                    otaManager?.release()
                    otaManager = null
                    deviceAddress = null
                    result.success(null)
                }
                "startOta" -> {
                    startOta(call, result)
                }
                "queryDeviceInfo" -> {
                    // The manager is created first so that rcspCallback is registered before the
                    // wait for rcsp_init begins.
                    getOtaManager()
                    // Until the protocol link is ready, wait for rcsp_init (at most 8 s) before querying.
                    if (deviceConnected) {
                        queryMandatoryUpdate(result)
                    } else {
                        // A second queryDeviceInfo before rcsp_init overwrites pendingReconnect;
                        // the earlier call is then answered by its timeout.
                        var timeoutTask: Runnable? = null
                        val action = Runnable {
                            // Cancelling the timeout here keeps the Result from being answered
                            // twice once the query has run.
                            timeoutTask?.let { mainHandler.removeCallbacks(it) }
                            pendingReconnect = null
                            queryMandatoryUpdate(result)
                        }
                        val timeout = Runnable {
                            // The action removes this timeout when it runs, so reaching here means
                            // the Result is still unanswered, whether the action is still waiting,
                            // was replaced by a later queryDeviceInfo or cleared by release.
                            if (pendingReconnect === action) {
                                pendingReconnect = null
                            }
                            result.error("JL_OTA_ERROR", "Timed out waiting for the protocol link", null)
                        }
                        timeoutTask = timeout
                        pendingReconnect = action
                        mainHandler.postDelayed(timeout, 8000L)
                    }
                }
                "completeReconnect" -> {
                    completeReconnect(call)
                    result.success(null)
                }
                "updateConnectionState" -> {
                    updateConnectionState(call)
                    result.success(null)
                }
                "handleIncomingData" -> {
                    handleIncomingData(call)
                    result.success(null)
                }
                "getSdkVersion" -> {
                    // The reply has the form V<name>(<code>), built from the SDK's version name
                    // and code.
                    result.success("V${JL_Constant.getLibVersionName()}(${JL_Constant.getLibVersionCode()})")
                }
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            result.error("JL_OTA_ERROR", t.message, t.stackTraceToString())
        }
    }

    // -------------------------------------------------------------------------
    // Method call implementations
    // -------------------------------------------------------------------------

    private fun bindDevice(call: MethodCall) {
        // bleAddress takes precedence over deviceId.
        val address: String = call.argument("bleAddress")
                ?: call.argument<String>("deviceId")
                ?: throw IllegalArgumentException("deviceId is required")
        deviceAddress = address
        val inputMtu = call.argument<Int>("mtu") ?: mtu
        mtu = if (inputMtu < 20) 20 else inputMtu
        val inputUseAuth = call.argument<Boolean>("useAuth")
        if (inputUseAuth != null) {
            useAuth = inputUseAuth
        }
        // The protocol link of a newly bound device is not ready yet.
        deviceConnected = false
        // The returned device is discarded. The call only makes an invalid address or a missing
        // adapter fail this call with an error.
        getBluetoothDevice(address)
    }

    private fun configure(call: MethodCall) {
        call.argument<Boolean>("useAuth")?.let { useAuth = it }
        call.argument<Int>("mtu")?.let { mtu = if (it < 20) 20 else it }
        // An absent timeoutMs keeps the earlier value. Once set, it is reapplied to RcspAuth on
        // every configure call.
        timeoutMs = call.argument<Int?>("timeoutMs") ?: timeoutMs
        call.argument<Boolean>("supportNewReconnectWay")?.let { newReconnectWay = it }

        timeoutMs?.let { RcspAuth.setAuthTimeout(it) }
        // A manager that already exists gets the new MTU here. One created later receives it in
        // getOtaManager.
        otaManager?.mtu = mtu
    }

    private fun startOta(call: MethodCall, result: MethodChannel.Result) {
        val manager = getOtaManager()
        val firmwareFilePath = call.argument<String?>("filePath")
        val firmwareFileData = call.argument<ByteArray?>("firmwareData")
        // At least one firmware source is required: a non-blank path or a non-empty byte array.
        // When both are given, the path wins (see the branch below).
        if ((firmwareFilePath.isNullOrBlank()) && (firmwareFileData == null || firmwareFileData.isEmpty())) {
            result.error("INVALID_ARGUMENT", "filePath or firmwareData is required", null)
            return
        }
        // SDK reconnect, server use and MTU change are all disabled. The auth flag and MTU are
        // taken from the values current at this call.
        val config = BluetoothOTAConfigure.createDefault()
            .setPriority(0)
            .setUseAuthDevice(useAuth)
            .setUseReconnect(false)
            .setUseJLServer(false)
            .setNeedChangeMtu(false)
            .setMtu(mtu)
        if (!firmwareFilePath.isNullOrBlank()) {
            config.setFirmwareFilePath(firmwareFilePath)
        } else {
            // This value is non-null and non-empty here, because the check above returned early
            // when the path is blank and the data is missing or empty.
            config.setFirmwareFileData(firmwareFileData!!)
        }
        manager.configure(config)
        // Each event is tagged with deviceAddress as it stands when the callback fires, which may
        // differ from the address at start if Dart rebinds in between.
        manager.startOTA(object : IUpgradeCallback {
            override fun onStartOTA() {
                otaActive = true
                emit("ota", deviceAddress, mapOf("state" to "start"))
            }

            override fun onNeedReconnect(address: String?, isNewReconnectWay: Boolean) {
                // After this event, completeReconnect is the call that attaches the device at its
                // new address.
                emit("ota", deviceAddress, mapOf("state" to "needReconnect", "address" to address, "newReconnectWay" to isNewReconnectWay))
            }

            override fun onProgress(type: Int, progress: Float) {
                emit("ota", deviceAddress, mapOf("state" to "progress", "type" to type, "progress" to progress))
            }

            override fun onStopOTA() {
                otaActive = false
                emit("ota", deviceAddress, mapOf("state" to "stop"))
            }

            override fun onCancelOTA() {
                otaActive = false
                emit("ota", deviceAddress, mapOf("state" to "cancel"))
            }

            override fun onError(error: BaseError?) {
                otaActive = false
                emit("error", deviceAddress, errorToMap(error))
            }
        })
        // The Result is answered once the update is started. Progress and the final outcome reach
        // Dart only as events.
        result.success(null)
    }

    fun queryMandatoryUpdate(result: MethodChannel.Result) {
        // DeviceInfoCallback answers the Result once, whether the SDK reports success, error or
        // both, and also emits the deviceInfo event.
        val manager = getOtaManager()
        manager.queryMandatoryUpdate(DeviceInfoCallback(AtomicBoolean(false), this, result, manager))
    }

    private fun completeReconnect(call: MethodCall) {
        // bleAddress takes precedence over newDeviceId. The clamped MTU here is passed to the
        // manager but, unlike in updateConnectionState, not stored in the mtu field.
        val address: String = call.argument("bleAddress")
                ?: call.argument<String>("newDeviceId")
                ?: throw IllegalArgumentException("newDeviceId is required")
        deviceAddress = address
        val device = getBluetoothDevice(address)
        val inputMtu = call.argument<Int>("mtu") ?: mtu
        val finalMtu = if (inputMtu < 20) 20 else inputMtu
        getOtaManager().attachDevice(device, finalMtu)
        // oldDeviceId is echoed back exactly as given, including null.
        emit("connection", address, mapOf("state" to "reconnected", "oldDeviceId" to call.argument<Any?>("oldDeviceId")))
    }

    private fun handleIncomingData(call: MethodCall) {
        val data = call.argument<ByteArray>("data") ?: throw IllegalArgumentException("data is required")
        // The device is resolved in order: the explicit deviceId, then the bound address, then the
        // manager's connectedDevice, which may be null.
        val address = call.argument<String?>("deviceId") ?: deviceAddress
        val device = if (address != null) getBluetoothDevice(address) else getOtaManager().connectedDevice
        getOtaManager().onReceiveDeviceData(device, data)
    }

    @SuppressLint("MissingPermission")
    private fun updateConnectionState(call: MethodCall) {
        // The fallback chain ends with the bound address, so later state updates may omit the
        // address.
        val address: String = call.argument("bleAddress")
                ?: call.argument<String>("deviceId")
                ?: deviceAddress
                ?: throw IllegalArgumentException("deviceId is required")
        val state = call.argument<String>("state") ?: "connected"
        val inputMtu = call.argument<Int>("mtu") ?: mtu
        val finalMtu = if (inputMtu < 20) 20 else inputMtu
        // The device is resolved before the fields are written, so an invalid address leaves
        // deviceAddress and mtu unchanged.
        val device = getBluetoothDevice(address)
        deviceAddress = address
        mtu = finalMtu
        when (state) {
            "connected" -> getOtaManager().attachDevice(device, finalMtu)
            "connecting" -> emit("connection", address, mapOf("state" to "connecting"))
            "disconnected" -> {
                deviceConnected = false
                val mgr = getOtaManager()
                mgr.onBtDeviceConnection(device, 0)
                // Clears the manager's connected device, so handleIncomingData no longer falls
                // back to it.
                mgr.connectedDevice = null
            }
            "failed" -> {
                deviceConnected = false
                getOtaManager().onBtDeviceConnection(device, 2)
            }
            else -> throw IllegalArgumentException("Unknown state: $state")
        }
        // Every accepted state ends with this event, so "connecting" emits twice: once without an
        // MTU and once with it.
        emit("connection", address, mapOf("state" to state, "mtu" to finalMtu))
    }

    // -------------------------------------------------------------------------
    // OTAManager factory
    // -------------------------------------------------------------------------

    private fun getOtaManager(): BluetoothOtaManagerImpl {
        // One manager is reused until release or detach clears it.
        otaManager?.let { return it }
        val applicationContext = context.applicationContext
        // emitRaw forwards the manager's own event maps unchanged, without the type/deviceId/value
        // wrapper that emit adds.
        return BluetoothOtaManagerImpl(applicationContext, ::emitRaw).also {
            it.mtu = mtu
            // The rcsp callback is registered once, only when the manager is created.
            it.addOnRcspCallback(rcspCallback)
            otaManager = it
        }
    }

    // -------------------------------------------------------------------------
    // Event emission to Flutter
    // -------------------------------------------------------------------------

    fun emit(type: String, deviceId: String?, value: Map<String, Any?>?) {
        // Every wrapped event has three keys: "type" ("ota", "error" or "connection" in this
        // class), "deviceId" and "value".
        val payload = mapOf("type" to type, "deviceId" to deviceId, "value" to value)
        // Posting even from the main thread keeps events in call order and reads the sink at
        // delivery time.
        mainHandler.post { eventSink?.success(payload) }
    }

    private fun emitRaw(event: Map<String, Any?>) {
        mainHandler.post { eventSink?.success(event) }
    }

    // -------------------------------------------------------------------------
    // jl_bt_ota SDK callbacks, registered in getOtaManager()
    // -------------------------------------------------------------------------

    private val rcspCallback = object : OnRcspCallback {
        override fun onRcspInit(device: BluetoothDevice?, isInit: Boolean) {
            // The post moves the flag and pendingReconnect changes onto the main thread, where the
            // method calls also read them.
            mainHandler.post {
                deviceConnected = isInit
                if (isInit) {
                    // Runs the parked query, which cancels its own timeout and clears
                    // pendingReconnect. An isInit of false only clears the flag.
                    pendingReconnect?.run()
                }
            }
        }

        override fun onRcspError(device: BluetoothDevice?, error: BaseError?) {
            // Each rcsp error is reported with the bound address, not the device passed to this
            // callback.
            emit("error", deviceAddress, errorToMap(error))
        }
    }
}
