/*
 * Lazily created shared instance that reads and writes string values in the private "hs_sdk_share"
 * preferences file through its context field. Both accessors log the context and do nothing when
 * it is null.
 */
package com.pellanex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** SharedPreferences 读写封装。 */
public final class SharedPrefsStore {

    public static SharedPrefsStore instance;
    public String prefsName;
    public Context context;
    /** The SDK's own directory, resolved on first use. */
    public String privateDir;

    public static SharedPrefsStore getInstance() {
        if (instance == null) {
            instance = new SharedPrefsStore();
        }
        return instance;
    }

    public final String getString2(String key) {
        LogUtils.info("SpUtils", "mContext--" + this.context);
        if(null == this.context){
            return "";
        }
        SharedPreferences sharedPreferences= this.context.getSharedPreferences("hs_sdk_share", Context.MODE_PRIVATE);
        // A missing key and a null context both yield an empty string.
        return sharedPreferences.getString(key,"");
    }

    public final void putString(String key,String value) {
        LogUtils.info("SpUtils", "mContext--" + this.context);
        if(null == this.context){
            return;
        }
        SharedPreferences.Editor editor = this.context.getSharedPreferences("hs_sdk_share", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply() updates memory at once and writes to disk asynchronously, so this call does not
        // block on file I/O.
        editor.apply();
    }
}
