package app.bridge2

import PigeonUtils
import ToggleMessage
import accessibility.CallbackHandler
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log
import android.view.View
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import audio.AudioHandler
import cn.fentelix.ruoshui.client.foreground.TaskForegroundService
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper
import fileselector.FileSelectorDelegate
import fileselector.FileTypes
import fileselector.ReplyCallback
import fileselector.ResultCallback
import imagepicker.FlutterError
import imagepicker.GeneralOptions
import imagepicker.ImagePickerDelegate
import imagepicker.ImagePickerPlugin
import imagepicker.ImagePickerUtils
import imagepicker.SourceSpecification
import imagepicker.VideoSelectionOptions
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import location.LocationCallbackHandler
import locationclient.ProgressHandler
import locationerror.LocationErrorType
import locationerror.PositionListener
import locationsettings.ResultHolder
import tasks.ServiceStartRunnable
import toggle.ToggleHandler
import java.util.Arrays
import java.util.Collections
import java.util.Locale

/**
 * Shared handler whose behaviour is selected by [kind]; [target] is the object the selected
 * handler works on.
 */
class ChannelHandler(val kind: Int, val target: Any?) : MethodChannel.MethodCallHandler,
    BasicMessageChannel.MessageHandler<Any?>, BaseCallbackHelper.ICallbackHandler<IBluetoothCallback>,
    CallbackHandler, ImagePickerDelegate.PathListener, PositionListener,
    OnFailureListener, OnSuccessListener<ResultHolder> {

    override fun onPath(path: String?) {
        (target as ImagePickerDelegate).handlePath(path)
    }

    override fun onError(event: LocationErrorType) {
        (target as EventChannel.EventSink).error(event.toString(), event.toDescription(), null)
    }

    override fun onDragHandleClick(view: View?): Boolean {
        val dragHandle = target as BottomSheetDragHandleView
        // When click-to-expand is off, false is returned so the click is not consumed.
        if (!dragHandle.clickToExpand) {
            return false
        }
        val behavior: BottomSheetBehavior<*> = dragHandle.bottomSheetBehavior

        // Determine a new stable state
        val fitToContents = behavior.isFitToContents
        val curState = behavior.state
        val newState: Int
        // From collapsed, the sheet expands fully when fitting to contents, otherwise it stops at
        // half-expanded; from expanded it collapses or goes half-expanded in the same way.
        if (curState == BottomSheetBehavior.STATE_COLLAPSED) {
            newState = if (fitToContents) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_HALF_EXPANDED
        } else if (curState == BottomSheetBehavior.STATE_EXPANDED) {
            newState = if (fitToContents) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_HALF_EXPANDED
        } else {
            newState = if (dragHandle.wasCollapsed) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
        }
        behavior.setState(newState)
        return true
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            2 -> {
                val args = message as List<Any?>
                val startPath = args[0] as String?
                val fileTypes = args[1] as FileTypes
                val result = ReplyCallback(0, reply)
                val response = target as FileSelectorDelegate
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

                FileSelectorDelegate.applyFileTypes(intent, fileTypes)

                // A non-null start path is passed as the picker's initial location and is parsed
                // as a URI.
                if (startPath != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(startPath))
                }

                // If launching the document picker throws, the error goes back through the reply
                // rather than escaping the message handler.
                try {
                    response.launch(
                        intent, 222, ResultCallback(
                            response, result
                        )
                    )
                } catch (e: Exception) {
                    result(Result.failure(e))
                }
            }

            3 -> {
                val api = target as ToggleHandler
                val args = message as List<Any?>
                val toggleMessage = args[0] as ToggleMessage
                // Exceptions from toggle are wrapped into the Pigeon error list; success replies
                // with a single null element.
                val wrapped: List<Any?> = try {
                    api.toggle(toggleMessage)
                    listOf(null)
                } catch (exception: Throwable) {
                    PigeonUtils.wrapError(exception)
                }
                reply.reply(wrapped)
            }

            else -> {
                val args = message as List<Any?>
                val source = args[0] as SourceSpecification
                val videoOptions = args[1] as VideoSelectionOptions
                val generalOptions = args[2] as GeneralOptions
                val callback = ReplyCallback(1, reply)
                val activityState = (target as ImagePickerPlugin).activityState
                // Without an attached activity there is nothing to start a picker from, so the
                // call fails at once with no_activity.
                val delegate = if (activityState != null && activityState.activity != null) {
                    activityState.delegate
                } else {
                    null
                }
                if (delegate == null) {
                    callback(
                        Result.failure(
                            FlutterError("no_activity", "image_picker plugin requires a foreground activity.")
                        )
                    )
                    return
                }
                val camera = source.camera
                if (camera != null) {
                    // Any camera value other than ordinal 1 selects the rear camera.
                    delegate.cameraDevice = if (camera.ordinal != 1) {
                        ImagePickerDelegate.CameraDevice.REAR
                    } else {
                        ImagePickerDelegate.CameraDevice.FRONT
                    }
                }
                val activity = delegate.activity
                val usePhotoPicker = generalOptions.usePhotoPicker
                if (generalOptions.allowMultiple) {
                    val limit = ImagePickerUtils.getLimitFromOption(generalOptions)
                    // setPendingOptionsAndResult returns false while another pick is still
                    // pending; the caller then gets an already-active error instead of a second
                    // launch.
                    if (!delegate.setPendingOptionsAndResult(null, videoOptions, callback)) {
                        ImagePickerDelegate.finishWithAlreadyActiveError(callback)
                    } else {
                        val intent: Intent
                        if (usePhotoPicker) {
                            val request = PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly)
                                .build()
                            intent = ActivityResultContracts.PickMultipleVisualMedia(limit).createIntent(activity, request)
                        } else {
                            intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.setType("video/*")
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                        activity.startActivityForResult(intent, 2348)
                    }
                } else {
                    // 0 is the camera source, 1 the gallery
                    val sourceType = source.type.ordinal
                    // Source types other than 0 and 1 fall through here without replying, so the
                    // callback is never completed for them.
                    if (sourceType != 0) {
                        if (sourceType == 1) {
                            if (!delegate.setPendingOptionsAndResult(null, videoOptions, callback)) {
                                ImagePickerDelegate.finishWithAlreadyActiveError(callback)
                            } else {
                                val intent: Intent
                                if (usePhotoPicker) {
                                    val request = PickVisualMediaRequest.Builder()
                                        .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly)
                                        .build()
                                    intent = ActivityResultContracts.PickVisualMedia().createIntent(activity, request)
                                } else {
                                    intent = Intent(Intent.ACTION_GET_CONTENT)
                                    intent.setType("video/*")
                                }
                                activity.startActivityForResult(intent, 2352)
                            }
                        }
                    } else if (!delegate.setPendingOptionsAndResult(null, videoOptions, callback)) {
                        ImagePickerDelegate.finishWithAlreadyActiveError(callback)
                    } else {
                        // When CAMERA is not granted, the permission request is made and recording
                        // waits for its result under request code 2355.
                        if (delegate.needRequestCameraPermission()) {
                            val permissionManager = delegate.permissionManager
                            if (ContextCompat.checkSelfPermission(
                                    permissionManager.activity, Manifest.permission.CAMERA
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                ActivityCompat.requestPermissions(
                                    permissionManager.activity, arrayOf(Manifest.permission.CAMERA), 2355
                                )
                                return
                            }
                        }
                        delegate.launchTakeVideoWithCameraIntent()
                    }
                }
            }
        }
    }

    /**
     * Failure to read the last known location is reported to the listener as
     * errorWhileAcquiringPosition.
     */
    override fun onFailure(e: Exception) {
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        (target as LocationCallbackHandler).onError(LocationErrorType.errorWhileAcquiringPosition)
    }

    override fun onHandle(callback: IBluetoothCallback) {
        callback.onError(target as BaseError)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
                val channel = target as AppMarketChannel
                val isOpenAppMarket = "openAppMarket" == call.method
                if (!isOpenAppMarket) {
                    result.notImplemented()
                } else {
                    // Matching uses contains on the lower-cased manufacturer, so for example
                    // "HONOR" matches the honor branch; the branches are tried in this order.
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
                        uri = null
                        candidates = null
                    }
                    var opened = false
                    if (candidates != null) {
                        // Try the store apps in order until one of them opens
                        for (storePackage in candidates) {
                            // uri stays non-null whenever candidates is non-null, because both are
                            // set together in each brand branch.
                            val intentUri: Intent = Intent(Intent.ACTION_VIEW, uri)
                            intentUri.setPackage(storePackage)
                            // A missing store app or a refused launch moves on to the next
                            // candidate; if none opens, false is returned instead of an error.
                            try {
                                activity.startActivity(intentUri)
                                opened = true
                                break
                            } catch (e: ActivityNotFoundException) {
                            } catch (e: SecurityException) {
                            }
                        }
                    }
                    result.success(opened)
                }
            }

            1 -> {
                val channel = target as ForegroundTaskChannel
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
                // revision must be a non-negative number and both flags real booleans; any other
                // type, or a missing argument, is rejected before any state changes.
                if (revisionValue !is Number || revisionValue.toLong() < 0 || connectedValue !is Boolean || microphoneValue !is Boolean) {
                    result.error("INVALID_TASKS", "revision、connectedDevice、microphone 参数无效", null)
                    return
                }
                val revision = revisionValue.toLong()
                val connected = connectedValue
                val microphone = microphoneValue
                val title = call.argument<String>("title") ?: "GarneMex"
                val content = call.argument<String>("content") ?: ""
                // Only a literal true enables device status; null or any other value counts as
                // false.
                val showDeviceStatus = call.argument<Any>("showDeviceStatus") == true
                val channelName = call.argument<String>("channelName") ?: "Device status"
                val channelDescription = call.argument<String>("channelDescription")
                    ?: "Earphone battery and active device tasks"
                // Requests from other engines get the current snapshot and never change shared
                // state.
                val engineId = channel.engineId
                // Only the engine that owns the service may change its tasks
                if (engineId != TaskForegroundService.currentEngineId) {
                    result.success(TaskForegroundService.taskState.snapshot())
                    return
                }
                val previous = TaskForegroundService.taskState
                // Revisions must strictly increase: a stale or repeated revision changes nothing
                // and returns the current snapshot, so out-of-order calls cannot undo a newer
                // request.
                if (revision <= previous.revision) {
                    result.success(previous.snapshot())
                    return
                }

                // State is written before the permission checks below, so a refused request still
                // records its revision and flags and reportError can tie the error to that
                // revision.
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

                // With neither connected device nor microphone requested, the service is stopped
                // and its notification cleared instead of started; the caller gets a "stopped"
                // snapshot.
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

                // A task may start only while the app is visible, unless a foreground service is
                // already up; a microphone task also needs the service to be visibly foreground
                // already, so hidden starts are refused with BACKGROUND_START_NOT_ALLOWED.
                if ((!previous.isForeground && !previous.isVisibleForeground || microphone && !previous.isVisibleForeground) && !TaskForegroundService.appVisible) {
                    TaskForegroundService.reportError(
                        context, revision, "BACKGROUND_START_NOT_ALLOWED", "请在应用前台开始此任务"
                    )
                    result.success(TaskForegroundService.taskState.snapshot())
                    return
                }
                if (microphone && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    TaskForegroundService.reportError(
                        context, revision, "MICROPHONE_PERMISSION_DENIED", "未获得麦克风权限"
                    )
                    result.success(TaskForegroundService.taskState.snapshot())
                    return
                }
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
                    // An empty device list also fails this check, since none() is true when there
                    // are no devices.
                    if (usb.deviceList.values.none { usb.hasPermission(it) }) {
                        TaskForegroundService.reportError(
                            context, revision, "CONNECTED_DEVICE_PERMISSION_DENIED", "未获得蓝牙连接或 USB 设备权限"
                        )
                        result.success(TaskForegroundService.taskState.snapshot())
                        return
                    }
                }

                // Reaching here means every check passed, so any earlier error state is cleared
                // before the service is refreshed or started.
                TaskForegroundService.resetState()
                val service = TaskForegroundService.currentService
                // A running service owned by the current engine is refreshed in place; otherwise a
                // new start is requested and checked again after 4000 ms for this engine and
                // revision.
                if (service != null && service.engineId == TaskForegroundService.currentEngineId) {
                    service.refresh()
                } else {
                    try {
                        context.startForegroundService(
                            Intent(context, TaskForegroundService::class.java).putExtra(
                                "engine", engineId
                            )
                        )
                        TaskForegroundService.handler.postDelayed(
                            ServiceStartRunnable(
                                context, engineId, revision
                            ), 4_000
                        )
                    } catch (exception: RuntimeException) {
                        TaskForegroundService.reportError(
                            context, revision, "START_NOT_ALLOWED", exception.toString()
                        )
                    }
                }
                result.success(TaskForegroundService.taskState.snapshot())
            }

            else -> {
                val audioHandler = target as AudioHandler
                val handler = audioHandler::methodHandler
                // Any Throwable from the audio handler is reported as a channel error so the Dart
                // side is always answered.
                try {
                    handler(call, result)
                } catch (e: Throwable) {
                    result.error("Unexpected AndroidAudioError", e.message, e)
                }
            }
        }
    }

    /**
     * The result value is not used; the handler's current progress is re-sent on every success.
     */
    override fun onSuccess(result: ResultHolder?) {
        val handler = target as ProgressHandler
        handler.notifyProgress(handler.progress)
    }
}
