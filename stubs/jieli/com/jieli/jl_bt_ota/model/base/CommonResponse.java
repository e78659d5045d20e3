// Stand-in for the firmware-update library com.jieli.jl_bt_ota: the base of a device's answer.
package com.jieli.jl_bt_ota.model.base;

public class CommonResponse {}
