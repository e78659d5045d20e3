// Stand-in for the firmware-update library com.jieli.jl_bt_ota: the answer of one action.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IActionCallback<T> {
  void onSuccess(T result);

  void onError(BaseError error);
}
