/*
 * Keeps one shared SDK manager that wires the Android context and global SDK settings. init must
 * run first. It increments the release generation, clears stored auth when the appId changes,
 * configures logging and domains, and syncs time. It then installs the shared OkHttp client,
 * initialises the store, WS feed, agent and data managers in a fixed order, and finally tries to
 * apply the VAD settings. The setters write static flags on StarburstConfigImpl, so every holder
 * of that class sees them. applyVadConfig passes the current VadConfig to the audio recorder.
 */
package app.link;

import android.content.Context;
import android.util.Log;

import app.holder.ContextHolder;

import com.bytedance.starburst.vad.StarburstVad;
import com.google.gson.Gson;
import com.pellanex.sdk.api.VadConfig;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.log.LoggerInterceptor;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.AsrBtDataManager;
import com.pellanex.sdk.core.asr.HttpRequestManager;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.feature.TcFeatureManager;
import com.pellanex.sdk.core.feed.a2dp.SecondA2dpManager;
import com.pellanex.sdk.core.feed.bt.AsrToAigcBtDataManager;
import com.pellanex.sdk.core.feed.ws.AsrWsRequestFeed;
import com.pellanex.sdk.core.image.BaseImageConverter;
import com.pellanex.sdk.core.image.DefaultImageConverter;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.opus.BaseOpusEncoder;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.core.recorder.StarburstAudioRecorder;
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager;
import com.pellanex.sdk.utils.SharedPrefsStore;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * SDK 管理器（单例）
 * <p>
 * 负责 SDK 的初始化和配置管理
 */
public final class SdkManager {

    /**
     * Created lazily by getInstance with double-checked locking on the class.
     */
    public static SdkManager instance;
    public final StarburstConfigImpl configHolder = new StarburstConfigImpl();
    /**
     * Null until init, so applyVadConfig does nothing and getContext logs an error and returns
     * null.
     */
    public Context context;

    /**
     * Volatile so a config set on one thread is visible to the next applyVadConfig; null means
     * defaults.
     */
    public volatile VadConfig vadConfig;
    /**
     * True only when the VAD block at the end of init finished without any Throwable.
     */
    public volatile boolean initialized;

    public DefaultImageConverter imageConverter;
    public BaseOpusEncoder opusEncoder;
    public SecondA2dpManager a2dpManager;

    /**
     * The outer check skips the lock once the instance exists, and the inner check stops two
     * racing threads from both constructing one.
     */
    public static SdkManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * The raw map is cast unchecked to String keys and values and assigned directly as the default
     * headers; Gson only renders it for the log.
     */
    public static void setDebugConfig(HashMap headers) {
        LogUtils.debug("StarBurstSdk", "startDebugWithConfig ==> " + new Gson().toJson(headers));
        StarburstConfigImpl.defaultHeaders = (HashMap<String, String>) headers;
    }

    public final void applyVadConfig() {
        if (context == null) return;
        // With no config set, the no-argument VadConfig supplies all seven thresholds passed
        // below.
        VadConfig config = vadConfig != null ? new VadConfig(vadConfig) : new VadConfig();

        BaseAudioRecorder recorder = getRecorder();
        if (recorder != null) {
            recorder.setVadDetectionConfig(
                    config.silenceThreshold,
                    config.energyThreshold,
                    config.minSpeechMs,
                    config.silenceDetectMs,
                    config.resetSilenceMs,
                    config.endSilenceMs,
                    config.longSpeechEndSilenceMs
            );
        }
    }

    /**
     * Returns StarburstAudioRecorder.getInstance(context) whether the feature_custom_audio check
     * allows it, denies it or throws.
     */
    public final BaseAudioRecorder getRecorder() {
        try {
            if (!TcFeatureManager.getInstance().checkFeature("feature_custom_audio").isAllowed()) {
                return StarburstAudioRecorder.getInstance(context);
            }
        } catch (Throwable ignored) {
        }
        return StarburstAudioRecorder.getInstance(context);
    }

    /**
     * Writes this manager's current context into the shared ClientApiImpl.INSTANCE on every call,
     * so a call before init stores null.
     */
    public final ClientApiImpl getConfigStore() {
        Context ctx = this.context;
        ClientApiImpl store = ClientApiImpl.INSTANCE;
        store.context = ctx;
        return store;
    }

    public final boolean isTextSyncEnabled() {
        // The flag is static, so the value belongs to the StarburstConfigImpl class, not to
        // configHolder.
        this.configHolder.getClass();
        return StarburstConfigImpl.textSyncEnabled;
    }

    /**
     * Falls back to a DefaultImageConverter on first use when none was set, and that fallback then
     * stays cached.
     */
    public final BaseImageConverter getImageConverter() {
        LogUtils.debug("StarBurstSdk", "getImageConverter ==> " + this.imageConverter);
        if (this.imageConverter == null) {
            LogUtils.debug("StarBurstSdk", "getImageConverter ==> default, Please setImageConverter first");
            this.imageConverter = new DefaultImageConverter();
        }

        return this.imageConverter;
    }

    public final Context getContext() {
        if (context == null) {
            Log.e("StarBurstSdk", "SDK not initialized, call init() first.");
        }
        return context;
    }

    public final void init(Context context2, String appId, boolean testMode) {
        // Every init call, including repeats, gets a new generation number before anything else
        // runs.
        int releaseGenerationValue = ClientApiImpl.releaseGeneration.incrementAndGet();
        StringBuilder releaseGenerationLog = new StringBuilder("SDK init generation=");
        releaseGenerationLog.append(releaseGenerationValue);
        LogUtils.debug(ClientApiImpl.TAG, releaseGenerationLog.toString());
        this.context = context2;
        ContextHolder.init(context2);

        // 验证 appId 是否变化，如果变化则清除旧的鉴权数据
        String currentAppId = AuthApiImpl.appId;
        // Stored auth is cleared only when a previous appId exists and differs. For example, "a"
        // then "b" clears it, while a first init (previous null) or a repeat with the same id
        // keeps it.
        if (currentAppId != null && !currentAppId.equals(appId)) {
            AuthInfoManager.clearAuthInfo(context2);
        }
        // Assigned after the comparison, so the check above sees the previous id.
        AuthApiImpl.appId = appId;

        // 2. 配置 LogUtils 测试模式
        LogUtils.configure(testMode, testMode);

        // 3. NetworkConstants 测试域名控制
        NetworkConstants.setCustomDomainEnabled(testMode);

        // 3. 初始化 OkHttp 客户端
        LogUtils.debug("StarBurstSdk", "init " + testMode + ", SDK Version: 6.3.3-2026101208");

        NtpTimeSync.syncTime();

        // Connect and read wait at most 10 s, writes 60 s; every request is logged by the
        // interceptor.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggerInterceptor("StarBurstSdk", true))
                .build();
        OkHttpUtils.initClient(okHttpClient);

        // 4. set store context
        SharedPrefsStore.getInstance().context = context2;

        // 5. WS
        AsrWsRequestFeed.getInstance().init(context2);

        // 6. AiAgentSdk
        AiAgentSdk.getInstance().init(context2, testMode, testMode);

        // 7. AsrBtDataManager
        AsrBtDataManager.getInstance().init();

        // 8. AsrToAigcBtDataManager
        AsrToAigcBtDataManager.getInstance().init();

        // 9. HttpRequestManager
        HttpRequestManager.getInstance().init(context2);

        // 10. VoiceChatBtDataManager (BT VoiceChat)
        VoiceChatBtDataManager.getInstance().init();

        // --- StarburstVad 独立于 init 流程 ---
        initialized = false;
        // Any Throwable here, including one from applyVadConfig, is logged and leaves initialized
        // false without failing init.
        try {
            int verify = StarburstVad.SAMPLE_RATE;
            applyVadConfig();
            initialized = true;
            LogUtils.infoForced("StarBurstSdk", "Starburst VAD library ready");
        } catch (Throwable e) {
            LogUtils.infoForced("StarBurstSdk", "Starburst VAD library unavailable: " + e.getMessage());
        }
    }

    /**
     * Static flag, shared by every StarburstConfigImpl.
     */
    public final void setEarbudsSwitchSyncEnabled(boolean earbudsSwitchSyncEnabled) {
        this.configHolder.getClass();
        StarburstConfigImpl.earbudsSwitchSyncEnabled = earbudsSwitchSyncEnabled;
    }

    public final void setEmotionSyncEnabled(boolean emotionSyncEnabled) {
        this.configHolder.getClass();
        StarburstConfigImpl.emotionSyncEnabled = emotionSyncEnabled;
    }

    /**
     * Sets the config flag and BleMsgManager.FEATURE_IS_SYNC_TEXT together, so isTextSyncEnabled
     * and the BLE side report the same value.
     */
    public final void setEnableTextSync(boolean enableTextSync) {
        LogUtils.debug("StarBurstSdk", "setEnableTextSync ==> " + enableTextSync);
        this.configHolder.getClass();
        StarburstConfigImpl.textSyncEnabled = enableTextSync;
        BleMsgManager.getInstance();
        BleMsgManager.FEATURE_IS_SYNC_TEXT = enableTextSync;
    }
}
