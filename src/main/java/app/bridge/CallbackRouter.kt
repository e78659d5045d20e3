/*
 * Routes three callback interfaces through one class: device registration, file task status and
 * firmware upgrade. kind and target choose the role, and each method casts target to the type its
 * role needs: an UpgradeListener for registration, a BleAuthPlugin for file tasks and an OtaPlugin
 * for upgrades. Upgrade callbacks become emit calls tagged with the plugin's deviceAddress.
 * onStartOTA and onProgress share the plugin's twoStageUpgrade flag, so onStartOTA must run first
 * for progress to scale correctly.
 */
package app.bridge

import android.text.TextUtils
import app.link.ClientApiImpl
import app.link.ClientApiImpl.UpgradeListener
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.callback.IDeviceRegisterCallback
import com.pellanex.sdk.core.auth.model.DeviceRegisterRespBean
import com.pellanex.sdk.core.model.FileTaskResult
import com.pellanex.sdk.utils.LogUtils
import java.util.concurrent.atomic.AtomicInteger
import ota.flutter.OtaPlugin
import app.speech.StarburstBleAuthPlugin as BleAuthPlugin

open class CallbackRouter : IDeviceRegisterCallback, ITaskProcessStatusListener, IUpgradeCallback {
	companion object {
		// Digits, '#' and '*'
		@JvmStatic
		fun isDialpadKey(value: Int): Boolean {
			// value is a character code: 48 to 57 cover '0' to '9', so '5' (53) passes and 'A'
			// (65) fails.
			return value in 48..57 || value == 35 || value == 42
		}
	}

	@JvmField
	val kind: Int
	@JvmField
	var target: Any? = null

	constructor(value: Int) {
		kind = value
	}

	constructor(value: Int, target: Any?) {
		kind = value

		this.target = target
	}

	constructor() {
		kind = 6
		// Kind 6 starts with a counter at zero.
		target = AtomicInteger(0)
	}

	fun hasValidCrashInfo(): Boolean {
		// target must be a HashMap or null. A null or empty map gives false, and a missing key
		// reads as null, which TextUtils treats as empty, so every one of the seven keys must hold
		// non-empty text.
		val target = target as HashMap<*, *>?

		return target != null && !target.isEmpty() && !TextUtils.isEmpty(target["process_name"] as CharSequence?) && !TextUtils.isEmpty(target["crash_thread_name"] as CharSequence?) && !TextUtils.isEmpty(target["pid"] as CharSequence?) && !TextUtils.isEmpty(target["tid"] as CharSequence?) && !TextUtils.isEmpty(target["start_time"] as CharSequence?) && !TextUtils.isEmpty(target["crash_time"] as CharSequence?) && !TextUtils.isEmpty(target["signal_line"] as CharSequence?)
	}

	override fun onCancelOTA() {
		val activity = target as OtaPlugin

		activity.emit("ota", activity.deviceAddress, mapOf("state" to "cancel"))
	}

	override fun onDeviceRegisterFailed(msg: String?) {
		LogUtils.trace(ClientApiImpl.TAG, "auth.register cloud failed: msg=$msg")
		(target as UpgradeListener).onFail(msg)
	}

	override fun onDeviceRegisterSuccess(deviceRegisterRespBean: DeviceRegisterRespBean?) {
		val ifPresent = deviceRegisterRespBean != null && !TextUtils.isEmpty(deviceRegisterRespBean.getDeviceSecret())

		LogUtils.trace(ClientApiImpl.TAG, "auth.register cloud success: hasDeviceSecret=$ifPresent")
		LogUtils.e("onRegisteredResult ==> " + deviceRegisterRespBean!!.toString())

		// The secret is stored in AuthApiImpl.deviceSecret before the listener is told, so code
		// the listener runs can already read it.
		AuthApiImpl.deviceSecret = deviceRegisterRespBean.getDeviceSecret()
		(target as UpgradeListener).onRegisterSuccess(deviceRegisterRespBean.getDeviceSecret())
	}

	override fun onError(baseError: BaseError?) {
		val activity = target as OtaPlugin

		// The error is sent twice: once as an ota event and once as a separate error event.
		activity.emit("ota", activity.deviceAddress, mapOf("state" to "error") + OtaPlugin.errorToMap(baseError))
		activity.emit("error", activity.deviceAddress, OtaPlugin.errorToMap(baseError))
	}

	override fun onFailure(taskId: String, error: String) {
		val data = mapOf("taskId" to taskId)
		val plugin = target as BleAuthPlugin

		plugin.dispatchSdkEvent("fileTask.failure", message = error, data = data)
	}

	override fun onNeedReconnect(reqAddress: String?, isNewWay: Boolean) {
		val activity = target as OtaPlugin

		activity.emit("reconnectRequired", activity.deviceAddress, mapOf("address" to reqAddress, "isNewWay" to isNewWay, "supportNewReconnectWay" to activity.newReconnectWay))
	}

	override fun onProcessing(taskId: String, code: Int) {
		val data = mapOf("taskId" to taskId)
		val plugin = target as BleAuthPlugin

		plugin.dispatchSdkEvent("fileTask.processing", code, data = data)
	}

	override fun onProgress(otaType: Int, progress: Float) {
		// Clamps to 0..100 and scales to 0..1, so 150 becomes 1.0 and -5 becomes 0.
		var progress = progress.coerceIn(0f, 100f) / 100f

		val activity = target as OtaPlugin

		// Type 0 marks a two-stage upgrade and fills the first half, and later stages then fill
		// the second half. Traced at 60, type 0 gives 0.3 and a following type 1 gives 0.8, while
		// type 1 without an earlier type 0 gives 0.6.
		if (otaType == 0) {
			activity.twoStageUpgrade = true

			progress /= 2f
		} else if (activity.twoStageUpgrade) {
			progress = progress / 2 + .5f
		}

		activity.emit("ota", activity.deviceAddress, mapOf("state" to "progress", "upgradeType" to otaType, "progress" to progress))
	}

	override fun onStartOTA() {
		val activity = target as OtaPlugin

		// Clears the flag so an earlier two-stage run does not push this run's progress into the
		// upper half.
		activity.twoStageUpgrade = false

		activity.emit("ota", activity.deviceAddress, mapOf("state" to "start"))
	}

	override fun onStopOTA() {
		val activity = target as OtaPlugin

		// Reports 100 as a whole number, not on the 0..1 scale that onProgress uses.
		activity.emit("ota", activity.deviceAddress, mapOf("state" to "success", "progress" to 100))
	}

	override fun onSuccess(taskId: String, fileTaskResult: FileTaskResult) {
		val pairs0 = "taskId" to taskId
		val plugin = target as BleAuthPlugin
		val pairs1 = "code" to fileTaskResult.code
		val pairs2 = "message" to fileTaskResult.msg
		val pairs3 = "taskId" to fileTaskResult.taskId
		val pairs4 = "requestId" to fileTaskResult.requestId
		val pairs5 = "text" to fileTaskResult.text
		val pairs6 = "summary" to fileTaskResult.summary
		val pieces = fileTaskResult.pieces.map { piece ->
			mapOf("text" to piece.text, "startTime" to piece.startTime, "endTime" to piece.endTime, "speaker" to piece.speaker)
		}
		// taskId appears twice: at the top level from the callback argument and inside result from
		// fileTaskResult.
		val result = mapOf(pairs1, pairs2, pairs3, pairs4, pairs5, pairs6, "pieces" to pieces)
		val data = mapOf(pairs0, "result" to result)

		plugin.dispatchSdkEvent("fileTask.success", data = data)
	}
}
