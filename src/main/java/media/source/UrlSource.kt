/*
 * Wraps a URL string for MediaPlayer.setDataSource or a SoundPoolPlayer.
 */
package media.source

import android.media.MediaPlayer
import player.SoundPoolPlayer

data class UrlSource(
    val url: String,
    val isLocal: Boolean
) : PlayerSource {
    override fun applyToPlayer(mediaPlayer: MediaPlayer) {
        mediaPlayer.setDataSource(url)
    }

    override fun applyToSoundPool(soundPoolPlayer: SoundPoolPlayer) {
        // Releases the pool player before handing it this source.
        soundPoolPlayer.release()
        soundPoolPlayer.setSource(this)
    }
}
