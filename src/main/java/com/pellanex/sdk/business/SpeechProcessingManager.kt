/*
 * Routes the SDK's speech features after checking authentication and per-language feature
 * permissions, and reports every refusal through the caller's callback. The features are HTTP and
 * streamed text-to-speech, split text translation, summary, travel-info extraction, and live
 * microphone ASR or translation over a WebSocket. Bluetooth device recording calls pass through a
 * nested controller that runs the same kind of feature checks before handing off to
 * AsrBtDataManager. A live session pairs one AsrWsRequest with one AudioRecorder, both held in
 * fields. Each socket and recorder callback compares its own session to the current field by
 * identity, so events from a replaced or failed session are dropped. Recognized text,
 * translations, deduplicated speaker results and decoded TTS audio flow from the socket's JSON to
 * the ISpeechProcessingCallback given at start.
 */
package com.pellanex.sdk.business

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pellanex.sdk.api.AudioScene
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.api.ISpeechProcessingManager
import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.api.ITextToSpeechCallback
import com.pellanex.sdk.api.ITextToSpeechStreamCallback
import com.pellanex.sdk.api.SpeechProcessingDispatcher
import com.pellanex.sdk.api.SpeechProcessingTypes
import com.pellanex.sdk.api.TtsStreamVersion
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.asr.AsrBtDataManager
import com.pellanex.sdk.core.asr.AsrConfig
import com.pellanex.sdk.core.asr.AsrRes
import com.pellanex.sdk.core.asr.AsrWsRequest
import com.pellanex.sdk.core.asr.AudioRecorder
import com.pellanex.sdk.core.asr.HttpRequestManager
import com.pellanex.sdk.core.asr.TtsPlayProtocol600001
import com.pellanex.sdk.core.asr.TtsUtils
import com.pellanex.sdk.core.asr.callback.IVoiceRecordCallback
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.feature.TcFeatureManager
import com.pellanex.sdk.core.model.TextToSpeechRequestBean
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.opus.BaseOpusDecoder
import com.pellanex.sdk.core.opus.BaseOpusEncoder
import com.pellanex.sdk.core.tts.TextToSpeechWs
import com.pellanex.sdk.req.DeviceRecordConfig
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.OpusExtraInfo
import com.pellanex.sdk.req.TTsFormat
import com.pellanex.sdk.req.TTsType
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.JsonUtils
import com.pellanex.sdk.utils.LogUtils
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import app.link.ClientApiImpl as ConfigStore
import app.link.SdkManager

/**
 * SDK 内部实现：通过单例 [getInstance] 获取，注册回调与调用 ASR/TTS/摘要等业务接口。
 *
 * 蓝牙设备录音相关接口请通过 [getBluetoothDeviceHandler] 获取。
 */
class SpeechProcessingManager private constructor(private val mContext: Context) :
    ISpeechProcessingManager {
    /**
     * Definite recognized segments of the current session, appended in arrival order and cleared
     * when a new audio session starts. The list is copy-on-write, so iterating it never throws
     * while a callback thread adds to it.
     */
    private val ttsTextMap: MutableList<String> = CopyOnWriteArrayList()
    /**
     * Definite translated segments of the current session, kept and cleared the same way as
     * ttsTextMap.
     */
    private val translateList: MutableList<String> = CopyOnWriteArrayList()
    /**
     * The live socket session, or null when there is none. A session's callbacks act only while
     * this field still refers to the same instance, and it is reset to null on end or failure.
     */
    private var asrWsRequest: AsrWsRequest? = null
    /**
     * Recorder paired with asrWsRequest; stopRecoder stops whatever is held here.
     */
    private var audioRecorder: AudioRecorder? = null

    /**
     * Speaker-result deduplicator shared by all sessions. It is not reset when a new session
     * starts, so it relies on definiteIndex changes to drop old fingerprints.
     */
    private val historyManager = IndexedHistoryManager()
    /**
     * Facade returned by getBluetoothDeviceHandler. Most start methods resolve a feature id and
     * check the relevant languages with TcFeatureManager. They report the first refusal through
     * SpeechProcessingDispatcher instead of starting.
     */
    private val bluetoothDeviceController: ISpeechProcessingManager.IBluetoothDeviceController =
        object : ISpeechProcessingManager.IBluetoothDeviceController {
            override fun setDeviceTranslateLanguage(
                fromLang: LanguageType?,
                toLang: LanguageType?
            ) {
                AsrBtDataManager.getInstance().setTranslateLan(fromLang, toLang)
            }

            override fun stopA2DPTranslate() {
                AsrBtDataManager.getInstance().stopA2DPTranslate()
            }

            override fun startDeviceRecord(
                type: Int,
                isTransChange: Boolean,
                fromLang: LanguageType?,
                toLang: LanguageType?,
                isTts: Boolean,
                ttsFormat: TTsFormat?,
                ttsType: TTsType?,
                speed: Float,
                encoding: String?
            ) {
                // Resolves to this object's own ten-argument overload, so a null file path is used
                // and the same feature checks run.
                startDeviceRecord(
                    type,
                    isTransChange,
                    fromLang,
                    toLang,
                    isTts,
                    ttsFormat,
                    ttsType,
                    null,
                    speed,
                    encoding
                )
            }

            // Both source and target language must pass the subtitle-translate check. The source
            // is checked first, so when both are refused only the source's code and message reach
            // onError.
            override fun startA2DPTranslate(fromLang: LanguageType?, toLang: LanguageType?) {
                val manager = TcFeatureManager.getInstance()
                val fromResult =
                    manager.checkFeatureLanguage(
                        "feature_subtitle_translate",
                        fromLang?.language
                    )
                if (!fromResult.isAllowed) {
                    SpeechProcessingDispatcher.getInstance().onError(
                        fromResult.code,
                        fromResult.message
                    )
                    return
                }
                val toResult =
                    TcFeatureManager.getInstance().checkFeatureLanguage("feature_subtitle_translate", toLang?.language)
                if (!toResult.isAllowed) {
                    SpeechProcessingDispatcher.getInstance().onError(toResult.code, toResult.message)
                    return
                }
                // Calls this controller's own setter, which forwards to
                // AsrBtDataManager.setTranslateLan, so the languages are stored before translation
                // starts.
                setDeviceTranslateLanguage(fromLang, toLang)
                AsrBtDataManager.getInstance().startA2DPTranslate()
            }

            override fun setTranslateLanForChannels(
                fromLang1: LanguageType?,
                toLang1: LanguageType?,
                fromLang2: LanguageType?,
                toLang2: LanguageType?
            ) {
                AsrBtDataManager.getInstance()
                    .setTranslateLanForChannels(fromLang1, toLang1, fromLang2, toLang2)
            }

            override fun startDeviceRecorder(type: Int) {
                // The explicit null cast selects the overload that takes a save path, meaning no
                // path is given.
                AsrBtDataManager.getInstance().startDeviceRecord(type, null as String?)
            }

            override fun startDeviceRecorder(type: Int, savePath: String) {
                AsrBtDataManager.getInstance().startDeviceRecord(type, savePath)
            }

            override fun startDeviceRecord(config: DeviceRecordConfig) {
                // Types 2 and 4 map to call recording and type 3 to subtitle translation. Every
                // other value, including unknown ones, falls back to meeting recording.
                val featureId = when (config.type) {
                    2, 4 -> "feature_call_record"
                    3 -> "feature_subtitle_translate"
                    else -> "feature_meeting_record"
                }
                // True only when all four per-channel languages are present. A half-filled channel
                // config makes type 2 fall back to the single-language fields.
                val isDualConfig = config.leftChannel?.fromLanguage != null &&
                    config.leftChannel?.toLanguage != null &&
                    config.rightChannel?.fromLanguage != null &&
                    config.rightChannel?.toLanguage != null
                // Chooses which languages must pass the check. Example: type 2 with
                // callChannelCount 2, all four channel languages set and isTranslate false checks
                // left.from and right.from. With callChannelCount 1, it checks config.language
                // plus targetLanguage only when translating. Type 4 always lists all four channel
                // languages, even when some are null.
                val languageChecks: List<LanguageType?> = when (config.type) {
                    4 -> listOf(
                        config.leftChannel?.fromLanguage,
                        config.leftChannel?.toLanguage,
                        config.rightChannel?.fromLanguage,
                        config.rightChannel?.toLanguage
                    )
                    2 -> {
                        if (AsrBtDataManager.getInstance().callChannelCount == 2 && isDualConfig) {
                            if (config.isTranslate) {
                                listOf(
                                    config.leftChannel?.fromLanguage,
                                    config.leftChannel?.toLanguage,
                                    config.rightChannel?.fromLanguage,
                                    config.rightChannel?.toLanguage
                                )
                            } else {
                                listOf(
                                    config.leftChannel?.fromLanguage,
                                    config.rightChannel?.fromLanguage
                                )
                            }
                        } else {
                            listOf(config.language, if (config.isTranslate) config.targetLanguage else null)
                        }
                    }
                    else -> listOf(config.language, if (config.isTranslate) config.targetLanguage else null)
                }
                // Nulls are dropped, so a missing language is never sent to the check. The first
                // refused language stops the start, and later ones are not checked.
                for (lang in languageChecks.filterNotNull()) {
                    val result = TcFeatureManager.getInstance().checkFeatureLanguage(
                        featureId,
                        lang.language
                    )
                    if (!result.isAllowed) {
                        SpeechProcessingDispatcher.getInstance().onError(result.code, result.message)
                        return
                    }
                }
                AsrBtDataManager.getInstance().startDeviceRecord(config)
            }

            override fun stopDeviceRecorder(type: Int) {
                AsrBtDataManager.getInstance().stopDeviceRecord(type)
            }

            override fun setCallChannelCount(channelCount: Int) {
                AsrBtDataManager.getInstance().setCallChannelCount(channelCount)
            }

            // Unlike the config overload, only type 2 maps to call recording here. The target
            // language is checked only when isTransChange is true.
            override fun startDeviceRecord(
                type: Int,
                isTransChange: Boolean,
                fromLang: LanguageType?,
                toLang: LanguageType?,
                isTts: Boolean,
                ttsFormat: TTsFormat?,
                ttsType: TTsType?,
                filePath: String?,
                speed: Float,
                encoding: String?
            ) {
                val featureId = when (type) {
                    2 -> "feature_call_record"
                    3 -> "feature_subtitle_translate"
                    else -> "feature_meeting_record"
                }
                // fromLang may be null, in which case a null language is passed to the check as
                // is.
                val fromResult = TcFeatureManager.getInstance().checkFeatureLanguage(featureId, fromLang?.language)
                if (!fromResult.isAllowed) {
                    SpeechProcessingDispatcher.getInstance().onError(fromResult.code, fromResult.message)
                    return
                }
                if (isTransChange) {
                    val toResult = TcFeatureManager.getInstance().checkFeatureLanguage(featureId, toLang?.language)
                    if (!toResult.isAllowed) {
                        SpeechProcessingDispatcher.getInstance().onError(toResult.code, toResult.message)
                        return
                    }
                }
                AsrBtDataManager.getInstance().startDeviceRecord(
                    type, isTransChange, fromLang, toLang, isTts,
                    ttsFormat, ttsType, filePath, speed, encoding
                )
            }

            // The decoder goes to AsrBtDataManager while the encoder below is stored on
            // SdkManager, so the two are held in different places.
            override fun setOpusDecoder(opusDecoder: BaseOpusDecoder) {
                LogUtils.debug("TranslateManager", "setDecordOpus ==> $opusDecoder")
                AsrBtDataManager.getInstance().setOpusDecoder(opusDecoder)
            }

            override fun setOpusEncoder(opusEncoder: BaseOpusEncoder) {
                SdkManager.getInstance().opusEncoder = opusEncoder
            }
        }

    /**
     * Returns the same controller instance on every call.
     */
    override fun getBluetoothDeviceHandler(): ISpeechProcessingManager.IBluetoothDeviceController {
        return bluetoothDeviceController
    }

    /**
     * Lazily created singleton guarded by double-checked locking on the companion.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: SpeechProcessingManager? = null

        @JvmStatic
        fun getInstance(context: Context): SpeechProcessingManager {
            // Reading the volatile field once into a local avoids a second volatile read on the
            // fast path.
            val localRef = instance
            return localRef ?: synchronized(this) {
                // Keeps the application context rather than the one passed in. The context of the
                // first call wins, and later calls ignore theirs.
                instance ?: SpeechProcessingManager(context.applicationContext).also { instance = it }
            }
        }

        private const val TAG: String = "TranslateManager"
    }

    /**
     * Adds the listener to the shared dispatcher. On every call it also re-installs the dispatcher
     * as AsrBtDataManager's ASR callback, so device results reach the dispatcher's listeners.
     */
    override fun addSpeechProcessingListener(listener: ISpeechProcessingCallback) {
        SpeechProcessingDispatcher.getInstance().addListener(listener)
        AsrBtDataManager.getInstance().setAsrCallBack(SpeechProcessingDispatcher.getInstance())
    }

    /**
     * Same wiring as addSpeechProcessingListener, but through the dispatcher's single-callback
     * slot.
     */
    override fun setSpeechProcessingCallback(speechProcessingCallback: ISpeechProcessingCallback) {
        SpeechProcessingDispatcher.getInstance().setCallback(speechProcessingCallback)
        AsrBtDataManager.getInstance().setAsrCallBack(SpeechProcessingDispatcher.getInstance())
    }

    override fun removeSpeechProcessingListener(listener: ISpeechProcessingCallback) {
        SpeechProcessingDispatcher.getInstance().removeListener(listener)
    }

    /**
     * Sends one HTTP text-to-speech request and returns the raw response body string through
     * callback.onResult. Auth info is loaded asynchronously first, so results arrive after this
     * method returns.
     */
    override fun textToSpeech(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        callback: ITextToSpeechCallback?
    ) {
        LogUtils.infoForced(
            TAG,
            "speech.tts start: reqId=$reqId, textLen=${text.length}, voiceType=$voiceType"
        )
        // Fails fast with -1002 before any auth or network work when the config store reports no
        // authentication.
        if (!SdkManager.getInstance().configStore.hasAuthentication()) {
            LogUtils.infoForced(TAG, "speech.tts failed: not authenticated, reqId=$reqId")
            LogUtils.debug(TAG, "textToSpeech-not Authentication-")
            callback?.onError(-1002, "Not Authentication")
            return
        }
        AuthInfoManager.getAuthInfo(
            SdkManager.getInstance().context,
            object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) {
                    val user = TextToSpeechRequestBean.User(
                        AuthApiImpl.deviceName
                    )
                    // A null encoding becomes "pcm". The rate is fixed at 16000 for this call,
                    // unlike textToSpeechByStream, which takes it as a parameter.
                    val audio = TextToSpeechRequestBean.Audio(
                        voiceType = voiceType,
                        encoding = encoding ?: "pcm",
                        speedRatio = speedRatio,
                        rate = 16000
                    )
                    val request = TextToSpeechRequestBean.Request(
                        reqid = reqId,
                        text = text,
                        operation = "query"
                    )
                    val requestBean = TextToSpeechRequestBean(user, audio, request)
                    // The request bean is serialized first and then nested as a string. The body
                    // is therefore {"RequestJson":"<escaped JSON of the bean>"} rather than the
                    // bean's fields at top level.
                    val requestJson = Gson().toJson(requestBean)
                    val params = mapOf(Pair("RequestJson", requestJson))
                    val requestParams = Gson().toJson(params)

                    val textToSpeechUrl = NetworkConstants.getTextToSpeechUrl()
                    OkHttpUtils
                        .postString()
                        .url(textToSpeechUrl)
                        .addCommonHeaders(authInfoRes)
                        .addPpeHeadersIfNeeded("text_to_speech")
                        .addHeader("companyId", companyId)
                        .content(requestParams)
                        .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                        .build()
                        .execute(object : Callback<Any?>() {
                            // Network or transport failures map to -1001 with the exception
                            // message, which may be null.
                            override fun onError(call: Call?, e: Exception?, id: Int) {
                                LogUtils.infoForced(TAG, "speech.tts failed: reqId=$reqId, msg=${e?.message}")
                                callback?.onError(
                                    -1001,
                                    e?.message
                                )
                            }

                            override fun parseNetworkResponse(
                                response: Response?,
                                id: Int
                            ): Any? {
                                //解析数据处理
                                if (response?.body == null) {
                                    return null
                                }
                                // The body is read fully as a string. An empty string is turned
                                // into null below, so a missing body and an empty body both yield
                                // null, which onResponse reports as -1003.
                                val bean: Any = response.body!!
                                    .string()
                                return if (!TextUtils.isEmpty(bean.toString())) bean else null
                            }

                            override fun onResponse(data: Any?, id: Int) {
                                if (data != null) {
                                    LogUtils.infoForced(TAG, "speech.tts success: reqId=$reqId")
                                    callback?.onResult(data.toString())
                                } else {
                                    LogUtils.infoForced(
                                        TAG,
                                        "speech.tts failed: reqId=$reqId, response is null"
                                    )
                                    callback?.onError(
                                        -1003,
                                        "response is null"
                                    )
                                }
                            }
                        })
                }

                // Failure to load auth info is reported with the same -1002 code as the
                // unauthenticated case, but with a different message.
                override fun onLoadFailed() {
                    LogUtils.infoForced(TAG, "speech.tts failed: reqId=$reqId, auth info load failed")
                    callback?.onError(-1002, "authentication error")
                }
            })
    }

    /**
     * Translates possibly long text via HttpRequestManager. Refusals and errors arrive only
     * through requestCallback.
     */
    override fun translateByTextWithSplit(
        ttsText: String?,
        fromLang: LanguageType?,
        toLang: LanguageType?,
        requestCallback: ISplitRequestCallback?
    ) {
        LogUtils.infoForced(
            TAG,
            "speech.textTranslate start: textLen=${ttsText?.length ?: 0}, from=${fromLang?.language}, to=${toLang?.language}"
        )

        // The config store's context is set before its authentication check on each call, so the
        // check reads from this manager's context.
        ConfigStore.context = mContext
        if (!ConfigStore.hasAuthentication()) {
            LogUtils.infoForced(TAG, "speech.textTranslate failed: not authenticated")
            LogUtils.debug(TAG, "translateBytextWithSplit-not Authentication-")
            // This path reports 1002, whereas the audio and HTTP TTS paths report -1002 for the
            // same condition.
            requestCallback?.onError(1002, "Not Authentication")
            return
        }
        // Both languages are checked against the text-translate feature. The first refusal's code
        // and message go to the callback, and nothing is sent.
        val r1 = TcFeatureManager.getInstance().checkFeatureLanguage("feature_text_translate", fromLang?.language)
        if (!r1.isAllowed) {
            LogUtils.infoForced(TAG, "speech.textTranslate blocked: code=${r1.code}, msg=${r1.message}")
            requestCallback?.onError(r1.code, r1.message)
            return
        }
        val r2 = TcFeatureManager.getInstance().checkFeatureLanguage("feature_text_translate", toLang?.language)
        if (!r2.isAllowed) {
            LogUtils.infoForced(TAG, "speech.textTranslate blocked: code=${r2.code}, msg=${r2.message}")
            requestCallback?.onError(r2.code, r2.message)
            return
        }
        HttpRequestManager.getInstance()
            .translateBytextWithSplit(ttsText, fromLang, toLang, requestCallback)
    }

    /**
     * When the simultaneous-interpretation feature is refused, the flag is forced to true whatever
     * llm was. Only when the feature is allowed does llm pass through. Example: llm=false with the
     * feature refused stores true.
     */
    override fun setLlmTranslate(llm: Boolean) {
        val finalLlm = if (!TcFeatureManager.getInstance().checkFeature(
                "feature_simultaneous_interpretation").isAllowed) true else llm
        // A static setting on AsrWsRequest rather than on the current session instance.
        // setTtsSampleRate, setAsrConfig and setTtsSpeed follow the same pattern.
        AsrWsRequest.setLegacyLlmTranslate(finalLlm)
    }

    override fun setTtsSampleRate(voiceRate: Int) {
        AsrWsRequest.setLegacyTtsSampleRate(voiceRate)
    }

    override fun setAsrConfig(asrConfig: AsrConfig?) {
        AsrWsRequest.setConfig(asrConfig)
    }

    override fun enableSpeakerSeparate(isEnable: Boolean) {
        // Only enabling is gated: true becomes false when the speaker-separate feature is refused,
        // while false always passes through.
        val finalEnable = if (isEnable && !TcFeatureManager.getInstance().checkFeature(
                "feature_speaker_separate").isAllowed) false else isEnable
        AsrWsRequest.setLegacyEnableSpeakerSeparate(finalEnable)
    }

    override fun setTtsSpeed(ttsSpeed: Float) {
        AsrWsRequest.setLegacyTtsSpeed(ttsSpeed)
    }

    /**
     * Stops the live microphone session. The request is captured before stopping, so the finally
     * block acts only on that session.
     */
    override fun stopRecoder() {
        LogUtils.infoForced(TAG, "speech.audio stop request")
        LogUtils.debug(TAG, "stop record asr...")
        val currentRequest = asrWsRequest
        try {
            // The recorder's onStop callback sends the stop marker for the current session. With
            // no recorder held, this does nothing.
            audioRecorder?.stopRecording()
        } finally {
            // Runs even if stopRecording throws. If the same session is still current and still
            // reports started, the stop marker is sent directly.
            if (asrWsRequest === currentRequest && currentRequest != null && currentRequest.isStart()) {
                LogUtils.infoForced(TAG, "speech.audio recorder stopped without callback, send stop directly")
                currentRequest.stop()
            }
        }
    }

    /**
     * Defaults are no TTS, MP3 format, null encoding, raw codec with zero opus sizes, and raw
     * audio format. All translate overloads end in asrTransByAudioRealRequest with isReqTrans true
     * and TTsType.STREAM.
     */
    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startTranslateByAudio(fromLanguage, toLanguage, false, TTsFormat.MP3, null, speechProcessingCallback)
    }

    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isTts: Boolean,
        tTsFormat: TTsFormat,
        encoding: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // Passes "raw" as the codec with payload and header lengths of 0, so no opus extra info is
        // built.
        startTranslateByAudio(
            fromLanguage,
            toLanguage,
            isTts,
            tTsFormat,
            encoding,
            "raw",
            0,
            0,
            speechProcessingCallback
        )
    }

    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isTts: Boolean,
        tTsFormat: TTsFormat,
        encoding: String?,
        codec: String,
        opusPayloadLength: Int,
        opusHeaderLength: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // This overload fixes the audio format to "raw"; the next one lets the caller choose it.
        asrTransByAudioRealRequest(
            true,
            fromLanguage,
            toLanguage,
            isTts,
            tTsFormat,
            TTsType.STREAM,
            encoding,
            "raw",
            codec,
            opusPayloadLength,
            opusHeaderLength,
            speechProcessingCallback
        )
    }

    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isTts: Boolean,
        tTsFormat: TTsFormat,
        encoding: String?,
        format: String,
        codec: String,
        opusPayloadLength: Int,
        opusHeaderLength: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            true,
            fromLanguage,
            toLanguage,
            isTts,
            tTsFormat,
            TTsType.STREAM,
            encoding,
            format,
            codec,
            opusPayloadLength,
            opusHeaderLength,
            speechProcessingCallback
        )
    }

    /**
     * Plain ASR defaults. The overloads without a language parameter use LanguageType.ZH_CN.
     */
    override fun startAsrByAudio(speechProcessingCallback: ISpeechProcessingCallback) {
        startAsrByAudio(false, TTsFormat.MP3, null, speechProcessingCallback)
    }

    override fun startAsrByAudio(
        isTts: Boolean,
        tTsFormat: TTsFormat,
        encoding: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startAsrByAudio(isTts, tTsFormat, encoding, "raw", 0, 0, speechProcessingCallback)
    }

    override fun startAsrByAudio(
        isTts: Boolean,
        tTsFormat: TTsFormat,
        encoding: String?,
        codec: String,
        opusPayloadLength: Int,
        opusHeaderLength: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startAsrByAudio(
            isTts,
            LanguageType.ZH_CN,
            tTsFormat,
            encoding,
            codec,
            opusPayloadLength,
            opusHeaderLength,
            speechProcessingCallback
        )
    }

    override fun startAsrByAudio(
        isTts: Boolean,
        language: LanguageType,
        tTsFormat: TTsFormat,
        encoding: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startAsrByAudio(isTts, language, tTsFormat, encoding, "raw", 0, 0, speechProcessingCallback)
    }

    override fun startAsrByAudio(
        isTts: Boolean,
        language: LanguageType,
        tTsFormat: TTsFormat,
        encoding: String?,
        format: String,
        codec: String,
        opusPayloadLength: Int,
        opusHeaderLength: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        // ASR passes the same language as both source and target with isReqTrans false, so only
        // one language is permission-checked.
        asrTransByAudioRealRequest(
            false,
            language,
            language,
            isTts,
            tTsFormat,
            TTsType.STREAM,
            encoding,
            format,
            codec,
            opusPayloadLength,
            opusHeaderLength,
            speechProcessingCallback
        )
    }

    /**
     * Only authentication is checked here. Unlike translation and travel extraction, there is no
     * feature check before the request.
     */
    override fun summaryByTextWithSplit(text: String?, requestCallback: ISplitRequestCallback?) {
        ConfigStore.context = mContext
        if (!ConfigStore.hasAuthentication()) {
            LogUtils.debug(TAG, "summaryBytextWithSplit-not Authentication-")
            requestCallback?.onError(1002, "Not Authentication")
            return
        }
        HttpRequestManager.getInstance().summerBytextWithSplit(text, requestCallback)
    }

    override fun extracTraveInfoByText(
        ttsText: String?,
        requestCallback: ISplitRequestCallback?
    ) {
        ConfigStore.context = mContext
        if (!ConfigStore.hasAuthentication()) {
            LogUtils.debug(TAG, "extracTraveInfoByText-not Authentication-")
            requestCallback?.onError(1002, "Not Authentication")
            return
        }
        // Travel extraction is gated on its own feature after authentication. A null text is sent
        // as an empty string.
        val travelResult = TcFeatureManager.getInstance().checkFeature("feature_travel_info_extraction")
        if (!travelResult.isAllowed) {
            requestCallback?.onError(travelResult.code, travelResult.message)
            return
        }
        HttpRequestManager.getInstance()
            .travelInfoExtractionByTextWithSplit(ttsText ?: "", requestCallback)
    }

    /**
     * Cancels through HttpRequestManager; it does not touch the live audio session.
     */
    override fun cancelSplitRequest() {
        HttpRequestManager.getInstance().cancelRequest()
    }


    /**
     * Same as the nine-argument language overload, except the audio format is fixed to "raw".
     */
    override fun startAsrByAudio(
        isTts: Boolean,
        language: LanguageType,
        tTsFormat: TTsFormat,
        encoding: String?,
        codec: String,
        opusPayloadLength: Int,
        opusHeaderLength: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            false,
            language,
            language,
            isTts,
            tTsFormat,
            TTsType.STREAM,
            encoding,
            "raw",
            codec,
            opusPayloadLength,
            opusHeaderLength,
            speechProcessingCallback
        )
    }

    override fun textToSpeechByStream(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        textToSpeechStreamCallback: ITextToSpeechStreamCallback
    ) {
        // Defaults to a 16000 rate and TtsStreamVersion.V1. Every overload ends at the last one,
        // which hands off to the TextToSpeechWs singleton.
        textToSpeechByStream(companyId, text, reqId, speedRatio, voiceType, encoding, 16000, TtsStreamVersion.V1, textToSpeechStreamCallback)
    }

    override fun textToSpeechByStream(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        rate: Int,
        textToSpeechStreamCallback: ITextToSpeechStreamCallback
    ) {
        textToSpeechByStream(companyId, text, reqId, speedRatio, voiceType, encoding, rate, TtsStreamVersion.V1, textToSpeechStreamCallback)
    }

    override fun textToSpeechByStream(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        version: TtsStreamVersion,
        textToSpeechStreamCallback: ITextToSpeechStreamCallback
    ) {
        textToSpeechByStream(companyId, text, reqId, speedRatio, voiceType, encoding, 16000, version, textToSpeechStreamCallback)
    }

    override fun textToSpeechByStream(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        rate: Int,
        version: TtsStreamVersion,
        textToSpeechStreamCallback: ITextToSpeechStreamCallback
    ) {
        // No authentication or feature check is done here before handing off.
        LogUtils.infoForced(
            TAG,
            "speech.ttsStream start: reqId=$reqId, textLen=${text.length}, voiceType=$voiceType, version=${version.value}"
        )
        LogUtils.debug(
            TAG,
            "textToSpeechByStream => companyId=$companyId, reqId=$reqId, " +
                "textLen=${text.length}, speedRatio=$speedRatio, voiceType=$voiceType, " +
                "encoding=$encoding, sampleRate=$rate, version=${version.value}"
        )
        return TextToSpeechWs.getInstance().textToSpeechByWsStream(
            companyId,
            text,
            reqId,
            speedRatio,
            voiceType,
            encoding,
            rate,
            version,
            textToSpeechStreamCallback
        )
    }

    /**
     * Starts a live session in this order: authentication, feature checks, refusal if a session is
     * already started, release of any idle previous session, and creation of a new request and
     * recorder. The socket starts next, then recording. Refusals before the creation step leave
     * the current session untouched and report through translateCallback. The already-started case
     * is the exception: it returns silently.
     */
    private fun asrTransByAudioRealRequest(
        isReqTrans: Boolean,
        fromLang: LanguageType,
        toLang: LanguageType,
        isTts: Boolean,
        ttsFormat: TTsFormat,
        ttsType: TTsType,
        encoding: String?,
        audioFormat: String,
        codecType: String,
        opusPayloadLength: Int,
        opusHeaderLength: Int,
        translateCallback: ISpeechProcessingCallback?
    ) {
        LogUtils.infoForced(
            TAG,
            "speech.audio start: mode=${if (isReqTrans) "translate" else "asr"}, from=${fromLang.language}, to=${toLang.language}, isTts=$isTts, format=$audioFormat, codec=$codecType"
        )
        LogUtils.debug(TAG, "start client record asr...")
        if (!SdkManager.getInstance().configStore.hasAuthentication()) {
            LogUtils.infoForced(TAG, "speech.audio start failed: not authenticated")
            LogUtils.debug(TAG, "not Authentication-")
            translateCallback?.onError(-1002, "Not Authentication")
            return
        }
        // The feature id comes from the recorder's recording type and the translate flag, not from
        // the languages.
        val featureId = resolveFeatureIdForAudio(isReqTrans, fromLang, toLang)
        val r1 = TcFeatureManager.getInstance().checkFeatureLanguage(featureId, fromLang.language)
        if (!r1.isAllowed) {
            LogUtils.infoForced(TAG, "speech.audio start blocked: code=${r1.code}, msg=${r1.message}")
            translateCallback?.onError(r1.code, r1.message)
            return
        }
        // In ASR mode the target equals the source, so only the translate path needs the second
        // check.
        if (isReqTrans) {
            val r2 = TcFeatureManager.getInstance().checkFeatureLanguage(featureId, toLang.language)
            if (!r2.isAllowed) {
                LogUtils.infoForced(TAG, "speech.audio start blocked: code=${r2.code}, msg=${r2.message}")
                translateCallback?.onError(r2.code, r2.message)
                return
            }
        }
        // A session that reports started blocks a new one, and the call returns without any
        // callback.
        if (this.asrWsRequest != null && asrWsRequest!!.isStart()) {
            LogUtils.infoForced(TAG, "speech.audio start ignored: already starting")
            LogUtils.debug(TAG, "asr is starting...")
            return
        }
        // A previous request that is no longer started is released before being replaced.
        if (this.asrWsRequest != null) {
            this.asrWsRequest?.release()
        }
        val currentAsrWsRequest = AsrWsRequest.createNewInstance()
        // Stored before start, so the identity checks in the callbacks below already see this
        // request as current.
        this.asrWsRequest = currentAsrWsRequest
        val currentAudioRecorder = AudioRecorder()
        this.audioRecorder = currentAudioRecorder
        if (this.asrWsRequest != null) {
            // The segment buffers are per session, unlike historyManager, which is shared.
            ttsTextMap.clear()
            translateList.clear()
            // 配置采集参数
            var opusExtraInfo: OpusExtraInfo? = null
            // Opus decoding settings are built only for codec "opus" with format "raw"; otherwise
            // opusExtraInfo stays null. Example: codec "opus" with format "ogg" configures upload
            // sizes but sends no extra info.
            if ("opus" == codecType) {
                if ("raw" == audioFormat) {
                    opusExtraInfo = OpusExtraInfo()
                    opusExtraInfo.setOpusInputPackageSize(opusPayloadLength)
                    opusExtraInfo.setOpusOutputPackageSize(opusHeaderLength)
                    opusExtraInfo.setDecodeOpus(true)
                }
                // 只配置不启动录音
                currentAudioRecorder.configureUpload(codecType, opusPayloadLength, opusHeaderLength)
                LogUtils.debug(TAG, "opus audioRecorder = $currentAudioRecorder, sendSize = ${currentAudioRecorder.sendSize}")
            } else {
                // 只配置不启动录音
                currentAudioRecorder.configureUpload(codecType, opusPayloadLength, opusHeaderLength)
                LogUtils.debug(TAG, "pcm audioRecorder = $currentAudioRecorder, sendSize = ${currentAudioRecorder.sendSize}")
            }
            // The resolved featureId is sent with the session. The callback object is bound to
            // this request and recorder pair for its identity checks.
            currentAsrWsRequest.start(
                isReqTrans,
                fromLang.language,
                toLang.language,
                isTts,
                ttsType.value,
                ttsFormat.type,
                encoding,
                audioFormat,
                codecType,
                opusExtraInfo,
                featureId,
                object : IWsAsrCallback {
                    override fun onAsrResult(json: String) {
                        // Results from a request that has been replaced or cleared are discarded.
                        if (this@SpeechProcessingManager.asrWsRequest !== currentAsrWsRequest) {
                            LogUtils.debug(TAG, "ignore stale speech.audio result")
                            return
                        }
                        LogUtils.log("json ==> ${LogUtils.omitAudioData(json)}")
                        // 先读取 code 判断消息类型，解析失败时按 AsrRes 处理
                        val code = try {
                            // The code is read first. JSON that fails to parse, or lacks an
                            // integer code, falls through to the AsrRes path, where a null parse
                            // result is ignored.
                            val jsonObject = Gson().fromJson(json, JsonObject::class.java)
                            jsonObject?.get("code")?.asInt
                        } catch (e: Throwable) {
                            null
                        }
                        // Messages with code 600001 are cached by request id for later TTS chunks
                        // and are not passed to the callback.
                        if (code != null && code == 600001) {
                            // 缓存 TTS 播放参数
                            try {
                                val ttsPlayProtocol = JsonUtils.parseJsonObject(
                                    TtsPlayProtocol600001::class.java, json
                                )
                                val requestId = ttsPlayProtocol?.requestId
                                if (!requestId.isNullOrEmpty()) {
                                    // sr and bit are normalized here only for the log; the parsed
                                    // protocol object is what gets cached.
                                    val sr = TtsUtils.normalizeSampleRate(ttsPlayProtocol.playAudioSampleRate)
                                    val bit = TtsUtils.normalizePlayBit(ttsPlayProtocol.playAudioBit)
                                    TtsUtils.putTtsPlayParam(requestId, ttsPlayProtocol)
                                    LogUtils.debug(TAG, "600001 cached: rid=$requestId, sr=$sr, bit=$bit")
                                } else {
                                    LogUtils.debug(TAG, "600001 ignored: requestId empty")
                                }
                            } catch (e: Throwable) {
                                LogUtils.warn(
                                    TAG,
                                    "600001 parse error: ${e.message}",
                                    e
                                )
                            }
                        } else {
                            // A null parse result ends handling silently.
                            val asrRes = JsonUtils.parseJsonObject(AsrRes::class.java, json)
                            if (asrRes != null) {
                                // A missing code, or any code other than 200, ends the session
                                // through failAudioSession. A missing code is reported as -1.
                                if (asrRes.code == null || asrRes.code != 200) {
                                    LogUtils.infoForced(
                                        TAG,
                                        "speech.audio server error: code=${asrRes.code}, msg=${asrRes.msg}"
                                    )
                                    failAudioSession(
                                        currentAsrWsRequest,
                                        currentAudioRecorder,
                                        asrRes.code ?: -1,
                                        asrRes.msg,
                                        translateCallback
                                    )
                                    return
                                }
                                val asrTextResult = asrRes.textResult
                                // Non-empty text is forwarded every time, but only segments marked
                                // definite are appended to ttsTextMap.
                                if (!TextUtils.isEmpty(asrTextResult)) {
                                    val isTextSegComplete = asrRes.isDefinite
                                    textResultTogether(ttsTextMap)
                                    if (isTextSegComplete) {
                                        ttsTextMap.add(asrTextResult)
                                    }
                                    translateCallback?.onRecognizeText(asrRes)
                                }
                                // 处理 speakerResult
                                val speakerResult = asrRes.speakerResult
                                // Speaker results are filtered against historyManager before
                                // forwarding. Example: if fingerprints a and b were already seen
                                // under the same definiteIndex and a, b, c arrive, only c is
                                // forwarded.
                                if (speakerResult != null && speakerResult.isNotEmpty()) {
                                    // 过滤重复结果
                                    val uniqueResults = historyManager.filterNewResults(speakerResult)

                                    // 只有当过滤后剩余结果不为空时，才回调给上层
                                    // 防止因为去重导致回调了一个空列表
                                    if (uniqueResults.isNotEmpty()) {
                                        // The same asrRes object is mutated, so onTranslateText
                                        // below also receives the filtered speaker list.
                                        asrRes.speakerResult = uniqueResults
                                        translateCallback?.onSpeakerResult(asrRes)
                                    }
                                }
                                val translateResult = asrRes.translateResult
                                // 日志显示 translateResult 数据
                                LogUtils.debug("TranslateManager", "translateResult--$translateResult")
                                // Translation text is handled like recognized text: forwarded
                                // whenever non-empty, and appended to translateList only when
                                // definite.
                                if (translateResult != null) {
                                    val isTextSegComplete = translateResult.isDefinite
                                    val text = translateResult.text
                                    LogUtils.debug("TranslateManager", "translateResultText--$text")
                                    if (!TextUtils.isEmpty(text)) {
                                        translateResultTogether(translateList)
                                        if (isTextSegComplete) {
                                            translateList.add(text)
                                        }
                                        translateCallback?.onTranslateText(asrRes)
                                    }
                                }
                                val ttsResult = asrRes.ttsResult
                                // 日志显示 ttsResult 数据
                                LogUtils.debug("TranslateManager", "ttsResult--$ttsResult")
                                // TTS audio is forwarded only if the session was started with
                                // isTts; otherwise ttsResult is ignored.
                                if (ttsResult != null && isTts) {
                                    // Base64 解码
                                    val audio = Base64.decode(ttsResult.streamPiece, 0)
                                    val requestId = asrRes.requestId
                                    // Playback parameters come from the 600001 cache for this
                                    // request id. With no cached entry, null is passed to the
                                    // normalizers.
                                    val ttsParam = requestId.let { TtsUtils.getTtsPlayParam(it) }
                                    val sampleRate = TtsUtils.normalizeSampleRate(ttsParam?.playAudioSampleRate)
                                    val bitsPerSampleStr = TtsUtils.normalizePlayBit(ttsParam?.playAudioBit)
                                    // A missing translateIndex is reported as -1.
                                    translateCallback?.onTtsResult(
                                        ttsResult.translateIndex ?: -1, audio, sampleRate, bitsPerSampleStr
                                    )
                                }
                                LogUtils.debug("TranslateManager", "onAsrResult: isLastPackage = ${asrRes.isLastPackage}")
                                // onLastPackage is separate from onEnd; the session stays current
                                // after it.
                                if (asrRes.isLastPackage) {
                                    translateCallback?.onLastPackage()
                                }
                            }
                        }
                    }

                    // Only logs. It neither checks session identity nor clears state; cleanup
                    // happens in onEnd or failAudioSession.
                    override fun onClose() {
                        LogUtils.infoForced(TAG, "speech.audio close")
                        LogUtils.debug(TAG, "onClose")
                    }

                    // Normal completion for the current session: clears both fields, stops its
                    // recorder, then reports onClose to the caller. The request itself is not
                    // released here.
                    override fun onEnd() {
                        if (this@SpeechProcessingManager.asrWsRequest !== currentAsrWsRequest) {
                            return
                        }
                        LogUtils.infoForced(TAG, "speech.audio end")
                        LogUtils.debug(TAG, "onEnd")
                        asrWsRequest = null
                        // The recorder field is cleared only if it still holds this session's
                        // recorder, so a newer session's recorder is left alone.
                        if (audioRecorder === currentAudioRecorder) {
                            audioRecorder = null
                        }
                        // Stopping is wrapped, so a failure is logged and onClose is still
                        // delivered.
                        runCatching { currentAudioRecorder.stopRecording() }
                            .onFailure { LogUtils.warn(TAG, "stop recorder after ASR end failed", it) }
                        translateCallback?.onClose()
                    }

                    // Socket errors share cleanup with server-code and recorder errors.
                    // failAudioSession drops the error when the session is no longer current.
                    override fun onError(code: Int, msg: String?) {
                        LogUtils.infoForced(TAG, "speech.audio failed: code=$code, msg=$msg")
                        LogUtils.error(TAG, "ASR WebSocket error: code=$code, msg=$msg")
                        failAudioSession(
                            currentAsrWsRequest,
                            currentAudioRecorder,
                            code,
                            msg,
                            translateCallback
                        )
                    }
                })
        }

        // Recording starts right after start() returns, without waiting for any socket callback.
        // The scene passed differs for translate and ASR.
        currentAudioRecorder.startRecording(
            mContext, if (isReqTrans) AudioScene.TRANSLATE else AudioScene.ASR,
            object : IVoiceRecordCallback {
                override fun onVoiceRecord(recordBytes: ByteArray) {
                    // Raw audio is passed to the caller for every frame, even from a stale
                    // session. Only the upload is gated on the session still being current.
                    translateCallback?.onVoiceRecord(recordBytes)
                    if (this@SpeechProcessingManager.asrWsRequest === currentAsrWsRequest) {
                        LogUtils.log("send data..." + recordBytes.size)
                        currentAsrWsRequest.data(recordBytes)
                    }
                }

                override fun onFileSaved(path: String) {
                    LogUtils.log("onFileSaved ==> $path")
                    translateCallback?.onFileSaved(path)
                }

                // A recorder stop sends the socket's end marker for the current session, then
                // tells the caller with an empty string.
                override fun onStop() {
                    LogUtils.infoForced(TAG, "speech.record stop")
                    // 录音器已停止，发送结束标记
                    if (this@SpeechProcessingManager.asrWsRequest === currentAsrWsRequest) {
                        currentAsrWsRequest.stop()
                    }
                    translateCallback?.onStop("")
                }

                // A recording failure also tears down the socket through the shared cleanup.
                override fun onRecordError(code: Int, msg: String) {
                    LogUtils.infoForced(TAG, "speech.record failed: code=$code, msg=$msg")
                    LogUtils.error(TAG, "Record error: code=$code, msg=$msg")
                    failAudioSession(currentAsrWsRequest, currentAudioRecorder, code, msg, translateCallback)
                }
            })
    }

    /**
     * Shared teardown for socket, server and recorder errors. It is synchronized on this manager
     * and clears asrWsRequest first, so only the first error of a session runs cleanup. If the
     * socket and recorder both fail, the second call sees a different current request and returns
     * without a second onError.
     */
    @Synchronized
    private fun failAudioSession(
        sessionRequest: AsrWsRequest,
        sessionRecorder: AudioRecorder,
        code: Int,
        msg: String?,
        callback: ISpeechProcessingCallback?
    ) {
        if (asrWsRequest !== sessionRequest) {
            LogUtils.debug(TAG, "ignore stale speech.audio error: code=$code, msg=$msg")
            return
        }
        LogUtils.infoForced(TAG, "speech.audio cleanup after error: code=$code, msg=$msg")
        asrWsRequest = null
        if (audioRecorder === sessionRecorder) {
            audioRecorder = null
        }
        // Release and stop are each wrapped, so one throwing does not skip the other or the
        // caller's onError.
        runCatching { sessionRequest.release() }
            .onFailure { LogUtils.warn(TAG, "release ASR request after error failed", it) }
        runCatching { sessionRecorder.stopRecording() }
            .onFailure { LogUtils.warn(TAG, "stop recorder after ASR error failed", it) }
        // The caller hears of the error only after cleanup, so a new session started from onError
        // finds no current request.
        callback?.onError(code, msg)
    }

    /**
     * Only the recording type from SdkManager and the translate flag decide the id; the language
     * parameters are not read. A failure to read the recording type is passed on as null.
     */
    private fun resolveFeatureIdForAudio(
        isReqTrans: Boolean,
        fromLang: LanguageType,
        toLang: LanguageType
    ): String {
        return SpeechProcessingTypes.resolveFeatureId(
            runCatching { SdkManager.getInstance().recorder.recordingType }.getOrNull(),
            isReqTrans
        )
    }

    /**
     * 将数据拼接在一块儿
     */
    private fun textResultTogether(list: MutableList<String>): String {
        // Appends items in iteration order with no separator, and an empty list gives an empty
        // string. Iterating a copy-on-write list walks a snapshot, so adds made meanwhile are not
        // included.
        val stringBuilder = StringBuilder()
        for (item in list) {
            stringBuilder.append(item)
        }
        return stringBuilder.toString()
    }

    /**
     * Same concatenation as textResultTogether, applied to the translation buffer.
     */
    private fun translateResultTogether(list: MutableList<String>): String {
        val stringBuilder = StringBuilder()
        for (item in list) {
            stringBuilder.append(item)
        }
        return stringBuilder.toString()
    }

    /**
     * 使用 [definiteIndex] + [指纹] 进行追踪和去重。
     * Key: definiteIndex (Int).
     * Value: 该 definiteIndex 下已出现过的所有指纹集合。
     */
    class IndexedHistoryManager {
        // 当前阶段的 definiteIndex
        private val currentDefiniteIndex = AtomicInteger(-1)

        // 一个用 definiteIndex 分组的并发集合：Key 是 definiteIndex, Value 是该 definiteIndex 下历史指纹的集合
        private val historyGroups = ConcurrentHashMap<Int, LinkedHashSet<String>>()

        // 检查并处理阶段变更（仅内部使用）
        private fun checkPhaseTransition(incomingIndex: Int) {
            // Only one definiteIndex is tracked at a time. When a result carries a different
            // index, the current one is swapped by compare-and-set and its fingerprint set is
            // removed. Example: with current 3 and incoming 4, group 3 is removed and current
            // becomes 4. If 3 arrives again later, its group starts empty and earlier fingerprints
            // count as new.
            val currentIndex = currentDefiniteIndex.get()
            if (incomingIndex != currentIndex) {
                // If another thread changed the index first, the compare-and-set fails and nothing
                // is removed here; that thread's own swap does the removal.
                if (currentDefiniteIndex.compareAndSet(currentIndex, incomingIndex)) {
                    historyGroups.remove(currentIndex)
                }
            }
        }

        /**
         * 核心方法：传入当前结果，返回去重后的新结果列表
         *
         * @param results 当前的说话人识别结果
         * @return 去重后的新结果列表
         */
        fun filterNewResults(results: List<AsrRes.SpeakerResultDTO>): List<AsrRes.SpeakerResultDTO> {
            // Results are processed in order, so one batch can move the index several times. A
            // fingerprint repeated within a batch under the same index passes only once. Example:
            // [(5,"x"),(5,"x"),(5,"y")] returns the first x and y.
            val filteredList = mutableListOf<AsrRes.SpeakerResultDTO>()

            for (dto in results) {
                // 检查并处理阶段变更（清理旧索引历史）
                checkPhaseTransition(dto.definiteIndex)

                LogUtils.debug("TranslateManager", "dto.featureFingerprint = ${dto.featureFingerprint}")
                // 根据当前阶段索引，提取并存储本次出现的指纹
                val historySet = historyGroups.getOrPut(dto.definiteIndex) { LinkedHashSet() }

                // 判定新旧
                val isNew = synchronized(historySet) {
                    // add returns false for a fingerprint already in the set. The lock is needed
                    // because LinkedHashSet itself is not thread-safe.
                    historySet.add(dto.featureFingerprint)
                }

                if (isNew) {
                    filteredList.add(dto)
                }
            }

            // Kept results stay in input order.
            return filteredList
        }
    }
}
