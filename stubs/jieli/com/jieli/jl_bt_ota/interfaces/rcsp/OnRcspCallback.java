// Stand-in for the firmware-update library com.jieli.jl_bt_ota: the device link's state.
package com.jieli.jl_bt_ota.interfaces.rcsp;

import android.bluetooth.BluetoothDevice;
import com.jieli.jl_bt_ota.model.base.BaseError;

public interface OnRcspCallback {
  default void onConnectStateChange(BluetoothDevice device, int status) {}

  default void onRcspInit(BluetoothDevice device, boolean isInit) {}

  default void onRcspError(BluetoothDevice device, BaseError error) {}

  default void onMandatoryUpgrade(BluetoothDevice device) {}
}
