/*
 * Routes audio focus changes by type: with type 0 the target is an AudioFocusManager.FocusRequest
 * that hears every change, and with any other type it is a RecordingSession. For the session, a
 * loss pauses a running task, and in PAUSE_RESUME mode a later gain resumes it.
 */
package audio.focus

import android.media.AudioManager
import record.RecordingSession
import record.model.RecordMode
import record.model.RecordState

class FocusChangeListener(val type: Int, val target: Any?) :
    AudioManager.OnAudioFocusChangeListener {

    override fun onAudioFocusChange(focusChange: Int) {
        when (type) {
            0 -> {
                val e = target as AudioFocusManager.FocusRequest
                // -1 is AudioManager.AUDIOFOCUS_LOSS, so onLost fires only on permanent loss, and
                // always before onChanged, which runs for every value.
                if (focusChange == -1) {
                    e.onLost()
                }
                e.onChanged("onAudioFocusChanged", focusChange)
            }

            else -> {
                val e = target as RecordingSession
                if (focusChange in setOfNotNull(
                        AudioManager.AUDIOFOCUS_LOSS,
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    )
                ) {
                    // A null or stopped task is left alone; for a running one, both stateChanged
                    // and paused are raised.
                    e.task?.let {
                        if (it.isRunning) {
                            it.stateChanged.set(true)
                            it.paused.set(true)
                        }
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // config!! throws when the session has no config; outside PAUSE_RESUME a gain
                    // changes nothing.
                    if (e.config!!.mode == RecordMode.PAUSE_RESUME) {
                        val task = e.task
                        if (task != null && task.recorder != null) {
                            val paused = task.paused
                            // Resume only a recording that was paused by a focus loss
                            if (paused.get()) {
                                task.stateChanged.set(true)
                                paused.set(false)
                                task.pauseLock.release()
                                task.session.listener.onStateChanged(RecordState.RECORD)
                            }
                        }
                    }
                }
            }
        }
    }
}
