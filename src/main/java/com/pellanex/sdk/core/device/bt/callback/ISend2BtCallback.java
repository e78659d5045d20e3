package com.pellanex.sdk.core.device.bt.callback;

public interface ISend2BtCallback {
}
