/*
 * Resolves every server URL the SDK calls from one pair of base addresses: an HTTP base for
 * request endpoints and a WebSocket base for streaming sockets. A cached Endpoints set is built
 * for the domestic domain at class load and replaced by setServerDomain. When the custom-domain
 * flag is on and a non-empty custom domain is stored, each getter instead builds a fresh Endpoints
 * from that domain. Every public getter goes through currentEndpoints, so a change to either
 * setting applies to the next call.
 */
package com.pellanex.sdk.core.network;

import com.pellanex.sdk.api.ServerDomainType;
import com.pellanex.sdk.api.TtsStreamVersion;
import com.pellanex.sdk.core.asr.TextCombiner;

/**
 * 网络常量配置
 * 统一管理域名和 Base URL。
 */
public final class NetworkConstants {
    private static final boolean IS_TEST_ENVIRONMENT = false;
    private static final String DOMESTIC_DOMAIN = "ainf.tis.cn-beijing.volces.com";
    private static final String OVERSEAS_DOMAIN = "ainf.tis.ap-southeast-1.volces.com";

    /**
     * Has no effect unless CUSTOM_DOMAIN is also non-empty; volatile so a change made on one
     * thread is seen by the next getter call on another.
     */
    private static volatile boolean customDomainEnabled = false;

    /**
     * Public and writable directly, bypassing setCustomDomain; currentEndpoints re-trims it and
     * treats null as empty, so direct writes are still normalized when read.
     */
    public static volatile String CUSTOM_DOMAIN = "";
    /**
     * Starts as the domestic set so getters work before setServerDomain is called; volatile
     * because setServerDomain swaps the whole object while readers run unsynchronized.
     */
    private static volatile Endpoints endpoints = createEndpoints(ServerDomainType.DOMESTIC);

    private NetworkConstants() {
    }

    private static Endpoints createCustomEndpoints(String customDomain) {
        // Trailing slashes are removed first so the bases end cleanly before the service paths are
        // combined onto them.
        String normalizedDomain = trimTrailingSlash(customDomain.trim());
        String httpBaseUrl;
        String webSocketBaseUrl;

        // Prefixes are matched exactly as written, so the scheme must be lower case to be
        // recognized here.
        if (normalizedDomain.startsWith("https://")) {
            httpBaseUrl = normalizedDomain;
            webSocketBaseUrl = "wss://" + normalizedDomain.substring("https://".length());
        } else if (normalizedDomain.startsWith("http://")) {
            httpBaseUrl = normalizedDomain;
            webSocketBaseUrl = "ws://" + normalizedDomain.substring("http://".length());
        } else if (normalizedDomain.startsWith("wss://")) {
            httpBaseUrl = "https://" + normalizedDomain.substring("wss://".length());
            webSocketBaseUrl = normalizedDomain;
        } else if (normalizedDomain.startsWith("ws://")) {
            httpBaseUrl = "http://" + normalizedDomain.substring("ws://".length());
            webSocketBaseUrl = normalizedDomain;
        } else {
            httpBaseUrl = "https://" + normalizedDomain;
            webSocketBaseUrl = "wss://" + normalizedDomain;
        }

        return new Endpoints(httpBaseUrl, webSocketBaseUrl);
    }

    private static Endpoints createEndpoints(ServerDomainType domainType) {
        // Any value other than OVERSEAS selects the domestic domain; only secure schemes are used
        // for these defaults.
        String baseDomain = domainType == ServerDomainType.OVERSEAS ? OVERSEAS_DOMAIN : DOMESTIC_DOMAIN;
        String httpBaseUrl = "https://" + baseDomain;
        String webSocketBaseUrl = "wss://" + baseDomain;
        return new Endpoints(httpBaseUrl, webSocketBaseUrl);
    }

    /**
     * The custom set is rebuilt on every call rather than cached, so each getter allocates a new
     * Endpoints while the override is active. If the flag is on but the domain is null, blank or
     * only slashes, the cached default set is returned.
     */
    private static Endpoints currentEndpoints() {
        String custom = CUSTOM_DOMAIN == null ? "" : trimTrailingSlash(CUSTOM_DOMAIN.trim());
        if (customDomainEnabled
                && !custom.isEmpty()) {
            return createCustomEndpoints(custom);
        }
        return endpoints;
    }

    public static String getAsrByFileCreateSimpleUrl() {
        return currentEndpoints().asrByFileCreateSimpleUrl;
    }

    public static String getAsrByFileCreateUrl() {
        return currentEndpoints().asrByFileCreateUrl;
    }

    public static String getAsrByFileQuerySimpleUrl() {
        return currentEndpoints().asrByFileQuerySimpleUrl;
    }

    public static String getAsrByFileQueryUrl() {
        return currentEndpoints().asrByFileQueryUrl;
    }

    public static String getAsrWebSocketUrl() {
        return currentEndpoints().asrWebSocketUrl;
    }

    public static String getChatWebSocketUrl() {
        return currentEndpoints().chatWebSocketUrl;
    }

    public static String getDeviceRegisterUrl() {
        return currentEndpoints().deviceRegisterUrl;
    }

    public static String getFeedAigcGenAsyncQueryUrl() {
        return currentEndpoints().feedAigcGenAsyncQueryUrl;
    }

    public static String getFeedAigcGenAsyncUrl() {
        return currentEndpoints().feedAigcGenAsyncUrl;
    }

    public static String getFeedAigcGenSyncUrl() {
        return currentEndpoints().feedAigcGenSyncUrl;
    }

    public static String getFeedContentUrl() {
        return currentEndpoints().feedContentUrl;
    }

    public static String getFeedTagUrl() {
        return currentEndpoints().feedTagUrl;
    }

    public static String getGuiControlWebSocketUrl() {
        return currentEndpoints().guiControlWebSocketUrl;
    }

    public static String getHttpBaseUrl() {
        return currentEndpoints().httpBaseUrl;
    }

    public static String getImageRecognizeUrl() {
        return currentEndpoints().imageRecognizeUrl;
    }

    public static String getLlmStreamUrl() {
        return currentEndpoints().llmStreamUrl;
    }

    public static String getPodcastStreamUrl() {
        return currentEndpoints().podcastStreamUrl;
    }

    public static String getTcFeatureUrl() {
        return currentEndpoints().tcFeatureUrl;
    }

    public static String getTextToSpeechStreamUrl() {
        // The no-argument form always resolves the V1 stream address.
        return getTextToSpeechStreamUrl(TtsStreamVersion.V1);
    }

    public static String getTextToSpeechUrl() {
        return currentEndpoints().textToSpeechUrl;
    }

    public static String getTokenUrl() {
        return currentEndpoints().tokenUrl;
    }

    public static String getUploadFileSignUrl() {
        return currentEndpoints().uploadFileSignUrl;
    }

    public static String getVoiceCloneWebSocketUrl() {
        return currentEndpoints().voiceCloneWebSocketUrl;
    }

    public static String getWebSocketBaseUrl() {
        return currentEndpoints().webSocketBaseUrl;
    }

    /**
     * 设置自定义域名
     * @param customDomain 完整域名，例如 https://ainf.tis.cn-beijing.volces.com
     */
    public static void setCustomDomain(String customDomain) {
        CUSTOM_DOMAIN = customDomain == null ? "" : trimTrailingSlash(customDomain.trim());
    }

    /**
     * 设置自定义域名是否启用
     * @param enabled true 表示使用自定义域名，false 表示使用默认域名
     */
    public static void setCustomDomainEnabled(boolean enabled) {
        // Enabling alone does not switch addresses, since a non-empty CUSTOM_DOMAIN is also
        // required; disabling keeps the stored domain for later reuse.
        customDomainEnabled = enabled;
    }

    /**
     * 设置服务器域名类型
     *
     * @param domainType 服务器域名类型
     */
    public static synchronized void setServerDomain(ServerDomainType domainType) {
        // Synchronized so concurrent callers replace endpoints one at a time; null is rejected
        // before anything changes. The new set stays hidden while a custom domain override is
        // active.
        if (domainType == null) {
            throw new IllegalArgumentException("ServerDomainType must not be null");
        }
        endpoints = createEndpoints(domainType);
    }

    private static String trimTrailingSlash(String url) {
        int end = url.length();
        while (end > 0 && url.charAt(end - 1) == '/') {
            end--;
        }
        return url.substring(0, end);
    }

    /**
     * Immutable set of all service addresses, each derived in the constructor from the two bases;
     * its private constructor means instances come only from this class's factories.
     */
    public static final class Endpoints {
        private final String asrByFileCreateSimpleUrl;
        private final String asrByFileCreateUrl;
        private final String asrByFileQuerySimpleUrl;
        private final String asrByFileQueryUrl;
        private final String asrWebSocketUrl;
        private final String chatWebSocketUrl;
        private final String deviceRegisterUrl;
        private final String feedAigcGenAsyncQueryUrl;
        private final String feedAigcGenAsyncUrl;
        private final String feedAigcGenSyncUrl;
        private final String feedContentUrl;
        private final String feedTagUrl;
        private final String guiControlWebSocketUrl;
        private final String httpBaseUrl;
        private final String imageRecognizeUrl;
        private final String llmStreamUrl;
        private final String podcastStreamUrl;
        private final String tcFeatureUrl;
        private final String textToSpeechStreamUrl;
        private final String textToSpeechStreamV2Url;
        private final String textToSpeechUrl;
        private final String tokenUrl;
        private final String uploadFileSignUrl;
        private final String voiceCloneWebSocketUrl;
        private final String webSocketBaseUrl;

        private Endpoints(String httpBaseUrl, String webSocketBaseUrl) {
            this.httpBaseUrl = httpBaseUrl;
            this.webSocketBaseUrl = webSocketBaseUrl;

            // Request-style endpoints use the HTTP base, while chat, ASR, voice clone, TTS stream
            // and GUI control use the socket base; the podcast stream stays on HTTP.
            this.deviceRegisterUrl = TextCombiner.combine(httpBaseUrl, "/tis/device/register");
            this.tokenUrl = TextCombiner.combine(httpBaseUrl, "/tis/device/token/get");
            this.tcFeatureUrl = TextCombiner.combine(httpBaseUrl, "/tis/device/get/tc/feature");
            this.llmStreamUrl = TextCombiner.combine(httpBaseUrl, "/tis/ai/device/llm/stream");
            this.chatWebSocketUrl = TextCombiner.combine(webSocketBaseUrl, "/tis/ai/ws/audio/device/chat");
            this.asrWebSocketUrl = TextCombiner.combine(webSocketBaseUrl, "/tis/ai/ws/audio/device/asr");
            this.voiceCloneWebSocketUrl = TextCombiner.combine(webSocketBaseUrl, "/tis/ai/ws/audio/device/voiceclone");
            this.imageRecognizeUrl = TextCombiner.combine(httpBaseUrl, "/tis/ai/multi/modal/image/recognize");
            this.feedTagUrl = TextCombiner.combine(httpBaseUrl, "/tis/ai/interest/tag/get");
            this.feedContentUrl = TextCombiner.combine(httpBaseUrl, "/tis/ai/interest/content/get");
            this.feedAigcGenSyncUrl = TextCombiner.combine(httpBaseUrl, "/starburst/ai/aigc/create/sync");
            this.feedAigcGenAsyncUrl = TextCombiner.combine(httpBaseUrl, "/starburst/ai/aigc/create/async");
            this.feedAigcGenAsyncQueryUrl = TextCombiner.combine(httpBaseUrl, "/starburst/ai/aigc/task/query");
            this.uploadFileSignUrl = TextCombiner.combine(httpBaseUrl, "/starburst/ai/tos/sign");
            this.asrByFileQueryUrl = TextCombiner.combine(httpBaseUrl, "/tis/ai/audio/device/asr/byfile/query");
            this.asrByFileCreateUrl = TextCombiner.combine(httpBaseUrl, "/tis/ai/audio/device/asr/byfile/create");
            this.asrByFileQuerySimpleUrl = TextCombiner.combine(httpBaseUrl, "/tis/ai/audio/device/asr/byfile/query/simple");
            this.asrByFileCreateSimpleUrl = TextCombiner.combine(httpBaseUrl, "/tis/ai/audio/device/asr/byfile/create/simple");
            this.textToSpeechUrl = TextCombiner.combine(httpBaseUrl, "/starburst/ai/tts");
            this.textToSpeechStreamUrl = TextCombiner.combine(webSocketBaseUrl, "/starburst/ai/tts/bidirection");
            // V2 is derived by combining the V1 stream address with /v2, so it always follows
            // whatever socket base V1 uses.
            this.textToSpeechStreamV2Url = TextCombiner.combine(this.textToSpeechStreamUrl, "/v2");
            this.guiControlWebSocketUrl = TextCombiner.combine(webSocketBaseUrl, "/starburst/ai/ws/gui/control");
            this.podcastStreamUrl = TextCombiner.combine(httpBaseUrl, "/tis/ai/device/podcast/stream");
        }
    }

    public static String getTextToSpeechStreamUrl(TtsStreamVersion version) {
        // Reads currentEndpoints once so both choices come from the same set; any version other
        // than V2, including null, yields the V1 address.
        Endpoints endpoints = currentEndpoints();
        return version == TtsStreamVersion.V2
                ? endpoints.textToSpeechStreamV2Url
                : endpoints.textToSpeechStreamUrl;
    }
}
