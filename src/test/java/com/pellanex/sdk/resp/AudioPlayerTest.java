package com.pellanex.sdk.resp;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PCM player: usable as soon as it is built, with one looper thread however often it is stopped. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
  private static long looperThreads() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof AudioPlayer.AudioLooperThread && t.isAlive()).count();
  }

  @Test
  public void playAndStopWorkAtOnceAndRestartOnTheSameThread() {
    long before = looperThreads();
    AudioPlayer formatted = new AudioPlayer(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    formatted.play(new byte[320]);
    formatted.stop();
    AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
    player.play(new byte[320]);
    player.stop();
    player.play(new byte[320]);
    player.stop();
    assertEquals(before + 2, looperThreads());
  }
}
