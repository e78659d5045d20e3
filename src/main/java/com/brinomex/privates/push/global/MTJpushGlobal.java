package com.brinomex.privates.push.global;

import android.content.Context;
import android.text.TextUtils;

import com.brinomex.privates.common.utils.DeviceUtil;
import com.brinomex.privates.common.CommonSettings;

public class MTJpushGlobal {

    /**
     * A language set through CommonSettings wins over the device language.
     */
    public static String getUserLanguage(Context context) {
        // prefer the language set by the user, fall back to the device language
        String lan = CommonSettings.getUserLanguage(context);
        // Treats both null and "" as unset, so an empty stored value falls back to DeviceUtil.
        if (!TextUtils.isEmpty(lan)) {
            return lan;
        } else {
            return DeviceUtil.getLanguage(context);
        }
    }
}
