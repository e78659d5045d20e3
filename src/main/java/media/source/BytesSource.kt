package media.source

import android.media.MediaPlayer
import player.SoundPoolPlayer

/**
 * Plays audio from a [dataSource].
 *
 * LOW_LATENCY mode is not supported yet in this case.
 */
data class BytesSource(
    private val dataSource: ByteArrayMediaDataSource
) : PlayerSource {
    /**
     * Wraps raw bytes so MediaPlayer reads them through a MediaDataSource.
     */
    constructor(bytes: ByteArray) : this(ByteArrayMediaDataSource(bytes))

    override fun applyToPlayer(mediaPlayer: MediaPlayer) {
        mediaPlayer.setDataSource(dataSource)
    }

    /**
     * Always throws, so a bytes source can only be used with MediaPlayer.
     */
    override fun applyToSoundPool(soundPoolPlayer: SoundPoolPlayer) {
        throw IllegalStateException(
            "Bytes sources are not supported on LOW_LATENCY mode yet."
        )
    }
}
