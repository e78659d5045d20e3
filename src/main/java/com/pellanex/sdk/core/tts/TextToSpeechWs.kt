/*
 * Streams text-to-speech audio over one reusable WebSocket using a binary, event-framed protocol,
 * and reports status, audio chunks, errors and completion to an ITextToSpeechStreamCallback. A
 * request first loads auth info. Then ensureWsConnected opens or reuses the socket,
 * StartConnection is sent on open, and CONNECTION_STARTED releases the held connect callback,
 * which sends StartSession. SESSION_STARTED then triggers one task request carrying the whole
 * text, followed by FinishSession. Outgoing frames are built by encodeClientEventFrame; incoming
 * binary frames are decoded by parseServerFrame and routed through handleBinaryMessage and
 * handleServerEvent, while JSON text frames are handled inside the listener. All request state
 * lives in fields of the singleton, so each new request overwrites the previous callback, ids and
 * text, and listener callbacks that belong to a replaced socket are dropped.
 */
package com.pellanex.sdk.core.tts

import app.link.SdkManager

import com.google.gson.Gson
import com.pellanex.sdk.api.ITextToSpeechStreamCallback
import com.pellanex.sdk.api.TtsStreamVersion
import com.pellanex.sdk.business.BusinessLogger
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.StarburstConfigImpl
import com.pellanex.sdk.utils.LogUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.Queue
import java.util.UUID

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Only one instance is created, lazily, by getInstance, and every TTS request shares its socket
 * and its per-request fields.
 */
class TextToSpeechWs private constructor() {

    companion object {
        private const val TAG = "TextToSpeechWs"

        /**
         * Volatile so that a thread reading outside the synchronized block sees a fully published
         * instance.
         */
        @Volatile
        private var instance: TextToSpeechWs? = null

        /**
         * Double-checked locking: the fast path returns an existing instance without locking, and
         * the second null check inside synchronized keeps two racing first callers from creating
         * two instances.
         */
        fun getInstance(): TextToSpeechWs {
            return instance ?: synchronized(this) {
                instance ?: TextToSpeechWs().also { instance = it }
            }
        }

        // MsgType / flags
        private const val MSG_TYPE_FULL_CLIENT_REQUEST = 0x01
        /**
         * Message types sit in the high nibble of header byte 1 and are compared against msgType
         * from parseServerFrame.
         */
        private const val MSG_TYPE_FULL_SERVER_RESPONSE = 0x09
        private const val MSG_TYPE_AUDIO_ONLY_RESPONSE = 0x0B
        private const val MSG_TYPE_ERROR = 0x0F

        /**
         * Low nibble of header byte 1; parseServerFrame reads an event field only when a server
         * frame carries exactly this flag value.
         */
        private const val FLAG_WITH_EVENT = 0x04

        /**
         * High nibble of header byte 2 is serialization and low nibble is compression; client
         * frames are always sent as JSON with no compression.
         */
        private const val SERIALIZATION_RAW = 0x00
        private const val SERIALIZATION_JSON = 0x01
        private const val COMPRESSION_NONE = 0x00

        // Client events
        private const val EVENT_START_CONNECTION = 1
        /**
         * Client event ids of 100 or more count as session events in isSessionEvent, so their
         * frames also carry a session id.
         */
        private const val EVENT_FINISH_CONNECTION = 2
        private const val EVENT_TASK_REQUEST = 200
        private const val EVENT_START_SESSION = 100
        private const val EVENT_FINISH_SESSION = 102

        // Server events
        private const val EVENT_CONNECTION_STARTED = 50
        /**
         * Server events 50 to 52 are connection events whose frames carry a connect id; 150 and
         * above carry a session id in parseServerFrame.
         */
        private const val EVENT_CONNECTION_FAILED = 51
        private const val EVENT_CONNECTION_FINISHED = 52
        private const val EVENT_SESSION_STARTED = 150
        private const val EVENT_SESSION_FINISHED = 152
        private const val EVENT_SESSION_FAILED = 153
        private const val EVENT_TTS_RESPONSE = 352

        /**
         * Used whenever a caller passes a sample rate of zero or less, via normalizeSampleRate.
         */
        private const val DEFAULT_SAMPLE_RATE = 16000
    }

    /**
     * Guards ws, isOpen, currentConnectionUrl and connectCallback between the calling thread and
     * the OkHttp listener thread.
     */
    private val wsLock = Any()
    private var ws: WebSocket? = null
    private var client: OkHttpClient? = null

    /**
     * Shape of JSON text frames; missing fields become null, and the listener falls back to
     * currentReqId, code 0 and an empty event.
     */
    data class TtsTextResp(
        val event: String? = null,
        val code: Int? = null,
        val message: String? = null,
        val req_id: String? = null
     )

    /**
     * Kept in connectCallback until the server confirms the connection, and cleared before
     * onSuccess is invoked so it runs at most once per connection.
     */
    interface InternalConnectCallback {
        fun onSuccess()
        fun onError(code: Int, msg: String?)
    }

    /**
     * The request state below is overwritten by each textToSpeechByWsStream call and read by
     * listener callbacks; there is one set of it for the whole singleton.
     */
    private var streamCallback: ITextToSpeechStreamCallback? = null
    private var connectCallback: InternalConnectCallback? = null
    private var currentReqId: String? = null
    /**
     * True from onOpen until FinishConnection is sent, a close or failure arrives, or the socket
     * is replaced; sendEvent queues instead of sending while it is false.
     */
    private var isOpen = false
    /**
     * Every onCompleted call is gated on this flag, so a request completes once even if
     * SESSION_FINISHED, an error and onClosed all arrive.
     */
    private var isFinished = false

    private val sendLock = Any()
    /**
     * Holds JSON payloads only; each one's event id is read back from its "event" field when it is
     * flushed.
     */
    private val pendingMessages: Queue<String> = LinkedList()
    /**
     * Session id written into session-event frames; it starts as reqId and is replaced by any
     * non-empty session id the server sends.
     */
    private var currentSessionId: String? = null
    /**
     * Text to synthesize; it is sent only after the session has started.
     */
    private var pendingSessionText: String? = null
    private var currentSpeedRatio: Float = 1f
    private var currentVoiceType: String = ""
    private var currentEncoding: String? = null
    private var currentSampleRate: Int = DEFAULT_SAMPLE_RATE
    /**
     * Endpoint of the live socket, compared in ensureWsConnected to decide whether the socket can
     * be reused.
     */
    private var currentConnectionUrl: String? = null

    /**
     * Set on each successful auth load; read for the connection headers and passed along in
     * onFailure.
     */
    internal var authInfo: AuthInfoRes? = null

    /**
     * event is null unless the flags equal FLAG_WITH_EVENT, errorCode is filled only for error
     * frames without an event, and sessionId and connectId are filled only for their matching
     * event ranges.
     */
    data class ServerFrame(
        val msgType: Int,
        val flags: Int,
        val serialization: Int,
        val compression: Int,
        val event: Int?,
        val errorCode: Int?,
        val sessionId: String?,
        val connectId: String?,
        val payload: ByteArray,
    )

    /**
     * 基于 WebSocket + 双向 TTS 二进制协议 的流式播放
     */
    fun textToSpeechByWsStream(
        companyId: String,
        text: String,
        reqId: String,
        currentSpeedRatio: Float,
        voiceType: String,
        currentEncoding: String?,
        currentSampleRate: Int = DEFAULT_SAMPLE_RATE,
        version: TtsStreamVersion = TtsStreamVersion.V1,
        callback: ITextToSpeechStreamCallback
    ) {
        /**
         * Both guard failures report through the callback and return before any shared state
         * changes, so an in-flight request is left untouched.
         */
        if (!SdkManager.getInstance().configStore.hasAuthentication()) {
            LogUtils.error(TAG, "textToSpeechByWsStream blocked: not authenticated, reqId=$reqId")
            callback.onError(-1002, "Not Authentication")
            return
        }
        if (text.isEmpty()) {
            LogUtils.error(TAG, "textToSpeechByWsStream blocked: empty text, reqId=$reqId")
            callback.onError(-1003, "text is empty")
            return
        }

        /**
         * State is reset before auth is fetched; clearing pendingMessages keeps payloads queued
         * for a previous request from being replayed on the next connection.
         */
        streamCallback = callback
        this.currentReqId = reqId
        currentSessionId = reqId
        isFinished = false
        pendingSessionText = text
        this.currentSpeedRatio = currentSpeedRatio
        this.currentVoiceType = voiceType
        this.currentEncoding = currentEncoding
        this.currentSampleRate = normalizeSampleRate(currentSampleRate)
        pendingMessages.clear()

        /**
         * Asynchronous; everything below runs inside the auth callback.
         */
        AuthInfoManager.getAuthInfo(
            SdkManager.getInstance().context,
            object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(res: AuthInfoRes?) {
                    if (res == null) {
                        LogUtils.error(TAG, "textToSpeechByWsStream auth failed: authInfoRes is null, reqId=$reqId")
                        callback.onError(-1002, "authentication error")
                        return
                    }
                    // Stored on the singleton because ensureWsConnected reads authInfo rather than
                    // taking it as a parameter.
                    authInfo = res
                    LogUtils.debug(
                        TAG,
                        "textToSpeechByWsStream params => companyId=$companyId, reqId=$reqId, textLen=${text.length}, " +
                            "speedRatio=$currentSpeedRatio, voiceType=$voiceType, encoding=$currentEncoding, " +
                            "sampleRate=${this@TextToSpeechWs.currentSampleRate}, version=${version.value}"
                    )

                    // 1. 保证 ws 已连接
                    ensureWsConnected(companyId, version, object : InternalConnectCallback {
                        // Runs at once when the socket is reused, or later from handleServerEvent
                        // on CONNECTION_STARTED.
                        override fun onSuccess() {
                            // 2. 连接成功后发送 StartSession
                            sendStartSession(reqId, currentSpeedRatio, voiceType, currentEncoding)
                        }

                        override fun onError(code: Int, msg: String?) {
                            callback.onError(code, msg ?: "ensureWsConnected error")
                        }
                    })
                }

                override fun onLoadFailed() {
                    LogUtils.error(TAG, "textToSpeechByWsStream auth failed: onLoadFailed, reqId=$reqId")
                    callback.onError(-1002, "authentication error")
                }
            })
    }

    /**
     * 确保 WS 已连接，收到 CONNECTION_STARTED 后再回调
     */
    private fun ensureWsConnected(
        companyId: String,
        version: TtsStreamVersion,
        connectCallback: InternalConnectCallback
    ) {
        // Holding wsLock over the whole check-and-open sequence keeps two concurrent requests from
        // each opening a socket.
        synchronized(wsLock) {
            val targetConnectionUrl = NetworkConstants.getTextToSpeechStreamUrl(version)
            // 已连接则直接回调
            if (ws != null && isOpen && currentConnectionUrl == targetConnectionUrl) {
                LogUtils.debug(TAG, "ensureWsConnected: already connected, wsUrl=$targetConnectionUrl")
                connectCallback.onSuccess()
                return
            }

            // ws is nulled before the old socket is closed, so that socket's later listener
            // callbacks fail the identity check and are treated as stale; its pending connect
            // callback is dropped without being called.
            if (ws != null) {
                LogUtils.debug(
                    TAG,
                    "ensureWsConnected: reconnect for endpoint change, current=$currentConnectionUrl, requested=$targetConnectionUrl"
                )
                val oldWs = ws
                ws = null
                isOpen = false
                currentConnectionUrl = null
                this@TextToSpeechWs.connectCallback = null
                oldWs?.close(1000, "switch tts endpoint")
            }

            // By this point any previous socket has been released, so the caller gets the error
            // with no connection open.
            val safeAuthInfo = authInfo
            if (safeAuthInfo == null) {
                connectCallback.onError(-1002, "AuthInfo is null")
                return
            }

            // A new client is derived from the shared OkHttp client for each connection.
            client = OkHttpUtils.getInstance().getOkHttpClient().newBuilder().build()

            val wsUrl = targetConnectionUrl
            LogUtils.debug(TAG, "ensureWsConnected wsUrl => $wsUrl")

            // 保存回调，给 onMessage / onClosed 使用
            this.connectCallback = connectCallback
            currentConnectionUrl = wsUrl

            // Auth headers go on the upgrade request; in the log below only sign is masked.
            val request = Request.Builder()
                .url(wsUrl)
                .addHeader("companyId", companyId)
                .addHeader("appId", safeAuthInfo.getAppId())
                .addHeader("token", safeAuthInfo.getToken())
                .addHeader("productKey", safeAuthInfo.getProductKey())
                .addHeader("deviceName", safeAuthInfo.getDeviceName())
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", safeAuthInfo.getBusinessSign())
                .addHeader("signMethod", "hmacsha256")
                .also { StarburstConfigImpl.applyDebugHeaders(it, "text_to_speech") }
                .build()

            LogUtils.debug(
                TAG,
                "ensureWsConnected headers => companyId=$companyId, appId=${safeAuthInfo.getAppId()}, " +
                    "productKey=${safeAuthInfo.getProductKey()}, deviceName=${safeAuthInfo.getDeviceName()}, " +
                    "timestamp=${AliAgentImpl.sGetSignTimestamp}, sign=***"
            )

            // Each listener method checks that webSocket is still ws; a socket that was replaced
            // or closed through close() gets no state updates.
            ws = client?.newWebSocket(request, object : WebSocketListener() {

                // A socket that finishes opening after it was replaced is closed right away
                // instead of being marked open.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(wsLock) {
                        if (ws !== webSocket) {
                            webSocket.close(1000, "stale tts connection")
                            return
                        }
                        // The transport being open is enough for sendEvent to send, while the
                        // connect callback still waits for CONNECTION_STARTED.
                        isOpen = true
                    }
                    LogUtils.debug(TAG, "TTS WebSocket onOpen, logId=${response.header("X-Tt-Logid")}")
                    // 先发送 StartConnection，只有收到 CONNECTION_STARTED 才算真正 ready
                    sendStartConnection()
                }

                // JSON text frames report the same session milestones as the binary path, named by
                // string instead of by id.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (!isCurrentWebSocket(webSocket)) {
                        LogUtils.debug(TAG, "TTS WebSocket text message ignored for stale connection")
                        return
                    }
                    BusinessLogger.logWithTag("TTS WebSocket onMessage text: ", text, TAG)
                    // Without a callback the message is dropped after logging.
                    val cb = streamCallback ?: return

                    try {
                        val resp = Gson().fromJson(text, TtsTextResp::class.java)

                        // For example, {"event":"TASK_RESULT"} with no req_id and no code is
                        // reported under currentReqId and treated as success.
                        val reqId = resp.req_id ?: currentReqId ?: ""
                        val code = resp.code ?: 0
                        val event = resp.event ?: ""

                        if (code == 0) {
                            when (event) {
                                "SESSION_STARTED" -> {
                                    cb.onStatus(reqId, "SESSION_STARTED", text)
                                    // Drives the same single task request as the binary
                                    // SESSION_STARTED event.
                                    sendTaskRequestsAfterSessionStarted()
                                }
                                "TASK_RESULT" -> {
                                    cb.onStatus(reqId, "TASK_RESULT", text)
                                }
                                "SESSION_FINISHED" -> {
                                    cb.onStatus(reqId, "SESSION_FINISHED", text)
                                    // Status is reported every time, but onCompleted fires only if
                                    // no earlier path has finished the request.
                                    if (isFinished) return
                                    isFinished = true
                                    cb.onCompleted(reqId)
                                }
                                else -> {
                                    cb.onStatus(reqId, event.ifEmpty { "UNKNOWN" }, text)
                                }
                            }
                        } else {
                            // 错误码
                            cb.onError(code, resp.message ?: "tts error")
                            // A non-zero code reports onError and then completes the request,
                            // unless it has already finished.
                            if (isFinished) return
                            isFinished = true
                            cb.onCompleted(reqId)
                        }

                    } catch (e: Exception) {
                        // Parse failures report -1005 but do not complete the request.
                        LogUtils.debug(
                            TAG,
                            "TTS WebSocket parse text message error: ${e.message}"
                        )
                        cb.onError(-1005, "parse text message error: ${e.message}")
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (!isCurrentWebSocket(webSocket)) {
                        LogUtils.debug(TAG, "TTS WebSocket binary message ignored for stale connection")
                        return
                    }
                    LogUtils.debug(
                        TAG,
                        "TTS WebSocket onMessage binary, size=${bytes.size}"
                    )
                    // Binary frames are decoded and routed by handleBinaryMessage.
                    handleBinaryMessage(bytes)
                }

                // Only marks the socket unusable; ws is kept until onClosed, so that callback
                // still counts as current.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    LogUtils.debug(
                        TAG,
                        "TTS WebSocket onClosing code=$code, reason=$reason"
                    )
                    synchronized(wsLock) {
                        if (ws === webSocket) {
                            isOpen = false
                        }
                    }
                }

                // Only a socket still stored in ws clears the state and completes the request;
                // after close() has nulled ws, this callback arrives as stale and completes
                // nothing.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    LogUtils.debug(
                        TAG,
                        "TTS WebSocket onClosed code=$code, reason=$reason"
                    )
                    val isCurrent = synchronized(wsLock) {
                        if (ws !== webSocket) {
                            false
                        } else {
                            isOpen = false
                            ws = null
                            currentConnectionUrl = null
                            this@TextToSpeechWs.connectCallback = null
                            true
                        }
                    }
                    if (!isCurrent) {
                        LogUtils.debug(TAG, "TTS WebSocket onClosed ignored for stale connection")
                        return
                    }
                    val cb = streamCallback
                    val reqId = currentReqId ?: ""
                    // Completing here covers a connection that ends without SESSION_FINISHED.
                    if (cb != null && !isFinished) {
                        isFinished = true
                        cb.onCompleted(reqId)
                    }
                }

                // Logs the HTTP response if there is one, then clears state and ends the request,
                // but only for the current socket.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    LogUtils.debug(
                        TAG,
                        "TTS WebSocket onFailure: " +
                            "t=${t.javaClass.simpleName}, msg=${t.message}, " +
                            "respCode=${response?.code}, respMsg=${response?.message}"
                    )

                    if (response != null) {
                        LogUtils.debug(
                            TAG,
                            "TTS WebSocket onFailure respHeaders=${response.headers}"
                        )
                        var body = ""
                        try {
                            // peekBody reads a copy of the body for logging; a read failure leaves
                            // body empty.
                            body = response.peekBody(Long.MAX_VALUE).string()
                        } catch (e: Exception) {
                            // ignore
                        }
                        BusinessLogger.logWithTag("TTS WebSocket onFailure respBody=", body, TAG)
                    }

                    // Same current-socket check as onClosed; nulling ws makes the next request
                    // open a fresh connection.
                    val isCurrent = synchronized(wsLock) {
                        if (ws !== webSocket) {
                            false
                        } else {
                            ws = null
                            isOpen = false
                            currentConnectionUrl = null
                            this@TextToSpeechWs.connectCallback = null
                            true
                        }
                    }
                    if (!isCurrent) {
                        LogUtils.debug(TAG, "TTS WebSocket onFailure ignored for stale connection")
                        return
                    }

                    // Called only for the current socket, with the stored auth info and the
                    // failure details.
                    AuthInfoManager.handleUnauthorized(
                        SdkManager.getInstance().context,
                        authInfo,
                        t,
                        response
                    )

                    val cb = streamCallback
                    val reqId = currentReqId ?: ""
                    // Reports -1001 with the exception message and then completes, unless the
                    // request has already finished.
                    if (cb != null && !isFinished) {
                        cb.onError(-1001, t.message ?: "ws failure")
                        isFinished = true
                        cb.onCompleted(reqId)
                    } else {
                        LogUtils.debug(TAG, "TTS WebSocket onFailure ignored after finished")
                    }
                }
            })
        }
    }

    // ------------------ 发送相关：按协议构造客户端帧 ------------------

    private fun sendStartConnection() {
        // StartConnection carries an empty JSON object and no session id, because event 1 is below
        // 100.
        val frame = encodeClientEventFrame(EVENT_START_CONNECTION, "{}")
        LogUtils.debug(TAG, "sendStartConnection, frameSize=${frame.size}")
        // A null ws counts as a failed send and is reported as -1004.
        val sent = ws?.send(frame) ?: false
        if (!sent) {
            LogUtils.error(TAG, "sendStartConnection failed, reqId=$currentReqId")
            streamCallback?.onError(-1004, "ws send start connection failed")
        }
    }

    /**
     * Sent after SESSION_FINISHED, so the connection ends together with its session.
     */
    private fun sendFinishConnection() {
        val frame = encodeClientEventFrame(EVENT_FINISH_CONNECTION, "{}")
        // The connection is no longer reusable once FinishConnection goes out, so a new request
        // opens a fresh socket instead of one the server is about to close.
        val wsInstance = synchronized(wsLock) {
            // isOpen is cleared under wsLock before sending, so any later sendEvent queues into
            // pendingMessages instead of using this socket.
            isOpen = false
            ws
        }
        // A failed send is only logged, since the request has already completed when this runs
        // from SESSION_FINISHED.
        val sent = wsInstance?.send(frame) ?: false
        LogUtils.debug(
            TAG,
            "sendFinishConnection, ok=$sent, frameSize=${frame.size}, reqId=$currentReqId"
        )
    }

    /**
     * Speed, voice and encoding come from the arguments; the sample rate comes from the field set
     * at the start of the request.
     */
    private fun sendStartSession(
        reqId: String,
        currentSpeedRatio: Float,
        currentVoiceType: String,
        currentEncoding: String?
    ) {
        // Reset so that the StartSession frame carries the request id even if a session id from an
        // earlier server frame was stored.
        currentSessionId = reqId

        // When no device name is known, each call draws a fresh random UUID, so StartSession and
        // the task request then carry different uids.
        val uid = AuthApiImpl.deviceName ?: UUID.randomUUID().toString()
        val reqParams = buildReqParams(
            speedRatio = currentSpeedRatio,
            voiceType = currentVoiceType,
            encoding = currentEncoding,
            sampleRate = currentSampleRate,
        )

        val json = Gson().toJson(
            mapOf(
                "user" to mapOf("uid" to uid),
                "namespace" to "BidirectionalTTS",
                "event" to EVENT_START_SESSION,
                "req_params" to reqParams
            )
        )
        LogUtils.debug(TAG, "sendStartSession json => $json")
        sendEvent(EVENT_START_SESSION, json)
    }

    /**
     * Called on SESSION_STARTED from either the text or the binary path; it sends the whole text
     * in one TASK_REQUEST and follows it at once with FinishSession, so each session synthesizes a
     * single text.
     */
    private fun sendTaskRequestsAfterSessionStarted() {
        // With no pending text nothing is sent, FinishSession included.
        val text = pendingSessionText ?: return
        val uid = AuthApiImpl.deviceName ?: UUID.randomUUID().toString()

        val reqParams = buildReqParams(
            speedRatio = currentSpeedRatio,
            voiceType = currentVoiceType,
            encoding = currentEncoding,
            sampleRate = currentSampleRate,
        )
        // Text is added only here; StartSession carries the same params without it.
        reqParams["text"] = text

        val json = Gson().toJson(
            mapOf(
                "user" to mapOf("uid" to uid),
                "namespace" to "BidirectionalTTS",
                "event" to EVENT_TASK_REQUEST,
                "req_params" to reqParams
            )
        )
        LogUtils.debug(TAG, "sendTaskRequest once, textLen=${text.length}, json=$json")
        sendEvent(EVENT_TASK_REQUEST, json)
        // FinishSession goes out right after the task request; the end of the session is then
        // handled on the server's SESSION_FINISHED in handleServerEvent.
        sendFinishSession()
    }

    private fun sendFinishSession() {
        val json = "{}"
        LogUtils.debug(TAG, "sendFinishSession json => $json")
        sendEvent(EVENT_FINISH_SESSION, json)
    }

    /**
     * Returns a mutable map so that callers can add fields such as text.
     */
    private fun buildReqParams(
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        sampleRate: Int
    ): MutableMap<String, Any> {
        // additions is serialized into a JSON string and sent as a string value inside req_params,
        // not as a nested object.
        val additions = mapOf("disable_markdown_filter" to false)
        val additionsJson = Gson().toJson(additions)
        // A null encoding is sent as mp3.
        val finalEncoding = encoding ?: "mp3"
        val safeSampleRate = normalizeSampleRate(sampleRate)

        // speech_rate 取值 -50 到 100，speedRatio 为 1.0 时对应 0。
        val speedValue = ((speedRatio - 1f) * 100).toInt().coerceIn(-50, 100)

        // speech_rate from speedRatio: 1.5 gives 50, 0.3 gives -70 clamped to -50, and 2.2 gives
        // 120 clamped to 100; toInt truncates toward zero, so 1.005 gives 0.
        val params = mutableMapOf<String, Any>(
            "speaker" to voiceType,
            "audio_params" to mapOf(
                "format" to finalEncoding,
                "sample_rate" to safeSampleRate,
                "speech_rate" to speedValue,
                "enable_timestamp" to true
            ),
            "additions" to additionsJson
        )

        return params
    }

    /**
     * Layout: a 4-byte header, a 4-byte event, then for session events a 4-byte id length plus the
     * id, then a 4-byte payload length plus the payload, all big-endian.
     */
    private fun encodeClientEventFrame(event: Int, jsonPayload: String): ByteString {
        val payloadBytes = jsonPayload.toByteArray(Charsets.UTF_8)
        // The session id falls back to reqId, and then to a random UUID if both are null.
        val sessionIdBytes = if (isSessionEvent(event)) {
            (currentSessionId ?: currentReqId ?: UUID.randomUUID().toString())
                .toByteArray(Charsets.UTF_8)
        } else {
            ByteArray(0)
        }
        val eventFieldSize = 4
        val sessionIdSizeField = if (isSessionEvent(event)) 4 else 0

        // For example, event 100 with session id "abc" and payload "{}" gives 4+4+4+3+4+2 = 21
        // bytes, and event 1 with "{}" gives 4+4+0+0+4+2 = 14.
        val frameSize = 4 + eventFieldSize + sessionIdSizeField + sessionIdBytes.size + 4 + payloadBytes.size
        val buffer = ByteBuffer.allocate(frameSize).order(ByteOrder.BIG_ENDIAN)

        // Header: protocol version + header size, msgType + msgFlags, serialization + compression, reserved
        buffer.put(0x11.toByte())
        // (1 shl 4) or 4 gives 0x14, and the next byte is (1 shl 4) or 0 = 0x10; parseServerFrame
        // takes the low nibble of byte 0 times four as the header length, so 0x11 declares a
        // 4-byte header.
        buffer.put(((MSG_TYPE_FULL_CLIENT_REQUEST shl 4) or FLAG_WITH_EVENT).toByte())
        buffer.put(((SERIALIZATION_JSON shl 4) or COMPRESSION_NONE).toByte())
        buffer.put(0x00.toByte())

        // Event
        buffer.putInt(event)
        if (isSessionEvent(event)) {
            buffer.putInt(sessionIdBytes.size)
            buffer.put(sessionIdBytes)
        }

        // Payload
        buffer.putInt(payloadBytes.size)
        buffer.put(payloadBytes)

        LogUtils.debug(
            TAG,
            "encodeClientEventFrame event=$event, sessionIdSize=${sessionIdBytes.size}, " +
                "payloadSize=${payloadBytes.size}, frameSize=$frameSize"
        )
        // The buffer was allocated at the exact frame size, so array() holds just the frame.
        return buffer.array().toByteString()
    }

    /**
     * sendLock serializes encoding and sending across callers, so frames from different threads
     * are not interleaved.
     */
    private fun sendEvent(event: Int, jsonPayload: String) {
        synchronized(sendLock) {
            LogUtils.debug(
                TAG,
                "TTS WebSocket try send event=$event, reqId=$currentReqId, msg=$jsonPayload"
            )

            val wsInstance = ws
            // While the socket is not open only the JSON is queued; flushPendingMessages re-sends
            // it after CONNECTION_STARTED.
            if (wsInstance == null || !isOpen) {
                LogUtils.debug(
                    TAG,
                    "TTS WebSocket not open, enqueue msg, event=$event"
                )
                pendingMessages.offer(jsonPayload)
                return
            }

            // Encoding happens at send time, so a queued payload picks up the session id that is
            // current when it is flushed.
            val frame = encodeClientEventFrame(event, jsonPayload)
            val sent = wsInstance.send(frame)
            if (!sent) {
                LogUtils.error(
                    TAG,
                    "TTS WebSocket send failed, event=$event, reqId=$currentReqId"
                )
                // A rejected send reports -1004 but does not complete the request.
                streamCallback?.onError(-1004, "ws send failed")
            } else {
                LogUtils.debug(
                    TAG,
                    "TTS WebSocket send success, event=$event, frameSize=${frame.size}"
                )
            }
        }
    }

    /**
     * Drains the queue in FIFO order, reading each payload's event id back from its JSON.
     */
    private fun flushPendingMessages() {
        while (true) {
            val json = pendingMessages.poll() ?: break
            // StartSession and task payloads carry an "event" field, so they are sent under their
            // own event id.
            val event = extractEvent(json)
            sendEvent(event ?: EVENT_TASK_REQUEST, json)
        }
    }

    // ------------------ 接收相关：二进制帧解析 + 回调 ------------------

    private fun handleBinaryMessage(bytes: ByteString) {
        // Frames are ignored when no callback is set; parse errors, including require failures,
        // are reported as -1006 without completing the request.
        val cb = streamCallback ?: return
        val currentReqId = this.currentReqId ?: ""
        try {
            val frame = parseServerFrame(bytes.toByteArray())
            LogUtils.debug(
                TAG,
                "TTS binary frame => msgType=${frame.msgType}, " +
                    "event=${frame.event}, sessionId=${frame.sessionId}, connectId=${frame.connectId}, " +
                    "payloadSize=${frame.payload.size}"
            )

            // msgType is the high nibble of header byte 1; for example, byte 0x94 gives msgType 9
            // with flags 4 and is routed to handleServerEvent.
            when (frame.msgType) {
                MSG_TYPE_FULL_SERVER_RESPONSE -> {
                    handleServerEvent(currentReqId, frame)
                }

                MSG_TYPE_AUDIO_ONLY_RESPONSE -> {
                    // Audio-only payloads are forwarded as they are and marked not final; the
                    // final marker comes from SESSION_FINISHED.
                    cb.onAudioChunk(currentReqId, frame.payload, false)
                }

                MSG_TYPE_ERROR -> {
                    val errorMessage = String(frame.payload, Charsets.UTF_8)
                    cb.onError(frame.errorCode ?: -1007, errorMessage)
                    // Uses the error code from parseServerFrame, or -1007 when the frame carried
                    // an event instead of a code.
                    completeIfNeeded(currentReqId)
                }

                else -> {
                    // Other message types still deliver audio when they carry event 352 with a
                    // payload; anything else is reported as a status such as "UNKNOWN_5_null".
                    if (frame.event == EVENT_TTS_RESPONSE && frame.payload.isNotEmpty()) {
                        cb.onAudioChunk(currentReqId, frame.payload, false)
                    } else {
                        cb.onStatus(currentReqId, "UNKNOWN_" + frame.msgType + "_" + frame.event, String(frame.payload, Charsets.UTF_8))
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.debug(
                TAG,
                "TTS WebSocket binary message error: ${e.message}"
            )
            cb.onError(-1006, "binary message error: ${e.message}")
        }
    }

    /**
     * Reacts to connection and session events from full server responses; this is where connect
     * callbacks, session progress and completion on the binary path are driven.
     */
    private fun handleServerEvent(reqId: String, frame: ServerFrame) {
        val cb = streamCallback ?: return
        // Keeps the server's session id so that later session frames echo it.
        frame.sessionId?.takeIf { it.isNotEmpty() }?.let {
            currentSessionId = it
        }
        val detail = String(frame.payload, Charsets.UTF_8)
        LogUtils.debug(
            TAG,
            "handleServerEvent event=${eventName(frame.event)}, reqId=$reqId, " +
                "sessionId=${frame.sessionId}, connectId=${frame.connectId}, detail=$detail"
        )
        when (frame.event) {
            EVENT_CONNECTION_STARTED -> {
                cb.onStatus(reqId, "CONNECTION_STARTED", detail)
                // The callback is taken and cleared before it is invoked, so a repeated
                // CONNECTION_STARTED does not start a second session; queued payloads are flushed
                // after onSuccess has sent StartSession.
                val pendingConnectCallback = connectCallback
                connectCallback = null
                pendingConnectCallback?.onSuccess()
                flushPendingMessages()
            }

            EVENT_SESSION_STARTED -> {
                cb.onStatus(reqId, "SESSION_STARTED", detail)
                sendTaskRequestsAfterSessionStarted()
            }

            EVENT_SESSION_FINISHED -> {
                cb.onStatus(reqId, "SESSION_FINISHED", detail)
                // An empty chunk with the final flag marks the end of audio before onCompleted.
                cb.onAudioChunk(reqId, ByteArray(0), true)
                completeIfNeeded(reqId)
                // After FinishConnection the socket is not reused, and the next request opens a
                // new connection.
                sendFinishConnection()
            }

            EVENT_CONNECTION_FINISHED -> {
                cb.onStatus(reqId, "CONNECTION_FINISHED", detail)
                // close() nulls ws before the socket closes, so the later onClosed for this socket
                // is treated as stale.
                close()
            }

            EVENT_CONNECTION_FAILED -> {
                cb.onError(-1007, detail.ifEmpty { "tts connection failed" })
                // A pending connect callback also receives the error, and textToSpeechByWsStream
                // forwards it to the same stream callback.
                connectCallback?.onError(-1007, detail)
                connectCallback = null
                completeIfNeeded(reqId)
            }

            EVENT_SESSION_FAILED -> {
                // The error code is taken from "code" or "error_code" in the JSON payload, or
                // -1008 when neither can be read.
                cb.onError(
                    extractErrorCode(detail) ?: -1008,
                    detail.ifEmpty { "tts session failed" }
                )
                completeIfNeeded(reqId)
            }

            else -> {
                cb.onStatus(reqId, eventName(frame.event), detail)
            }
        }
    }

    /**
     * Shared completion gate for the binary-path endings; it sets isFinished before calling
     * onCompleted.
     */
    private fun completeIfNeeded(reqId: String) {
        val cb = streamCallback ?: return
        if (isFinished) return
        BusinessLogger.logWithTag("completeIfNeeded, reqId=", reqId, TAG)
        isFinished = true
        cb.onCompleted(reqId)
    }

    /**
     * Each length is checked with require before it is read, so a truncated or inconsistent frame
     * throws IllegalArgumentException instead of reading past the end.
     */
    private fun parseServerFrame(bytes: ByteArray): ServerFrame {
        // Needs at least the 4-byte header plus one 4-byte field.
        require(bytes.size >= 8) { "frame too short: ${bytes.size}" }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val h0 = buffer.get().toInt() and 0xFF
        val h1 = buffer.get().toInt() and 0xFF
        val h2 = buffer.get().toInt() and 0xFF
        buffer.get()

        // For example, a first byte of 0x11 gives 4; 0x12 gives 8, and bytes 4 to 7 are then
        // skipped as header extension.
        val headerSize = (h0 and 0x0F) * 4
        require(bytes.size >= headerSize) { "invalid header size: $headerSize" }
        buffer.position(headerSize)

        val msgType = (h1 ushr 4) and 0x0F
        val flags = h1 and 0x0F
        val serialization = (h2 ushr 4) and 0x0F
        val compression = h2 and 0x0F

        var event: Int? = null
        var errorCode: Int? = null
        var sessionId: String? = null
        var connectId: String? = null

        // Only a flags value of exactly FLAG_WITH_EVENT reads an event; other values go on to the
        // error code or the payload.
        if (flags == FLAG_WITH_EVENT) {
            require(bytes.size >= buffer.position() + 4) { "missing event" }
            event = buffer.int
            // Same rule of 100 or more as in encoding: 150 and 352 carry a session id, while 50
            // does not.
            if (isSessionEvent(event)) {
                require(bytes.size >= buffer.position() + 4) { "missing session id size" }
                val sessionSize = buffer.int
                require(sessionSize >= 0 && bytes.size >= buffer.position() + sessionSize) {
                    "invalid session id size: $sessionSize, frame=${bytes.size}, offset=${buffer.position()}"
                }
                sessionId = String(buffer.getBytes(sessionSize), Charsets.UTF_8)
            }
            // Events 50, 51 and 52 carry a connect id.
            if (isConnectionDownstreamEvent(event)) {
                require(bytes.size >= buffer.position() + 4) { "missing connect id size" }
                val connectSize = buffer.int
                require(connectSize >= 0 && bytes.size >= buffer.position() + connectSize) {
                    "invalid connect id size: $connectSize, frame=${bytes.size}, offset=${buffer.position()}"
                }
                connectId = String(buffer.getBytes(connectSize), Charsets.UTF_8)
            }
        } else if (msgType == MSG_TYPE_ERROR) {
            // Error frames without an event carry a 4-byte error code before the payload.
            require(bytes.size >= buffer.position() + 4) { "missing error code" }
            errorCode = buffer.int
        }

        require(bytes.size >= buffer.position() + 4) { "missing payload size" }
        val payloadSize = buffer.int
        // Negative sizes are rejected before allocation, and any bytes after the payload are
        // ignored.
        require(payloadSize >= 0 && bytes.size >= buffer.position() + payloadSize) {
            "invalid payload size: $payloadSize, frame=${bytes.size}, offset=${buffer.position()}"
        }
        val payload = buffer.getBytes(payloadSize)

        return ServerFrame(
            msgType = msgType,
            flags = flags,
            serialization = serialization,
            compression = compression,
            event = event,
            errorCode = errorCode,
            sessionId = sessionId,
            connectId = connectId,
            payload = payload,
        )
    }

    // 从当前位置读取 size 个字节，并前移 position
    private fun ByteBuffer.getBytes(size: Int): ByteArray {
        // ByteBuffer.get(array) fills the whole array and advances the position; each caller
        // checks the remaining length first.
        return ByteArray(size).also { get(it) }
    }

    /**
     * Event ids of 100 and above, both client (100, 102, 200) and server (150, 152, 153, 352), are
     * session-scoped.
     */
    private fun isSessionEvent(event: Int): Boolean {
        return event >= 100
    }

    private fun isConnectionDownstreamEvent(event: Int): Boolean {
        return event == EVENT_CONNECTION_STARTED ||
            event == EVENT_CONNECTION_FAILED ||
            event == EVENT_CONNECTION_FINISHED
    }

    /**
     * Identity comparison under wsLock; an equal but different socket object does not count.
     */
    private fun isCurrentWebSocket(webSocket: WebSocket): Boolean {
        return synchronized(wsLock) {
            ws === webSocket
        }
    }

    /**
     * Returns null for invalid JSON, a non-object, or a missing event field.
     */
    private fun extractEvent(jsonPayload: String): Int? {
        return try {
            val root = com.google.gson.JsonParser.parseString(jsonPayload).asJsonObject
            root.get("event")?.asInt
        } catch (e: Exception) {
            null
        }
    }

    /**
     * "code" wins over "error_code"; for example, {"error_code":7} gives 7, and a non-numeric
     * value gives null.
     */
    private fun extractErrorCode(jsonPayload: String): Int? {
        return try {
            val root = com.google.gson.JsonParser.parseString(jsonPayload).asJsonObject
            root.get("code")?.asInt ?: root.get("error_code")?.asInt
        } catch (_: Exception) {
            null
        }
    }

    /**
     * For example, 24000 stays 24000, while 0 or -1 becomes 16000.
     */
    private fun normalizeSampleRate(sampleRate: Int): Int {
        return sampleRate.takeIf { it > 0 } ?: DEFAULT_SAMPLE_RATE
    }

    /**
     * Used for logs and status names; unknown ids become names such as "EVENT_999", and null
     * becomes "EVENT_UNKNOWN".
     */
    private fun eventName(event: Int?): String {
        return when (event) {
            EVENT_START_CONNECTION -> "START_CONNECTION"
            EVENT_FINISH_CONNECTION -> "FINISH_CONNECTION"
            EVENT_CONNECTION_STARTED -> "CONNECTION_STARTED"
            EVENT_CONNECTION_FAILED -> "CONNECTION_FAILED"
            EVENT_CONNECTION_FINISHED -> "CONNECTION_FINISHED"
            EVENT_START_SESSION -> "START_SESSION"
            EVENT_FINISH_SESSION -> "FINISH_SESSION"
            EVENT_SESSION_STARTED -> "SESSION_STARTED"
            EVENT_SESSION_FINISHED -> "SESSION_FINISHED"
            EVENT_SESSION_FAILED -> "SESSION_FAILED"
            EVENT_TASK_REQUEST -> "TASK_REQUEST"
            EVENT_TTS_RESPONSE -> "TTS_RESPONSE"
            else -> "EVENT_${event ?: "UNKNOWN"}"
        }
    }

    // ------------------ 提供手动关闭 ------------------

    fun close() {
        // Clears all connection state under wsLock, so this socket's later callbacks are stale;
        // close() does not call onCompleted or set isFinished.
        synchronized(wsLock) {
            val wsInstance = ws
            ws = null
            isOpen = false
            currentConnectionUrl = null
            connectCallback = null
            if (wsInstance != null) {
                try {
                    LogUtils.debug(TAG, "TTS WebSocket close()")
                    // 1000 is the normal-closure code defined by the WebSocket standard.
                    wsInstance.close(1000, "normal close")
                } catch (e: Exception) {
                    LogUtils.error(TAG, "TTS WebSocket close error", e)
                }
            }
        }
    }
}
