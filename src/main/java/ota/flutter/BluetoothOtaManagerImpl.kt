package ota.flutter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.model.base.BaseError

/**
 * A custom [BluetoothOTAManager] implementation that does no Bluetooth I/O itself.
 *
 * This class overrides methods from `BluetoothOTAManager` to handle Bluetooth connections,
 * disconnections, data transmission, and error reporting by passing them on as event maps.
 * It uses a [sink] to send these events, and keeps device-specific
 * state like the connected device and Maximum Transmission Unit (MTU).
 *
 * @param context The application context.
 * @param sink The event sink the events are sent to.
 */
class BluetoothOtaManagerImpl(context: Context, private val sink: OtaPlugin.EventSink) : BluetoothOTAManager(context) {
    @JvmField
    var connectedDevice: BluetoothDevice? = null

    /**
     * Starts at 20, and attachDevice never stores less than 20.
     */
    @JvmField
    var mtu = 20

    /**
     * Does no connecting itself; the sink is asked to reconnect, using the attached device if none
     * is given.
     */
    override fun connectBluetoothDevice(device: BluetoothDevice?) {
        sink.invoke(
            mapOf(
                "type" to "reconnectRequired",
                "deviceId" to (device?.address ?: connectedDevice?.address),
                "value" to mapOf(
                    "reason" to "sdkRequestedConnect"
                )
            )
        )
    }

    override fun disconnectBluetoothDevice(device: BluetoothDevice?) {
        sink.invoke(
            mapOf(
                "type" to "connection",
                "deviceId" to (device?.address ?: connectedDevice?.address),
                "value" to mapOf(
                    "state" to "disconnectRequested"
                )
            )
        )
    }

    /**
     * No GATT is held here, because all data goes out through the sink.
     */
    override fun getConnectedBluetoothGatt(): BluetoothGatt? = null

    override fun getConnectedDevice(): BluetoothDevice? = connectedDevice

    fun attachDevice(device: BluetoothDevice?, mtu: Int) {
        // The device is stored before the SDK callbacks so getConnectedDevice returns it during
        // them.
        this.connectedDevice = device
        this.mtu = if (mtu < 20) 20 else mtu

        this.onBtDeviceConnection(device, 1)
        // The SDK is given mtu + 3, so a stored 20 is reported as 23, while outgoing events carry
        // the stored value.
        this.onMtuChanged(null, this.mtu + 3, BluetoothGatt.GATT_SUCCESS)
    }

    override fun onError(error: BaseError?) {
        // A null error still produces an event, with null code, subCode and message.
        super.onError(error)

        sink.invoke(
            mapOf(
                "type" to "error",
                "deviceId" to connectedDevice?.address,
                "value" to mapOf(
                    "code" to error?.code,
                    "subCode" to error?.subCode,
                    "message" to error?.message
                )
            )
        )
    }

    @SuppressLint("MissingPermission")
    override fun sendDataToDevice(device: BluetoothDevice?, bs: ByteArray?): Boolean {
        // Null or empty data reports failure and sends no event.
        if (bs == null || bs.isEmpty()) return false

        sink.invoke(
            mapOf(
                "type" to "outgoingData",
                "deviceId" to (device?.address ?: connectedDevice?.address),
                "value" to mapOf(
                    "data" to bs,
                    "mtu" to mtu,
                    "transport" to "external"
                )
            )
        )
        // True means the data reached the sink, not the device.
        return true
    }
}
