package app.speech

/**
 * Holds a reference to the plugin and nothing else.
 */
class PluginHolder(val plugin: StarburstBleAuthPlugin) {
    /** Hands a log line to the plugin's log sink on the main thread. */
    fun writeLog(tag: String, message: String) {
        plugin.mainHandler.post(app.device.ActionRunnable(plugin, tag, message, 1))
    }
}
