/*
 * Lets a source configure either a MediaPlayer or a SoundPoolPlayer.
 */
package media.source

import android.media.MediaPlayer
import player.SoundPoolPlayer

interface PlayerSource {
    fun applyToPlayer(mediaPlayer: MediaPlayer)
    fun applyToSoundPool(soundPoolPlayer: SoundPoolPlayer)
}
