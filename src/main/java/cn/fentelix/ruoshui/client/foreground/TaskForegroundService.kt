package cn.fentelix.ruoshui.client.foreground

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * The foreground service that keeps the app's device tasks (a connected device, the microphone)
 * running while the app is in the background. The foreground-task channel sets what it shows and
 * which tasks it holds in the companion's state; the service shows them as its notification.
 */
class TaskForegroundService : Service() {
    /** The Flutter engine that started this service. */
    var engineId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Only the latest created instance is held; onDestroy clears it only if no newer one has
        // replaced it.
        currentService = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start without the "engine" extra leaves engineId null.
        engineId = intent?.getStringExtra("engine")
        refresh()
        // If the process is killed, the system does not restart the service by itself.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (currentService === this) currentService = null
        // The state outlives the service in the companion, so it must stop claiming foreground
        // here.
        taskState.isForeground = false
        taskState.isVisibleForeground = false
        super.onDestroy()
    }

    /** Shows the current tasks as the service's notification, in the foreground types they need. */
    fun refresh() {
        // Example: connected and microphone both set give CONNECTED_DEVICE | MICROPHONE.
        var types = 0
        if (taskState.connected) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        if (taskState.microphone) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        // With no task held there is no foreground type to claim, so the service stops instead.
        if (types == 0) {
            stopSelf()
            return
        }
        try {
            // A refused start throws a RuntimeException, which is recorded as START_NOT_ALLOWED,
            // and the service stops.
            startForeground(NOTIFICATION_ID, notification(this), types)
            taskState.isForeground = true
            // Foreground does not mean seen: this is false when notifications are off or not
            // permitted.
            taskState.isVisibleForeground = canShowNotification(this)
            taskState.state = "running"
        } catch (e: RuntimeException) {
            // Uses the current revision, so this error is always kept.
            reportError(this, taskState.revision, "START_NOT_ALLOWED", e.toString())
            stopSelf()
        }
    }

    /** What the channel set and what the service reached; read by getState as a map. */
    class TaskState {
        /**
         * reportError drops any error whose revision differs from this one.
         */
        var revision: Long = 0
        var connected = false
        var microphone = false
        var isForeground = false
        var isVisibleForeground = false
        var errorCode: String? = null
        var errorMessage: String? = null
        var state = "stopped"

        /**
         * connected is exposed under the key "connectedDevice".
         */
        fun snapshot(): Map<String, Any?> = mapOf(
            "revision" to revision,
            "connectedDevice" to connected,
            "microphone" to microphone,
            "isForeground" to isForeground,
            "isVisibleForeground" to isVisibleForeground,
            "errorCode" to errorCode,
            "errorMessage" to errorMessage,
            "state" to state,
        )
    }

    companion object {
        const val NOTIFICATION_ID = 2136

        val taskState = TaskState()
        val handler = Handler(Looper.getMainLooper())
        var currentService: TaskForegroundService? = null
        /** The engine allowed to change the tasks: the one of the activity in front. */
        var currentEngineId: String? = null
        var appVisible = false
        var reportTitle = "GarneMex"
        var reportContent = ""
        var reportShowDeviceStatus = false
        var reportChannelName = "Device status"
        var reportChannelDescription: String? = null

        /** Notifications may be posted: they are on for the app and, from Android 13, permitted. */
        fun canShowNotification(context: Context): Boolean {
            // Without a notification manager, this reports false.
            val manager = context.getSystemService(NotificationManager::class.java) ?: return false
            // Below Android 13 there is no runtime notification permission, so only the app's
            // setting counts.
            val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            return permitted && manager.areNotificationsEnabled()
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, TaskForegroundService::class.java))
        }

        fun clearNotification(context: Context) {
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        }

        /** Clears an earlier error once a request has passed its checks. */
        fun resetState() {
            taskState.errorCode = null
            taskState.errorMessage = null
        }

        /** Records why the tasks of this revision could not run; an older revision's error is dropped. */
        fun reportError(context: Context, revision: Long, code: String, message: String) {
            // A late error from a superseded request must not overwrite the state of the current
            // one.
            if (revision != taskState.revision) return
            taskState.errorCode = code
            taskState.errorMessage = message
            taskState.state = "error"
        }

        private fun notification(context: Context): Notification {
            val channelId = "device_tasks"
            // Throws if there is no notification manager.
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // Creating the same channel id again updates its name and description from the report
            // fields.
            manager.createNotificationChannel(
                NotificationChannel(channelId, reportChannelName, NotificationManager.IMPORTANCE_LOW).apply {
                    description = reportChannelDescription
                }
            )
            val builder = Notification.Builder(context, channelId)
                .setContentTitle(reportTitle)
                .setContentText(reportContent)
            // The device status line names the tasks held.
            if (reportShowDeviceStatus) {
                // Example: both tasks give "device · microphone", and only the connected device
                // gives "device".
                builder.setSubText(
                    listOfNotNull("device".takeIf { taskState.connected }, "microphone".takeIf { taskState.microphone })
                        .joinToString(" · ")
                )
            }
            return builder
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setOngoing(true)
                .build()
        }
    }
}
