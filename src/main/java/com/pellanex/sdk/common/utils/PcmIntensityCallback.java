package com.pellanex.sdk.common.utils;

public interface PcmIntensityCallback {
    /** intensity[channel][segment], each between 0 and 1. */
    void onPcmIntensity(int index, float[][] intensity);

    void onError(String error);
}
