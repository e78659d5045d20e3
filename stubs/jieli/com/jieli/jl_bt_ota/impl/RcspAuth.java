// Stand-in for the firmware-update library com.jieli.jl_bt_ota: the device sign-in's timeout setting.
package com.jieli.jl_bt_ota.impl;

public final class RcspAuth {
  private static volatile int authTimeoutMs = 5000;

  private RcspAuth() {}

  public static void setAuthTimeout(int timeoutMs) {
    authTimeoutMs = timeoutMs;
  }

  public static int getAuthTimeout() {
    return authTimeoutMs;
  }
}
