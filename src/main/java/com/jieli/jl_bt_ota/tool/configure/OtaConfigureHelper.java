package com.jieli.jl_bt_ota.tool.configure;

import android.content.Context;
import android.content.SharedPreferences;

import com.jieli.jl_bt_ota.util.CHexConver;

/**
 * OTA配置帮助类
 */
public class OtaConfigureHelper {
    private static final String configFileName = "ota_cfg.sp";
    private static final String addressKey = "address";

    private final SharedPreferences preferences;

    public OtaConfigureHelper(Context context) {
        preferences = context.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
    }

    /**
     * 构建地址key
     * @param pid 产品ID
     * @param vid 供应商ID
     * @param platform 操作模式
     * @param mode 连接方式
     * @return key
     */
    private String buildAddressKey(int pid, int vid, int platform, int mode) {
        // The key joins every argument with "_", e.g. pid 5, vid 2, platform 1, mode 0 gives
        // "address_5_2_1_0", so each combination keeps its own stored address.
        return addressKey + "_" + pid + "_" + vid + "_" + platform + "_" + mode;
    }

    /**
     * 获取地址
     * @param pid 产品ID
     * @param vid 供应商ID
     * @param platform 操作模式
     * @param mode 连接方式
     * @return 地址
     */
    public String getAddress(int pid, int vid, int platform, int mode) {
        // Returns an empty string, not null, when nothing was saved for this combination.
        return preferences.getString(buildAddressKey(pid, vid, platform, mode), "");
    }

    /**
     * 移除地址
     * @param pid 产品ID
     * @param vid 供应商ID
     */
    public void removeAddress(int pid, int vid) {
        // Only the combinations (0,0), (0,1) and (1,0) are removed; addresses saved under any
        // other platform or mode value stay stored.
        preferences.edit()
                .remove(buildAddressKey(pid, vid, 0, 0))
                .remove(buildAddressKey(pid, vid, 0, 1))
                .remove(buildAddressKey(pid, vid, 1, 0))
                .apply();
    }

    /**
     * 保存地址
     *
     * @param pid      产品ID
     * @param vid      供应商ID
     * @param platform 操作模式
     * @param mode     连接方式
     * @param address  地址
     */
    public void saveAddress(int pid, int vid, int platform, int mode, String address) {
        // Addresses that fail the Bluetooth address check are dropped without notice, so the
        // earlier value for this key is kept.
        if (!CHexConver.checkBluetoothAddress(address)) return;
        preferences.edit()
                .putString(buildAddressKey(pid, vid, platform, mode), address)
                .apply();
    }
}
