/*
 * Plays PCM chunks through an AudioTrack on its own looper thread. play() queues a chunk, raises
 * the playing flag (telling the listener only on the change to playing) and posts MSG_PLAY. The
 * handler polls one chunk per message, writes all of it and reposts MSG_PLAY until a poll comes
 * back empty. An empty poll schedules MSG_PLAY_OVER 1000 ms later, which lowers the flag and tells
 * the listener unless a new MSG_PLAY cancels it first. stop() empties the queue and pending
 * messages, then releases the track under the lock the handler holds while writing.
 */
package com.pellanex.sdk.resp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pellanex.sdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class AudioPlayer {
    private Handler audioHandler;
    private AudioLooperThread audioLooperThread;
    /**
     * Asks the looper to take and play the next queued chunk.
     */
    private final int MSG_PLAY = 101;
    /**
     * Marks the end of playback; sent only 1000 ms after a poll finds the queue empty.
     */
    private final int MSG_PLAY_OVER = 102;
    private String TAG = AudioPlayer.class.getSimpleName();
    private AudioTrack audioTrack;
    private int bufferSize;
    private List<byte[]> playList = new ArrayList<>();
    /**
     * Written from caller threads and the looper thread; the write loop checks it before each
     * write, so stop() lowering it cuts a chunk short.
     */
    private boolean isPlaying = false;
    /**
     * play() adds on the caller's thread while the handler polls on the looper thread, hence the
     * concurrent queue.
     */
    private Queue<byte[]> queueMsg = new ConcurrentLinkedQueue<>();
    private AudioPlayStateChangeListener audioPlayStateChangeListener;
    private Context context;
    /**
     * Held by the handler for a whole chunk and by stop() around release, so the track is not
     * released in the middle of a write.
     */
    private final Object lock = new Object();
    /**
     * Counted down once the handler exists; AudioLooperThread.start() waits on it so audioHandler
     * is set before play() or stop() use it.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);

    public AudioPlayer(int sampleRateInHz, int channelConfig, int audioFormat) {
        bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
                audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        audioLooperThread = new AudioLooperThread();
        audioLooperThread.start();
    }

    /**
     * Only this constructor stores a context, which play() needs to build a new track after stop().
     */
    public AudioPlayer(Context context) {
        super();
        this.context = context.getApplicationContext();
        init(context);
    }

    private void init(Context context) {
        bufferSize = AudioTrack.getMinBufferSize(16000,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setPositionNotificationPeriod(bufferSize);
        // One looper thread serves the player for its whole life; start() returns once its handler
        // exists.
        if (audioLooperThread == null) {
            audioLooperThread = new AudioLooperThread();
            audioLooperThread.start();
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reads the track's play state, not the isPlaying field, and gives false once stop() has set
     * the track to null.
     */
    public boolean isPlaying() {
        if (audioTrack == null) {
            return false;
        }
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    /**
     * After stop() the track is null, so the next call builds a fresh track on the same looper
     * thread.
     */
    public void play(byte[] data) {
        if (audioTrack == null) {
            init(context);
        }
        // The chunk is queued before MSG_PLAY is posted, so the handler finds it when it polls.
        queueMsg.add(data);
        // The listener hears true only when the flag moves from false to true, not once per chunk.
        if (!isPlaying) {
            isPlaying = true;
            if (this.audioPlayStateChangeListener != null) {
                audioPlayStateChangeListener.onStateChange(true);
            }
        }
        // Posting once per call is harmless while a chain is running: each handled MSG_PLAY takes
        // at most one chunk, and an empty poll only schedules the end message.
        audioHandler.sendEmptyMessage(MSG_PLAY);
    }

    public void setAudioPlayStateChangeListener(AudioPlayStateChangeListener audioPlayStateChangeListener) {
        this.audioPlayStateChangeListener = audioPlayStateChangeListener;
    }

    public void stop() {
        LogUtils.debug(TAG, "stop");
        // Lowering the flag first makes a write loop on the looper thread stop at its next check.
        isPlaying = false;
        queueMsg.clear();
        // Removing both kinds of pending message keeps a queued MSG_PLAY from starting another
        // chunk and a scheduled MSG_PLAY_OVER from reporting an end later.
        audioHandler.removeMessages(MSG_PLAY);
        audioHandler.removeMessages(MSG_PLAY_OVER);
        isPlaying = false;
        // The listener runs on a new thread, so stop() does not wait for it; it reads isPlaying
        // when that thread runs.
        new Thread() {
            @Override
            public void run() {
                if (audioPlayStateChangeListener != null) {
                    audioPlayStateChangeListener.onStateChange(isPlaying);
                }
            }
        }.start();
        if (audioTrack != null) {
            audioTrack.stop();
        }
        // Entering the lock waits for a chunk being written to finish or break out; nulling the
        // track makes the next play() call init() again.
        synchronized (lock) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    public interface AudioPlayStateChangeListener {
        void onStateChange(boolean isPlaying);
    }

    public class AudioLooperThread extends Thread {

        private AudioLooperThread() {
        }

        @Override
        public void start() {
            super.start();
            try {
                handlerReady.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            super.run();
            // prepare() must come before the Handler, whose no-argument constructor binds to the
            // current thread's looper.
            Looper.prepare();
            audioHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_PLAY:
                            synchronized (lock) {
                                // A new chunk cancels a pending end message, so a gap between
                                // chunks shorter than 1000 ms does not report playback over.
                                audioHandler.removeMessages(MSG_PLAY_OVER);
                                LogUtils.info(TAG, "play---111---");
                                byte[] data = queueMsg.poll();
                                if (data == null) {
                                    LogUtils.info(TAG, "play data == null");
                                    audioHandler.sendEmptyMessageDelayed(MSG_PLAY_OVER, 1000);
                                    return;
                                }
                                // If stop() ran after the chunk was polled, the track is null or
                                // the flag is down, and the chunk is dropped unplayed.
                                if (audioTrack != null && isPlaying) {
                                    audioTrack.play();
                                    int audioLen = data.length;
                                    // Example: a 3200-byte chunk whose first write returns 2048
                                    // leaves audioLen at 1152, so the next write starts at offset
                                    // 2048 with length 1152, and the loop ends at 0.
                                    while (audioLen > 0) {
                                        if (audioTrack != null && isPlaying) {
                                            try {
                                                // Written from the first byte not yet taken, so a
                                                // partial write continues where it left off.
                                                int leftSize = audioTrack.write(data, data.length - audioLen, audioLen);
                                                // A negative result is an error code; the rest of
                                                // the chunk is abandoned.
                                                if (leftSize < 0) {
                                                    LogUtils.info(TAG, "play failed: " + leftSize);
                                                    break;
                                                }
                                                audioLen -= leftSize;
                                            } catch (Exception e) {
                                                LogUtils.error(TAG, "play failed", e);
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    LogUtils.info(TAG, "play---end---");
                                }
                                // The chain moves on to the next chunk and ends only when a poll
                                // comes back empty or stop() removes the message.
                                audioHandler.sendEmptyMessage(MSG_PLAY);
                            }
                            break;
                        case MSG_PLAY_OVER:
                            isPlaying = false;
                            LogUtils.info(TAG, "MSG_PLAY_OVER");
                            break;
                        default:
                            break;
                    }
                    // The listener hears the end on the looper thread, with the flag just set to
                    // false.
                    if (msg.what == MSG_PLAY_OVER && audioPlayStateChangeListener != null) {
                        audioPlayStateChangeListener.onStateChange(isPlaying);
                    }
                }
            };
            // Counted down only after audioHandler is assigned, which lets the waiting start()
            // return.
            handlerReady.countDown();

            Looper.loop();
        }
    }
}
