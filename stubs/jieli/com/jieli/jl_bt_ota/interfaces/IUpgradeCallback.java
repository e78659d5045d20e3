// Stand-in for the firmware-update library com.jieli.jl_bt_ota: the course of one update.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IUpgradeCallback {
  void onStartOTA();

  void onNeedReconnect(String address, boolean isNewReconnectWay);

  void onProgress(int type, float progress);

  void onStopOTA();

  void onCancelOTA();

  void onError(BaseError error);
}
