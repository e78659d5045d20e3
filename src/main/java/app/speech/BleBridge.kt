/*
 * Routes incoming Bluetooth data from the transport to the SDK's receiver callback and keeps the
 * device beans the bridge hands out. Notify payloads and SPP frames (which are unwrapped first)
 * both pass through deliverOrBuffer. That method delivers at once when a receiver is set, or
 * queues the packet until BleMessageCallback installs one and replays the queue. Callback, queue,
 * device maps and default device are guarded by this object's monitor, which BleMessageCallback
 * also locks on. resetSdkBridge counts the reset in callCounter and then clears state for one
 * device or for all devices.
 */
package app.speech

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean
import com.pellanex.sdk.core.device.bt.BluetoothDeviceType
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback
import crash.report.LogSettings
import java.util.ArrayDeque
import java.util.IdentityHashMap
import java.util.Locale

private const val LOG_TAG = "PluginBleBridge"

class BleBridge {
    /**
     * Written under this object's lock by BleMessageCallback.setReceivedCallBack and
     * resetSdkBridge, and read under the same lock in deliverOrBuffer, so a packet is either
     * delivered or buffered and is not lost between the two.
     */
    var receivedCallback: IBtReceiverCallback? = null
    /**
     * SendToBleTask compares itself against this field at run time, so replacing or clearing it
     * also stops sends that are already queued.
     */
    var sendCallback: BleSendFunction? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val callCounter = CallCounter()
    /**
     * FIFO of packets that arrived while no receiver was set, capped at MAX_PENDING_PACKETS and
     * only touched under this object's monitor.
     */
    val pendingPackets = ArrayDeque<PendingPacket>()
    val devicesById = LinkedHashMap<String, BluetoothDeviceBean>()
    /**
     * Keys are compared by reference, so a bean that is equal to a key but is a different object
     * does not match.
     */
    val trackedCalls = IdentityHashMap<BluetoothDeviceBean, CallCounter.TrackedCall>()
    var defaultDevice: BluetoothDeviceBean

    init {
        val bean = BluetoothDeviceBean("default", BluetoothDeviceType.MASTER)
        bean.deviceName = "default"
        defaultDevice = bean
    }

    /**
     * The copy is taken before locking, so later changes to the caller's array do not reach the
     * receiver or the queue. The receiver is called outside the lock, so a slow receiver does not
     * block buffering or resets. With a full queue the oldest packet is dropped: the 51st buffered
     * packet evicts the first and the size stays at 50.
     */
    fun deliverOrBuffer(device: BluetoothDeviceBean, data: ByteArray) {
        val payload = data.copyOf()
        val callback = synchronized(this) {
            receivedCallback ?: run {
                if (pendingPackets.size >= MAX_PENDING_PACKETS) {
                    if (LogSettings.ready) Log.w(LOG_TAG, "deliverOrBuffer pending full, drop oldest")
                    pendingPackets.poll()
                }
                pendingPackets.offer(PendingPacket(device, payload))
                if (LogSettings.ready) Log.d(LOG_TAG, "deliverOrBuffer buffered device=${device.deviceId} size=${payload.size} pending=${pendingPackets.size}")
                return@synchronized null
            }
        }
        if (callback == null) return
        if (LogSettings.ready) Log.d(LOG_TAG, "deliverOrBuffer deliver device=${device.deviceId} size=${payload.size}")
        callback.onReceicerData(device, payload)
    }

    /**
     * The same deviceId always returns the same bean object, which is what the identity-keyed
     * trackedCalls needs. On each call an existing bean's type is overwritten, but its name only
     * changes when a non-blank name is given. A missing or blank id (checking "deviceId", then
     * "address") yields the shared default bean.
     */
    fun resolveDevice(params: Map<*, *>?): BluetoothDeviceBean {
        if (params == null) return defaultDevice
        val deviceId = params["deviceId"] as? String ?: params["address"] as? String ?: ""
        if (deviceId.isBlank()) return defaultDevice
        // Matching is case-insensitive, so "master" becomes "MASTER". A name that valueOf rejects
        // falls back to MASTER instead of throwing.
        val typeName = (params["deviceType"] as? String ?: "MASTER").uppercase(Locale.ROOT)
        val deviceType = runCatching {
            BluetoothDeviceType.valueOf(typeName)
        }.getOrElse { BluetoothDeviceType.MASTER }
        val deviceName = params["deviceName"] as? String ?: params["name"] as? String
        synchronized(this) {
            val existing = devicesById[deviceId]
            if (existing == null) {
                val bean = BluetoothDeviceBean(deviceId, deviceType)
                if (!deviceName.isNullOrBlank()) bean.deviceName = deviceName
                devicesById[deviceId] = bean
                return bean
            }
            existing.deviceType = deviceType
            if (!deviceName.isNullOrBlank()) existing.deviceName = deviceName
            return existing
        }
    }

    fun dispatchNotify(uuid: String, data: ByteArray, device: BluetoothDeviceBean) {
        // Empty notifications are dropped here, so the receiver and the queue never see
        // zero-length packets from this path.
        if (data.isEmpty()) {
            if (LogSettings.ready) Log.w(LOG_TAG, "dispatchNotify ignored empty payload uuid=$uuid")
            return
        }
        if (LogSettings.ready) Log.d(LOG_TAG, "dispatchNotify uuid=$uuid device=${device.deviceId} size=${data.size}")
        deliverOrBuffer(device, data)
    }

    fun dispatchSppFrame(device: BluetoothDeviceBean, frame: ByteArray) {
        if (LogSettings.ready) Log.d(LOG_TAG, "dispatchSppFrame frameSize=${frame.size}")
        // SPP frame: 55 AA, one byte, payload length (2 bytes, little endian), payload, A5 5A.
        // Frames without these markers are passed through unchanged.
        var payload: ByteArray? = frame
        if (frame.size < 7) {
            if (LogSettings.ready) Log.w(LOG_TAG, "unwrapSppFrame invalid frame: too short size=${frame.size}")
        } else if ((frame[0].toInt() and 0xff) == 85 && (frame[1].toInt() and 0xff) == 170) {
            if ((frame[frame.size - 2].toInt() and 0xff) == 165 && (frame[frame.size - 1].toInt() and 0xff) == 90) {
                // Example: a 10-byte frame 55 AA xx 03 00 p1 p2 p3 A5 5A gives length 3, which
                // equals 10 - 7, so bytes 5 to 7 become the payload.
                val payloadLength = (frame[3].toInt() and 0xff) or ((frame[4].toInt() and 0xff) shl 8)
                // A zero length, or a length that disagrees with the frame size, drops the whole
                // frame (payload becomes null). Unlike the pass-through cases, nothing is
                // delivered.
                if (payloadLength > 0 && payloadLength == frame.size - 7) {
                    if (LogSettings.ready) Log.d(LOG_TAG, "unwrapSppFrame success payloadLength=$payloadLength")
                    payload = frame.copyOfRange(5, payloadLength + 5)
                } else {
                    if (LogSettings.ready) Log.w(LOG_TAG, "unwrapSppFrame invalid payloadLength=$payloadLength frameSize=${frame.size}")
                    payload = null
                }
            } else if (LogSettings.ready) {
                Log.d(LOG_TAG, "unwrapSppFrame no end marker, pass through")
            }
        } else if (LogSettings.ready) {
            Log.d(LOG_TAG, "unwrapSppFrame not spp format, pass through")
        }
        if (payload != null) {
            if (payload.isNotEmpty()) {
                if (LogSettings.ready) Log.d(LOG_TAG, "dispatchSppFrame payloadSize=${payload.size}")
                deliverOrBuffer(device, payload)
                return
            }
            if (LogSettings.ready) Log.w(LOG_TAG, "dispatchSppFrame ignored empty payload")
        }
    }

    /**
     * Holds the same monitor as deliverOrBuffer's lock and BleMessageCallback's lock, so a reset
     * cannot interleave with buffering or replay.
     */
    @Synchronized
    fun resetSdkBridge(deviceId: String?) {
        // The reset is counted before any state is cleared. A null id bumps only the unkeyed
        // count, and any other id bumps its own counter and the total.
        callCounter.countCall(deviceId)
        if (deviceId == null) {
            if (LogSettings.ready) Log.i(LOG_TAG, "resetSdkBridge clear all callbacks and ${pendingPackets.size} pending packets")
            // A full reset clears the receiver, the queue and both maps, but keeps sendCallback
            // and the current default bean.
            receivedCallback = null
            pendingPackets.clear()
            devicesById.clear()
            trackedCalls.clear()
            return
        }
        if (LogSettings.ready) Log.i(LOG_TAG, "resetSdkBridge deviceId=$deviceId")
        devicesById.remove(deviceId)
        trackedCalls.keys.removeAll { it.deviceId == deviceId }
        // The default bean is replaced with a fresh object rather than edited, so anything still
        // holding the old bean keeps it unchanged.
        if (deviceId == defaultDevice.deviceId) {
            val bean = BluetoothDeviceBean("default", BluetoothDeviceType.MASTER)
            bean.deviceName = "default"
            defaultDevice = bean
        }
        pendingPackets.removeAll { it.device.deviceId == deviceId }
    }

    @Synchronized
    fun getTrackedCall(device: BluetoothDeviceBean): CallCounter.TrackedCall? {
        return trackedCalls[device]
    }

    fun setSendToBleCallback(callback: BleSendFunction?) {
        if (LogSettings.ready) Log.i(LOG_TAG, "setSendToBleCallback enabled=${callback != null}")
        sendCallback = callback
    }

    data class PendingPacket(
        val device: BluetoothDeviceBean,
        val data: ByteArray
    )

    companion object {
        private const val MAX_PENDING_PACKETS = 50

        @JvmField
        val instance = BleBridge()

        /**
         * Returns null for a null device. The "deviceType" entry is null when the bean has no
         * type.
         */
        fun deviceToMap(device: BluetoothDeviceBean?): Map<String, String?>? {
            if (device == null) return null
            return mapOf(
                "deviceId" to device.deviceId,
                "deviceType" to device.deviceType?.name,
                "deviceName" to device.deviceName
            )
        }

        fun getInstance(): BleBridge = instance
    }

}
