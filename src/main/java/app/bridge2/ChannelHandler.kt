/*
 * Handles Flutter method-channel calls in one of two ways, chosen by the integer kind: opening the
 * device's app store on this app's own listing, or driving a foreground task service. For kind 0,
 * the manufacturer string picks a store URI and an ordered list of store packages, and they are
 * tried in turn until one activity starts. For kind 1, calls read or update static state kept on
 * TaskForegroundService. A setTasks call is checked for valid arguments, stale revisions and
 * engine ownership. It then either stops the service, or checks app visibility and permissions
 * before refreshing a running service or starting a new one.
 */
package app.bridge2

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import cn.fentelix.ruoshui.client.foreground.TaskForegroundService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import tasks.ServiceStartRunnable
import java.util.Arrays
import java.util.Collections
import java.util.Locale

/**
 * Shared handler whose behaviour is selected by [kind]; [target] is the object the selected
 * handler works on.
 */
class ChannelHandler(val kind: Int, val target: Any?) : MethodChannel.MethodCallHandler {

    /**
     * Only kinds 0 and 1 have branches here; each branch casts target to the channel type it
     * expects, so a mismatched target throws ClassCastException.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
                val channel = target as AppMarketChannel
                val isOpenAppMarket = "openAppMarket" == call.method
                if (!isOpenAppMarket) {
                    result.notImplemented()
                } else {
                    // Lowercasing with Locale.ROOT keeps the substring checks independent of the
                    // device language, where locale-specific case rules could otherwise change the
                    // letters.
                    val brand = Build.MANUFACTURER.lowercase(Locale.ROOT)
                    val activity = channel.activity
                    val pkg = activity.packageName
                    val candidates: List<String>?
                    val uri: Uri?
                    if (brand.contains("vivo")) {
                        uri = Uri.parse("market://details").buildUpon()
                            .appendQueryParameter("id", pkg)
                            .appendQueryParameter("th_name", "self_update")
                            .appendQueryParameter("th_update_delay", "1")
                            .build()
                        candidates = Collections.singletonList(
                            "com.bbk.appstore"
                        )
                    } else if (brand.contains("oppo")) {
                        uri = Uri.parse("market://details").buildUpon()
                            .appendQueryParameter("id", pkg)
                            .appendQueryParameter("caller", pkg)
                            .appendQueryParameter("atd", "false")
                            .appendQueryParameter("m", "selfupdate")
                            .build()
                        candidates = Arrays.asList(
                            "com.oppo.market",
                            "com.heytap.market"
                        )
                    } else if (brand.contains("xiaomi")) {
                        uri = Uri.parse("market://details").buildUpon()
                            .appendQueryParameter("id", pkg)
                            .build()
                        candidates = Collections.singletonList(
                            "com.xiaomi.market"
                        )
                    } else if (brand.contains("honor")) {
                        // The branches are tested in order, so a manufacturer string matching more
                        // than one substring takes the first branch; this one tries two store
                        // packages with the market scheme, while the next branch uses the
                        // appmarket scheme.
                        uri = Uri.parse("market://details").buildUpon()
                            .appendQueryParameter("id", pkg)
                            .build()
                        candidates = Arrays.asList(
                            "com.hihonor.appmarket", "com.huawei.appmarket"
                        )
                    } else if (brand.contains("huawei")) {
                        uri = Uri.parse("appmarket://details").buildUpon()
                            .appendQueryParameter("id", pkg)
                            .build()
                        candidates = Collections.singletonList(
                            "com.huawei.appmarket"
                        )
                    } else {
                        // Any other manufacturer gets no store attempt, and the call answers
                        // false.
                        uri = null
                        candidates = null
                    }
                    var opened = false
                    if (candidates != null) {
                        // Try the store apps in order until one of them opens
                        for (storePackage in candidates) {
                            // A fresh intent is built for each candidate, and setPackage limits
                            // resolution to that one store. A missing store throws
                            // ActivityNotFoundException, which moves the loop on to the next
                            // package.
                            val intentUri: Intent = Intent(Intent.ACTION_VIEW, uri)
                            intentUri.setPackage(storePackage)
                            try {
                                activity.startActivity(intentUri)
                                opened = true
                                break
                            } catch (e: ActivityNotFoundException) {
                            } catch (e: SecurityException) {
                            }
                        }
                    }
                    // Answers true only if some store activity started; an unrecognised
                    // manufacturer, or every candidate failing, answers false.
                    result.success(opened)
                }
            }

            1 -> {
                val channel = target as ForegroundTaskChannel
                // getState answers from the shared state before any ownership check, so any engine
                // can read it.
                if (call.method == "getState") {
                    result.success(TaskForegroundService.taskState.snapshot())
                    return
                }
                val context = channel.context
                if (call.method == "canShowDeviceNotification") {
                    result.success(TaskForegroundService.canShowNotification(context))
                    return
                }
                if (call.method != "setTasks") {
                    result.notImplemented()
                    return
                }
                val revisionValue = call.argument<Any>("revision")
                val connectedValue = call.argument<Any>("connectedDevice")
                val microphoneValue = call.argument<Any>("microphone")
                // The revision must be a non-negative number, and both flags must be actual
                // Booleans; a missing argument arrives as null and fails these checks. For
                // example, revision -1 or connectedDevice "true" as a string returns
                // INVALID_TASKS.
                if (revisionValue !is Number || revisionValue.toLong() < 0 || connectedValue !is Boolean || microphoneValue !is Boolean) {
                    result.error("INVALID_TASKS", "revision、connectedDevice、microphone 参数无效", null)
                    return
                }
                val revision = revisionValue.toLong()
                val connected = connectedValue
                val microphone = microphoneValue
                val title = call.argument<String>("title") ?: "GarneMex"
                val content = call.argument<String>("content") ?: ""
                // Comparing with true makes a missing or non-Boolean value count as false.
                val showDeviceStatus = call.argument<Any>("showDeviceStatus") == true
                val channelName = call.argument<String>("channelName") ?: "Device status"
                val channelDescription = call.argument<String>("channelDescription")
                    ?: "Earphone battery and active device tasks"
                val engineId = channel.engineId
                // Only the engine that owns the service may change its tasks
                if (engineId != TaskForegroundService.currentEngineId) {
                    // A non-owning engine gets the current snapshot, and nothing is changed.
                    result.success(TaskForegroundService.taskState.snapshot())
                    return
                }
                val previous = TaskForegroundService.taskState
                // Requests only move forward: with a stored revision of 5, a call carrying 5 or 4
                // returns the unchanged snapshot, and only 6 or higher continues.
                if (revision <= previous.revision) {
                    result.success(previous.snapshot())
                    return
                }

                // The shared state is updated in place before the visibility and permission
                // checks, so a later reportError carries this request's revision and flags.
                previous.revision = revision
                previous.connected = connected
                previous.microphone = microphone
                previous.errorCode = null
                previous.errorMessage = null
                previous.state = if (connected || microphone) "starting" else "stopped"
                TaskForegroundService.reportTitle = title
                TaskForegroundService.reportContent = content
                TaskForegroundService.reportShowDeviceStatus = showDeviceStatus
                TaskForegroundService.reportChannelName = channelName
                TaskForegroundService.reportChannelDescription = channelDescription

                // With both tasks off, the service is stopped and marked as neither foreground nor
                // visibly foreground, its notification is cleared, and then resetState runs before
                // the reply.
                if (!connected && !microphone) {
                    TaskForegroundService.stopService(context)
                    val stopped = TaskForegroundService.taskState
                    stopped.isForeground = false
                    stopped.isVisibleForeground = false
                    stopped.state = "stopped"
                    TaskForegroundService.clearNotification(context)
                    TaskForegroundService.resetState()
                    result.success(TaskForegroundService.taskState.snapshot())
                    return
                }

                // Starting is refused while the app is not visible if the service is in neither
                // foreground mode, or if the microphone is requested without a visible foreground.
                // Example: isForeground true, isVisibleForeground false and the app hidden is
                // refused with microphone true, but goes on with microphone false.
                if ((!previous.isForeground && !previous.isVisibleForeground || microphone && !previous.isVisibleForeground) && !TaskForegroundService.appVisible) {
                    TaskForegroundService.reportError(
                        context, revision, "BACKGROUND_START_NOT_ALLOWED", "请在应用前台开始此任务"
                    )
                    result.success(TaskForegroundService.taskState.snapshot())
                    return
                }
                // RECORD_AUDIO is a runtime permission, so it is checked here when the microphone
                // task is requested.
                if (microphone && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    TaskForegroundService.reportError(
                        context, revision, "MICROPHONE_PERMISSION_DENIED", "未获得麦克风权限"
                    )
                    result.success(TaskForegroundService.taskState.snapshot())
                    return
                }
                // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S), so older
                // versions skip this check.
                if (connected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Without Bluetooth permission a permitted USB device still allows the task
                    val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager? ?: run {
                        TaskForegroundService.reportError(
                            context, revision, "CONNECTED_DEVICE_PERMISSION_DENIED", "未获得蓝牙连接或 USB 设备权限"
                        )
                        result.success(TaskForegroundService.taskState.snapshot())
                        return
                    }
                    // none() is true for an empty device list, so having no attached USB devices
                    // counts as lacking permission.
                    if (usb.deviceList.values.none { usb.hasPermission(it) }) {
                        TaskForegroundService.reportError(
                            context, revision, "CONNECTED_DEVICE_PERMISSION_DENIED", "未获得蓝牙连接或 USB 设备权限"
                        )
                        result.success(TaskForegroundService.taskState.snapshot())
                        return
                    }
                }

                // Stored state is reset before the running service is refreshed or a new one is
                // started.
                TaskForegroundService.resetState()
                val service = TaskForegroundService.currentService
                // A running service is reused only if it belongs to the current owning engine;
                // otherwise a new start is requested, with this engine's id as an extra.
                if (service != null && service.engineId == TaskForegroundService.currentEngineId) {
                    service.refresh()
                } else {
                    try {
                        context.startForegroundService(
                            Intent(context, TaskForegroundService::class.java).putExtra(
                                "engine", engineId
                            )
                        )
                        // After the start request, a ServiceStartRunnable carrying this context,
                        // engine and revision is posted to the service's handler to run 4 seconds
                        // later.
                        TaskForegroundService.handler.postDelayed(
                            ServiceStartRunnable(
                                context, engineId, revision
                            ), 4_000
                        )
                    } catch (exception: RuntimeException) {
                        // On newer Android versions, startForegroundService can throw
                        // RuntimeException subclasses, for example when a start from the
                        // background is not allowed; the exception text is reported as
                        // START_NOT_ALLOWED under this revision.
                        TaskForegroundService.reportError(
                            context, revision, "START_NOT_ALLOWED", exception.toString()
                        )
                    }
                }
                // The reply is the snapshot as left by the refresh, the start request or the
                // reported error.
                result.success(TaskForegroundService.taskState.snapshot())
            }
        }
    }
}
