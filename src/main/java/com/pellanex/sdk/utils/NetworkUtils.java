/*
 * Reports the network as usable only when there is an active network whose capabilities include
 * both codes 12 and 16. A missing connectivity service, active network or capabilities object each
 * gives false.
 */
package com.pellanex.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * 网络工具类
 */
public final class NetworkUtils {

    /**
     * 判断网络是否可用
     *
     * @param context 上下文
     * @return true表示网络可用,false表示网络不可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // Looks the service up by its string name; a null context throws here.
        Object connectivityManager = context.getSystemService("connectivity");
        if (connectivityManager == null) {
            return false;
        } else {
            Network network = ((ConnectivityManager) connectivityManager).getActiveNetwork();
            if (network == null) {
                return false;
            } else {
                NetworkCapabilities capabilities = ((ConnectivityManager) connectivityManager).getNetworkCapabilities(network);
                return capabilities == null ? false :
                        capabilities.hasCapability(12) && capabilities.hasCapability(16);
            }
        }
    }

}
