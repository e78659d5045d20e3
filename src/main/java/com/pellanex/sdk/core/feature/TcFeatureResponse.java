/*
 * Whole package payload that Gson builds from the feature endpoint's response or from the stored
 * JSON. TcFeatureManager reads only featureList, and a missing list makes every check allow.
 */
package com.pellanex.sdk.core.feature;

import java.util.List;

/**
 * 套餐Feature能力返回结构（整包）
 */
public class TcFeatureResponse {
    private List<TcFeatureConfig> featureList;
    private String tcID;   // 套餐ID
    private String tcName; // 套餐名称

    public List<TcFeatureConfig> getFeatureList() {
        return featureList;
    }

    public String getTcID() {
        return tcID;
    }

    public String getTcName() {
        return tcName;
    }
}
