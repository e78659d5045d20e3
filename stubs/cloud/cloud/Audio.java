// Part of the cloud stand-in (stubs/cloud): the audio it makes and the audio it listens to.
package cloud;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

final class Audio {
  static final int SAMPLE_RATE = 16000;

  private Audio() {}

  /** Synthesised speech stand-in: a 440 Hz tone, 80 ms per character (at least 200 ms), 16-bit mono. */
  static byte[] toneFor(String text, int sampleRate) {
    int ms = Math.max(200, 80 * (text == null ? 0 : text.length()));
    int samples = sampleRate * ms / 1000;
    ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < samples; i++) {
      pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate)));
    }
    return pcm.array();
  }

  /** How loud each 30 ms frame of 16-bit mono PCM is, as RMS. */
  static double[] frameLevels(byte[] pcm, int sampleRate) {
    int frameBytes = sampleRate * 30 / 1000 * 2;
    double[] levels = new double[pcm.length / frameBytes];
    ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
    for (int f = 0; f < levels.length; f++) {
      double sum = 0;
      for (int i = 0; i < frameBytes / 2; i++) {
        short s = in.getShort(f * frameBytes + i * 2);
        sum += (double) s * s;
      }
      levels[f] = Math.sqrt(sum / (frameBytes / 2.0));
    }
    return levels;
  }

  /**
   * Recognition stand-in: text that follows the audio heard, naming its voiced parts and their
   * lengths, e.g. "heard 2 parts: 0.60 s, 0.90 s".
   */
  static String describe(byte[] pcm, int sampleRate) {
    double[] levels = frameLevels(pcm, sampleRate);
    StringBuilder parts = new StringBuilder();
    int count = 0;
    int run = 0;
    for (int i = 0; i <= levels.length; i++) {
      boolean voiced = i < levels.length && levels[i] > 500;
      if (voiced) {
        run++;
      } else if (run > 0) {
        parts.append(count++ == 0 ? "" : ", ").append(String.format(Locale.ROOT, "%.2f s", run * 0.03));
        run = 0;
      }
    }
    if (count == 0) return "";
    return "heard " + count + (count == 1 ? " part: " : " parts: ") + parts;
  }
}
