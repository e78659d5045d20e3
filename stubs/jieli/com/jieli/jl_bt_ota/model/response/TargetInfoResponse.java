// Stand-in for the firmware-update library com.jieli.jl_bt_ota: the device information that the
// update starts from, as the device answers the information query (see BluetoothOTAManager).
package com.jieli.jl_bt_ota.model.response;

import com.jieli.jl_bt_ota.model.base.CommonResponse;

public class TargetInfoResponse extends CommonResponse {
  private final boolean mandatoryUpgrade;
  private final int versionCode;
  private final String versionName;
  private final int sendMtu;
  private final int receiveMtu;

  public TargetInfoResponse(boolean mandatoryUpgrade, int versionCode, String versionName, int sendMtu,
      int receiveMtu) {
    this.mandatoryUpgrade = mandatoryUpgrade;
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.sendMtu = sendMtu;
    this.receiveMtu = receiveMtu;
  }

  public boolean isMandatoryUpgrade() {
    return mandatoryUpgrade;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public String getVersionName() {
    return versionName;
  }

  /**
   * Fixed here, unlike the library's class, which returns what the device answered.
   */
  public int getSdkType() {
    return 0;
  }

  public boolean isBleOnly() {
    return true;
  }

  public String getBleAddr() {
    return null;
  }

  public int getSendMtu() {
    return sendMtu;
  }

  public int getReceiveMtu() {
    return receiveMtu;
  }

  public boolean isSupportReuseSpaceOTA() {
    return false;
  }

  public boolean isSupportDoubleBackup() {
    return false;
  }
}
