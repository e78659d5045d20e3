package crash.report

/** Whether the app layer's own debug log lines are written; on in test mode (the plugin's init). */
object LogSettings {
    @JvmField
    @Volatile
    var ready: Boolean = false
}
