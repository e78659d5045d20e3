/*
 * Fetches the remote feature config over HTTP, parses it and stores it through MTRemoteConfig.
 * start builds a JSON request holding the app key, the local version and the current time, gzips
 * it, and encrypts it with SM4 or AES depending on the global encrypt type. It then signs the
 * result into a Basic Authorization header and posts it to each base URL in turn until one
 * response parses. parseConfig turns response text into an immutable RemoteFeatureConfig, and
 * saveConfig writes each field and clears the TCP timing cache when the init time monitor is off.
 * getLocalConfig reparses the stored response text, while the three boolean readers read the
 * stored flags directly.
 */
package com.brinomex.privates.common.config;

import helper.KeyBuilder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.brinomex.privates.common.cache.MTRemoteConfig;
import com.brinomex.privates.common.constants.MTCommonConstants;
import com.brinomex.privates.common.global.MTGlobal;
import com.brinomex.privates.common.https.HttpUtils;
import com.brinomex.privates.common.log.MTCommonLog;
import com.brinomex.privates.common.monitor.tcp.TCPTimeManager;
import com.brinomex.privates.common.utils.AESUtil;
import com.brinomex.privates.common.utils.GZipUtil;
import com.brinomex.privates.common.utils.SM4Util;
import com.brinomex.privates.common.utils.StringUtil;
import com.brinomex.privates.common.utils.SystemUtil;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MTRemoteConfigHelper {

    private static final String TAG = "MTRemoteConfigHelper";
    private static final String PATH = "/report/config";

    /**
     * Immutable snapshot of one parsed response; responseString keeps the raw text so it can be
     * saved and parsed again later, and toString leaves it out of log output.
     */
    public static class RemoteFeatureConfig {
        private boolean sentryCrashLogEnable;
        private boolean crashCountEnable;
        private boolean initTimeMonitorEnable;
        private int version;
        private String responseString;
        private long lastUpdateTime;

        public RemoteFeatureConfig(boolean sentryCrashLogEnable, boolean crashCountEnable,
                                   boolean initTimeMonitorEnable, int version,
                                   String responseString, long lastUpdateTime) {
            this.sentryCrashLogEnable = sentryCrashLogEnable;
            this.crashCountEnable = crashCountEnable;
            this.initTimeMonitorEnable = initTimeMonitorEnable;
            this.version = version;
            this.responseString = responseString;
            this.lastUpdateTime = lastUpdateTime;
        }

        public boolean isSentryCrashLogEnable() {
            return sentryCrashLogEnable;
        }

        public boolean isCrashCountEnable() {
            return crashCountEnable;
        }

        public boolean isInitTimeMonitorEnable() {
            return initTimeMonitorEnable;
        }

        public int getVersion() {
            return version;
        }

        public String getResponseString() {
            return responseString;
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }

        @Override
        public String toString() {
            return "RemoteFeatureConfig{" +
                    "sentryCrashLogEnable=" + sentryCrashLogEnable +
                    ", crashCountEnable=" + crashCountEnable +
                    ", initTimeMonitorEnable=" + initTimeMonitorEnable +
                    ", version=" + version +
                    ", lastUpdateTime=" + lastUpdateTime +
                    '}';
        }
    }

    /**
     * Returns null on empty text or on any parse failure. Each flag is on only when its object has
     * "enable" equal to 1, so a missing object, a missing key or a value such as 2 all give false.
     * lastUpdateTime is passed in rather than read, so a fresh fetch stamps the current time and
     * getLocalConfig keeps the stored one.
     */
    private static RemoteFeatureConfig parseConfig(String responseString, long lastUpdateTime) {
        if (TextUtils.isEmpty(responseString)) {
            MTCommonLog.w(TAG, "parseConfig failed: responseJson is empty");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            JSONObject sentryObj = jsonObject.optJSONObject("sentry_crash_log");
            boolean sentryEnable = false;
            if (sentryObj != null) {
                sentryEnable = sentryObj.optInt("enable", 0) == 1;
            }

            JSONObject crashCountObj = jsonObject.optJSONObject("crash_count");
            boolean crashCountEnable = false;
            if (crashCountObj != null) {
                crashCountEnable = crashCountObj.optInt("enable", 0) == 1;
            }

            JSONObject tcpObj = jsonObject.optJSONObject("init_time_monitor");
            boolean initTimeMonitorEnable = false;
            if (tcpObj != null) {
                initTimeMonitorEnable = tcpObj.optInt("enable", 0) == 1;
            }

            int version = jsonObject.optInt("", 0);
            RemoteFeatureConfig config =
                    new RemoteFeatureConfig(
                            sentryEnable,
                            crashCountEnable,
                            initTimeMonitorEnable,
                            version,
                            responseString,
                            lastUpdateTime);
            MTCommonLog.d(TAG, "parsed remote config: " + config);
            return config;
        } catch (Throwable e) {
            KeyBuilder.logThrowable(e, new StringBuilder("parseConfig failed: "), TAG);
        }
        return null;
    }

    /**
     * Writes the fields with one commit each, so a failure partway leaves the earlier fields
     * saved; the exception is logged, not thrown.
     */
    private static void saveConfig(Context context, RemoteFeatureConfig config) {
        if (context == null || config == null) {
            MTCommonLog.w(TAG, "saveConfig failed: context or config is null");
            return;
        }
        try {
            MTRemoteConfig.setSentryCrashLogEnable(context, config.isSentryCrashLogEnable());
            MTRemoteConfig.setCrashCountEnable(context, config.isCrashCountEnable());
            MTRemoteConfig.setInitTimeMonitorEnable(context, config.isInitTimeMonitorEnable());
            MTRemoteConfig.setVersion(context, Integer.toString(config.getVersion()));
            MTRemoteConfig.setLastUpdateTime(context, config.getLastUpdateTime());
            MTRemoteConfig.setResponseString(context, config.getResponseString());

            MTCommonLog.d(TAG, "saved remote config: " + config);

            // When the monitor is off, TCP timing data already cached is cleared as well.
            if (!config.isInitTimeMonitorEnable()) {
                MTCommonLog.d(TAG, "initTimeMonitor disabled, clearing tcp timing cache");
                TCPTimeManager.clearCache(context);
            }
        } catch (Throwable e) {
            KeyBuilder.logThrowable(e, new StringBuilder("saveConfig failed: "), TAG);
        }
    }

    /**
     * Returns early without touching stored config on a null context, no URLs, no network, or uid
     * 0. Any exception, including one from encryption or the HTTP call, is caught and logged, so
     * callers get no error signal.
     */
    public static void start(Context context, List<String> urlList, long uid, String appSecret) {
        if (context == null) {
            MTCommonLog.w(TAG, "start failed: context is null");
            return;
        }

        if (urlList == null || urlList.isEmpty()) {
            MTCommonLog.w(TAG, "start failed: urls is null or empty");
            return;
        }

        if (!SystemUtil.isNetworkConnecting(context)) {
            MTCommonLog.d(TAG, "can't get remote config, network is disconnected");
            return;
        }

        if (uid == 0) {
            MTCommonLog.d(TAG, "uid is 0, skip remote config request");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appkey", MTGlobal.getAppKey(context));

            String localVersion = MTRemoteConfig.getVersion(context);

            // The stored version is text; a non-numeric value is logged and sent as 0, and the
            // unset default "0" also gives 0.
            int version = 0;
            if (!TextUtils.isEmpty(localVersion)) {
                try {
                    version = Integer.parseInt(localVersion);
                } catch (NumberFormatException e) {
                    MTCommonLog.w(TAG, "failed to parse local version: " + localVersion);
                }
            }

            jsonObject.put("", version);
            jsonObject.put("platform", "");
            // itime is the request time in epoch milliseconds.
            jsonObject.put("itime", System.currentTimeMillis());
            jsonObject.put("", "5.4.2");

            MTCommonLog.d(TAG, "start jsonObject:" + jsonObject);

            byte[] bytes = jsonObject.toString().getBytes(MTCommonConstants.UTF_8);
            // The JSON is compressed before encryption, and the encrypted bytes are what gets
            // signed and sent.
            byte[] zipData = GZipUtil.zip(bytes);

            // A fresh seed on each call gives a new key per request; the same aesKey string also
            // travels in the Authorization header.
            String key = AESUtil.generateSeed();
            String aesKey = AESUtil.getMd5AesKey(key);
            String iv = AESUtil.getIv(new String("".getBytes(), Charset.forName("UTF-8")), 'b');

            // The encrypt type is read once, so the payload cipher and the Encrypt-Type header are
            // chosen from the same value.
            int encryptType = MTGlobal.getEncryptType();
            // The payload is encrypted with the type that the Encrypt-Type header names.
            byte[] aesData = encryptType == 2 ? SM4Util.encryptBytes(zipData, aesKey, iv) : AESUtil.encryptBytes(zipData, aesKey, iv);

            String dataSHA1 = StringUtil.getBytesSHA1(aesData);
            String pwd = StringUtil.getMD5Utf8(appSecret);

            // Authorization is "uid:signature:aesKey", the signature hashing uid, secret hash and payload hash
            String finalPwd = StringUtil.getBytesSHA1(uid + pwd + dataSHA1);
            String sign = uid + ":" + finalPwd + ":" + aesKey;
            // Base64 uses URL-safe characters with no line breaks, so the header stays on one
            // line; for uid 42 the whole "42:signature:aesKey" string is encoded after "Basic ".
            String text = "Basic " + Base64.encodeToString(sign.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

            // The same headers and body are reused for every URL tried.
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", text);
            headers.put("Charset", MTCommonConstants.UTF_8);
            headers.put("Accept", "application/json");
            headers.put("Accept-Encoding", "gzip");
            headers.put("content-type", "application/octet-stream");
            headers.put("Content-Length", String.valueOf(aesData.length));
            headers.put("X-App-Key", MTGlobal.getAppKey(context));
            headers.put("Encrypt-Type", encryptType == 2 ? "" : "");

            // URLs are tried in list order; the method returns after the first 200 response that
            // yields a parsed config, and any other outcome moves on to the next URL.
            for (String baseUrl : urlList) {
                String url = baseUrl + PATH;
                MTCommonLog.d(TAG, "requesting remote config from: " + url);

                Pair<Integer, byte[]> responsePair =
                        HttpUtils.postPair(
                                context, url,
                                headers, aesData, true);
                // first is read as the status code and second as the body bytes.
                int resCode = responsePair.first;
                byte[] responseBody = responsePair.second;

                // A 200 response with a null body counts as a failure and moves on to the next
                // URL.
                if (resCode == HttpURLConnection.HTTP_OK && responseBody != null) {
                    MTCommonLog.d(TAG, "remote config request success from: " + url);
                    // The body is treated as gzip data and decoded as UTF-8, with no decryption
                    // step.
                    byte[] data = GZipUtil.unzip(responseBody);
                    String responseString = new String(data, MTCommonConstants.UTF_8);
                    MTCommonLog.d(TAG, "remote config response: " + responseString);

                    if (!TextUtils.isEmpty(responseString)) {
                        RemoteFeatureConfig config =
                                parseConfig(responseString, System.currentTimeMillis());
                        if (config != null) {
                            saveConfig(context, config);
                            MTCommonLog.d(TAG, "remote config saved: " + config);
                            return;
                        } else {
                            MTCommonLog.w(TAG, "failed to parse remote config");
                        }
                    } else {
                        MTCommonLog.w(TAG, "response string is empty");
                    }
                } else {
                    MTCommonLog.w(TAG, "remote config request failed, code: " + resCode + ", url: " + url);
                }
            }

            // Reached only when no URL produced a saved config; the stored values are left as they
            // were.
            MTCommonLog.w(TAG, "all remote config requests failed");
        } catch (Throwable e) {
            KeyBuilder.logThrowable(e, new StringBuilder("start failed: "), TAG);
        }
    }

    /**
     * Rebuilds the config from the saved raw response rather than from the separately stored
     * flags, so it returns null when no response text was saved, even if flags were written. The
     * saved update time is kept.
     */
    public static RemoteFeatureConfig getLocalConfig(Context context) {
        if (context == null) {
            return null;
        }
        try {
            String responseString = MTRemoteConfig.getResponseString(context);
            if (TextUtils.isEmpty(responseString)) {
                MTCommonLog.d(TAG, "getLocalConfig: no saved config found");
                return null;
            }
            long lastUpdateTime = MTRemoteConfig.getLastUpdateTime(context);
            RemoteFeatureConfig config = parseConfig(responseString, lastUpdateTime);
            MTCommonLog.d(TAG, "getLocalConfig: " + config);
            return config;
        } catch (Throwable e) {
            KeyBuilder.logThrowable(e, new StringBuilder("getLocalConfig failed: "), TAG);
        }
        return null;
    }

    /**
     * Unlike getLocalConfig, these readers return the stored flags or their defaults without
     * parsing the saved response.
     */
    public static boolean isSentryCrashLogEnabled(Context context) {
        return MTRemoteConfig.isSentryCrashLogEnable(context);
    }

    public static boolean isCrashCountEnabled(Context context) {
        return MTRemoteConfig.isCrashCountEnable(context);
    }

    public static MTRemoteConfig.InitTimeMonitorState isInitTimeMonitorEnabled(Context context) {
        return MTRemoteConfig.isInitTimeMonitorEnable(context);
    }
}
