// Stand-in for the firmware-update library com.jieli.jl_bt_ota: Bluetooth errors.
package com.jieli.jl_bt_ota.interfaces.bt;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IBluetoothCallback {
  void onError(BaseError error);
}
