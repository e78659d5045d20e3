/*
 * Plays one audio buffer on the player's track for a session token, and drops the work as soon as
 * that token is no longer the current session.
 */
package app.speech

import android.content.Context
import android.media.AudioTrack

class NativePlaybackTask(
    private val player: StarburstBleAuthPlugin.RoutedSpeechTtsPlayer,
    private val token: Long,
    private val context: Context,
    private val sampleRate: Int,
    private val streamType: Int?,
    private val audio: ByteArray,
) : Runnable {
    override fun run() {
        if (!player.isCurrentSession(token)) return
        runCatching {
            val audioTrack = player.prepareTrack(context, sampleRate, streamType, token)
            // The session is checked again because it may have been replaced while the track was
            // being prepared.
            if (!player.isCurrentSession(token)) return
            if (audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play()
            }
            player.writeChunks(audioTrack, audio, token)
        }.onFailure { error ->
            if (player.isCurrentSession(token)) {
                // A warning is logged only while the session is still current, but the track is
                // released after any failure.
                logWarn("${player.name} play failed: ${error.message}")
            }
            player.releaseTrack()
        }
    }
}
