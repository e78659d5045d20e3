package app.speech

import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import com.pellanex.sdk.utils.LogUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

/**
 * The bridge from the Dart side to the speech SDK. So far it carries the SDK's log lines to the
 * Dart side on its log channel.
 */
class StarburstBleAuthPlugin : FlutterPlugin {

    enum class TtsSpeakerType { PHONE, SPEAKER, BLUETOOTH }

    /** Plays speech-synthesis audio on the route that [ttsSpeakerType] selects. */
    inner class RoutedSpeechTtsPlayer {
        @Volatile
        private var track: AudioTrack? = null

        fun cancelPlayback() {
            val current = track ?: return
            track = null
            try {
                current.pause()
                current.flush()
            } catch (ignored: IllegalStateException) {
            }
            current.release()
        }
    }

    val mainHandler = Handler(Looper.getMainLooper())
    var sdkLogSink: EventChannel.EventSink? = null
    var ttsSpeakerType = TtsSpeakerType.PHONE
    val routedSpeechTtsPlayer = RoutedSpeechTtsPlayer()
    private var logChannel: EventChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        logChannel = EventChannel(binding.binaryMessenger, LOG_CHANNEL).also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    sdkLogSink = events
                }

                override fun onCancel(arguments: Any?) {
                    sdkLogSink = null
                }
            })
        }
        LogUtils.remoteLogger = PluginHolder(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (LogUtils.remoteLogger?.plugin === this) LogUtils.remoteLogger = null
        logChannel?.setStreamHandler(null)
        logChannel = null
        sdkLogSink = null
        routedSpeechTtsPlayer.cancelPlayback()
    }

    companion object {
        const val LOG_CHANNEL = "com.rose.starburst_ble_auth/sdk_log"
    }
}
