// Stand-in for the firmware-update library com.jieli.jl_bt_ota (not served by any registry): its version.
package com.jieli.jl_bt_ota.constant;

public final class JL_Constant {
  private JL_Constant() {}

  public static String getLibVersionName() {
    return "1.0.0-standin";
  }

  public static int getLibVersionCode() {
    return 10000;
  }
}
