/*
 * Singleton that carries a BLE earphone's recording sessions from the device's control messages to
 * speech-recognition WebSocket sessions and back. handMsg posts each incoming BleData to a private
 * looper thread, and the handler there starts or stops sessions, buffers incoming audio, parses
 * device file listings and collects file downloads. Single-channel sessions send Opus bytes
 * straight to the shared AsrWsRequest. Stereo call sessions decode through the Opus decoder, split
 * the PCM into left and right, and feed two separate requests. Results from the three
 * IWsAsrCallback instances have repeats filtered out and go to the ISpeechProcessingCallback and
 * back to the device. init() must run before handMsg, because messages are dropped while the
 * handler is null.
 */
package com.pellanex.sdk.core.asr;

import text.LogMessageBuilder;

import app.link.SdkManager;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pellanex.sdk.api.AudioScene;
import com.pellanex.sdk.api.AudioSessionStorageConfig;
import com.pellanex.sdk.api.IFileDownLoadCallback;
import com.pellanex.sdk.api.IGetFileCallback;
import com.pellanex.sdk.api.ISpeechProcessingCallback;
import com.pellanex.sdk.api.OnDeviceRecordStateListener;
import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.opus.BaseOpusDecoder;
import com.pellanex.sdk.core.opus.OpusCodecConfig;
import com.pellanex.sdk.core.recorder.AudioStoragePathResolver;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.req.DeviceRecordConfig;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.req.TTsFormat;
import com.pellanex.sdk.req.TTsType;
import com.pellanex.sdk.resp.DeviceAudioFile;
import com.pellanex.sdk.utils.LogUtils;

import debuglog.MessageLogger;

import errorlog.ErrorLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import keys.CacheKeyBuilder;

public class AsrBtDataManager {
    private static AsrBtDataManager instance;

    /**
     * Session kind shared by every path: 1 plain record, 2 call record, 3 A2DP translate, 4 call
     * translation. It chooses the packet path in processDeviceAudioPackets, the feature id sent to
     * the server, and whether TTS audio is also queued to the call-translation sender. It is
     * reassigned from each start or stop message, so after a stop it holds the kind of the session
     * that just ended.
     */
    private int recordType;
    private String fromLanguage;//翻译的源语言编码
    private String toLanguage;//翻译的目标语言编码
    // 双声道独立语言配置
    private String leftFromLanguage = LanguageType.ZH_CN.getLanguage();
    private String leftToLanguage = LanguageType.EN_US.getLanguage();
    private String rightFromLanguage = LanguageType.EN_US.getLanguage();
    private String rightToLanguage = LanguageType.ZH_CN.getLanguage();
    /**
     * When true, stereo sessions start the left and right requests with their own language pairs
     * instead of fromLanguage/toLanguage. setTranslateLanForChannels and
     * startCallTranslationSession set it, and startDeviceRecord recomputes it for types 1 and 2.
     */
    private boolean useChannelLanguage = false;
    /**
     * Set once setTranslateLanForChannels has been called, and nothing in this class clears it.
     * From then on the parameter-list overloads of startDeviceRecord copy the stored left/right
     * pairs into the config, not the single from/to pair.
     */
    private boolean hasLegacyChannelLanguageConfig = false;
    /**
     * True from a successful session start until the stop message or release. It gates writes to
     * the primary file, packet processing, the decoded-PCM listener and intensity callbacks.
     * startDeviceRecord also refuses a new session while it is set.
     */
    private boolean isStart = false;
    /**
     * Created inside AsrMsgLooperThread.run and bound to that thread's Looper. It stays null until
     * the thread has run that far, and until then handMsg silently drops messages.
     */
    private Handler mAsrMsgHandler;
    private AsrMsgLooperThread asrMsgLooperThread;

    /**
     * Audio bytes from MSG_AUDIO_DATA (payload byte 0 removed) waiting to be sent. The legacy path
     * sends the whole buffer at once. The framed path takes whole frames from the front and keeps
     * the rest.
     */
    private byte[] fireAudioCache = {};

    private int audioChannels = 1;

    private BaseOpusDecoder opusDecoder;
    /**
     * Encoded bytes per Opus frame for one channel. It is overwritten from byte 3 of the device's
     * start payload or from the call-translation codec config, and it sets the frame alignment
     * used by processDeviceAudioPackets.
     */
    private int opusInputPackageSize = 1 * 40;
    /**
     * Samples per decoded frame, passed to the decoder as originalSamplesPerFrame. It comes from
     * payload bytes 4–5 (little-endian) or from the codec config's frame sample count.
     */
    private int opusOutputPackageSize = 320;

    private ISpeechProcessingCallback callback;

    private String ttsSpeaker;

    private boolean isTTS = false;

    private boolean isTranslate = false;
    /**
     * Last text sent to the device for the mono recognition stream, compared by shouldDispatch so
     * the same text is not sent again. resetDispatchState clears it together with the translation
     * and per-channel fields that follow.
     */
    private String lastDispatchedRecognizeText = "";
    private String lastDispatchedTranslateText = "";
    private String lastDispatchedRecognizeTextLeft = "";
    private String lastDispatchedRecognizeTextRight = "";

    private TTsFormat tTsFormat = TTsFormat.MP3;

    private TTsType tTsType = TTsType.STREAM; //tts传输类型
    private float ttsSpeed = 1.0f;
    private static final String SOURCE_LANG_DETECT_RESULT = "lang_detect_result";

    /**
     * 录音文件保存路径
     */
    private String savePath;
    /**
     * 当前录音配置
     */
    private DeviceRecordConfig currentRecordConfig;
    private AudioSessionStorageConfig activeAudioStorageConfig;
    private AudioScene activeAudioScene = AudioScene.ASR;

    /**
     * Channel count requested for call recording, set only through setCallChannelCount. A start
     * message yields a stereo session only when it is a call-record message and this value is 2.
     * startDeviceRecord rejects values outside 1..2 for type 2.
     */
    private int mCallChannelCount = 1;

    // 双声道独立 AsrWsRequest（用于同时传输 left/right 声道音频）
    private AsrWsRequest leftAsrWsRequest;
    private AsrWsRequest rightAsrWsRequest;

    // 原始录音文件流
    private OutputStream recordFileStream;

    // 双声道录音文件流
    private OutputStream recordFileStreamL;
    private OutputStream recordFileStreamR;

    // 双声道录音文件路径
    private String recordFilePathL;
    private String recordFilePathR;

    // 双声道PCM缓存
    private byte[] fireStereoPCM16Cache = {};
    /**
     * Id of the decoder session whose output is accepted, where 0 means none. It is volatile
     * because decoder callbacks read it to discard output from a session that has already ended.
     */
    private volatile int activeDecoderSessionId;
    /**
     * Counter that hands out decoder session ids. beginStereoDecoderSession skips 0 so that a
     * wrapped counter can never produce the "no session" id.
     */
    private int decoderSessionCounter;

    // BLE发送间隔(ms)
    private static final int LEGACY_AUDIO_SEND_INTERVAL_MS = 240;

    private OnDeviceRecordStateListener onDeviceRecordStateListener;

    /**
     * Set when a stop for type 1 or 2 is requested, from the app or the device. With
     * continueTtsAfterStop it decides in shouldDispatchTts whether TTS chunks that arrive after
     * the stop still reach the callback.
     */
    private volatile boolean recordStopRequested;
    private boolean continueTtsAfterStop;

    /**
     * Callback for the mono session on the shared AsrWsRequest. It parses each server JSON message
     * and forwards recognition, speaker, translation and TTS results. Recognition and translation
     * text is also sent to the device when it differs from what was last sent.
     */
    private final IWsAsrCallback iWsAsrCallback = new IWsAsrCallback() {
        @Override
        public void onAsrResult(String json) {
            LogUtils.debug(TAG, "json ==> " + LogUtils.omitAudioData(json));
            try {
                JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                // A message whose code is 600001 carries TTS playback parameters, not a result.
                // They are stored under their requestId, and later TTS chunks with the same
                // requestId read their sample rate and bit format from them. If this first parse
                // throws, the message falls through to normal AsrRes parsing.
                int msgCode = obj.has("code") ? obj.get("code").getAsInt() : 0;
                if (msgCode == 600001) {
                    TtsPlayProtocol600001 protocol = new Gson().fromJson(json, TtsPlayProtocol600001.class);
                    if (protocol != null && !TextUtils.isEmpty(protocol.requestId)) {
                        TtsUtils.putTtsPlayParam(protocol.requestId, protocol);
                    }
                    return;
                }
            } catch (Throwable ignored) {
            }
            AsrRes asrRes = new Gson().fromJson(json, AsrRes.class);
            if (asrRes != null) {
                // Any code other than 200 is passed to the callback as an error, and the rest of
                // the message is ignored.
                if (asrRes.getCode() != 200) {
                    if (callback != null) {
                        callback.onError(asrRes.getCode(), asrRes.getMsg());
                    }
                    return;
                }
                dispatchDetectedLanguageIfNeeded(asrRes);
                if (asrRes.isLastPackage() && callback != null) {
                    callback.onLastPackage();
                }
                String recognizedText = asrRes.getTextResult();
                if (!TextUtils.isEmpty(recognizedText)) {
                    Boolean isDefinite = asrRes.isDefinite();
                    // Only final (definite) recognition segments are kept in ttsTextMap. The list
                    // is cleared when the session closes and when an authenticated start begins.
                    if (isDefinite) {
                        ttsTextMap.add(recognizedText);
                    }
                    resultTogether(ttsTextMap);
                    if (callback != null) {
                        callback.onRecognizeText(asrRes);
                        if (asrResultType == 0) {

                        } else if (asrResultType == 1) {
                        }
                    }
                    // 语音识别 ===>
                    if (shouldDispatch(isDefinite, recognizedText, lastDispatchedRecognizeText)) {
                        lastDispatchedRecognizeText = recognizedText;
                        if (isTranslate) {
                            BleMsgManager.getInstance().synchronizedMsgToDevice1(true, recognizedText, isDefinite, asrRes.getDefiniteIndex(), 0, 1);
                        } else {
                            BleMsgManager.getInstance().synchronizedMsgToDevice0(recognizedText, 0, isDefinite, asrRes.getDefiniteIndex(), 0, 1);
                        }
                    }
                    // asrCache keeps the latest partial text and is cleared once a segment becomes
                    // final.
                    if(isDefinite){
                        asrCache = "";
                    }else{
                        asrCache = recognizedText;
                    }
                }
                if (asrRes.getSpeakerResult()!=null&&!asrRes.getSpeakerResult().isEmpty()){
                    if (callback != null) {
                        callback.onSpeakerResult(asrRes);
                    }
                }
                // 文本翻译
                AsrRes.TranslateResultDTO translateResultDTO = asrRes.getTranslateResult();
                if (translateResultDTO != null) {
                    Boolean isDefinite = translateResultDTO.isDefinite();
                    String translateText = translateResultDTO.getText();
                    if (!TextUtils.isEmpty(translateText)) {
                        resultTogether(translateList);
                        if (isDefinite) {
                            translateList.add(translateText);
                        }
                        if (callback != null) {
                            callback.onTranslateText(asrRes);
                        }

                        // 文本翻译 ===> 翻译处理，BLE 下发
                        if (shouldDispatch(isDefinite, translateText, lastDispatchedTranslateText)) {
                            lastDispatchedTranslateText = translateText;
                            String sendTransText=translateText;
                            // When the new translation repeats the last sent one as a prefix, only
                            // the new part is sent. For example, transCache "Hello" and
                            // translation "Hello world" sends " world".
                            if(!TextUtils.isEmpty(transCache)&&translateText.startsWith(transCache)){
                                sendTransText=translateText.replace(transCache,"");
                            }
                            BleMsgManager.getInstance().synchronizedMsgToDevice1(false,
                                    sendTransText, isDefinite,
                                    translateResultDTO.getDefiniteIndex(), 0, 1);
                            // transCache then takes the full text, so that the next partial
                            // translation is trimmed against everything the device already has.
                            transCache = translateText;
                        }
                    }
                }
                // tts
                AsrRes.TtsResultDTO ttsResultDTO = asrRes.getTtsResult();
                LogUtils.debug(TAG, "ttsResult--" + ttsResultDTO);
                if (ttsResultDTO != null) {
                    String streamPieceBase64 = ttsResultDTO.getStreamPiece();
                    // The TTS piece is decoded from Base64. Playback parameters default to 16000
                    // Hz and a blank bit format unless a 600001 message stored parameters for this
                    // requestId. Errors in that lookup keep the defaults.
                    byte[] pcmData = Base64.decode(streamPieceBase64, Base64.DEFAULT);
                    int ttsSampleRate = 16000;
                    String ttsPlayBit = "";
                    try {
                        String requestId = asrRes.getRequestId();
                        if (!TextUtils.isEmpty(requestId)) {
                            TtsPlayProtocol600001 ttsPlayParam = TtsUtils.getTtsPlayParam(requestId);
                            if (ttsPlayParam != null) {
                                ttsSampleRate = TtsUtils.normalizeSampleRate(ttsPlayParam.playAudioSampleRate);
                                ttsPlayBit = TtsUtils.normalizePlayBit(ttsPlayParam.playAudioBit);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    if (callback != null) {
                        // After a stop request TTS may be suppressed; see shouldDispatchTts. A
                        // missing translate index is reported as -1.
                        if (shouldDispatchTts()) {
                            LogUtils.debug(TAG, "ttsResult.getTranslateIndex()--" + ttsResultDTO.getTranslateIndex());
                            callback.onTtsResult(
                                    ttsResultDTO.getTranslateIndex() != null ? ttsResultDTO.getTranslateIndex() : -1,
                                    pcmData, ttsSampleRate, ttsPlayBit);
                        }
                    }
                }
            }

        }

        @Override
        public void onEnd() {

        }

        @Override
        public void onClose() {
            // On close the text accumulators and the dispatch state are cleared, so the next
            // session starts with nothing to compare against or trim.
            ttsTextMap.clear();
            asrCache = "";
            transCache = "";
            resetDispatchState();
            if (callback != null) {
                callback.onClose();
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (callback != null) {
                callback.onError(errorCode, errorMsg);
            }
        }
    };

    // 左声道ASR回调
    private final IWsAsrCallback iWsAsrCallbackLeft = new IWsAsrCallback() {
        @Override
        public void onAsrResult(String json) {
            LogUtils.debug(TAG, "iWsAsrCallbackLeft--json ==> " + LogUtils.omitAudioData(json));
            // Messages with code 600001 are stored by the shared helper and go no further.
            // Everything else, including JSON the helper cannot parse, is handled as an AsrRes.
            if (handleStereoTtsControlMessage(json)) {
                return;
            }
            AsrRes asrRes = new Gson().fromJson(json, AsrRes.class);
            if (asrRes != null) {
                if (asrRes.getCode() != 200) {
                    if (callback != null) {
                        callback.onError(asrRes.getCode(), asrRes.getMsg());
                    }
                    return;
                }
                dispatchStereoDetectedLanguageIfNeeded(1, asrRes);
                // 左声道文本
                String recognizedText = asrRes.getTextResult();
                if (!TextUtils.isEmpty(recognizedText)) {
                    Boolean isDefinite = asrRes.isDefinite();
                    // 回调左声道识别结果
                    if (callback != null) {
                        callback.onStereoRecognizeText(1, asrRes);
                    }
                    // 去重：只下发与上一次不同的左声道文本
                    if (shouldDispatch(isDefinite, recognizedText, lastDispatchedRecognizeTextLeft)) {
                        lastDispatchedRecognizeTextLeft = recognizedText;
                        // In stereo translate mode per-channel recognition is not sent to the
                        // device. The text still counts as dispatched for duplicate filtering.
                        if (!isTranslate) {
                            BleMsgManager.getInstance().synchronizedMsgToDevice0(recognizedText, 1, isDefinite, asrRes.getDefiniteIndex(), 0, 1);
                        }
                    }
                }
                if (asrRes.getSpeakerResult()!=null&&!asrRes.getSpeakerResult().isEmpty()){
                    if (callback != null) {
                        callback.onStereoSpeakerResult(1,asrRes);
                    }
                }
                // 左声道翻译文本
                AsrRes.TranslateResultDTO translateResultDTO = asrRes.getTranslateResult();
                if (translateResultDTO != null) {
                    Boolean isDefinite = translateResultDTO.isDefinite();
                    String translateText = translateResultDTO.getText();
                    if (!TextUtils.isEmpty(translateText)) {
                        if (callback != null) {
                            callback.onStereoTranslateText(1, asrRes);
                        }
                    }
                }
                // 左声道TTS
                AsrRes.TtsResultDTO ttsResultDTO = asrRes.getTtsResult();
                LogUtils.debug(TAG, "ttsResult--" + ttsResultDTO);
                if (ttsResultDTO != null) {
                    String streamPieceBase64 = ttsResultDTO.getStreamPiece();
                    byte[] pcmData = Base64.decode(streamPieceBase64, Base64.DEFAULT);
                    // During call translation (type 4) each TTS chunk is also queued to the sender
                    // for channel 1, so it goes back to the device as well as to the app callback.
                    if (recordType == 4 && callTranslationTtsSender != null) {
                        callTranslationTtsSender.enqueuePcm(
                                1,
                                ttsResultDTO.getTranslateIndex() != null ? ttsResultDTO.getTranslateIndex() : -1,
                                pcmData);
                    }
                    if (callback != null) {
                        if (shouldDispatchTts()) {
                            LogUtils.debug(TAG, "ttsResult.getTranslateIndex()--" + ttsResultDTO.getTranslateIndex());
                            callback.onStereoTtsResult(
                                    1,
                                    ttsResultDTO.getTranslateIndex() != null ? ttsResultDTO.getTranslateIndex() : -1,
                                    pcmData);
                        }
                    }
                }
            }
        }

        // At the end of the stream the sender's queued PCM for channel 1 is flushed.
        @Override
        public void onEnd() {
            if (callTranslationTtsSender != null) {
                callTranslationTtsSender.flushPcm(1);
            }
        }

        // The left close resets dispatch state only. callback.onClose is raised by the right
        // channel's close, so a stereo session reports one close.
        @Override
        public void onClose() {
            resetDispatchState();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (callback != null) {
                callback.onError(errorCode, errorMsg);
            }
        }
    };

    // 右声道ASR回调
    private final IWsAsrCallback iWsAsrCallbackRight = new IWsAsrCallback() {
        @Override
        public void onAsrResult(String json) {
            LogUtils.debug(TAG, "iWsAsrCallbackRight--json ==> " + LogUtils.omitAudioData(json));
            if (handleStereoTtsControlMessage(json)) {
                return;
            }
            AsrRes asrRes = new Gson().fromJson(json, AsrRes.class);
            if (asrRes != null) {
                if (asrRes.getCode() != 200) {
                    if (callback != null) {
                        callback.onError(asrRes.getCode(), asrRes.getMsg());
                    }
                    return;
                }
                // 右声道独立输出，与左声道结果不拼接
                dispatchStereoDetectedLanguageIfNeeded(2, asrRes);
                // 右声道文本
                String recognizedText = asrRes.getTextResult();
                if (!TextUtils.isEmpty(recognizedText)) {
                    Boolean isDefinite = asrRes.isDefinite();
                    // 回调右声道识别结果
                    if (callback != null) {
                        callback.onStereoRecognizeText(2, asrRes);
                    }
                    // 去重：只下发与上一次不同的右声道文本
                    if (shouldDispatch(isDefinite, recognizedText, lastDispatchedRecognizeTextRight)) {
                        lastDispatchedRecognizeTextRight = recognizedText;
                        if (!isTranslate) {
                            BleMsgManager.getInstance().synchronizedMsgToDevice0(recognizedText, 2, isDefinite, asrRes.getDefiniteIndex(), 0, 1);
                        }
                    }
                }
                if (asrRes.getSpeakerResult()!=null&&!asrRes.getSpeakerResult().isEmpty()){
                    if (callback != null) {
                        callback.onStereoSpeakerResult(2,asrRes);
                    }
                }
                // 右声道翻译文本
                AsrRes.TranslateResultDTO translateResultDTO = asrRes.getTranslateResult();
                if (translateResultDTO != null) {
                    Boolean isDefinite = translateResultDTO.isDefinite();
                    String translateText = translateResultDTO.getText();
                    if (!TextUtils.isEmpty(translateText)) {
                        if (callback != null) {
                            callback.onStereoTranslateText(2, asrRes);
                        }
                    }
                }
                // 右声道TTS
                AsrRes.TtsResultDTO ttsResultDTO = asrRes.getTtsResult();
                LogUtils.debug(TAG, "ttsResult--" + ttsResultDTO);
                if (ttsResultDTO != null) {
                    String streamPieceBase64 = ttsResultDTO.getStreamPiece();
                    byte[] pcmData = Base64.decode(streamPieceBase64, Base64.DEFAULT);
                    // Call-translation TTS for channel 2 is queued the same way as channel 1.
                    if (recordType == 4 && callTranslationTtsSender != null) {
                        callTranslationTtsSender.enqueuePcm(
                                2,
                                ttsResultDTO.getTranslateIndex() != null ? ttsResultDTO.getTranslateIndex() : -1,
                                pcmData);
                    }
                    if (callback != null) {
                        if (shouldDispatchTts()) {
                            LogUtils.debug(TAG, "ttsResult.getTranslateIndex()--" + ttsResultDTO.getTranslateIndex());
                            callback.onStereoTtsResult(
                                    2,
                                    ttsResultDTO.getTranslateIndex() != null ? ttsResultDTO.getTranslateIndex() : -1,
                                    pcmData);
                        }
                    }
                }
            }
        }

        @Override
        public void onEnd() {
            // Flushes the sender's queued PCM for channel 2 when that stream ends.
            if (callTranslationTtsSender != null) {
                callTranslationTtsSender.flushPcm(2);
            }
        }

        @Override
        public void onClose() {
            resetDispatchState();
            if (callback != null) {
                callback.onClose();
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (callback != null) {
                callback.onError(errorCode, errorMsg);
            }
        }
    };

    private final String TAG = "AsrBtDataManager";

    private final List<String> ttsTextMap = new ArrayList<>();
    private final List<String> translateList=new ArrayList<>();
    /**
     * Bytes per channel for one framed upload. processDeviceAudioPackets multiplies it by the
     * channel count and never goes below one encoded frame per channel.
     */
    private int audioSendPacketSizeBytes = LEGACY_AUDIO_SEND_INTERVAL_MS;
    private int audioSendIntervalMs = LEGACY_AUDIO_SEND_INTERVAL_MS;
    /**
     * Time of the last framed upload, from SystemClock.elapsedRealtime. Uploads happen no sooner
     * than audioSendIntervalMs after it.
     */
    private long lastAudioUploadAt;
    /**
     * True from sending the call-translation start request until the device answers or the
     * 5-second timeout fires. startDeviceRecord refuses new sessions while it is set.
     */
    private volatile boolean isCallTranslationStarting;
    private IGetFileCallback fileCallback;
    private DeviceAudioFile downLoadFile;
    /**
     * Downloaded file bytes, gathered from MSG_DOWNLOAD_FILE_DATA chunks and written to disk at
     * MSG_DOWNLOAD_END.
     */
    private byte[] fileAudioB = {};
    private IFileDownLoadCallback iFileDownLoadCallback;
    private int asrResultType = 0;
    private String recordFilePath;
    private CallTranslationTtsSender callTranslationTtsSender;
    /**
     * Posted with a 5000 ms delay when a call-translation start is requested. It is removed on the
     * device's response, on a call-translation stop, and in release.
     */
    private final Runnable callTranslationStartTimeout = this::onCallTranslationStartTimeout;


    /**
     * Creates the shared instance lazily on first call and returns it afterwards.
     */
    public static AsrBtDataManager getInstance() {
        if (instance == null) {
            instance = new AsrBtDataManager();
        }
        return instance;
    }

    /**
     * Defaults: mono sessions translate ZH_CN to EN_US, the left channel uses the same pair, and
     * the right channel uses the reverse pair.
     */
    public AsrBtDataManager() {
        this.fromLanguage = LanguageType.ZH_CN.getLanguage();
        this.toLanguage = LanguageType.EN_US.getLanguage();
        // 左声道：中文 -> 英文
        this.leftFromLanguage = LanguageType.ZH_CN.getLanguage();
        this.leftToLanguage = LanguageType.EN_US.getLanguage();
        // 右声道：英文 -> 中文
        this.rightFromLanguage = LanguageType.EN_US.getLanguage();
        this.rightToLanguage = LanguageType.ZH_CN.getLanguage();

    }


    /**
     * Starts the message thread once and does nothing on later calls. The handler is assigned
     * later, inside the thread's run, so messages sent right after init may be dropped.
     */
    public void init() {

        if (asrMsgLooperThread == null) {
            asrMsgLooperThread = new AsrMsgLooperThread();
            asrMsgLooperThread.start();
        }
    }


    /**
     * Thread that owns the Looper and handler for all device messages. The constants are the
     * device message types: handMsg uses the payload data type as the Message.what. The same
     * constants are used as the first byte of request packets sent to the device.
     */
    public class AsrMsgLooperThread extends Thread {

        public static final int MSG_START_RECORD = 0; //开始录音
        public static final int MSG_START_RECORD_REP = 1; //开始录音响应
        public static final int MSG_STOP_RECORD = 2; //停止录音
        public static final int MSG_STOP_RECORD_REP = 3; //停止录音响应

        public static final int MSG_START_TRANSLATE = 8; //开始翻译
        public static final int MSG_STOP_TRANSLATE = 10; //停止翻译
        public static final int MSG_START_CALL_RECORD = 12;
        public static final int MSG_START_CALL_RECORD_REP = 13;
        public static final int MSG_STOP_CALL_RECORD = 14;
        public static final int MSG_STOP_CALL_RECORD_REP = 15;

        public static final int MSG_START_A2DP_TRANSLATE = 48; //开始A2DP翻译
        public static final int MSG_START_A2DP_TRANSLATE_RESPONSE = 49; //A2DP翻译开始响应
        public static final int MSG_STOP_A2DP_TRANSLATE = 50; //停止A2DP翻译
        public static final int MSG_STOP_A2DP_TRANSLATE_RESPONSE = 51; //A2DP翻译停止响应
        public static final int MSG_STATUS_SYNC = 52; //设备状态同步
        public static final int MSG_STATUS_SYNC_REP = 53; //设备状态同步响应
        public static final int MSG_REMOTE_FUNCTION_REQUEST = 54; //远程功能请求

        public static final int MSG_REMOTE_FUNCTION_REQUEST_REP = 55; //远程功能请求响应

        public static final int MSG_START_CALL_TRANSLATE = 56;
        public static final int MSG_START_CALL_TRANSLATE_REP = 57;
        public static final int MSG_STOP_CALL_TRANSLATE = 58;
        public static final int MSG_STOP_CALL_TRANSLATE_REP = 59;

        public static final int MSG_AUDIO_DATA = 24;       // 接收机器的音频数据

        public static final int MSG_GET_STATE = 26;

        public static final int MSG_DOWNLOAD_FILE = 20;
        public static final int MSG_DOWNLOAD_FILE_REP = 21;
        public static final int MSG_DOWNLOAD_END = 22;
        public static final int MSG_DOWNLOAD_END_REP = 23;

        public static final int MSG_DOWNLOAD_FILE_DATA = 32;
        public static final int MSG_DOWNLOAD_REP = 33;

        public static final int MSG_GET_DEVICE_RECORD = 30;
        public static final int MSG_GET_DEVICE_RECORD_REP = 31;

        private AsrMsgLooperThread() {
        }

        @Override
        public void run() {
            // The handler must be created after Looper.prepare on this thread so that
            // handleMessage runs here. Looper.loop then blocks and keeps the thread alive.
            Looper.prepare();
            mAsrMsgHandler = new Handler() {
                @SuppressLint("HandlerLeak")
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Every message must carry a BleData. audioDataR is null when there is no
                    // payload. Handlers read fields from byte 1 onward, and MSG_AUDIO_DATA drops
                    // byte 0.
                    BleData bleDataR = (BleData) msg.obj;
                    BlePayload blePayload = bleDataR.getBlePayload();
                    byte[] audioDataR = null;
                    if (blePayload != null) {
                        audioDataR = blePayload.getDatas();
                    }
                    switch (msg.what) {
                        case MSG_START_RECORD:
                        case MSG_START_RECORD_REP:
                        case MSG_START_CALL_RECORD:
                        case MSG_START_CALL_RECORD_REP:
                        // Request and response forms of every session start share this path.
                        // Requests come from the device and get a reply. Responses answer a start
                        // this side requested and carry an error code first.
                        case MSG_START_A2DP_TRANSLATE_RESPONSE: {
                            // 开始录音
                            LogUtils.debug(TAG, "MSG_START_RECORD---");
                            fireAudioCache = new byte[0];
                            fireStereoPCM16Cache = new byte[0];
                            // Reply to a device-initiated start. The first byte is 1 for
                            // MSG_START_RECORD, 13 for call-record starts, and 0 otherwise. The
                            // second byte is 0 if the shared request has not started, 2 if it has,
                            // or 3 when not authenticated.
                            byte[] bytes = new byte[2];
                            // 开始录音前结束上一轮双声道解码；单声道模式不初始化双声道解码会话。
                            endStereoDecoderSession();
                            if (msg.what == MSG_START_RECORD) {
                                bytes[0] = 1;
                                recordType = 1;
                            } else if (msg.what == MSG_START_CALL_RECORD || msg.what == MSG_START_CALL_RECORD_REP) {
                                bytes[0] = 13;
                                recordType = 2;
                            } else if (msg.what == MSG_START_A2DP_TRANSLATE_RESPONSE) {
                                recordType = 3;
                            } else {
                                recordType = 1;
                            }
                            // A start the device begins has no config from startDeviceRecord, so
                            // default storage is bound from the record type and the current
                            // translate flag.
                            if (currentRecordConfig == null) {
                                bindAudioStorage(new DeviceRecordConfig(recordType).setTranslate(isTranslate));
                            }
                            bytes[1] = (byte) ((!AsrWsRequest.getInstance().isStart() ? 0 : 2) & 0xff);
                            // For responses, byte 1 is the error code. A nonzero code clears the
                            // session config and reports it. Otherwise byte 0 is dropped so the
                            // fields line up with the request layout. Example: [t, 0, 1, 2, 40,
                            // 0x40, 0x01] becomes [0, 1, 2, 40, 0x40, 0x01], which puts the flag
                            // at index 1 and the codec fields at 2–5.
                            if (msg.what == MSG_START_CALL_RECORD_REP || msg.what == MSG_START_RECORD_REP || msg.what == MSG_START_A2DP_TRANSLATE_RESPONSE) {
                                int errorCode = ByteTools.byte2Int(audioDataR[1]); //错误码
                                if (errorCode != 0) {
                                    currentRecordConfig = null;
                                    activeAudioStorageConfig = null;
                                    if (onDeviceRecordStateListener != null) {
                                        onDeviceRecordStateListener.onError(recordType, errorCode);
                                    }
                                    return;
                                } else {
                                    byte s = audioDataR[1];
                                    byte[] newAudioDataR = new byte[]{s};
                                    byte[] tempB = new byte[audioDataR.length - 2];
                                    System.arraycopy(audioDataR, 2, tempB, 0, tempB.length);
                                    newAudioDataR = ByteTools.concatAll(newAudioDataR, tempB);
                                    audioDataR = newAudioDataR;
                                }
                            }

                            // A session starts only when authenticated and byte 1 equals 1.
                            // Otherwise nothing is started, but the reply, for a request, and the
                            // state-1 notification below are still sent.
                            if (SdkManager.getInstance().getConfigStore().hasAuthentication()) {
                                // 设备连接 认证
                                if (audioDataR != null && !(audioDataR.length <= 1 || ByteTools.byte2Int(audioDataR[1]) != 1)) {
                                    ttsTextMap.clear();
                                    int audioEnableCoded = ByteTools.byte2Int(audioDataR[2]);
                                    boolean enableEncoded = false;
                                    // Codec byte 1 or 2 tells the server to decode Opus; any other
                                    // value leaves decoding off.
                                    if (audioEnableCoded == 1 || audioEnableCoded == 2) {
                                        enableEncoded = true;//1为编码格式 opus
                                    }
                                    int opusInputPackageSizes = ByteTools.byte2Int(audioDataR[3]);
                                    byte[] tempBsr = new byte[2];
                                    System.arraycopy(audioDataR, 4, tempBsr, 0, 2);
                                    // The two size bytes are little-endian, so 0x40, 0x01 gives
                                    // 320 samples.
                                    int opusOutPackageSizes = ByteTools.little_bytesToInt(tempBsr);//接收到数据为小端，转换为int类型后也是小端的值，大端的时候需要使用big_bytesToInt

                                    audioChannels = 1;
                                    opusInputPackageSize = opusInputPackageSizes;
                                    opusOutputPackageSize = opusOutPackageSizes;
                                    // Stereo is chosen only for call-record start messages with
                                    // mCallChannelCount set to 2. All other starts, including A2DP
                                    // and plain record, run mono.
                                    if ((msg.what == MSG_START_CALL_RECORD || msg.what == MSG_START_CALL_RECORD_REP) && mCallChannelCount == 2) {
                                        audioChannels = 2;
                                    }
                                    LogUtils.debug(TAG, "current audio channels = " + audioChannels);

                                    // 双声道：开始双声道解码会话
                                    if (audioChannels == 2) {
                                        beginStereoDecoderSession();
                                    }

                                    // 创建文件/流（单声道：raw opus；双声道：raw opus + 左右声道PCM）
                                    recordFilePath = null;
                                    recordFilePathL = null;
                                    recordFilePathR = null;
                                    recordFileStream = null;
                                    recordFileStreamL = null;
                                    recordFileStreamR = null;
                                    if (isRecordFileSaveEnabled()) {
                                        try {
                                            // One timestamp prefix is shared, so the raw, left and
                                            // right files of a session sort together.
                                            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                                            String datetime = sd.format(new Date());
                                            recordFilePath = AudioStoragePathResolver.resolvePrimaryFile(
                                                    activeAudioScene,
                                                    activeAudioStorageConfig,
                                                    savePath,
                                                    datetime + "_raw.opus").getAbsolutePath();
                                            File parentFile = new File(recordFilePath).getParentFile();
                                            if (parentFile != null && !parentFile.exists()) {
                                                parentFile.mkdirs();
                                            }
                                            recordFileStream = openRecordFile(recordFilePath, "primary");
                                            if (audioChannels == 2) {
                                                recordFilePathL = AudioStoragePathResolver.resolveLeftChannelFile(
                                                        activeAudioScene,
                                                        activeAudioStorageConfig,
                                                        datetime + "_left.pcm").getAbsolutePath();
                                                recordFilePathR = AudioStoragePathResolver.resolveRightChannelFile(
                                                        activeAudioScene,
                                                        activeAudioStorageConfig,
                                                        datetime + "_right.pcm").getAbsolutePath();
                                                recordFileStreamL = openRecordFile(recordFilePathL, "left");
                                                recordFileStreamR = openRecordFile(recordFilePathR, "right");
                                            }
                                            LogUtils.debug(TAG, "record files created: " + recordFilePath);
                                        } catch (Exception e) {
                                            ErrorLogger.printLog(e, "file create failed", TAG);
                                        }
                                    } else {
                                        LogUtils.debug(TAG, "record file save disabled");
                                    }

                                    OpusExtraInfo extraInfo = new OpusExtraInfo();
                                    extraInfo.setDecodeOpus(enableEncoded);
                                    extraInfo.setOpusInputPackageSize(opusInputPackageSizes);
                                    extraInfo.setOpusOutputPackageSize(opusOutPackageSizes);

                                    if (audioChannels == 1) {
                                        // 单声道
                                        LogUtils.debug(TAG, "extraInfo--" + new Gson().toJson(extraInfo));
                                        asrCache = "";
                                        transCache = "";
                                        LogUtils.debug(TAG, "recordType1 = " + recordType);
                                        // Mono sessions use the shared request, with Opus input
                                        // described by extraInfo. Translation is forced on for
                                        // A2DP (type 3) whatever isTranslate says.
                                        AsrWsRequest.getInstance().start(
                                                (isTranslate || recordType == 3),
                                                fromLanguage,
                                                toLanguage,
                                                isTTS,
                                                tTsType.getValue(),
                                                tTsFormat.getType(),
                                                ttsSpeaker,
                                                "raw",
                                                "opus",
                                                extraInfo,
                                                resolveFeatureId(recordType, isTranslate),
                                                iWsAsrCallback);
                                        // 保存原始配置
                                        audioConfig = new byte[audioDataR.length - 1];
                                        System.arraycopy(audioDataR, 1, audioConfig, 0, audioConfig.length);
                                    } else {
                                        // 双声道：创建/重置 L/R 两条 WebSocket 连接
                                        LogUtils.debug(TAG, "audioChannels--" + audioChannels);
                                        if (leftAsrWsRequest == null) {
                                            leftAsrWsRequest = AsrWsRequest.createNewInstance();
                                        }
                                        if (rightAsrWsRequest == null) {
                                            rightAsrWsRequest = AsrWsRequest.createNewInstance();
                                        }
                                        // The per-channel pairs are used only when
                                        // useChannelLanguage is set. Otherwise both channels run
                                        // the mono pair.
                                        String leftFrom = useChannelLanguage ? leftFromLanguage : fromLanguage;
                                        String leftTo = useChannelLanguage ? leftToLanguage : toLanguage;
                                        String rightFrom = useChannelLanguage ? rightFromLanguage : fromLanguage;
                                        String rightTo = useChannelLanguage ? rightToLanguage : toLanguage;
                                        // Stereo requests get raw PCM and no Opus info, because
                                        // decoding and channel splitting happen here first.
                                        leftAsrWsRequest.start(
                                                (isTranslate || recordType == 3),
                                                leftFrom, leftTo, isTTS,
                                                tTsType.getValue(),
                                                tTsFormat.getType(), ttsSpeaker,
                                                "raw", "raw", null,
                                                resolveFeatureId(recordType, isTranslate),
                                                iWsAsrCallbackLeft);
                                        rightAsrWsRequest.start(
                                                (isTranslate || recordType == 3),
                                                rightFrom, rightTo, isTTS,
                                                tTsType.getValue(),
                                                tTsFormat.getType(), ttsSpeaker,
                                                "raw", "raw", null,
                                                resolveFeatureId(recordType, isTranslate),
                                                iWsAsrCallbackRight);
                                        // 双声道：保存原始配置
                                        if (msg.what == MSG_START_CALL_RECORD && audioDataR.length >= 2) {
                                            audioConfig = new byte[audioDataR.length - 1];
                                            System.arraycopy(audioDataR, 1, audioConfig, 0, audioConfig.length);
                                            MessageLogger.logAppended(new StringBuilder("MSG_START_CALL_RECORD-- "),
                                                    bytesToHex(audioConfig), TAG);
                                        } else if (msg.what == MSG_START_CALL_RECORD_REP && audioDataR.length >= 2) {
                                            audioConfig = new byte[audioDataR.length - 2];
                                            System.arraycopy(audioDataR, 2, audioConfig, 0, audioConfig.length);
                                            MessageLogger.logAppended(new StringBuilder("MSG_START_CALL_RECORD_REP-- "),
                                                    bytesToHex(audioConfig), TAG);
                                        }
                                    }

                                    // The upload timer starts now, so the first framed upload
                                    // waits one full interval.
                                    isStart = true;
                                    lastAudioUploadAt = SystemClock.elapsedRealtime();

                                }
                            } else {
                                bytes[1] = 3;
                                LogUtils.debug(TAG, "not connect--");
                            }

                            // Only device-initiated requests get a reply. Every reply uses message
                            // type 72 and echoes the request's message id.
                            if (msg.what != MSG_START_CALL_RECORD_REP && msg.what != MSG_START_RECORD_REP && msg.what != MSG_START_A2DP_TRANSLATE_RESPONSE) {
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 72,
                                        bleDataR.getHeader().getMsgId(), bytes);
                            }
                            if (onDeviceRecordStateListener != null) {
                                onDeviceRecordStateListener.onStateChange(recordType, 1);
                            }

                        }
                        break;

                        case MSG_START_TRANSLATE: {
                            LogUtils.debug(TAG, "MSG_START_TRANSLATE---");
                            // The device's translate start is acknowledged with an empty body. No
                            // session state changes.
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 72,
                                    bleDataR.getHeader().getMsgId(), new byte[]{});
                        }
                        break;

                        case MSG_STOP_TRANSLATE: {
                            LogUtils.debug(TAG, "MSG_STOP_TRANSLATE---");
                            AsrWsRequest.getInstance().isStart();
                            // The translate stop is acknowledged with bytes 11, 0. No session
                            // state changes here either.
                            byte[] answer = new byte[]{11, 0};
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 72,
                                    bleDataR.getHeader().getMsgId(), answer);
                        }
                        break;

                        case MSG_START_CALL_TRANSLATE:
                        case MSG_START_CALL_TRANSLATE_REP:
                            handleStartCallTranslation(msg.what, bleDataR, audioDataR);
                            break;

                        case MSG_STOP_RECORD:
                        case MSG_STOP_RECORD_REP:
                        case MSG_STOP_CALL_RECORD:
                        case MSG_STOP_CALL_RECORD_REP:
                        case MSG_STOP_CALL_TRANSLATE:
                        case MSG_STOP_CALL_TRANSLATE_REP:
                        case MSG_STOP_A2DP_TRANSLATE_RESPONSE: {
                            // While the phone's own recorder is running, stop commands from the
                            // earphone are ignored, so the phone-driven recording keeps going.
                            BaseAudioRecorder phoneRecorder = SdkManager.getInstance().getRecorder();
                            if (phoneRecorder != null && phoneRecorder.isRecording()) {
                                LogUtils.debug(TAG, "ignore earphone BLE stop cmd while phone-driven recording, msg="
                                        + msg.what + ", recordingType=" + phoneRecorder.getRecordingType());
                                break;
                            }
                            fireAudioCache = new byte[0];
                            byte[] b = new byte[2];
                            // Reply first byte: 3 for a record stop, 15 for a call-record stop, 59
                            // for call-translation stops. The second byte is always 0.
                            // Call-translation stops also cancel a pending start and its timeout.
                            b[0] = 3;
                            if (msg.what == MSG_STOP_RECORD) {
                                b[0] = 3;
                                recordType = 1;
                            } else if (msg.what == MSG_STOP_CALL_RECORD) {
                                b[0] = 15;
                                recordType = 2;
                            } else if (msg.what == MSG_STOP_CALL_RECORD_REP) {
                                recordType = 2;
                            } else if (msg.what == MSG_STOP_A2DP_TRANSLATE_RESPONSE) {
                                recordType = 3;
                            } else if (msg.what == MSG_STOP_CALL_TRANSLATE || msg.what == MSG_STOP_CALL_TRANSLATE_REP) {
                                isCallTranslationStarting = false;
                                mAsrMsgHandler.removeCallbacks(callTranslationStartTimeout);
                                b[0] = 59;
                                recordType = 4;
                            } else {
                                recordType = 1;
                            }
                            b[1] = 0;

                            // Marks a stop request for record and call-record types so that TTS
                            // arriving afterwards can be suppressed.
                            if (recordType == 1 || recordType == 2) {
                                recordStopRequested = true;
                            }

                            if (msg.what != MSG_STOP_RECORD_REP && msg.what != MSG_STOP_CALL_RECORD_REP
                                    && msg.what != MSG_STOP_A2DP_TRANSLATE_RESPONSE
                                    && msg.what != MSG_STOP_CALL_TRANSLATE_REP) {
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 72,
                                        bleDataR.getHeader().getMsgId(), b);
                            }

                            LogUtils.debug(TAG, "MSG_STOP_RECORD---" + isStart + "recordType = " + recordType);

                            // 结束双声道解码会话
                            endStereoDecoderSession();
                            // With no active session only onStop(null) is reported. Files, sockets
                            // and the TTS sender are handled only when a session was running.
                            if (isStart) {
                                isStart = false;
                                stopCallTranslationTtsSender();
                                try {
                                    if (audioChannels == 1) {
                                        if (recordFileStream != null) {
                                            recordFileStream.flush();
                                            recordFileStream.close();
                                            recordFileStream = null;
                                        }
                                    } else {
                                        if (recordFileStream != null) {
                                            recordFileStream.flush();
                                            recordFileStream.close();
                                            recordFileStream = null;
                                        }
                                        if (recordFileStreamL != null) {
                                            recordFileStreamL.flush();
                                            recordFileStreamL.close();
                                            recordFileStreamL = null;
                                        }
                                        if (recordFileStreamR != null) {
                                            recordFileStreamR.flush();
                                            recordFileStreamR.close();
                                            recordFileStreamR = null;
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtils.debug(TAG, "close record file error" + e.getMessage());
                                } finally {
                                    // savePath is cleared even if closing a stream throws, so the
                                    // next session starts without a leftover save path.
                                    savePath = null;
                                }

                                // 双声道录音回调
                                if (audioChannels == 2) {
                                    logSavedRecordPath("left", recordFilePathL);
                                    logSavedRecordPath("right", recordFilePathR);
                                    if (callback != null) {
                                        // validSavedFilePath turns a missing or empty channel file
                                        // into null before it is reported.
                                        callback.onStereoFileSaved(validSavedFilePath(recordFilePathL), validSavedFilePath(recordFilePathR));
                                    }
                                }

                                // The primary file is reported to onStop and onFileSaved only when
                                // saving is enabled and the file exists with a nonzero length. In
                                // every other case both get null.
                                if (!isRecordFileSaveEnabled() || TextUtils.isEmpty(recordFilePath)) {
                                    if (callback != null) {
                                        callback.onStop(null);
                                    }
                                } else {
                                    File ff = new File(recordFilePath);
                                    if (ff.exists() && ff.length() > 0) {
                                        AudioStoragePathResolver.logSavedPath(
                                                activeAudioScene, "primary", recordFilePath);
                                        if (callback != null) {
                                            callback.onStop(recordFilePath);
                                            LogUtils.debug(TAG, "onFileSaved = " + recordFilePath);
                                            callback.onFileSaved(recordFilePath);
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onStop(null);
                                            LogUtils.debug(TAG, "onFileSaved = " + null);
                                            callback.onFileSaved(null);
                                        }
                                    }
                                }

                                // 停止WebSocket连接
                                AsrWsRequest.getInstance().stop();
                                if (leftAsrWsRequest != null) {
                                    leftAsrWsRequest.stop();
                                }
                                if (rightAsrWsRequest != null) {
                                    rightAsrWsRequest.stop();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onStop(null);
                                }
                            }
                            // Per-session config is cleared so that a later device-initiated start
                            // binds fresh default storage.
                            audioConfig = new byte[0];
                            currentRecordConfig = null;
                            activeAudioStorageConfig = null;
                            fireStereoPCM16Cache = new byte[0];
                            if (onDeviceRecordStateListener != null) {
                                onDeviceRecordStateListener.onStateChange(recordType, 2);
                            }
                        }
                        break;

                        case MSG_AUDIO_DATA: {
                            // 接收音频数据
                            LogUtils.debug(TAG, "MSG_AUDIO_DATA---" + isStart);
                            // Byte 0 of the payload is dropped, and the rest is written unchanged
                            // to the primary file. The raw file therefore holds the encoded frames
                            // as they arrived.
                            byte[] tempBs = new byte[audioDataR.length - 1];
                            System.arraycopy(audioDataR, 1, tempBs, 0, tempBs.length);
                            audioDataR = tempBs;

                            DebugLogger.logWithLength(new StringBuilder("MSG_AUDIO_DATA-all--"), fireAudioCache.length, TAG);
                            if (isStart) {
                                try {
                                    if (recordFileStream != null) {
                                        recordFileStream.write(audioDataR);
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.printLog(e, "write record stream failed", TAG);
                                }
                            }
                            // Bytes are appended even when no session is active.
                            // processDeviceAudioPackets sends them only while isStart is set, and
                            // a new start empties the cache.
                            fireAudioCache = ByteTools.addBytes(fireAudioCache, audioDataR);
                            processDeviceAudioPackets();

                        }
                        break;

                        case MSG_GET_STATE: {
                            LogUtils.debug(TAG, "MSG_GET_STATE---");
                        }
                        break;
                        case MSG_DOWNLOAD_FILE_REP: {
                            // The device accepted the download request, so the buffer restarts
                            // empty and the callback gets status 1.
                            fileAudioB = new byte[0];
                            if (iFileDownLoadCallback != null) {
                                iFileDownLoadCallback.onStatusChange(1, "DOWNLOADING");
                            }

                        }
                        break;

                        case MSG_DOWNLOAD_END:
                        case MSG_DOWNLOAD_END_REP: {
                            // Byte 1 is the result. On success the buffer is written as channel 1,
                            // into the SDK's device folder under the requested name. Status 2 is
                            // reported when the returned string is a path under the SDK path.
                            // Status 3 is reported when saveFile returned an error message or the
                            // device sent a nonzero code.
                            int errCode = ByteTools.byte2Int(audioDataR[1]);
                            PrefixLogger.logWithIndex("MSG_DOWNLOAD_END--", errCode, TAG);
                            if (errCode == 0) {
                                String filePath = saveFile(fileAudioB, 1);
                                if (iFileDownLoadCallback != null) {
                                    int code = filePath.startsWith(AiAgentSdk.getInstance().getSdkPath()) ? 2 : 3;
                                    iFileDownLoadCallback.onStatusChange(code, filePath);
                                }
                            } else {
                                if (iFileDownLoadCallback != null) {
                                    iFileDownLoadCallback.onStatusChange(3, "" + errCode);
                                }
                            }
                            // Only the request form is answered, and only then is the download
                            // state cleared. After the response form, the buffer and the pending
                            // file stay.
                            if (msg.what == MSG_DOWNLOAD_END) {
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 72,
                                        bleDataR.getHeader().getMsgId(), new byte[]{});

                                fileAudioB = new byte[0];
                                downLoadFile = null;
                            }
                        }
                        break;
                        case MSG_DOWNLOAD_FILE_DATA: {
                            // Data chunks are ignored, without any reply, when no download is
                            // pending.
                            if (downLoadFile == null) {
                                LogUtils.debug(TAG, "MSG_DOWNLOAD_FILE_DATA-downLoadFile is null-");
                                return;
                            }
                            // Chunk layout: type byte, 2-byte little-endian chunk index, 2-byte
                            // little-endian length, then data.
                            byte[] bcurIndex = new byte[2];
                            System.arraycopy(audioDataR, 1, bcurIndex, 0, bcurIndex.length);
                            int curIndex = ByteTools.little_bytesToInt(bcurIndex);

                            byte[] blength = new byte[2];
                            System.arraycopy(audioDataR, 3, blength, 0, blength.length);
                            int dataLength = ByteTools.little_bytesToInt(blength);

                            byte[] tempBs = new byte[audioDataR.length - 5];
                            System.arraycopy(audioDataR, 5, tempBs, 0, tempBs.length);
                            audioDataR = tempBs;
                            LogUtils.debug(TAG, "MSG_DOWNLOAD_FILE_DATA-fileData-" + audioDataR.length);
                            // Only chunks whose size is a multiple of 40 bytes are added and
                            // counted toward progress. Every chunk, added or not, is acknowledged
                            // with its index. Progress is the buffered bytes as a percentage of
                            // the expected file size: 5000 of 10000 bytes gives 50.
                            if (audioDataR.length % 40 == 0) {
                                fileAudioB = ByteTools.concatAll(fileAudioB, audioDataR);
                                float p = (float) (fileAudioB.length) / downLoadFile.getFileSize();
                                LogUtils.debug(TAG, "MSG_DOWNLOAD_FILE_DATA-pf-" + p);
                                int pr = (int) (p * 100);
                                PrefixLogger.logWithIndex("MSG_DOWNLOAD_FILE_DATA-progress-", pr, TAG);
                                if (iFileDownLoadCallback != null) {
                                    iFileDownLoadCallback.onProgressChange(pr);
                                }
                            }

                            byte[] btts = new byte[]{};
                            byte[] answer = ByteTools.concatAll(btts, bcurIndex);
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 72,
                                    bleDataR.getHeader().getMsgId(), answer);
                        }
                        break;
                        case MSG_GET_DEVICE_RECORD_REP: {
                            // Listing layout: type, result code, channel count, 4-byte
                            // little-endian start time, file type, 2-byte little-endian file
                            // count, then records. Each record is a name length, the name bytes
                            // and a 4-byte little-endian id.
                            int resultCode = ByteTools.byte2Int(audioDataR[1]);
                            if (resultCode == 0) {
                                int channel = ByteTools.byte2Int(audioDataR[2]);//通道数

                                byte[] startTimeBs = new byte[4];
                                System.arraycopy(audioDataR, 3, startTimeBs, 0, 4);

                                int fileType = ByteTools.byte2Int(audioDataR[7]);

                                byte[] fileNumBs = new byte[2];
                                System.arraycopy(audioDataR, 8, fileNumBs, 0, 2);
                                int fileNum = ByteTools.little_bytesToInt(fileNumBs);
                                LogUtils.debug(TAG, "size--" + fileNum);
                                ArrayList<DeviceAudioFile> audioFiles = new ArrayList<>();
                                if (fileNum > 0) {
                                    byte[] fileData = new byte[audioDataR.length - 10];
                                    System.arraycopy(audioDataR, 10, fileData, 0, fileData.length);
                                    LogUtils.debug(TAG, "fileData--" + fileData.length);
                                    int tempLen = 0;
                                    for (int i = 0; i < fileNum; i++) {
                                        LogUtils.debug(TAG, "tempLen--" + tempLen);
                                        byte nameLength = fileData[tempLen + 0];//文件名长度
                                        PrefixLogger.logWithIndex("nameLength--", nameLength, TAG);
                                        byte[] nameB = new byte[nameLength];
                                        System.arraycopy(fileData, tempLen + 1, nameB, 0, nameLength);
                                        byte[] connectIdB = new byte[4];
                                        System.arraycopy(fileData, tempLen + nameLength + 1, connectIdB, 0, 4);
                                        String name = ByteTools.getString(nameB, "UTF8");
                                        LogUtils.debug(TAG, "nameB--" + ByteTools.byteArrToHex(nameB) + "--" + fileType);
                                        // For file type 1 the name bytes are also kept as the file
                                        // id, and downLoadFile sends them back in place of the
                                        // name.
                                        if (fileType == 1) {
                                            String s = String.format("", ByteTools.byteArrayToUnsignedInt(nameB));
                                            name = s;
                                        }
                                        LogUtils.debug(TAG, "name=" + name);
                                        DeviceAudioFile deviceAudioFile = new DeviceAudioFile(name, ByteTools.little_bytesToInt(connectIdB));
                                        //判断SDK中是否存在录音文件
                                        String sdkFilePath = AiAgentSdk.getInstance().getSdkPath() + "device/" + name + ".opus";
                                        File file1 = new File(sdkFilePath);
                                        boolean fileExist = file1.exists();
                                        deviceAudioFile.setFileType(fileType);
                                        if (fileType == 1) {
                                            deviceAudioFile.setFileId(nameB);
                                        }
                                        deviceAudioFile.setFileChannel(channel);
                                        audioFiles.add(deviceAudioFile);
                                        // A record takes its name length plus 5 bytes (length byte
                                        // plus id), so a 12-byte name moves the offset forward by
                                        // 17.
                                        tempLen = tempLen + nameLength + 5;
                                    }
                                }
                                LogUtils.debug(TAG, "audioFiles--" + new Gson().toJson(audioFiles));
                                if (fileCallback != null) {
                                    fileCallback.onFileSend(ByteTools.little_bytesToInt(startTimeBs), audioFiles);
                                }
                            } else {
                                if (fileCallback != null) {
                                    fileCallback.onError(resultCode);
                                }
                            }
                        }
                        break;
                        case MSG_STATUS_SYNC: {
                            // The device state code is byte 1, or -1 when the payload is too
                            // short. Every sync is acknowledged, and only positive codes are
                            // reported as a type-1 error.
                            int deviceCode = (audioDataR != null && audioDataR.length > 1) ? ByteTools.byte2Int(audioDataR[1]) : -1;
                            PrefixLogger.logWithIndex("MSG_STATUS_SYNC---device state code = ", deviceCode, TAG);
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 72,
                                    bleDataR.getHeader().getMsgId(), new byte[]{});
                            if (deviceCode > 0 && onDeviceRecordStateListener != null) {
                                onDeviceRecordStateListener.onError(1, deviceCode);
                            }
                        }
                        break;
                        case MSG_REMOTE_FUNCTION_REQUEST://远程功能请求
                        {
                            // The requested function type is byte 1, or -1 when missing. The
                            // request is always acknowledged, and the listener is told only for
                            // non-negative types.
                            int functionType = (audioDataR != null && audioDataR.length > 1) ? ByteTools.byte2Int(audioDataR[1]) : -1;
                            PrefixLogger.logWithIndex("MSG_REMOTE_FUNCTION_REQUEST---functionType = ", functionType, TAG);
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(ConnectedDeviceManager.getInstance().getMasterDevice(), 72,
                                    bleDataR.getHeader().getMsgId(), new byte[]{});
                            if (functionType >= 0 && onDeviceRecordStateListener != null) {
                                onDeviceRecordStateListener.onRemoteFunctionRequest(functionType);
                            }
                        }
                        break;
                    }
                }
            }
            ;
            Looper.loop();

        }
    }

    /**
     * Sets the mono language pair. startDeviceRecord(config) overwrites it from the config, so the
     * pair set here lasts only for device-initiated starts and the default A2DP config.
     */
    public void setTranslateLan(LanguageType fromLanguage, LanguageType toLanguage) {
        this.fromLanguage = fromLanguage.getLanguage();
        this.toLanguage = toLanguage.getLanguage();
    }

    /**
     * 设置双声道独立的语言对（仅影响双声道）
     *
     * @param leftFrom  左声道源语言（如 ZH_CN）
     * @param leftTo    左声道目标语言（如 EN_US）
     * @param rightFrom 右声道源语言（如 EN_US）
     * @param rightTo   右声道目标语言（如 ZH_CN）
     */
    public void setTranslateLanForChannels(LanguageType leftFrom, LanguageType leftTo,
                                            LanguageType rightFrom, LanguageType rightTo) {
        if (leftFrom != null) {
            this.leftFromLanguage = leftFrom.getLanguage();
        }
        if (leftTo != null) {
            this.leftToLanguage = leftTo.getLanguage();
        }
        if (rightFrom != null) {
            this.rightFromLanguage = rightFrom.getLanguage();
        }
        if (rightTo != null) {
            this.rightToLanguage = rightTo.getLanguage();
        }
        this.hasLegacyChannelLanguageConfig = true;
        this.useChannelLanguage = true;
    }

    public void setAsrCallBack(ISpeechProcessingCallback callback) {
        this.callback = callback;
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * Tears down after a disconnect. A pending download is reported failed (status 3) and dropped.
     * The TTS sender, decoder session and start timeout are stopped. If a session was running, its
     * streams are closed and its paths reported, and all requests are stopped. Unlike the stop
     * message, onStop and onFileSaved always fire here with the checked path, which may be null.
     */
    public void release() {

        if (downLoadFile != null) {
            if (iFileDownLoadCallback != null) {
                iFileDownLoadCallback.onStatusChange(3, "device disconnect");
            }
            fileAudioB = new byte[0];
            downLoadFile = null;
        }
        stopCallTranslationTtsSender();
        endStereoDecoderSession();
        isCallTranslationStarting = false;
        if (mAsrMsgHandler != null) {
            mAsrMsgHandler.removeCallbacks(callTranslationStartTimeout);
        }
        if (isStart) {
            isStart = false;

            // 关闭所有录音文件流
            closeRecordStreams();

            // 录音回调
            String mergedPath = validSavedFilePath(recordFilePath);
            logSavedRecordPath("primary", mergedPath);
            if (audioChannels == 2) {
                logSavedRecordPath("left", recordFilePathL);
                logSavedRecordPath("right", recordFilePathR);
            }
            if (callback != null) {
                callback.onStop(mergedPath);
                callback.onFileSaved(mergedPath);
                if (audioChannels == 2) {
                    callback.onStereoFileSaved(validSavedFilePath(recordFilePathL), validSavedFilePath(recordFilePathR));
                }
            }

            // 停止WebSocket连接
            AsrWsRequest.getInstance().stop();
            if (leftAsrWsRequest != null) {
                leftAsrWsRequest.stop();
            }
            if (rightAsrWsRequest != null) {
                rightAsrWsRequest.stop();
            }
        }
        audioConfig = new byte[0];
        currentRecordConfig = null;
        activeAudioStorageConfig = null;
        fireAudioCache = new byte[0];
        fireStereoPCM16Cache = new byte[0];
        if (onDeviceRecordStateListener != null) {
            onDeviceRecordStateListener.onStateChange(recordType, 2);
        }
    }


    public int recordTypeGet() {
        return recordType;
    }


    /**
     * 申请下载
     */
    public void downLoadFile(DeviceAudioFile downLoadFile, IFileDownLoadCallback iFileDownLoadCallback) {
        LogUtils.debug(TAG, "downLoadFile--" + new Gson().toJson(downLoadFile));
        if (downLoadFile == null) {
            if (iFileDownLoadCallback != null) {
                iFileDownLoadCallback.onStatusChange(3, "audioFile is null");
            }
            return;
        } else if (!BleMsgManager.getInstance().btInitSuccess) {
            if (iFileDownLoadCallback != null) {
                iFileDownLoadCallback.onStatusChange(3, "Device is not init");
            }
            return;
        }
        this.downLoadFile = downLoadFile;
        this.iFileDownLoadCallback = iFileDownLoadCallback;
        byte[] channelBs = new byte[]{AsrMsgLooperThread.MSG_DOWNLOAD_FILE, 0, 0};
        if (downLoadFile.getFileChannel() == 1) {
            channelBs[2] = 3;
        } else if (downLoadFile.getFileChannel() == 2) {
            channelBs[2] = 4;
        }
        byte[] fileNameBs = downLoadFile.getFileName().getBytes();
        byte[] fileTyb = ByteTools.int2Bytes(this.downLoadFile.getFileType(), 1);
        if (this.downLoadFile.getFileType() == 1) {
            byte[] fileId = this.downLoadFile.getFileId();
            fileNameBs = fileId;
        }
        byte[] fileNameLengthB = ByteTools.int2Bytes(fileNameBs.length, 1);
        byte[] all = ByteTools.concatAll(channelBs, fileTyb, fileNameLengthB, fileNameBs);
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 72, all);

    }


    /**
     * 保存录音配置
     */

    private byte[] audioConfig = {};

    /**
     * 手动保存文件结束路径
     */
    public String saveFile(byte[] audioData, int channel) {
        String savePath = null;
        //存储音频记录
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        long ts = NtpTimeSync.getAdjustedTime();
        String dateString = sd.format(new Date(ts));
        String fileName = TextCombiner.combine(dateString, ".opus");
        String deviceFilePath = null;
        if (channel == 1) {
            deviceFilePath = AiAgentSdk.getInstance().getSdkPath() + "device/";
            fileName = downLoadFile.getFileName() + ".opus";
            // The name check needs downLoadFile to be set, so channel 1 is valid only while a
            // download is pending.
            if (!fileName.equals(new File(fileName).getName())) {
                LogUtils.debug(TAG, "saveLog--invalid file name");
                return "invalid file name";
            }
        }
        final File deviceStorageFile;
        if (!TextUtils.isEmpty(deviceFilePath) && TextUtils.isEmpty(this.savePath)) {
            final File folder = new File(deviceFilePath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            deviceStorageFile = new File(folder, fileName);
        } else {
            deviceStorageFile = AudioStoragePathResolver.resolvePrimaryFile(
                    activeAudioScene, activeAudioStorageConfig, this.savePath, fileName);

        }
        savePath = deviceStorageFile.getAbsolutePath();
        File f = new File(savePath);
        if (!f.exists()) {
            File fp = f.getParentFile();
            if (fp != null) {
                fp.mkdirs();
            }
        }
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            OutputStream outputStream = new FileOutputStream(savePath, true);
            outputStream.write(audioData);
            outputStream.close();
            outputStream.flush();
            if (channel == 0) {
                if (callback != null) {
                    callback.onFileSaved(savePath);
                    callback.onStop(savePath);
                }
            }
            AudioStoragePathResolver.logSavedPath(
                    activeAudioScene, "primary", savePath);

        } catch (Exception e) {
            LogUtils.debug(TAG, "saveLog--" + e.getMessage());
            return e.getMessage();
        }
        return savePath;

    }


    /**
     * 保存PCM音频
     */
    public String saveFilePcm(byte[] audioData, String channel) {
        String savePath = null;
        //存储音频记录
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        long ts = NtpTimeSync.getAdjustedTime();
        String dateString = sd.format(new Date(ts));
        String fileName = CacheKeyBuilder.buildKey(dateString, channel, ".pcm");

        File deviceFile = new File(
                AudioStoragePathResolver.getAudioDirectory(
                        activeAudioScene, activeAudioStorageConfig), fileName);
        savePath = deviceFile.getAbsolutePath();
        File f = new File(savePath);
        if (!f.exists()) {
            f.getParentFile().mkdirs();
        }
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            OutputStream outputStream = new FileOutputStream(savePath, true);
            outputStream.write(audioData);
            outputStream.close();
            outputStream.flush();
            AudioStoragePathResolver.logSavedPath(
                    activeAudioScene, "primary", savePath);

        } catch (Exception e) {
            LogUtils.debug(TAG, "saveLog--" + e.getMessage());
            return e.getMessage();
        }
        return savePath;
    }

    private String asrCache="";
    private String transCache="";

    /**
     * 接收数据
     */
    public void handMsg(BleData bleData) {
        if (mAsrMsgHandler != null) {
            Message msg = mAsrMsgHandler.obtainMessage(bleData.getBlePayload().getDataType());
            msg.obj = bleData;
            mAsrMsgHandler.sendMessage(msg);
        }

    }

    /**
     * 拼装ASR的text 和 translate的text
     */
    private String resultTogether(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s);
        }
        return sb.toString();
    }


    public void startA2DPTranslate() {
        startA2DPTranslate(null);
    }

    /**
     * Starts A2DP translation from a copy of the given config, or from a default type-3 translate
     * config built from the current mono pair. Only the one-byte request is sent here. The session
     * itself starts when MSG_START_A2DP_TRANSLATE_RESPONSE arrives. The config's language and
     * target language must be non-null.
     */
    public void startA2DPTranslate(DeviceRecordConfig config) {
        LogUtils.debug(TAG, "");
        DeviceRecordConfig nr = config != null
                ? new DeviceRecordConfig(config)
                : new DeviceRecordConfig(3).setTranslate(true)
                .setLanguage(LanguageType.fromString(fromLanguage)).setTargetLanguage(LanguageType.fromString(toLanguage));
        bindAudioStorage(nr);
        currentRecordConfig = nr;
        isTranslate = true;
        fromLanguage=nr.getLanguage().getLanguage();
        toLanguage=nr.getTargetLanguage().getLanguage();
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 72, new byte[]{AsrMsgLooperThread.MSG_START_A2DP_TRANSLATE});
    }

    /**
     * 停止A2DP翻译
     */
    public void stopA2DPTranslate() {
        LogUtils.debug(TAG, "");
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 72, new byte[]{AsrMsgLooperThread.MSG_STOP_A2DP_TRANSLATE, 0});
    }

    /**
     * 设置文件回调
     *
     * @param fileCallback 文件回调
     */
    public void setFileCallback(IGetFileCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    public void setOnDeviceRecordStateListener(OnDeviceRecordStateListener listener) {
        this.onDeviceRecordStateListener = listener;
    }

    /**
     * Asks the device for its stored-recording list of the given type. The answer arrives as
     * MSG_GET_DEVICE_RECORD_REP and goes to fileCallback.
     */
    public void getDeviceCacheRecord(int type) {
        if (!BleMsgManager.getInstance().btInitSuccess) {
            if (fileCallback != null) {
                fileCallback.onError(1003);
            }
            return;
        }
        byte[] bytes = new byte[]{AsrMsgLooperThread.MSG_GET_DEVICE_RECORD, (byte) type};
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 72, bytes);
    }

    /**
     * Starts recognition-only recording with TTS off. A non-empty savePath becomes the primary
     * file path.
     */
    public void startDeviceRecord(int type, String savePath) {
        DeviceRecordConfig config = new DeviceRecordConfig(type)
                .setTranslate(false)
                .setTtsEnabled(false);
        if (!TextUtils.isEmpty(savePath)) {
            config.setAudioStorageConfig(new AudioSessionStorageConfig().setPrimaryFilePath(savePath));
        }
        startDeviceRecord(config);
    }

    public void startDeviceRecord(int type, boolean isTranslate, LanguageType fromLanguage, LanguageType toLanguage,
                                  boolean isTTS, TTsFormat tTsFormat, TTsType tTsType, float ttsSpeed, String savePath) {
        startDeviceRecord(type, isTranslate, fromLanguage, toLanguage, isTTS, tTsFormat, tTsType, null, ttsSpeed, savePath);
    }

    /**
     * Builds a config from parameters. Per-channel pairs come from setTranslateLanForChannels if
     * it was ever called. Otherwise, when both languages are given, both channels use the same
     * pair.
     */
    public void startDeviceRecord(int type, boolean isTranslate, LanguageType fromLanguage, LanguageType toLanguage,
                                  boolean isTTS, TTsFormat tTsFormat, TTsType tTsType, String speaker, float ttsSpeed, String savePath) {
        DeviceRecordConfig config = new DeviceRecordConfig(type)
                .setTranslate(isTranslate)
                .setTtsEnabled(isTTS)
                .setTtsFormat(tTsFormat)
                .setTtsType(tTsType)
                .setTtsSpeaker(speaker)
                .setTtsSpeed(ttsSpeed);
        if (!TextUtils.isEmpty(savePath)) {
            config.setAudioStorageConfig(new AudioSessionStorageConfig().setPrimaryFilePath(savePath));
        }
        if (fromLanguage != null) {
            config.setLanguage(fromLanguage);
        }
        if (toLanguage != null) {
            config.setTargetLanguage(toLanguage);
        }
        if (hasLegacyChannelLanguageConfig) {
            config.setLeftChannel(new DeviceRecordConfig.ChannelConfig(
                    LanguageType.fromString(leftFromLanguage),
                    LanguageType.fromString(leftToLanguage)));
            config.setRightChannel(new DeviceRecordConfig.ChannelConfig(
                    LanguageType.fromString(rightFromLanguage),
                    LanguageType.fromString(rightToLanguage)));
        } else if (fromLanguage != null && toLanguage != null) {
            config.setLeftChannel(new DeviceRecordConfig.ChannelConfig(fromLanguage, toLanguage));
            config.setRightChannel(new DeviceRecordConfig.ChannelConfig(fromLanguage, toLanguage));
        }
        startDeviceRecord(config);
    }

    /**
     * Checks in this order: authentication (1002), Bluetooth init (1003), null config (1004), an
     * active or starting session (1006). Errors go to both the listener and the callback. The
     * config is copied so later changes by the caller have no effect.
     */
    public void startDeviceRecord(DeviceRecordConfig config) {
        LogUtils.debug(TAG, "startDeviceRecord-config");
        if (!SdkManager.getInstance().getConfigStore().hasAuthentication()) {
            notifyRecordError(config != null ? config.getType() : 0, 1002, "Not Authentication");
            return;
        }
        if (!BleMsgManager.getInstance().btInitSuccess) {
            notifyRecordError(config != null ? config.getType() : 0, 1003, "Device Not Init");
            return;
        }
        if (config == null) {
            notifyRecordError(0, 1004, "DeviceRecordConfig is null");
            return;
        }
        if (isStart || isCallTranslationStarting) {
            notifyRecordError(config.getType(), 1006, "A device record session is already active");
            return;
        }

        DeviceRecordConfig nr = new DeviceRecordConfig(config);
        // Type 3 is handed to the A2DP start. Type 4 is validated, marked as starting, and sent as
        // a call-translation request with a 5-second timeout. The session starts only in
        // handleStartCallTranslation.
        if (nr.getType() == 3) {
            startA2DPTranslate(nr);
            return;
        } else if (nr.getType() == 4) {
            String configError = validateCallTranslationConfig(nr);
            if (configError != null) {
                notifyRecordError(nr.getType(), 1004, configError);
                return;
            }
            recordStopRequested = false;
            continueTtsAfterStop = true;
            bindAudioStorage(nr);
            currentRecordConfig = nr;
            isCallTranslationStarting = true;
            BleMsgManager.getInstance().sendRequestMsgNoEncryption(
                    ConnectedDeviceManager.getInstance().getMasterDevice(),
                    72,
                    buildCallTranslationStartPacket(nr));
            if (mAsrMsgHandler != null) {
                mAsrMsgHandler.removeCallbacks(callTranslationStartTimeout);
                mAsrMsgHandler.postDelayed(callTranslationStartTimeout, 5000);
            }
            return;
        }
        if (nr.getType() != 1
                && nr.getType() != 2) {
            notifyRecordError(nr.getType(), 1004, "Unsupported device record type");
            return;
        }

        // Only call recording uses the configured channel count. Plain recording always requests
        // one channel.
        boolean callRecord = nr.getType() == 2;
        if (callRecord && (mCallChannelCount < 1 || mCallChannelCount > 2)) {
            notifyRecordError(nr.getType(), 1004, "Channel count must be 1 or 2");
            return;
        }
        int channelCount = callRecord ? mCallChannelCount : 1;

        recordStopRequested = false;
        continueTtsAfterStop = nr.isContinueTtsAfterStop();
        bindAudioStorage(nr);
        currentRecordConfig = nr;
        isTranslate = nr.isTranslate();
        isTTS = nr.isTtsEnabled();
        tTsFormat = nr.getTtsFormat() != null ? nr.getTtsFormat() : TTsFormat.PCM;
        tTsType = nr.getTtsType() != null ? nr.getTtsType() : TTsType.STREAM;
        ttsSpeaker = nr.getTtsSpeaker();

        savePath = nr.getRawSavePath();
        ttsSpeed = nr.getTtsSpeed();
        // Without an upload policy the framed path uses 240 bytes per channel and a 60 ms
        // interval.
        audioSendPacketSizeBytes = nr.getRecordUploadPolicy() != null
                ? nr.getRecordUploadPolicy().getPacketSizeBytes() : LEGACY_AUDIO_SEND_INTERVAL_MS;
        audioSendIntervalMs = nr.getRecordUploadPolicy() != null
                ? nr.getRecordUploadPolicy().getIntervalMs() : 60;

        // Per-channel languages need a stereo call record with complete pairs for both channels.
        // Otherwise both channels copy the mono pair, which then must be present in the config.
        useChannelLanguage = callRecord && channelCount == 2
                && hasCompleteLanguageConfig(nr.getLeftChannel())
                && hasCompleteLanguageConfig(nr.getRightChannel());
        if (useChannelLanguage) {
            leftFromLanguage = nr.getLeftChannel().getFromLanguage().getLanguage();
            leftToLanguage = nr.getLeftChannel().getToLanguage().getLanguage();
            rightFromLanguage = nr.getRightChannel().getFromLanguage().getLanguage();
            rightToLanguage = nr.getRightChannel().getToLanguage().getLanguage();
            fromLanguage = leftFromLanguage;
            toLanguage = leftToLanguage;
        } else {
            fromLanguage = nr.getLanguage().getLanguage();
            toLanguage = nr.getTargetLanguage().getLanguage();
            leftFromLanguage = fromLanguage;
            leftToLanguage = toLanguage;
            rightFromLanguage = fromLanguage;
            rightToLanguage = toLanguage;
        }
        // 重置双声道PCM缓存
        fireStereoPCM16Cache = new byte[0];

        // Request packet: type, 0x01, four zero bytes, then the channel count. A stereo call
        // record sends 12, 1, 0, 0, 0, 0, 2.
        byte[] bytes = new byte[2];
        if (nr.getType() == 1) {
            bytes[0] = AsrMsgLooperThread.MSG_START_RECORD;
        } else {
            bytes[0] = AsrMsgLooperThread.MSG_START_CALL_RECORD;
        }
        bytes[1] = 0x01;
        // 末字节为声道数
        byte[] channelBytes = new byte[5];
        channelBytes[4] = (byte) (channelCount & 0xff);
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 72, ByteTools.concatAll(bytes, channelBytes));
    }

    /**
     * Applies one save on/off override to all four device-record scenes at once.
     */
    public void setRecordFileSaveEnabled(boolean saveEnabled) {
        for (AudioScene scene : new AudioScene[]{
                AudioScene.ASR, AudioScene.TRANSLATE, AudioScene.CALL, AudioScene.A2DP}) {
            AudioStoragePathResolver.setSceneSaveEnabledOverride(scene, saveEnabled);
        }
    }

    public boolean isRecordFileSaveEnabled() {
        return AudioStoragePathResolver.isAudioFileSaveEnabled(
                activeAudioScene, activeAudioStorageConfig);
    }

    public boolean isDeviceRecordTranslateEnabled() {
        return isTranslate;
    }

    /**
     * Sends the stop request that matches the type; any type other than 1, 3 or 4 sends a
     * call-record stop. Cleanup happens when the device's stop message or response reaches the
     * looper.
     */
    public void stopDeviceRecord(int type) {
        LogUtils.debug(TAG, "stopDeviceRecord, type = " + type);
        if (!BleMsgManager.getInstance().btInitSuccess) {
            if (callback != null) {
                callback.onError(1003, "Device Not Init");
            }
            return;
        }
        if (type == 1 || type == 2) {
            recordStopRequested = true;
        }
        byte[] bytes = new byte[2];
        if (type == 1) {
            bytes[0] = AsrMsgLooperThread.MSG_STOP_RECORD;
        } else if (type == 3) {
            bytes[0] = AsrMsgLooperThread.MSG_STOP_A2DP_TRANSLATE;
        } else if (type == 4) {
            bytes[0] = AsrMsgLooperThread.MSG_STOP_CALL_TRANSLATE;
        } else {
            bytes[0] = AsrMsgLooperThread.MSG_STOP_CALL_RECORD;
        }
        bytes[1] = 0x00;
        BleMsgSender.sendRawMessage(BleMsgManager.getInstance(), 72, bytes);
    }

    /**
     * Installs the decoder and replaces its state listener with one that does nothing. The
     * argument must be non-null.
     */
    public void setOpusDecoder(BaseOpusDecoder opusDecoder) {
        this.opusDecoder = opusDecoder;
        opusDecoder.setDecoderStateListener(new BaseOpusDecoder.DecoderStateListener() {
            @Override
            public void onDecoderSucceeded(int sessionId, int decodedCount) {

            }

            @Override
            public void onDecoderError(int errorCode, int sessionId, int decodedCount, String error) {

            }
        });
    }

    /**
     * Binds the PCM listener to whatever session is active now, which may be 0.
     */
    public void setPcmDataListener() {
        setPcmDataListener(activeDecoderSessionId);
    }

    private void setPcmDataListener(int sessionId) {
        if (opusDecoder == null) {
            LogUtils.debug(TAG, "opusDecoder is null");
            return;
        }
        // The listener keeps the session id it was made for. DecoderSessionGuard decides from the
        // callback's id, that kept id and the active id whether output is accepted.
        opusDecoder.setPCMDataListener(new BaseOpusDecoder.PcmDataListener() {
            @Override
            public void onStereoData(int callbackSessionId, int packageIndex, byte[] pcmLRData) {
                if (!isStart || audioChannels != 2) {
                    return;
                }
                if (!DecoderSessionGuard.accepts(callbackSessionId, sessionId, activeDecoderSessionId)) {
                    return;
                }
                // 累积解码后的双声道PCM数据
                fireStereoPCM16Cache = ByteTools.concatAll(fireStereoPCM16Cache, pcmLRData);
                DebugLogger.logWithLength(new StringBuilder("onStereoData-cachePcm-"), fireStereoPCM16Cache.length, TAG);

                // 累积达到 audioSendIntervalMs 的PCM数据时，发送给L/R AsrWsRequest
                int threshold = audioSendIntervalMs * 16000 / 1000 * 4; // 16kHz采样 x 4 bytes(16bit stereo)
                if (fireStereoPCM16Cache.length >= threshold) {
                    // 对完整音频数据进行PCM16左右声道分离
                    byte[][] lrData = splitStereoPCM16(fireStereoPCM16Cache);
                    // When the split fails (cache length not a multiple of 4) nothing is sent and
                    // the cache is kept, so later data is added to it.
                    if (lrData != null) {
                        // 发送给左声道ASR连接
                        if (lrData[0].length > 0) {
                            if (leftAsrWsRequest != null) {
                                leftAsrWsRequest.data(lrData[0]);
                            }
                            // 写入左声道文件
                            try {
                                if (recordFileStreamL != null && lrData[0] != null) {
                                    recordFileStreamL.write(lrData[0]);
                                }
                            }catch (Exception e){
                                ErrorLogger.printLog(e, "write record stream failed", TAG);
                            }
                        }
                        // 发送给右声道ASR连接
                        if (lrData[1].length > 0) {
                            if (rightAsrWsRequest != null) {
                                rightAsrWsRequest.data(lrData[1]);
                            }
                            // 写入右声道文件
                            try {
                                if (recordFileStreamR != null && lrData[1] != null) {
                                    recordFileStreamR.write(lrData[1]);
                                }
                            }catch (Exception e){
                                ErrorLogger.printLog(e, "write record stream failed", TAG);
                            }
                        }
                        // 清空已发送的PCM缓存
                        fireStereoPCM16Cache = new byte[0];
                    }
                }
            }

            @Override
            public void onIntensityData(int callbackSessionId, float[][] intensityData) {
                // Intensity data is passed on only while the session this listener was made for is
                // still the active, nonzero one.
                if (callback != null && isStart && audioChannels == 2
                        && sessionId != 0 && activeDecoderSessionId == sessionId) {
                    callback.onIntensityData(callbackSessionId, intensityData);
                }
            }
        });
    }

    /**
     * Ends any current session, takes a fresh nonzero id, and configures a 16 kHz stereo decoder
     * from the current frame sizes. The listener is bound before beginSession so that the first
     * output is accepted.
     */
    private void beginStereoDecoderSession() {
        endStereoDecoderSession();
        if (opusDecoder == null) {
            LogUtils.debug(TAG, "opusDecoder is null");
            return;
        }
        int sessionId = ++decoderSessionCounter;
        // 会话ID 0 表示无会话，跳过
        if (sessionId == 0) {
            sessionId = ++decoderSessionCounter;
        }
        activeDecoderSessionId = sessionId;
        fireStereoPCM16Cache = new byte[0];

        BaseOpusDecoder.DecoderConfig decoderConfig = new BaseOpusDecoder.DecoderConfig();
        decoderConfig.sampleRate = 16000;
        decoderConfig.numChannels = 2;
        decoderConfig.encodedFrameLength = opusInputPackageSize;
        decoderConfig.originalSamplesPerFrame = opusOutputPackageSize;
        setPcmDataListener(sessionId);
        opusDecoder.beginSession(decoderConfig, sessionId);
    }

    /**
     * The active id is cleared before endSession, so late callbacks from that session already fail
     * the session checks.
     */
    private void endStereoDecoderSession() {
        int sessionId = activeDecoderSessionId;
        activeDecoderSessionId = 0;
        fireStereoPCM16Cache = new byte[0];
        if (opusDecoder != null && sessionId != 0) {
            opusDecoder.endSession(sessionId);
        }
    }

    /**
     * Formats bytes for the two audio-config log lines in the start handler.
     */
    private String bytesToHex(byte[] bs) {
        if (bs == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bs) {
            sb.append(String.format("", b));
        }
        return sb.toString().trim();
    }

    /**
     * Stored without checks; startDeviceRecord checks it for call recording.
     */
    public void setCallChannelCount(int callChannelCount) {
        this.mCallChannelCount = callChannelCount;
    }

    public int getCallChannelCount() {
        return mCallChannelCount;
    }

    /**
     * Returns the saved start payload itself, not a copy. It is empty when no session has saved
     * one.
     */
    public byte[] getAudioConfig() {
        return audioConfig;
    }

    public void setAsrResultType(int resultType){
        asrResultType=resultType;
    }

    /**
     * Call record and call translation share one feature id. A2DP has its own, and the other types
     * depend on whether translation is on.
     */
    private static String resolveFeatureId(int recordType, boolean isTranslate) {
        if (recordType == 4
                || recordType == 2) {
            return "feature_call_record";
        }
        if (recordType == 3) return "feature_subtitle_translate";
        // 其他类型：talk_translate / meeting_record
        if (isTranslate) return "feature_talk_translate";
        return "feature_meeting_record";
    }

    private static boolean hasCompleteLanguageConfig(DeviceRecordConfig.ChannelConfig channelConfig) {
        return channelConfig != null
                && channelConfig.getFromLanguage() != null
                && channelConfig.getToLanguage() != null;
    }

    /**
     * Packet: MSG_START_CALL_TRANSLATE, 0x02, 0x01, encoded bytes per frame, then frame samples
     * little-endian. 40 bytes and 320 samples give 56, 2, 1, 40, 0x40, 0x01.
     * parseCallTranslationRequest reads the same layout.
     */
    private static byte[] buildCallTranslationStartPacket(DeviceRecordConfig config) {
        OpusCodecConfig codecConfig = config.getOpusCodecConfig();
        byte[] frameSamples = ByteTools.little_intToByte(codecConfig.getFrameSamples(), 2);
        return new byte[]{
                AsrMsgLooperThread.MSG_START_CALL_TRANSLATE,
                0x02,
                0x01,
                (byte) codecConfig.getEncodedBytesPerFrame(),
                frameSamples[0],
                frameSamples[1]
        };
    }

    /**
     * Handles both directions. For a response to our request, byte 1 is the device's error code
     * and the pending timeout is cancelled. For a device-initiated request, the payload is parsed,
     * and its default languages are used unless a type-4 config already exists. A clean result
     * starts the session, or gives code 2 when one is already running. Requests get a 57, code
     * reply, and any nonzero code clears the config and is reported.
     */
    private void handleStartCallTranslation(int messageType, BleData bleData, byte[] payload) {
        boolean response = messageType == AsrMsgLooperThread.MSG_START_CALL_TRANSLATE_REP;
        int errorCode = 0;
        if (response) {
            isCallTranslationStarting = false;
            if (mAsrMsgHandler != null) {
                mAsrMsgHandler.removeCallbacks(callTranslationStartTimeout);
            }
            if (payload == null || payload.length < 2) {
                notifyRecordError(4, 1, "Invalid call translation response");
                return;
            }
            errorCode = ByteTools.byte2Int(payload[1]);
        } else {
            DeviceRecordConfig config = parseCallTranslationRequest(payload);
            if (config == null) {
                errorCode = 1;
            } else if (currentRecordConfig == null
                    || currentRecordConfig.getType() != 4) {
                currentRecordConfig = config;
            }
        }

        if (errorCode == 0 && isStart) {
            errorCode = 2;
        } else if (errorCode == 0 && !startCallTranslationSession()) {
            errorCode = 1;
        }

        if (!response) {
            byte[] reply = new byte[]{AsrMsgLooperThread.MSG_START_CALL_TRANSLATE_REP, (byte) errorCode};
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(
                    ConnectedDeviceManager.getInstance().getMasterDevice(),
                    72,
                    bleData.getHeader().getMsgId(),
                    reply);
        }
        if (errorCode != 0) {
            currentRecordConfig = null;
            activeAudioStorageConfig = null;
            notifyRecordError(4, errorCode, "Start call translation failed");
        }
    }

    private DeviceRecordConfig parseCallTranslationRequest(byte[] payload) {
        // Accepts only a payload of at least 6 bytes with 2 at byte 1 and 1 at byte 2. The frame
        // values are then read as in buildCallTranslationStartPacket. The result is null unless
        // validateCallTranslationConfig accepts it.
        if (payload == null || payload.length < 6
                || ByteTools.byte2Int(payload[2]) != 1
                || ByteTools.byte2Int(payload[1]) != 2) {
            return null;
        }
        int encodedBytesPerFrame = ByteTools.byte2Int(payload[3]);
        int frameSamples = ByteTools.little_bytesToInt(new byte[]{payload[4], payload[5]});
        DeviceRecordConfig config = new DeviceRecordConfig(4)
                .setLeftChannel(new DeviceRecordConfig.ChannelConfig(
                        LanguageType.ZH_CN, LanguageType.EN_US))
                .setRightChannel(new DeviceRecordConfig.ChannelConfig(
                        LanguageType.EN_US, LanguageType.ZH_CN));
        config.getOpusCodecConfig()
                .setEncodedBytesPerFrame(encodedBytesPerFrame)
                .setFrameSamples(frameSamples);
        return validateCallTranslationConfig(config) == null ? config : null;
    }

    /**
     * Does nothing when the response arrived first. Otherwise it drops the pending config and
     * reports 1007.
     */
    private void onCallTranslationStartTimeout() {
        if (!isCallTranslationStarting) {
            return;
        }
        isCallTranslationStarting = false;
        currentRecordConfig = null;
        activeAudioStorageConfig = null;
        notifyRecordError(4, 1007,
                "Start call translation timed out");
    }

    /**
     * Starts call translation from currentRecordConfig. It resets all stream and dispatch state,
     * forces stereo, translation and PCM TTS, prepares files, begins the decoder session, and
     * starts both channel requests. If the TTS sender cannot start, the decoder, files and both
     * requests are undone and false is returned. A file failure returns false before anything
     * needs undoing.
     */
    private boolean startCallTranslationSession() {
        DeviceRecordConfig config = currentRecordConfig;
        String error = validateCallTranslationConfig(config);
        if (error != null) {
            notifyRecordError(4, 1004, error);
            return false;
        }

        OpusCodecConfig codecConfig = config.getOpusCodecConfig();
        stopCallTranslationTtsSender();
        fireAudioCache = new byte[0];
        fireStereoPCM16Cache = new byte[0];
        resetDispatchState();
        recordType = 4;
        audioChannels = 2;
        isTranslate = true;
        isTTS = true;
        tTsFormat = TTsFormat.PCM;
        tTsType = config.getTtsType();
        ttsSpeaker = config.getTtsSpeaker();
        ttsSpeed = config.getTtsSpeed();
        savePath = config.getRawSavePath();
        bindAudioStorage(config);

        opusInputPackageSize = codecConfig.getEncodedBytesPerFrame();
        opusOutputPackageSize = codecConfig.getFrameSamples();
        // Upload policy is required here; validation has already rejected a missing or
        // non-positive one.
        audioSendPacketSizeBytes = config.getRecordUploadPolicy().getPacketSizeBytes();
        audioSendIntervalMs = config.getRecordUploadPolicy().getIntervalMs();
        lastAudioUploadAt = SystemClock.elapsedRealtime();

        leftFromLanguage = config.getLeftChannel().getFromLanguage().getLanguage();
        leftToLanguage = config.getLeftChannel().getToLanguage().getLanguage();
        rightFromLanguage = config.getRightChannel().getFromLanguage().getLanguage();
        rightToLanguage = config.getRightChannel().getToLanguage().getLanguage();
        useChannelLanguage = true;

        if (!prepareRecordFiles()) {
            return false;
        }
        beginStereoDecoderSession();
        if (leftAsrWsRequest == null) {
            leftAsrWsRequest = AsrWsRequest.createNewInstance();
        }
        if (rightAsrWsRequest == null) {
            rightAsrWsRequest = AsrWsRequest.createNewInstance();
        }
        leftAsrWsRequest.start(true, leftFromLanguage, leftToLanguage, true,
                tTsType.getValue(), tTsFormat.getType(), ttsSpeaker,
                "raw", "raw", null, "feature_call_record", 16000, ttsSpeed, iWsAsrCallbackLeft);
        rightAsrWsRequest.start(true, rightFromLanguage, rightToLanguage, true,
                tTsType.getValue(), tTsFormat.getType(), ttsSpeaker,
                "raw", "raw", null, "feature_call_record", 16000, ttsSpeed, iWsAsrCallbackRight);
        callTranslationTtsSender = new CallTranslationTtsSender(
                SdkManager.getInstance().opusEncoder,
                codecConfig,
                config.getTtsDownlinkPolicy(),
                audioChannels,
                (errorCode, errorMessage) -> {
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
        );
        if (!callTranslationTtsSender.start()) {
            endStereoDecoderSession();
            closeRecordStreams();
            leftAsrWsRequest.stop();
            rightAsrWsRequest.stop();
            return false;
        }
        // The start packet is rebuilt from the accepted config, so getAudioConfig shows the codec
        // values actually in use.
        audioConfig = buildCallTranslationStartPacket(config);
        isStart = true;
        if (onDeviceRecordStateListener != null) {
            onDeviceRecordStateListener.onStateChange(4, 1);
        }
        return true;
    }

    /**
     * Returns the first failed rule as a message, or null. The rules are: translation with
     * streaming TTS; both channel pairs complete; 16 kHz 16-bit mono Opus; 1..255 encoded bytes
     * per frame, which fits the single byte in the start packet; an allowed frame size; valid
     * upload and downlink policies; and both decoder and encoder present.
     */
    private String validateCallTranslationConfig(DeviceRecordConfig config) {
        if (config == null) {
            return "DeviceRecordConfig is null";
        }
        if (!config.isTranslate()
                || !config.isTtsEnabled() || config.getTtsType() != TTsType.STREAM) {
            return "Call translation requires streaming translation TTS";
        }
        if (!hasCompleteLanguageConfig(config.getLeftChannel())
                || !hasCompleteLanguageConfig(config.getRightChannel())) {
            return "Call translation requires complete left and right channel languages";
        }
        OpusCodecConfig codecConfig = config.getOpusCodecConfig();
        if (codecConfig == null
                || codecConfig.getSampleRate() != 16000
                || codecConfig.getChannels() != 1
                || codecConfig.getBitDepth() != 16
                || codecConfig.getFrameSamples() <= 0
                || codecConfig.getEncodedBytesPerFrame() <= 0
                || codecConfig.getEncodedBytesPerFrame() > 255) {
            return "Invalid Opus config; PCM must be 16000 Hz, 16-bit mono";
        }
        int frameSamples = codecConfig.getFrameSamples();
        // At 16 kHz these sample counts are the standard Opus frame durations, 2.5 to 60 ms; 320
        // samples is 20 ms.
        if (frameSamples != 40 && frameSamples != 80 && frameSamples != 160
                && frameSamples != 320 && frameSamples != 640 && frameSamples != 960) {
            return "Unsupported Opus frame size";
        }
        String packetPolicyError = validatePacketPolicy(
                config.getRecordUploadPolicy(), codecConfig.getEncodedBytesPerFrame(),
                "recordUploadPolicy");
        if (packetPolicyError != null) {
            return packetPolicyError;
        }
        packetPolicyError = validatePacketPolicy(
                config.getTtsDownlinkPolicy(), codecConfig.getEncodedBytesPerFrame(),
                "ttsDownlinkPolicy");
        if (packetPolicyError != null) {
            return packetPolicyError;
        }
        if (opusDecoder == null) {
            return "Opus decoder is not configured";
        }
        if (SdkManager.getInstance().opusEncoder == null) {
            return "Opus encoder is not configured";
        }
        return null;
    }

    /**
     * A policy needs a positive size of at most 0xfffc bytes, a positive interval of at most 60000
     * ms, and a size that is a whole number of encoded frames. With 40-byte frames, 240 passes and
     * 250 is rejected.
     */
    private static String validatePacketPolicy(DeviceRecordConfig.PacketPolicy policy,
                                               int encodedBytesPerFrame, String name) {
        if (policy == null || policy.getPacketSizeBytes() <= 0 || policy.getIntervalMs() <= 0) {
            return TextCombiner.combine(name, " must have positive packet size and interval");
        }
        if (policy.getPacketSizeBytes() > 0xfffc || policy.getIntervalMs() > 60000) {
            return TextCombiner.combine(name, " exceeds the supported size or interval");
        }
        if (policy.getPacketSizeBytes() < encodedBytesPerFrame
                || policy.getPacketSizeBytes() % encodedBytesPerFrame != 0) {
            return TextCombiner.combine(name, " packet size must be a multiple of one Opus frame");
        }
        return null;
    }

    /**
     * Closes any earlier streams and clears paths. With saving disabled it returns true and has no
     * files. Otherwise it opens the raw, left and right files under one timestamp. On failure it
     * closes what was opened, reports 1005 and returns false.
     */
    private boolean prepareRecordFiles() {
        recordFilePath = null;
        recordFilePathL = null;
        recordFilePathR = null;
        closeRecordStreams();
        if (!isRecordFileSaveEnabled()) {
            return true;
        }
        try {
            String datetime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            recordFilePath = AudioStoragePathResolver.resolvePrimaryFile(
                    activeAudioScene, activeAudioStorageConfig, savePath,
                    datetime + "_raw.opus").getAbsolutePath();
            recordFilePathL = AudioStoragePathResolver.resolveLeftChannelFile(
                    activeAudioScene, activeAudioStorageConfig, datetime + "_left.pcm").getAbsolutePath();
            recordFilePathR = AudioStoragePathResolver.resolveRightChannelFile(
                    activeAudioScene, activeAudioStorageConfig, datetime + "_right.pcm").getAbsolutePath();
            recordFileStream = openRecordFile(recordFilePath, "primary");
            recordFileStreamL = openRecordFile(recordFilePathL, "left");
            recordFileStreamR = openRecordFile(recordFilePathR, "right");
            return true;
        } catch (Exception e) {
            closeRecordStreams();
            notifyRecordError(recordType, 1005,
                    LogMessageBuilder.appendExceptionMessage(e, new StringBuilder("Create record file failed: ")));
            return false;
        }
    }

    /**
     * Record, A2DP and mono call-record sessions take the legacy path. Other sessions send whole
     * encoded frames to the decoder at most once per interval. With 40-byte frames, 2 channels and
     * a 240-byte policy: frame 80, packet 480. A 500-byte cache sends 480 and keeps 20, and a
     * 300-byte cache sends 300 - 300 % 80 = 240.
     */
    private void processDeviceAudioPackets() {
        if (recordType == 1
                || recordType == 3
                || (recordType == 2
                && audioChannels == 1)) {
            processLegacySingleChannelAudioPackets();
            return;
        }
        if (!isStart || opusInputPackageSize <= 0 || audioChannels <= 0) {
            return;
        }
        int encodedFrameBytes = opusInputPackageSize * audioChannels;
        int packetSize = Math.max(encodedFrameBytes, audioSendPacketSizeBytes * audioChannels);
        long now = SystemClock.elapsedRealtime();
        if (now - lastAudioUploadAt < audioSendIntervalMs || fireAudioCache.length < encodedFrameBytes) {
            return;
        }
        int readable = fireAudioCache.length < packetSize
                ? fireAudioCache.length - fireAudioCache.length % encodedFrameBytes : packetSize;
        if (readable <= 0) {
            return;
        }
        byte[] packet = Arrays.copyOfRange(fireAudioCache, 0, readable);
        fireAudioCache = Arrays.copyOfRange(fireAudioCache, readable, fireAudioCache.length);
        BaseOpusDecoder.DecoderConfig decoderConfig = new BaseOpusDecoder.DecoderConfig();
        decoderConfig.sampleRate = 16000;
        decoderConfig.numChannels = audioChannels;
        decoderConfig.encodedFrameLength = opusInputPackageSize;
        decoderConfig.originalSamplesPerFrame = opusOutputPackageSize;
        // Decoded PCM comes back through the PCM listener. Without a decoder, a stereo session
        // reports error 2001 on every due upload, and the timer still advances.
        if (opusDecoder != null) {
            opusDecoder.decode(decoderConfig, activeDecoderSessionId, 1, packet);
        } else if (audioChannels == 2 && callback != null) {
            callback.onError(2001, "opusDecoder is null");
        }
        lastAudioUploadAt = now;
    }

    /**
     * Sends the whole cache to the shared request once it reaches a size derived from the frame
     * sizes, without decoding. Output 320 and input 40 give a ratio of 640/40 = 16 and a size of
     * 7680/16 = 480 bytes. When the input size exceeds twice the output size the ratio is 0 and
     * nothing is sent.
     */
    private void processLegacySingleChannelAudioPackets() {
        if (isStart && opusInputPackageSize > 0 && opusOutputPackageSize > 0) {
            int encodedFrameBytesPerMs = opusOutputPackageSize * 2 / opusInputPackageSize;
            if (encodedFrameBytesPerMs <= 0) {
                return;
            }
            int packetSize = (8 * 60 * 16) / encodedFrameBytesPerMs;
            if (fireAudioCache.length >= packetSize) {
                byte[] packet = fireAudioCache;
                fireAudioCache = new byte[0];
                AsrWsRequest.getInstance().data(packet);
            }
        }
    }

    /**
     * The scene and storage config decide the file paths and the save setting for the whole
     * session.
     */
    private void bindAudioStorage(DeviceRecordConfig config) {
        activeAudioScene = AudioStoragePathResolver.resolveDeviceRecordScene(config);
        activeAudioStorageConfig = config != null ? config.getAudioStorageConfig() : null;
    }

    /**
     * Creates missing parent folders and truncates any existing file at the path.
     */
    private OutputStream openRecordFile(String path, String trackName) throws FileNotFoundException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream stream = new FileOutputStream(file, false);
        AudioStoragePathResolver.logWritingPath(activeAudioScene, trackName, path);
        return stream;
    }

    /**
     * Flush and close errors are swallowed so that the remaining streams still get closed.
     */
    private static void closeStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void closeRecordStreams() {
        closeStream(recordFileStream);
        closeStream(recordFileStreamL);
        closeStream(recordFileStreamR);
        recordFileStream = null;
        recordFileStreamL = null;
        recordFileStreamR = null;
    }

    private void stopCallTranslationTtsSender() {
        if (callTranslationTtsSender != null) {
            callTranslationTtsSender.stop();
            callTranslationTtsSender = null;
        }
    }

    /**
     * Every record error goes to both the state listener (type and code) and the speech callback
     * (code and message).
     */
    private void notifyRecordError(int recordType, int errorCode, String message) {
        LogUtils.debug(TAG, message);
        if (onDeviceRecordStateListener != null) {
            onDeviceRecordStateListener.onError(recordType, errorCode);
        }
        if (callback != null) {
            callback.onError(errorCode, message);
        }
    }

    private void logSavedRecordPath(String trackName, String path) {
        String validPath = validSavedFilePath(path);
        if (!TextUtils.isEmpty(validPath)) {
            AudioStoragePathResolver.logSavedPath(activeAudioScene, trackName, validPath);
        }
    }

    /**
     * Returns the path only if the file exists and is non-empty; otherwise null.
     */
    private static String validSavedFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        return file.exists() && file.length() > 0 ? path : null;
    }

    /**
     * Reports a detected language only for messages whose source is the language-detection marker
     * and whose detected language is non-empty. It returns whether it reported.
     */
    private boolean dispatchDetectedLanguageIfNeeded(AsrRes asrRes) {
        if (asrRes == null || callback == null
                || !SOURCE_LANG_DETECT_RESULT.equals(asrRes.getSource())
                || TextUtils.isEmpty(asrRes.getDetectedLanguage())) {
            return false;
        }
        callback.onDetectedLanguage(
                asrRes.getRequestId(), asrRes.getDetectedLanguage(), asrRes);
        return true;
    }

    private boolean dispatchStereoDetectedLanguageIfNeeded(int channel, AsrRes asrRes) {
        if (asrRes == null || callback == null
                || !SOURCE_LANG_DETECT_RESULT.equals(asrRes.getSource())
                || TextUtils.isEmpty(asrRes.getDetectedLanguage())) {
            return false;
        }
        callback.onStereoDetectedLanguage(
                channel, asrRes.getRequestId(), asrRes.getDetectedLanguage(), asrRes);
        return true;
    }

    /**
     * Returns true when the message was a 600001 playback-parameter message and was stored. It
     * returns false for other codes or unparseable JSON, and the caller then treats the message as
     * an AsrRes.
     */
    private boolean handleStereoTtsControlMessage(String json) {
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            int msgCode = obj.has("code") ? obj.get("code").getAsInt() : 0;
            if (msgCode != 600001) {
                return false;
            }
            TtsPlayProtocol600001 protocol = new Gson().fromJson(json, TtsPlayProtocol600001.class);
            if (protocol != null && !TextUtils.isEmpty(protocol.requestId)) {
                TtsUtils.putTtsPlayParam(protocol.requestId, protocol);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void resetDispatchState() {
        lastDispatchedRecognizeText = "";
        lastDispatchedTranslateText = "";
        lastDispatchedRecognizeTextLeft = "";
        lastDispatchedRecognizeTextRight = "";
    }

    /**
     * TTS continues after a stop request only if the session allows it. Call translation always
     * allows it, and record types take the config's continueTtsAfterStop.
     */
    private boolean shouldDispatchTts() {
        return !recordStopRequested || continueTtsAfterStop;
    }

    /**
     * The rule for repeated or partial text belongs to AsrWsRequest's shared config, so all four
     * dispatch checks use the same rule.
     */
    private boolean shouldDispatch(Boolean isDefinite, String currentText, String lastDispatchedText) {
        return AsrWsRequest.config.shouldDispatch(isDefinite, currentText, lastDispatchedText);
    }

    /**
     * 将PCM16双声道数据分离为左右声道独立数据
     *
     * @param con 拼接完整音频数据后的数据
     * @return byte[][]{leftData, rightData}，无效时返回null
     */
    public static byte[][] splitStereoPCM16(byte[] con) {
        if (con == null || con.length == 0 || con.length % 4 != 0) {
            LogUtils.error("无效的PCM数据: 长度必须是4的倍数(16位双声道)");
            return null;
        }

        // 计算分离后的数组大小
        int leftSize = con.length / 2;
        int rightSize = con.length / 2;

        // 创建左右声道字节数组
        byte[] leftData = new byte[leftSize];
        byte[] rightData = new byte[rightSize];

        // 处理数据
        int numSamples = con.length / 4; // 每个采样点4个字节(L1+L2+R1+R2)
        int blockSize = 1280; // 每次处理1280个采样点
        short[] leftBuffer = new short[blockSize];
        short[] rightBuffer = new short[blockSize];

        // Samples are handled in blocks of 1280 through reused short buffers, and the last block
        // may be shorter. The output equals copying each 2-byte pair to its channel.
        for (int start = 0; start < numSamples; start += blockSize) {
            int currentBlockSize = Math.min(blockSize, numSamples - start);

            // 分离当前块的采样点
            for (int i = 0; i < currentBlockSize; i++) {
                int index = (start + i) * 4; // 4字节对齐

                // 直接提取左右声道采样点(无符号处理)
                short left = (short)(((con[index + 1] & 0xFF) << 8) |
                        (con[index] & 0xFF));
                short right = (short)(((con[index + 3] & 0xFF) << 8) |
                        (con[index + 2] & 0xFF));

                leftBuffer[i] = left;
                rightBuffer[i] = right;
            }

            // 将缓冲区数据写入结果数组
            for (int i = 0; i < currentBlockSize; i++) {
                int byteIndex = (start + i) * 2;

                // 写入左声道(小端序)
                leftData[byteIndex] = (byte)(leftBuffer[i] & 0xFF);
                leftData[byteIndex + 1] = (byte)((leftBuffer[i] >> 8) & 0xFF);

                // 写入右声道(小端序)
                rightData[byteIndex] = (byte)(rightBuffer[i] & 0xFF);
                rightData[byteIndex + 1] = (byte)((rightBuffer[i] >> 8) & 0xFF);
            }
        }

        return new byte[][]{leftData, rightData};
    }

}
