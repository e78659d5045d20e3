/*
 * Holds test-environment request headers per service, plus three sync flags, all as static state
 * shared by every instance. applyDebugHeaders asks getDebugHeaders for a service's headers and
 * adds each non-null pair to an OkHttp request builder. The lookup first maps link aliases to
 * service names. It then tries a per-service header map, then the default map, then a PPE
 * environment that updateCloudPpe rebuilds from a JSON object string. getDebugHeaders and
 * updateCloudPpe are both static synchronized, so a lookup does not interleave with a rebuild.
 */
package com.pellanex.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pellanex.sdk.api.IStarburstConfig;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

/** 测试环境配置存储。 */
public final class StarburstConfigImpl implements IStarburstConfig {

    private static final String TAG = "StarburstConfig";
    /**
     * Keyed by the service name after alias mapping; a non-empty entry takes precedence over
     * defaultHeaders.
     */
    public static final HashMap<String, HashMap<String, String>> serviceHeaders = new HashMap();
    /**
     * Applies to any service without a non-empty entry in serviceHeaders; a null or empty map
     * falls through to the PPE lookup.
     */
    public static HashMap<String, String> defaultHeaders;
    /**
     * Maps a group name from getPpeServiceName to an environment value; updateCloudPpe clears and
     * refills it.
     */
    public static final HashMap<String, String> ppeServices = new HashMap();

    public static boolean textSyncEnabled;
    public static boolean emotionSyncEnabled;
    public static boolean earbudsSwitchSyncEnabled;

    public static void applyDebugHeaders(Request.Builder builder, String link) {
        if (builder == null) {
            return;
        }
        HashMap<String, String> config = getDebugHeaders(link);
        if (config == null || config.isEmpty()) {
            return;
        }
        LogUtils.debug(TAG, "applyDebugHeaders link=" + link + ", config=" + new Gson().toJson(config));
        for (Map.Entry<String, String> entry : config.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                builder.addHeader(entry.getKey(), entry.getValue());
                LogUtils.debug(TAG, "addHeader link=" + link + ", " + entry.getKey() + "==>" + entry.getValue());
            }
        }
    }

    /**
     * Null text yields false; a null value with non-null text makes String.contains throw.
     */
    public static boolean containsText(String text, String value) {
        return text != null && text.contains(value);
    }

    public static synchronized HashMap<String, String> getDebugHeaders(String link) {
        String serviceName = link;
        // Aliases are resolved first, so "text_processing" becomes "llm_stream" and later falls
        // into the "tis.ai.device_audio" group.
        if ("tc_feature".equals(serviceName)) {
            serviceName = "feature";
        } else if ("text_processing".equals(serviceName)) {
            serviceName = "llm_stream";
        } else if ("file_processing".equals(serviceName)) {
            serviceName = "file";
        } else if ("text_to_image".equals(serviceName)) {
            serviceName = "aigc";
        }
        // The "no_ppe" link disables headers outright, even when a default map exists.
        if ("no_ppe".equals(serviceName)) {
            return null;
        }

        HashMap<String, String> config = serviceHeaders.get(serviceName);
        if (config != null && !config.isEmpty()) {
            // Copies are returned, so callers cannot change the stored maps through the result.
            return new HashMap(config);
        }
        if (defaultHeaders != null && !defaultHeaders.isEmpty()) {
            return new HashMap(defaultHeaders);
        }

        String ppeServiceName = getPpeServiceName(serviceName);
        String ppeEnv = ppeServices.get(ppeServiceName);
        // For example, "tc_feature" maps to "feature" and then to "tis.device.data_inf"; if that
        // group has an environment, the result is x-use-ppe=1 plus x-tt-env set to that
        // environment. Unknown services get a null group name, which updateCloudPpe never stores
        // as a key.
        if (ppeEnv != null && ppeEnv.length() > 0) {
            HashMap<String, String> ppeHeaders = new HashMap();
            ppeHeaders.put("x-use-ppe", "1");
            ppeHeaders.put("x-tt-env", ppeEnv);
            return ppeHeaders;
        }
        return null;
    }

    public static String getPpeServiceName(String serviceName) {
        if ("feature".equals(serviceName) || "feed".equals(serviceName)) {
            return "tis.device.data_inf";
        }
        if ("asr".equals(serviceName) || "voice_chat".equals(serviceName) || "voice_clone".equals(serviceName) || "llm_stream".equals(serviceName) || "file".equals(serviceName) || "podcast".equals(serviceName)) {
            return "tis.ai.device_audio";
        }
        if ("text_to_speech".equals(serviceName) || "aigc".equals(serviceName) || "gui_control".equals(serviceName)) {
            return "starburst.ai.inf";
        }
        return null;
    }

    public static synchronized void updateCloudPpe(String tokenResponseField) {
        // Clearing first means an empty, blank or unparsable field leaves no PPE entries.
        ppeServices.clear();
        if (tokenResponseField == null || tokenResponseField.trim().length() == 0) {
            LogUtils.debug(TAG, "cloud PPE cleared: empty token response field");
            return;
        }
        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            // The field is parsed as a JSON object of group name to environment; for example,
            // {"tis.ai.device_audio":" e1 "} stores e1.
            Map<String, String> raw = new Gson().fromJson(tokenResponseField, type);
            if (raw != null) {
                for (Map.Entry<String, String> entry : raw.entrySet()) {
                    String serviceName = entry.getKey() == null ? null : entry.getKey().trim();
                    // Keys or values that are blank after trimming become null, and the pair is
                    // skipped.
                    if (serviceName != null && serviceName.length() == 0) {
                        serviceName = null;
                    }
                    String ppeEnv = entry.getValue() == null ? null : entry.getValue().trim();
                    if (ppeEnv != null && ppeEnv.length() == 0) {
                        ppeEnv = null;
                    }
                    if (serviceName != null && ppeEnv != null) {
                        ppeServices.put(serviceName, ppeEnv);
                    }
                }
            }
            LogUtils.debug(TAG, "cloud PPE updated, serviceCount=" + ppeServices.size());
        } catch (Throwable throwable) {
            LogUtils.error(TAG, "parse cloud PPE failed", throwable);
        }
    }

    /**
     * The flags are static, so all instances share the same three values.
     */
    @Override public final void setEnableTextSync(boolean enable) {
        textSyncEnabled = enable;
    }

    @Override public final void setEnableEmotionSync(boolean enable) {
        emotionSyncEnabled = enable;
    }

    @Override public final void setEnableEarbudsSwitchSync(boolean enable) {
        earbudsSwitchSyncEnabled = enable;
    }

    @Override public final boolean getEnableTextSync() {
        return textSyncEnabled;
    }

    @Override public final boolean getEnableEmotionSync() {
        return emotionSyncEnabled;
    }

    @Override public final boolean getEnableEarbudsSwitchSync() {
        return earbudsSwitchSyncEnabled;
    }

}
