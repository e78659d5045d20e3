package ota.flutter

import io.flutter.plugin.common.MethodChannel
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A callback class to handle the result of a device information query.
 *
 * This callback ensures that the result is only returned once,
 * even if both success and error callbacks are somehow triggered.
 *
 * @param done An atomic boolean to prevent multiple invocations of the result.
 * @param bridge The OtaPlugin instance for emitting events.
 * @param result The method call's result to send the response back with.
 * @param manager The BluetoothOtaManagerImpl instance to fetch the device info from on a zero-code error.
 */
class DeviceInfoCallback(
    private val done: AtomicBoolean,
    private val bridge: OtaPlugin,
    private val result: MethodChannel.Result,
    private val manager: BluetoothOtaManagerImpl
) : IActionCallback<TargetInfoResponse> {
    /**
     * The done flag is shared, so only the first onError or onSuccess answers result and later
     * calls do nothing.
     */
    override fun onError(error: BaseError?) {
        when {
            // An error with code and subCode 0 is answered with the manager's current device info
            error != null && error.code == 0 && error.subCode == 0 -> {
                // An error with code and subCode 0 is answered with the manager's stored info, as
                // an event and as success.
                if (done.compareAndSet(false, true)) {
                    val originInfo = manager.deviceInfo
                    // The event is emitted before the result resolves.
                    bridge.emit(
                        "deviceInfo",
                        bridge.deviceAddress,
                        OtaPlugin.upgradeInfoToMap(originInfo)
                    )
                    result.success(
                        (OtaPlugin.upgradeInfoToMap(originInfo))
                    )
                }
            }

            else -> {
                if (done.compareAndSet(false, true)) {
                    // A null error or message falls back to a fixed message.
                    result.error(
                        "QUERY_DEVICE_INFO_FAILED",
                        error?.message ?: "Query device info failed",
                        OtaPlugin.errorToMap(error)
                    )
                }
            }
        }
    }

    override fun onSuccess(message: TargetInfoResponse?) {
        val info = message
        // A null response is still mapped and answered as success.
        if (done.compareAndSet(false, true)) {
            bridge.emit("deviceInfo", bridge.deviceAddress, OtaPlugin.upgradeInfoToMap(info))
            result.success((OtaPlugin.upgradeInfoToMap(info)))
        }
    }
}
