/*
 * One feature entry from the package payload, filled by Gson from the JSON fields description,
 * featureID, enable and languageList, with getters only. A payload that omits enable leaves the
 * default false, which TcFeatureManager treats as a denial.
 */
package com.pellanex.sdk.core.feature;

import java.util.List;

/**
 * 单个功能项配置
 */
public class TcFeatureConfig {
    private String description;   // 描述
    private String featureID;     // 功能ID
    private boolean enable;       // 是否可用
    /**
     * 可选：支持的语言列表。若为空表示未限制。
     */
    private List<String> languageList;

    public String getDescription() {
        return description;
    }

    public String getFeatureID() {
        return featureID;
    }

    public boolean isEnable() {
        return enable;
    }

    public List<String> getLanguageList() {
        return languageList;
    }
}
