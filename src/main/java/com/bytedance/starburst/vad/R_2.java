package com.bytedance.starburst.vad;

/**
 * 星辰 VAD 的资源常量类，本模块无任何资源。
 */
public final class R_2 {
  /**
   * Private constructor so this constant holder is never instantiated.
   */
  private R_2() {}
}
