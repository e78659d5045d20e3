/*
 * Wraps a native voice-activity detector loaded from the starburst_vad library. A Config is
 * validated in Java, flattened into an int array and passed to nativeCreate, and the handle it
 * returns is stored in the instance. Each process call checks that the frame has exactly 480
 * samples, confirms under a lock that the handle is open, and decodes the native int result into a
 * Result. After close the handle is zero, and process or reset then throw IllegalStateException.
 * LOCK is static, so native calls from all instances are serialized, not just calls on one
 * detector.
 */
package com.bytedance.starburst.vad;

/**
 * 星辰端侧 VAD。
 *
 * <p>输入：16 kHz 单声道 PCM16，每帧必须 480 采样（30 ms）。
 *
 * <p>用法：
 * <pre>{@code
 * StarburstVad vad = new StarburstVad(new StarburstVad.Config());
 * StarburstVad.Result r = vad.process(frame);   // frame: short[480]
 * if (r.state == StarburstVad.END) { // 用户说完 }
 * vad.close();
 * }</pre>
 */
public final class StarburstVad implements AutoCloseable {

  public static final int SAMPLE_RATE = 16000;

  /** 每帧 30 ms。 */
  public static final int FRAME_DURATION_MS = 30;

  /** 每帧采样点数。 */
  public static final int FRAME_SAMPLES = SAMPLE_RATE * FRAME_DURATION_MS / 1000;

  /** 状态：无语音。 */
  public static final int SILENCE = 0;
  /** 状态：语音进行中。 */
  public static final int SPEECH = 1;
  /** 状态：语音结束。 */
  public static final int END = 2;

  /** VAD 参数。所有时长单位为毫秒，须在 20–60000 之间且为 20 的整数倍。 */
  public static final class Config {
    /** 静音阈值（0..127），默认 63。 */
    public final int silenceThreshold;
    /** 能量阈值，默认 10000。 */
    public final int energyThreshold;
    /** 最短语音时长 ms，默认 240。 */
    public final int minSpeechMs;
    /** 静音判定时长 ms，默认 500。 */
    public final int silenceDetectMs;
    /** 无语音重置时长 ms，默认 900，须大于 minSpeechMs。 */
    public final int resetSilenceMs;
    /** 结束静音时长 ms，默认 900。 */
    public final int endSilenceMs;
    /** 长句结束静音时长 ms，默认 900。 */
    public final int longSpeechEndSilenceMs;

    public Config() {
      this(63, 10000, 240, 500, 900, 900, 900);
    }

    public Config(int silenceThreshold, int energyThreshold, int minSpeechMs,
        int silenceDetectMs, int resetSilenceMs, int endSilenceMs,
        int longSpeechEndSilenceMs) {
      if (silenceThreshold < 0 || silenceThreshold > 127 || energyThreshold <= 0) {
        throw new IllegalArgumentException("静音阈值须为 0–127，能量阈值须大于 0");
      }
      int[] ms = {minSpeechMs, silenceDetectMs, resetSilenceMs, endSilenceMs,
          longSpeechEndSilenceMs};
      for (int m : ms) {
        // For example, 250 fails because 250 % 20 = 10, while 20 and 60000 both pass.
        if (m < 20 || m > 60000 || m % 20 != 0) {
          throw new IllegalArgumentException(
              "时长须为 20–60000 ms，且为 20 的整数倍");
        }
      }
      // The comparison is strict: with the defaults, 240 < 900 passes, but equal values are
      // rejected.
      if (minSpeechMs >= resetSilenceMs) {
        throw new IllegalArgumentException("最短语音时长须小于无语音重置时长");
      }
      this.silenceThreshold = silenceThreshold;
      this.energyThreshold = energyThreshold;
      this.minSpeechMs = minSpeechMs;
      this.silenceDetectMs = silenceDetectMs;
      this.resetSilenceMs = resetSilenceMs;
      this.endSilenceMs = endSilenceMs;
      this.longSpeechEndSilenceMs = longSpeechEndSilenceMs;
    }

    /**
     * Array position is the only thing telling nativeCreate which value is which, so this order
     * must stay fixed.
     */
    private int[] values() {
      return new int[] {silenceThreshold, energyThreshold, minSpeechMs, silenceDetectMs,
          resetSilenceMs, endSilenceMs, longSpeechEndSilenceMs};
    }
  }

  /** 单帧判定结果。 */
  public static final class Result {
    /** 当前 VAD 状态，{@link #SILENCE} / {@link #SPEECH} / {@link #END}。 */
    public final int state;
    /** 本帧是否为尾部静音。 */
    public final boolean trailingSilence;

    private Result(int flags) {
      // The low two bits give the state and bit 2 gives the trailing-silence flag, so flags 6
      // yields END with trailingSilence true.
      this.state = flags & 0x3;
      this.trailingSilence = (flags & 0x4) != 0;
    }
  }

  // 全局锁：所有实例的 native 调用经此串行化。
  private static final Object LOCK = new Object();

  static {
    System.loadLibrary("starburst_vad");
  }

  /**
   * Zero marks a closed detector, and this field is read and written only while LOCK is held.
   */
  private long handle;

  /** 按配置创建 VAD。 */
  public StarburstVad(Config config) {
    if (config == null) {
      throw new IllegalArgumentException("config == null");
    }
    synchronized (LOCK) {
      handle = nativeCreate(config.values());
    }
  }

  private void ensureOpen() {
    if (handle == 0L) {
      throw new IllegalStateException("VAD 已关闭");
    }
  }

  /** 释放 native 资源。 */
  @Override
  public void close() {
    synchronized (LOCK) {
      // The zero check makes a second close do nothing.
      if (handle != 0L) {
        nativeClose(handle);
        handle = 0L;
      }
    }
  }

  /**
   * 喂入一帧 PCM16。
   *
   * @param frame 长度必须为 {@link #FRAME_SAMPLES}
   */
  public Result process(short[] frame) {
    if (frame == null || frame.length != FRAME_SAMPLES) {
      throw new IllegalArgumentException("每帧必须为 " + FRAME_SAMPLES + " 个 PCM16 采样点");
    }
    synchronized (LOCK) {
      // Checked inside the lock so a concurrent close cannot free the handle between this check
      // and the native call.
      ensureOpen();
      return new Result(nativeProcess(handle, frame));
    }
  }

  /** 重置 VAD 状态。 */
  public void reset() {
    synchronized (LOCK) {
      ensureOpen();
      nativeReset(handle);
    }
  }

  private static native long nativeCreate(int[] params);

  private static native void nativeClose(long handle);

  private static native int nativeProcess(long handle, short[] frame);

  private static native void nativeReset(long handle);
}
