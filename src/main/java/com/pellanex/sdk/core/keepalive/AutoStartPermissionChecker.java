/*
 * Estimates whether the app may auto-start by picking a vendor probe from the lowercased device
 * manufacturer. Two vendors read a per-package secure setting that must equal 1, while the others
 * only test whether a vendor settings activity resolves, which shows the screen exists rather than
 * that permission is granted. Unknown manufacturers and any probe exception yield true.
 */
package com.pellanex.sdk.core.keepalive;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

public class AutoStartPermissionChecker {

    public static boolean isAutoStartEnabled(Context context) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        try {
            // The manufacturer is matched with contains rather than equals, and the checks run in
            // order, so the first matching vendor wins.
            if (manufacturer.contains("xiaomi")) return checkXiaomi(context);
            else if (manufacturer.contains("huawei")) return checkHuawei(context);
            else if (manufacturer.contains("oppo")) return checkOppo(context);
            else if (manufacturer.contains("vivo")) return checkVivo(context);
            else if (manufacturer.contains("samsung")) return checkSamsung(context);
            else if (manufacturer.contains("meizu")) return checkMeizu(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true; // 其他厂商或检测异常时默认返回 true
    }

    private static boolean checkXiaomi(Context context) {
        // A missing setting reads as the default 0 and counts as disabled; the key is the prefix
        // plus the package name.
        return Settings.Secure.getInt(context.getContentResolver(), "auto_start_" + context.getPackageName(), 0) == 1;
    }

    private static boolean checkHuawei(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        return isActivityExists(context, intent);
    }

    private static boolean checkOppo(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "op_auto_start_" + context.getPackageName(), 0) == 1;
    }

    private static boolean checkVivo(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.vivo.abe",
                "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
        return isActivityExists(context, intent);
    }

    private static boolean checkSamsung(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.sm",
                "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
        return isActivityExists(context, intent);
    }

    private static boolean checkMeizu(Context context) {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras play no part in activity resolution, so the result depends only on the action and
        // category.
        intent.putExtra("packageName", context.getPackageName());
        return isActivityExists(context, intent);
    }

    private static boolean isActivityExists(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT; null means
        // nothing matched.
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null;
    }
}
