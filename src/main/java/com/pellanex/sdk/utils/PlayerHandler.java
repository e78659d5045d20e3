/*
 * Runs on the helper's player thread and drives playback. Message 101 raises the playing flag,
 * cancels a pending 102, polls one chunk from the owner's queue, writes all of it to the owner's
 * track, and reposts 101 while the flag is still up. An empty poll schedules 102 after 1000 ms,
 * which lowers the flag and ends the chain unless another 101 arrives first.
 */
package com.pellanex.sdk.utils;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

public final class PlayerHandler extends Handler {

    public final AudioPlaybackHelper.PlayerThread playerThread;

    public PlayerHandler(AudioPlaybackHelper.PlayerThread playerThread) {
        // The no-argument constructor binds to the creating thread's looper, which is the player
        // thread after its prepare().
        super();
        this.playerThread = playerThread;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 101:
                this.playerThread.owner.isPlaying = true;
                this.playerThread.owner.handler.removeMessages(102);
                LogUtils.info("AudioPlayer", "play---111---");
                byte[] data = (byte[]) this.playerThread.owner.messageQueue.poll();
                if (data == null) {
                    this.playerThread.owner.handler.sendEmptyMessageDelayed(102, 1000L);
                } else {
                    AudioTrack audioTrack = playerThread.owner.audioTrack;
                    if (audioTrack != null) {
                        // A null track skips the chunk, but the chain below still continues while
                        // the flag is up.
                        audioTrack.play();

                        for (int audioLen = data.length; audioLen > 0; ) {
                            AudioTrack audioTrack1 = playerThread.owner.audioTrack;
                            // The track and flag are read again on each pass, so clearing either
                            // from another thread stops the chunk early.
                            if (audioTrack1 == null || !this.playerThread.owner.isPlaying) {
                                break;
                            }

                            try {
                                // Written from the first byte not yet taken, so a partial write
                                // continues where it left off.
                                int leftSize = audioTrack1.write(data, data.length - audioLen, audioLen);
                                if (leftSize < 0) {
                                    LogUtils.info("AudioPlayer", "play failed: " + leftSize);
                                    break;
                                }
                                // Example: with 3200 bytes and a first write of 2048, audioLen
                                // drops to 1152, and the next write covers offsets 2048 to 3199.
                                audioLen -= leftSize;
                            } catch (Exception e) {
                                LogUtils.error("AudioPlayer", "play failed", e);
                            }
                        }

                        LogUtils.info("AudioPlayer", "play---end---");
                    }
                    if (this.playerThread.owner.isPlaying) {
                        this.playerThread.owner.handler.sendEmptyMessage(101);
                    }
                }
                break;
            case 102:
                this.playerThread.owner.isPlaying = false;
        }
    }
}
