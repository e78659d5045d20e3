package com.pellanex.sdk.api;

import com.pellanex.sdk.core.feature.TcFeatureConfig;
import com.pellanex.sdk.core.feature.TcFeatureResponse;

import java.util.List;

/**
 * Result of a feature-configuration query. Exactly one of onSuccess or onError is expected per
 * query.
 */
public interface ITcFeatureConfigCallback {

    /**
     * 查询成功回调
     *
     * @param status 状态
     * @param desc 状态描述
     * @param configList 储存配置列表
     * @param actionData 储存版本号等信息
     */
    void onSuccess(String status,String desc,List<TcFeatureConfig> configList,TcFeatureResponse actionData);

    /**
     * 查询失败回调
     *
     * @param code 错误码
     * @param desc 错误码描述
     */
    void onError(int code,String desc);
}
