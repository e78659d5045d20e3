/*
 * Exposes Android USB host access to a Flutter engine. A method channel lists devices, connects,
 * sends data and reads reports; one event channel holds a sink for device data, and another
 * forwards attach and detach broadcasts. A connect call finds the device and asks for USB
 * permission if needed, keeping its result in the pending fields until permissionReceiver answers
 * it. openHidInterface then closes any previous device, picks and claims one HID interface, stores
 * the connection, interface and OUT endpoint, and starts a reader thread on the IN endpoint. The
 * method handler, both receivers and closeDevice all read and write the same device fields.
 */
package app.device

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves the methods channel and the data channel itself; the hotplug channel gets the separate
 * hotplugHandler object, because this class can act as only one StreamHandler.
 */
class UsbHidPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * These lateinit fields are set in onAttachedToEngine, and reading them before attach throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * When this is null, connect answers NO_USB_MANAGER and getDevices answers an empty list.
     */
    var usbManager: UsbManager? = null
    lateinit var methodChannel: MethodChannel
    lateinit var eventChannel: EventChannel
    lateinit var hotplugChannel: EventChannel

    // Active device state
    var deviceConnection: UsbDeviceConnection? = null
    /**
     * Kept so closeDevice can release it. Report control transfers put its id in wIndex, and use 0
     * when it is null.
     */
    var claimedInterface: UsbInterface? = null
    /**
     * Holds the interrupt OUT endpoint picked in openHidInterface. When it is null, sendData sends
     * a SET_REPORT control transfer.
     */
    var interruptEndpoint: UsbEndpoint? = null
    /**
     * The thread is a daemon, so it does not keep the process alive. closeDevice interrupts it and
     * drops the reference.
     */
    var readerThread: Thread? = null

    // Data stream event sink
    var eventSink: EventChannel.EventSink? = null

    // Pending connect request awaiting USB permission
    var pendingResult: MethodChannel.Result? = null
    /**
     * Set along with pendingResult when connect has to wait for permission. permissionReceiver
     * reads them to open the same device with the same path and usage page.
     */
    var pendingDevicePath: String? = null
    var pendingUsagePage: Int? = null
    var pendingDevice: UsbDevice? = null

    // Guards against stale permission broadcasts; incremented by failPending()
    var requestCounter: Int = 0

    // Guards the queue of hotplug listeners
    val lock = Any()

    /**
     * Created on first use. It posts to the main looper, where results and event sinks are called.
     */
    val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Holds the hotplug event sinks, one per onListen, in listen order. Read and written only
     * under lock.
     */
    val pendingEvents = ArrayDeque<EventChannel.EventSink>()
    /**
     * Set true just before the reader thread starts. closeDevice sets it false before interrupting
     * the thread.
     */
    val reading = AtomicBoolean(false)

    /**
     * The same constant is used for the permission PendingIntent and for the receiver's filter and
     * action check, so the two always match.
     */
    val permissionAction = "com.rose.rose_usb_hid.USB_PERMISSION"

    // ── FlutterPlugin lifecycle ─────────────────────────────────────────

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context lasts as long as the engine binding, so receivers registered on
        // it stay valid until detach.
        context = binding.applicationContext
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        // All three channels share the engine's binary messenger.
        methodChannel = MethodChannel(binding.binaryMessenger, "com.rose.rose_usb_hid/methods")
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, "com.rose.rose_usb_hid/data")
        eventChannel.setStreamHandler(this)

        hotplugChannel = EventChannel(binding.binaryMessenger, "com.rose.rose_usb_hid/hotplug")
        hotplugChannel.setStreamHandler(hotplugHandler)

        // Register once for USB permission responses.
        // The receiver ignores broadcasts while no connect request is pending.
        val filter = IntentFilter(permissionAction)
        // On Android 13 and later, registerReceiver takes an export flag. The permission broadcast
        // comes from a PendingIntent bound to this package, so this receiver is registered as not
        // exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(permissionReceiver, filter)
        }
    }

    /**
     * Answers any waiting connect with an error first, so that Dart call does not hang. Then it
     * removes handlers and receivers and closes the device last.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        failPending("CONNECT_CANCELLED", "USB HID engine detached")
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        hotplugChannel.setStreamHandler(null)
        synchronized(lock) {
            pendingEvents.clear()
            // The hotplug receiver is registered only while a listener exists, so unregistering
            // can throw IllegalArgumentException, which is ignored here.
            try { context.unregisterReceiver(hotplugReceiver) } catch (_: IllegalArgumentException) {}
        }
        // permissionReceiver is always registered in onAttachedToEngine, so no guard is needed
        // here.
        context.unregisterReceiver(permissionReceiver)
        closeDevice()
    }

    // ── MethodCallHandler ───────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isConnected" -> {
                // True only means a connection object is held; it does not check that the device
                // is still attached.
                result.success(deviceConnection != null)
            }
            "disconnect" -> {
                // A connect still waiting for permission is answered CONNECT_CANCELLED here,
                // instead of being left open.
                failPending("CONNECT_CANCELLED", "USB HID connect cancelled")
                closeDevice()
                result.success(null)
            }
            "connect" -> {
                // Both ids are required. A missing one answers INVALID_ARGS and returns from
                // onMethodCall.
                val vendorId = call.argument<Int>("vendorId") ?: run {
                    result.error("INVALID_ARGS", "vendorId is required", null); return
                }
                val productId = call.argument<Int>("productId") ?: run {
                    result.error("INVALID_ARGS", "productId is required", null); return
                }
                // Both values are optional. devicePath narrows the device match and later chooses
                // an interface; usagePage chooses an interface inside openHidInterface.
                val devicePath = call.argument<String>("devicePath")
                val usagePage = call.argument<Int>("usagePage")

                val manager = usbManager ?: run {
                    result.error("NO_USB_MANAGER", "UsbManager not available", null); return
                }

                // Rules per device: vendor and product id must both match. Then a null path, or a
                // path equal to the device name, matches. A path starting with the name plus "#"
                // matches, e.g. "/dev/bus/usb/001/004#interface=2" for node
                // "/dev/bus/usb/001/004". Otherwise an HID interface must have the path's
                // interface number. The first match in deviceList wins.
                val usbDevice = manager.deviceList.values.find { device ->
                    if (device.vendorId != vendorId || device.productId != productId) {
                        return@find false
                    }
                    if (devicePath == null || devicePath == device.deviceName) {
                        return@find true
                    }
                    if (devicePath.startsWith("${device.deviceName}#")) {
                        return@find true
                    }
                    // Reached only when the path names some other node. From here only the
                    // interface number is compared, against this device's HID interfaces.
                    val interfaceNumber = parseInterfaceNumber(devicePath)
                    interfaceNumber != null && (0 until device.interfaceCount)
                        .map { device.getInterface(it) }
                        .any { it.interfaceClass == UsbConstants.USB_CLASS_HID && it.id == interfaceNumber }
                } ?: run {
                    result.error(
                        "DEVICE_NOT_FOUND",
                        "No USB device found with vid=0x${vendorId.toString(16)} pid=0x${productId.toString(16)}",
                        null
                    )
                    return
                }

                // Only one connect can wait for permission. An earlier waiting result is answered
                // CONNECT_SUPERSEDED and the counter is bumped, so that request's late broadcast
                // is dropped.
                failPending("CONNECT_SUPERSEDED", "USB HID connect superseded")

                // Permission is already held, so the device is opened now and the Boolean from
                // openHidInterface is the answer.
                if (manager.hasPermission(usbDevice)) {
                    result.success(openHidInterface(usbDevice, devicePath, usagePage))
                } else {
                    // The result is stored instead of answered; permissionReceiver answers it
                    // later.
                    pendingResult = result
                    pendingDevicePath = devicePath
                    pendingUsagePage = usagePage
                    pendingDevice = usbDevice
                    // If usbManager is null here, the pending fields are cleared again, so no
                    // later failPending answers this result a second time.
                    val permissionManager = usbManager ?: run {
                        result.error("NO_USB_MANAGER", "UsbManager not available", null)
                        pendingResult = null
                        pendingDevicePath = null
                        pendingUsagePage = null
                        pendingDevice = null
                        return
                    }
                    // requestCounter is used as both the request code and the requestId extra.
                    // FLAG_CANCEL_CURRENT replaces an older PendingIntent with the same code, and
                    // the receiver drops any broadcast whose requestId is not the current counter.
                    val pi = PendingIntent.getBroadcast(
                        context,
                        requestCounter,
                        Intent(permissionAction).setPackage(context.packageName).putExtra("requestId", requestCounter),
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    permissionManager.requestPermission(usbDevice, pi)
                }
            }

            "sendData" -> {
                // An empty array is accepted and still sent.
                val data = call.argument<ByteArray>("data") ?: run {
                    result.error("INVALID_ARGS", "data is required", null); return
                }
                val connection = deviceConnection ?: run {
                    result.error("NOT_CONNECTED", "No device is connected", null); return
                }
                // With an OUT endpoint, the bytes go out on it with a 1000 ms timeout. Any
                // non-negative count is success, even a short one.
                val ep = interruptEndpoint
                if (ep != null) {
                    val transferred = connection.bulkTransfer(ep, data, data.size, 1000)
                    if (transferred >= 0) {
                        result.success(null)
                    } else {
                        result.error("SEND_FAILED", "bulkTransfer returned $transferred", null)
                    }
                } else {
                    // Without an OUT endpoint, the data is sent as a HID class SET_REPORT request
                    // (0x21, 0x09). wValue has report type 2 (output) in the high byte and the
                    // first data byte as the report ID. Data starting with 0x05 gives 0x0205;
                    // empty data gives 0x0200.
                    val wValue = (0x02 shl 8) or (if (data.isEmpty()) 0 else data[0].toInt() and 0xFF)
                    val transferred = connection.controlTransfer(
                        0x21, 0x09, wValue, claimedInterface?.id ?: 0, data, data.size, 1000,
                    )
                    if (transferred >= 0) {
                        result.success(null)
                    } else {
                        result.error("SEND_FAILED", "controlTransfer returned $transferred", null)
                    }
                }
            }
            "getDevices" -> {
                // If the arguments are missing or not a map, this is null and every filter list
                // comes back empty.
                val argsMap = call.arguments as? Map<String, Any?>
                val manager = usbManager ?: run { result.success(emptyList<Any>()); return }
                // An empty list turns that filter off.
                val allowedVendorIds = readIntList("allowedVendorIds", argsMap)
                val allowedProductIds = readIntList("allowedProductIds", argsMap)
                val allowedUsagePages = readIntList("allowedUsagePages", argsMap)
                val devices = manager.deviceList.values.flatMap { device ->
                    if (allowedVendorIds.isNotEmpty() && device.vendorId !in allowedVendorIds) {
                        return@flatMap emptyList()
                    }
                    if (allowedProductIds.isNotEmpty() && device.productId !in allowedProductIds) {
                        return@flatMap emptyList()
                    }
                    // Reading report descriptors needs an open connection, and opening needs
                    // permission. Without permission, usage pages can only come from interface or
                    // product names.
                    val conn = if (manager.hasPermission(device)) manager.openDevice(device) else null
                    // A device with no HID-class interfaces still gives one entry for interface 0
                    // with unknown usage. Only a device with no interfaces at all gives an empty
                    // list.
                    val hidInterfaces = listHidInterfaces(device, conn)
                        .ifEmpty {
                            if (device.interfaceCount > 0) {
                                listOf(HidInterfaceInfo(device.getInterface(0), null, null))
                            } else {
                                emptyList()
                            }
                        }
                    // The connection is used only to read descriptors, and is closed before the
                    // maps are built.
                    conn?.close()

                    (if (hidInterfaces.isEmpty()) {
                        // Reached only for a device with no interfaces. Its devicePath is the bare
                        // node name.
                        listOf(
                            mapOf(
                                "vendorId" to device.vendorId,
                                "productId" to device.productId,
                                "productName" to device.productName,
                                "manufacturerName" to device.manufacturerName,
                                "devicePath" to device.deviceName,
                                "usagePage" to null,
                                "usage" to null,
                            )
                        )
                    } else {
                        // devicePath is the node name plus "#interface=" and the interface id.
                        // connect's matching and parseInterfaceNumber read this format back.
                        hidInterfaces.map { hid ->
                            mapOf(
                                "vendorId" to device.vendorId,
                                "productId" to device.productId,
                                "productName" to device.productName,
                                "manufacturerName" to device.manufacturerName,
                                "devicePath" to "${device.deviceName}#interface=${hid.iface.id}",
                                "usagePage" to hid.usagePage,
                                "usage" to hid.usage,
                            )
                        }
                    }).let { mappedInterfaces ->
                        if (allowedUsagePages.isEmpty()) {
                            mappedInterfaces
                        } else {
                            // Entries with an unknown usage page are kept, so the page filter
                            // never hides a device only because its page could not be found.
                            mappedInterfaces.filter { entry ->
                                val usagePage = entry["usagePage"] as? Int
                                usagePage == null || usagePage in allowedUsagePages
                            }
                        }
                    }.let { filteredInterfaces ->
                        if (filteredInterfaces.size <= 1) {
                            filteredInterfaces
                        } else {
                            listOf(
                                filteredInterfaces.minWith(
                                    compareBy(
                                        { usagePriority(it["usagePage"] as? Int, allowedUsagePages) },
                                        { (it["devicePath"] as? String)?.length ?: Int.MAX_VALUE },
                                    )
                                )
                            )
                        }
                    }
                }
                result.success(devices)
            }

            "getReport" -> {
                val reportId = call.argument<Int>("reportId") ?: run {
                    result.error("INVALID_ARGS", "reportId is required", null); return
                }
                // Defaults are a 64-byte read of an input report.
                val length = call.argument<Int>("length") ?: 64
                val reportKind = call.argument<String>("reportKind") ?: "input"
                val connection = deviceConnection ?: run {
                    result.error("NOT_CONNECTED", "No device is connected", null); return
                }
                if (length <= 0) {
                    result.error("INVALID_ARGS", "length must be greater than 0", null); return
                }

                // Matched case-insensitively: input is HID report type 1 and feature is type 3.
                // Any other kind answers INVALID_ARGS.
                val reportType = when (reportKind.lowercase()) {
                    "input" -> 0x01
                    "feature" -> 0x03
                    else -> {
                        result.error("INVALID_ARGS", "reportKind must be input or feature", null); return
                    }
                }
                // The first byte is preset to the report ID; the transfer writes received bytes
                // into the buffer.
                val buffer = ByteArray(maxOf(length, 1))
                buffer[0] = (reportId and 0xFF).toByte()
                // GET_REPORT (0xA1, 0x01) puts the report type in the high byte and the ID in the
                // low byte, so feature report 3 gives wValue 0x0303.
                val wValue = (reportType shl 8) or (reportId and 0xFF)
                val transferred = connection.controlTransfer(
                    0xA1,
                    0x01,
                    wValue,
                    claimedInterface?.id ?: 0,
                    buffer,
                    length,
                    1000,
                )
                if (transferred < 0) {
                    result.error("GET_REPORT_FAILED", "controlTransfer returned $transferred", null)
                } else {
                    // Only the bytes actually received are returned, as a list of Byte values.
                    result.success(buffer.copyOf(transferred.coerceAtLeast(0)).toList())
                }
            }

            else -> result.notImplemented()
        }
    }

    // ── Failure/cleanup helpers ─────────────────────────────────────────

    fun failPending(code: String, message: String) {
        // Answers the waiting connect, if any, with the given error. The counter is bumped even
        // when nothing was waiting, so any permission broadcast already on its way no longer
        // matches.
        pendingResult?.error(code, message, null)
        requestCounter++  // invalidates any stale permission broadcast
        pendingResult = null
        pendingDevicePath = null
        pendingUsagePage = null
        pendingDevice = null
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    val permissionReceiver = object : BroadcastReceiver() {
        // The grant flag extra is never read; hasPermission alone decides whether the device is
        // opened.
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != permissionAction) return
            // Ignore stale broadcasts from a prior request that was superseded by failPending()
            if (intent.getIntExtra("requestId", -1) != requestCounter) return
            // Nothing is waiting, e.g. after a disconnect, so the broadcast is dropped.
            val result = this@UsbHidPlugin.pendingResult ?: return
            val device = pendingDevice ?: return
            // The typed getParcelableExtra exists from Android 13; older versions use the
            // deprecated form.
            val broadcastDevice: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }
            // A broadcast naming another device is ignored. One without the device extra is still
            // handled.
            if (broadcastDevice != null && broadcastDevice.deviceName != device.deviceName) return
            val path = pendingDevicePath
            val page = pendingUsagePage
            val manager = usbManager
            // Permission may not yet show as granted when the broadcast arrives, so the check is
            // retried once after 3 s. Answering false there also clears the pending result, so
            // it is answered only once.
            if (manager == null || !manager.hasPermission(device)) {
                mainHandler.postDelayed({
                    // The identity check means a connect or disconnect made during the 3 s wait
                    // has already taken over or answered this result, so the delayed check does
                    // nothing.
                    if (this@UsbHidPlugin.pendingResult !== result) return@postDelayed
                    val activeManager = usbManager
                    if (activeManager != null && activeManager.hasPermission(device)) {
                        this@UsbHidPlugin.pendingResult = null
                        pendingDevicePath = null
                        pendingUsagePage = null
                        pendingDevice = null
                        result.success(openHidInterface(device, path, page))
                    } else {
                        this@UsbHidPlugin.pendingResult = null
                        result.success(false)
                    }
                }, 3000)
                return
            }
            // Pending state is cleared before the open, so a later failPending finds nothing to
            // answer for this request.
            this@UsbHidPlugin.pendingResult = null
            pendingDevicePath = null
            pendingUsagePage = null
            pendingDevice = null
            result.success(openHidInterface(device, path, page))
        }
    }

    // ── Data stream and hotplug (attach/detach) ─────────────────────────

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Holds one sink for the data channel; a later listen replaces it.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Only the event kind is forwarded; no details about the device are sent.
     */
    val hotplugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            when (action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED ->
                    notifyHotplug(mapOf("kind" to "attached"))
                UsbManager.ACTION_USB_DEVICE_DETACHED ->
                    notifyHotplug(mapOf("kind" to "detached"))
            }
        }
    }

    val hotplugHandler = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            // The first listener registers the receiver, so attach and detach broadcasts are
            // received only while someone listens.
            val wasEmpty: Boolean
            synchronized(lock) {
                wasEmpty = pendingEvents.isEmpty()
                pendingEvents.addLast(events)
                if (wasEmpty) {
                    registerHotplugReceiver()
                }
            }
        }

        override fun onCancel(arguments: Any?) {
            synchronized(lock) {
                if (pendingEvents.isNotEmpty()) {
                    // Removes the newest sink. Once none are left, the receiver is unregistered,
                    // and the exception is ignored if it was not registered.
                    pendingEvents.removeLast()
                }
                if (pendingEvents.isEmpty()) {
                    try { context.unregisterReceiver(hotplugReceiver) } catch (_: IllegalArgumentException) {}
                }
            }
        }
    }

    fun notifyHotplug(event: Map<String, Any?>) {
        // The sinks are copied under lock, so sending happens without holding it. Sending is
        // posted to the main thread.
        val sinks = synchronized(lock) { pendingEvents.toList() }
        mainHandler.post { sinks.forEach { it.success(event) } }
    }

    fun registerHotplugReceiver() {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later an export flag must be passed; this receiver is registered
            // as exported.
            context.registerReceiver(hotplugReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(hotplugReceiver, filter)
        }
    }

    /**
     * usagePage and usage are null when neither the report descriptor nor a name gave them.
     */
    data class HidInterfaceInfo(
        val iface: UsbInterface,
        val usagePage: Int?,
        val usage: Int?,
    )

    @Suppress("DEPRECATION")
    fun listHidInterfaces(device: UsbDevice, connection: UsbDeviceConnection?): List<HidInterfaceInfo> {
        return (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .filter { it.interfaceClass == UsbConstants.USB_CLASS_HID }
            .map { usbInterface ->
                val reportDescriptor = connection?.let {
                    val buffer = ByteArray(4096)
                    val length = it.controlTransfer(
                        0x81,
                        0x06,
                        0x2200,
                        usbInterface.id,
                        buffer,
                        buffer.size,
                        1000,
                    )
                    // A length of zero or less means no descriptor, and the name fallback below is
                    // used.
                    if (length > 0) buffer.copyOf(length) else null
                }
                val usage = reportDescriptor?.firstUsageDescriptor()
                var parsedPage = usage?.first
                var parsedUsage = usage?.second
                // The name is used only when the descriptor gave no page. A name with a page but
                // no usage gives usage 0.
                if (parsedPage == null) {
                    val fromName = parseUsageFromText(
                        (usbInterface.name ?: device.productName)?.lowercase()
                    )
                    if (fromName != null) {
                        parsedPage = fromName.first
                        parsedUsage = fromName.second
                    }
                }
                HidInterfaceInfo(usbInterface, parsedPage, parsedUsage)
            }
    }

    /**
     * Walks the short items of a HID report descriptor. It tracks the Usage Page (global, tag 0)
     * and the local Usages (tag 0). A Collection main item (tag 10) with value 1, an application
     * collection, records the page with the last usage seen. Other main items clear the usages.
     * E.g. bytes 06 00 FF 09 01 A1 01 record (0xFF00, 1).
     */
    private fun ByteArray.firstUsageDescriptor(): Pair<Int, Int>? {
        var index = 0
        var usagePage = 0
        val currentUsages = mutableListOf<Int>()
        val completedDescriptors = mutableListOf<Pair<Int, Int>>()

        while (index < size) {
            val prefix = this[index].toInt() and 0xFF
            index += 1

            if (prefix == 0xFE) {
                // Long item: size byte and tag byte follow the prefix
                if (index + 1 >= size) break
                val dataSize = this[index].toInt() and 0xFF
                // Skips the size and tag bytes, then the long item's data.
                index += 2 + dataSize
                continue
            }

            var dataSize = prefix and 0x03
            // A size code of 3 means four data bytes.
            if (dataSize == 3) dataSize = 4
            // A cut-off item ends the walk. Collections already recorded are kept.
            if (index + dataSize > size) break

            val itemType = (prefix shr 2) and 0x03
            val itemTag = (prefix shr 4) and 0x0F
            var value = 0
            for (byteIndex in 0 until dataSize) {
                // Bytes are combined little-endian and unsigned, so a one-byte 0xFF reads as 255.
                value = value or ((this[index + byteIndex].toInt() and 0xFF) shl (8 * byteIndex))
            }

            when {
                itemType == 1 && itemTag == 0 -> usagePage = value
                itemType == 2 && itemTag == 0 -> currentUsages += value
                itemType == 0 && itemTag == 10 -> {
                    // A collection seen before any Usage Page has page 0 and is not recorded.
                    if (value == 1 && usagePage > 0) {
                        completedDescriptors += usagePage to (currentUsages.lastOrNull() ?: 0)
                    }
                    currentUsages.clear()
                }
                itemType == 0 -> currentUsages.clear()
            }

            index += dataSize
        }

        return if (completedDescriptors.isNotEmpty()) {
            // usagePriority with no preferred list ranks vendor pages ahead of standard ones.
            // sortedWith is stable, so equal scores keep descriptor order.
            completedDescriptors.sortedWith(compareBy { usagePriority(it.first, emptyList()) }).first()
        } else {
            null
        }
    }

    private fun parseUsageFromText(text: String?): Pair<Int, Int>? {
        if (text == null) return null
        // A page is required; a usage without a page gives null.
        val usagePage = parseNumberAfterKeys(text, listOf("usagepage=", "usage_page=", "usage-page=", "up="))
        val usage = parseNumberAfterKeys(text, listOf("usage=", "u="))
        return usagePage?.let { it to (usage ?: 0) }
    }

    /**
     * Keys are tried in order, and the first key followed by hex digits wins. The value is always
     * read as hex, with an optional 0x, so "usage=12" gives 0x12 = 18. Only lowercase a to f
     * count, which is why callers pass lowercased text. A key with no digits after it moves on to
     * the next key.
     */
    fun parseNumberAfterKeys(text: String, keys: List<String>): Int? {
        for (key in keys) {
            val index = text.indexOf(key)
            if (index == -1) continue
            var cursor = index + key.length
            if (text.startsWith("0x", cursor)) {
                cursor += 2
            }
            val start = cursor
            while (cursor < text.length && (text[cursor].isDigit() || text[cursor] in 'a'..'f')) {
                cursor += 1
            }
            if (cursor == start) continue
            val raw = text.substring(start, cursor)
            return raw.toIntOrNull(16)
        }
        return null
    }

    fun isVendorSpecificUsagePage(usagePage: Int?): Boolean {
        // The range is inclusive at both ends; null gives false.
        return usagePage != null && usagePage in 0xFF00..0xFFFF
    }

    fun readIntList(key: String, args: Map<String, Any?>?): List<Int> {
        val list = args?.get(key) as? List<*> ?: return emptyList()
        // Non-number items are skipped; fractional numbers are cut to Int.
        return list.mapNotNull { (it as? Number)?.toInt() }
    }

    /**
     * Lower is better. A listed preferred page ranks by its index in the list, so it always comes
     * first. Vendor pages score 500 plus their offset in 0xFF00..0xFFFF, e.g. 0xFF00 scores 500, so
     * they rank ahead of standard pages, which score 50000 plus the page, e.g. 0x01 scores 50001.
     * An unknown page scores 0x100000 and sorts last.
     */
    fun usagePriority(usagePage: Int?, preferredUsagePages: List<Int>): Int {
        if (usagePage == null) return 0x100000
        val preferredIndex = preferredUsagePages.indexOf(usagePage)
        if (preferredIndex >= 0) return preferredIndex
        return if (isVendorSpecificUsagePage(usagePage)) {
            500 + (usagePage - 0xFF00)
        } else {
            50_000 + usagePage
        }
    }

    fun parseInterfaceNumber(devicePath: String): Int? {
        val marker = "#interface="
        val index = devicePath.indexOf(marker)
        if (index < 0) return null
        // Everything after the marker must be a decimal integer: "#interface=2" gives 2, and
        // "#interface=2x" gives null.
        return devicePath.substring(index + marker.length).toIntOrNull()
    }

    /**
     * Returns false, with the new connection closed, when opening, choosing an interface or
     * claiming fails.
     */
    fun openHidInterface(device: UsbDevice, devicePath: String?, usagePage: Int?): Boolean {
        closeDevice()
        val manager = usbManager ?: return false
        val connection = manager.openDevice(device) ?: return false
        // Same fallback as getDevices: interface 0 with unknown usage when no HID-class interface
        // exists.
        val hidInterfaces = listHidInterfaces(device, connection).ifEmpty {
            if (device.interfaceCount > 0) {
                listOf(HidInterfaceInfo(device.getInterface(0), null, null))
            } else {
                emptyList()
            }
        }
        // Prefer the requested usage page, then the interface named in the path, then the best-ranked one
        val usbInterface = when {
            hidInterfaces.isEmpty() -> null
            else -> run {
                // The requested page wins if some interface has it. Next comes the path's
                // interface id. Otherwise the lowest usagePriority wins, with ties going to the
                // smaller interface id.
                if (usagePage != null && usagePage > 0) {
                    hidInterfaces.firstOrNull { it.usagePage == usagePage }?.let { return@run it.iface }
                }
                if (devicePath != null) {
                    val interfaceNumber = parseInterfaceNumber(devicePath)
                    if (interfaceNumber != null) {
                        hidInterfaces.firstOrNull { it.iface.id == interfaceNumber }?.let { return@run it.iface }
                    }
                }
                hidInterfaces.sortedWith(
                    compareBy(
                        { usagePriority(it.usagePage, emptyList()) },
                        { it.iface.id },
                    )
                ).first().iface
            }
        }

        if (usbInterface == null) {
            connection.close()
            return false
        }

        // With force set to true, claimInterface detaches a kernel driver bound to the interface.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close()
            return false
        }

        var inEp: UsbEndpoint? = null
        var outEp: UsbEndpoint? = null
        // Only interrupt endpoints count, and the first IN and first OUT found are used.
        for (j in 0 until usbInterface.endpointCount) {
            val ep = usbInterface.getEndpoint(j)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (ep.direction == UsbConstants.USB_DIR_IN && inEp == null) {
                    inEp = ep
                } else if (ep.direction == UsbConstants.USB_DIR_OUT && outEp == null) {
                    outEp = ep
                }
            }
        }

        // State is stored even without an IN endpoint; isConnected then reports true and sendData
        // can still send.
        deviceConnection = connection
        claimedInterface = usbInterface
        interruptEndpoint = outEp

        if (inEp == null) {
            android.util.Log.w(
                "RoseUsbHid",
                "openDevice: no interrupt IN endpoint found on interface ${usbInterface.id} " +
                    "(class=${usbInterface.interfaceClass}) — device data will not be received."
            )
        }

        if (inEp != null) {
            reading.set(true)
            // The thread gets the IN endpoint, this plugin, the open connection and 0.
            readerThread = Thread(
                ActionRunnable(inEp, this, connection, 0),
            ).apply {
                isDaemon = true
                start()
            }
        }
        return true
    }

    fun closeDevice() {
        // Can be called when nothing is open. The interface is released before close, because
        // releasing needs an open connection.
        reading.set(false)
        readerThread?.interrupt()
        readerThread = null
        claimedInterface?.let { deviceConnection?.releaseInterface(it) }
        deviceConnection?.close()
        deviceConnection = null
        claimedInterface = null
        interruptEndpoint = null
    }

}
