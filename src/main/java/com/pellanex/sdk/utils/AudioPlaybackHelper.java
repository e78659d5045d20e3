/*
 * Prepares a 16 kHz mono 16-bit streaming AudioTrack and a looper thread whose PlayerHandler
 * drains messageQueue. initPlayer() returns only after the thread has published its handler. The
 * public fields are shared state that PlayerHandler reads and writes through the thread's owner
 * reference.
 */
package com.pellanex.sdk.utils;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * 音频播放助手
 */
public final class AudioPlaybackHelper {

    public AudioTrack audioTrack;

    public int bufferSize;

    public boolean isPlaying;

    public PlayerHandler handler;

    /**
     * initPlayer() does not assign this queue. PlayerHandler polls it and casts each element to
     * byte[], so it must hold byte arrays and be set before a play message is handled.
     */
    public ConcurrentLinkedQueue messageQueue;

    public final void initPlayer() {
        this.bufferSize = AudioTrack.getMinBufferSize(
                16000, 12, AudioFormat.ENCODING_PCM_16BIT
        );
        this.audioTrack = new AudioTrack(3, 16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                this.bufferSize, AudioTrack.MODE_STREAM);
        this.audioTrack.setPositionNotificationPeriod(this.bufferSize);
        PlayerThread playerThread = new PlayerThread();
        playerThread.start();
        // An interrupt does not end the wait: it is remembered, waiting resumes, and the flag is
        // restored afterwards, so the handler is always set on return.
        boolean interrupted = false;
        while (true) {
            try {
                playerThread.ready.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public final class PlayerThread extends Thread {

        final AudioPlaybackHelper owner = AudioPlaybackHelper.this;

        final CountDownLatch ready = new CountDownLatch(1);

        @Override
        public final void run() {
            super.run();
            Looper.prepare();
            // Created on this thread after prepare(), so its messages run on this looper.
            PlayerHandler playerHandler = new PlayerHandler(this);
            // The handler becomes available only once this thread runs; initPlayer() waits for it
            // before returning.
            AudioPlaybackHelper.this.handler = playerHandler;
            ready.countDown();
            Looper.loop();
        }
    }

}
