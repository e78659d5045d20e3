package app.bridge

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.webkit.WebView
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
import engine.Phase
import engine.UpgradeEngine
import java.util.concurrent.atomic.AtomicInteger
import logging.Logger
import net.NetworkUtils
import org.chromium.support_lib_boundary.DropDataContentProviderBoundaryInterface
import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.TracingControllerBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import ota.flutter.OtaPlugin
import plugin.BleAuthPlugin
import schedule.ScheduledTask
import schedule.TimeoutTask
import service.QueryResult

open class CallbackRouter : WebViewProviderFactory, IDeviceRegisterCallback, ITaskProcessStatusListener, IUpgradeCallback {
	companion object {
		@JvmStatic
		fun create(handler: Handler, context: Context): CallbackRouter {
			// Kind 11 holds a list of timeout tasks; a 15000 ms task is added only while the
			// network is available, so the list may stay empty.
			val callback = CallbackRouter(11)
			val list = ArrayList<TimeoutTask>(3)
			callback.target = list

			if (NetworkUtils.isAvailable(context)) {
				list.add(TimeoutTask(handler, 15000L))
			}

			return callback
		}

		// Digits, '#' and '*'
		@JvmStatic
		fun isDialpadKey(value: Int): Boolean {
			// 48..57 are the ASCII codes for '0' to '9', 35 is '#' and 42 is '*'.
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

	/**
	 * Kind 6 starts with a counter at zero.
	 */
	constructor() {
		kind = 6
		target = AtomicInteger(0)
	}

	override fun getWebViewFeatures(): Array<String> {
		return (target as WebViewProviderFactoryBoundaryInterface).supportedFeatures
	}

	fun fetch(value: Int, offset: Int, length: Long): QueryResult? {
		return (target as UpgradeEngine?)?.fetch(value, offset, length)
	}

	override fun createWebView(p0: WebView?): WebViewProviderBoundaryInterface {
		// The raw provider is wrapped through the boundary reflection utility so it can be used as
		// the support library type.
		return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebViewProviderBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).createWebView(p0))
	}

	fun run() {
		// Kind 10 hands off to the engine; every other kind treats target as a task list and posts
		// each task to its own handler.
		when(kind) {
			10 -> {
				(target as UpgradeEngine?)?.run()
			}

			else -> {
				val tasks = target as ArrayList<ScheduledTask>

				Logger.d("[ScheduleTaskManager] execute, task size=${tasks.size}")

				for (currentTask in tasks) {
					try {
						currentTask.handler.post(currentTask)
					} catch (e: Throwable) {
						// a task that fails to post does not stop the others
					}
				}
			}
		}
	}

	fun notifyEvent(p0: Int, p1: String?, p2: Long) {
		(target as UpgradeEngine?)?.notifyEvent(p0, p1, p2)
	}

	fun notifyTransition(p0: Int, p1: Phase, p2: Int, p3: Phase, p4: Int, p5: Long) {
		(target as UpgradeEngine?)?.notifyTransition(p0, p1, p2, p3, p4, p5)
	}

	fun sendAudio(p0: Long, p1: ByteArray?, p2: Int, p3: Int) {
		(target as UpgradeEngine?)?.sendAudio(p0, p1, p2, p3)
	}

	override fun getDropDataProvider(): DropDataContentProviderBoundaryInterface? {
		return BoundaryInterfaceReflectionUtil.castToSuppLibClass(DropDataContentProviderBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).getDropDataProvider())
	}

	override fun getProxyController(): ProxyControllerBoundaryInterface? {
		return BoundaryInterfaceReflectionUtil.castToSuppLibClass(ProxyControllerBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).getProxyController())
	}

	override fun getStatics(): StaticsBoundaryInterface? {
		return BoundaryInterfaceReflectionUtil.castToSuppLibClass(StaticsBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).getStatics())
	}

	override fun getTracingController(): TracingControllerBoundaryInterface? {
		return BoundaryInterfaceReflectionUtil.castToSuppLibClass(TracingControllerBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).getTracingController())
	}

	override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface? {
		return BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebkitToCompatConverterBoundaryInterface::class.java, (target as WebViewProviderFactoryBoundaryInterface).getWebkitToCompatConverter())
	}

	fun report(p0: Phase, p1: String?, p2: Int, p3: Long) {
		(target as UpgradeEngine?)?.report(p0, p1, p2, p3)
	}

	/**
	 * True only when the map holds every listed field as a non-empty string; a missing key fails
	 * the check like an empty value.
	 */
	fun hasValidCrashInfo(): Boolean {
		val target = target as HashMap<*, *>?

		return target != null && !target.isEmpty() && !TextUtils.isEmpty(target["process_name"] as CharSequence?) && !TextUtils.isEmpty(target["crash_thread_name"] as CharSequence?) && !TextUtils.isEmpty(target["pid"] as CharSequence?) && !TextUtils.isEmpty(target["tid"] as CharSequence?) && !TextUtils.isEmpty(target["start_time"] as CharSequence?) && !TextUtils.isEmpty(target["crash_time"] as CharSequence?) && !TextUtils.isEmpty(target["signal_line"] as CharSequence?)
	}

	override fun onCancelOTA() {
		val activity = target as OtaPlugin

		activity.sendEvent("otaState", activity.deviceId, mapOf("state" to "cancel"))
	}

	override fun onDeviceRegisterFailed(msg: String?) {
		LogUtils.trace(ClientApiImpl.TAG, "auth.register cloud failed: msg=$msg")
		(target as UpgradeListener).onFail(msg)
	}

	override fun onDeviceRegisterSuccess(deviceRegisterRespBean: DeviceRegisterRespBean?) {
		// Logs only whether a secret exists, never the secret itself.
		val ifPresent = deviceRegisterRespBean != null && !TextUtils.isEmpty(deviceRegisterRespBean.getDeviceSecret())

		LogUtils.trace(ClientApiImpl.TAG, "auth.register cloud success: hasDeviceSecret=$ifPresent")
		// A null response throws here, after the log line above has already run.
		LogUtils.e("onRegisteredResult ==> " + deviceRegisterRespBean!!.toString())

		// The secret is stored globally before the listener is told of success.
		AuthApiImpl.deviceSecret = deviceRegisterRespBean.getDeviceSecret()
		(target as UpgradeListener).onRegisterSuccess(deviceRegisterRespBean.getDeviceSecret())
	}

	override fun onError(baseError: BaseError?) {
		val activity = target as OtaPlugin

		// The error is sent twice: once as an otaState event and once as a separate error event.
		activity.sendEvent("otaState", activity.deviceId, mapOf("state" to "error") + OtaPlugin.errorToMap(activity, baseError))
		activity.sendEvent("error", activity.deviceId, OtaPlugin.errorToMap(activity, baseError))
	}

	override fun onFailure(taskId: String, error: String) {
		val data = mapOf("taskId" to taskId)
		val plugin = target as BleAuthPlugin

		plugin.emitEvent("fileTask.failure", message = error, data = data)
	}

	override fun onNeedReconnect(reqAddress: String?, isNewWay: Boolean) {
		val activity = target as OtaPlugin

		activity.sendEvent("reconnectRequired", activity.deviceId, mapOf("address" to reqAddress, "isNewWay" to isNewWay, "supportNewReconnectWay" to activity.supportNewReconnectWay))
	}

	override fun onProcessing(taskId: String, code: Int) {
		val data = mapOf("taskId" to taskId)
		val plugin = target as BleAuthPlugin

		plugin.emitEvent("fileTask.processing", code, data = data)
	}

	override fun onProgress(otaType: Int, progress: Float) {
		// Clamped to 0..100 and scaled to 0..1; for example 150 becomes 1.0 and 40 becomes 0.4.
		var progress = progress.coerceIn(0f, 100f) / 100f

		val activity = target as OtaPlugin

		// Type 0 marks the first of two stages and fills the lower half, so 40 becomes 0.2. A
		// later stage after it fills the upper half, so 40 becomes 0.7. A lone non-zero stage
		// keeps the full range.
		if (otaType == 0) {
			activity.twoStageUpgrade = true

			progress /= 2f
		} else if (activity.twoStageUpgrade) {
			progress = progress / 2 + .5f
		}

		activity.sendEvent("otaState", activity.deviceId, mapOf("state" to "progress", "upgradeType" to otaType, "progress" to progress))
	}

	override fun onStartOTA() {
		val activity = target as OtaPlugin

		// Reset on each start so a single-stage upgrade is not halved by an earlier flag.
		activity.twoStageUpgrade = false

		activity.sendEvent("otaState", activity.deviceId, mapOf("state" to "start"))
	}

	override fun onStopOTA() {
		val activity = target as OtaPlugin

		// Success is reported with progress 100, not the 0..1 scale used by onProgress.
		activity.sendEvent("otaState", activity.deviceId, mapOf("state" to "success", "progress" to 100))
	}

	override fun onSuccess(taskId: String, fileTaskResult: FileTaskResult) {
		// taskId is given both at the top level and inside result, where it is taken from the
		// result object.
		val pairs0 = "taskId" to taskId
		val plugin = target as BleAuthPlugin
		val pairs1 = "code" to fileTaskResult.getCode()
		val pairs2 = "message" to fileTaskResult.getMsg()
		val pairs3 = "taskId" to fileTaskResult.getTaskId()
		val pairs4 = "requestId" to fileTaskResult.getRequestId()
		val pairs5 = "text" to fileTaskResult.getText()
		val pairs6 = "summary" to fileTaskResult.getSummary()
		val pieces = fileTaskResult.getPieces().map { piece ->
			mapOf("text" to piece.getText(), "startTime" to piece.getStartTime(), "endTime" to piece.getEndTime(), "speaker" to piece.getSpeaker())
		}
		val result = mapOf(pairs1, pairs2, pairs3, pairs4, pairs5, pairs6, "pieces" to pieces)
		val data = mapOf(pairs0, "result" to result)

		plugin.emitEvent("fileTask.success", data = data)
	}
}
