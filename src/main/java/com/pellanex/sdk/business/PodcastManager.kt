/*
 * Streams a podcast from a server over Server-Sent Events and turns the events into calls on an
 * IPodcastCallback. startPodcast loads auth info, builds a signed JSON POST and passes it to
 * doRequest, which numbers the request and runs it on one background thread. There, parseSseStream
 * splits the raw bytes into SSE events, and dispatchSseEvent and handleSseEvent turn them into
 * callbacks, with audio decoded from Base64. The caller and the worker thread share the volatile
 * counters activeSeq and userCanceledSeq. A newer request raises activeSeq, which stops and
 * silences the older stream, while cancelPodcast raises userCanceledSeq so that a cancelled stream
 * ends with onClosed instead of onError.
 */
package com.pellanex.sdk.business

import android.content.Context
import android.util.Base64
import com.pellanex.sdk.api.IPodcastCallback
import com.pellanex.sdk.api.IPodcastManager
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.LogUtils
import com.pellanex.sdk.utils.StarburstConfigImpl
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class PodcastManager private constructor(private val appContext: Context) : IPodcastManager {

    /**
     * One thread means requests run one after another, so a new request waits until the previous
     * executeRequest returns; doRequest cancels the old call so that this happens quickly.
     */
    private val sseExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Holds the newest call so that cancelPodcast and the next doRequest can abort it from another
     * thread.
     */
    @Volatile
    private var currentCall: Call? = null

    // No read timeout: the SSE stream stays open for the whole podcast
    private val sseClient: OkHttpClient by lazy {
        OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }

    @Volatile
    private var globalCallback: IPodcastCallback? = null

    /**
     * Source of request numbers; it starts at 0, so the first request gets seq 1.
     */
    private val requestSeq = AtomicInteger(0)

    /**
     * Seq of the newest request; each worker compares its own seq with this to decide whether it
     * may still deliver callbacks.
     */
    @Volatile
    private var activeSeq: Int = 0

    /**
     * Highest seq the user cancelled; a request counts as user-cancelled when its seq is not
     * greater than this. For example, after cancelling request 3 this holds 3, and a later request
     * 4 is live again because 4 > 3.
     */
    @Volatile
    private var userCanceledSeq: Int = 0

    /**
     * Round id from the latest PodcastRoundStart, attached to audio chunks; it is -1 until the
     * first round starts and is not reset between requests.
     */
    @Volatile
    private var currentRoundId: Int = -1

    override fun setPodcastCallback(callback: IPodcastCallback?) {
        globalCallback = callback
    }

    override fun cancelPodcast() {
        // max keeps the value from ever going down, so a repeated cancel cannot re-enable a
        // request that was already cancelled.
        userCanceledSeq = max(userCanceledSeq, activeSeq)
        currentCall?.cancel()
        currentCall = null
    }

    /**
     * Runs only after auth info loads; if loading fails, onError(-1, ...) is reported without
     * numbering a request, so a stream already running is left alone.
     */
    override fun startPodcast(requestBody: String, callback: IPodcastCallback) {
        AuthInfoManager.getAuthInfo(appContext, object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfo: AuthInfoRes) {
                val targetUrl = NetworkConstants.getPodcastStreamUrl()
                LogUtils.debug(TAG, "podcast targetUrl ==> $targetUrl")

                val mediaType = "application/json;charset=utf-8".toMediaTypeOrNull()
                val body = createRequestBodyCompat(mediaType, requestBody)

                val builder = Request.Builder()
                    .url(targetUrl)

                addCommonHeaders(builder, authInfo)
                builder.post(body)

                doRequest(builder.build(), callback)
            }

            override fun onLoadFailed() {
                LogUtils.error(TAG, "Podcast auth info load failed")
                callback.onError(-1, "鉴权信息获取失败")
            }
        })
    }

    /**
     * Synchronized so overlapping starts get distinct seq values and currentCall always matches
     * activeSeq. activeSeq is raised before the old call is cancelled, so the old worker sees seq
     * != activeSeq when its IOException arrives and stays silent.
     */
    @Synchronized
    private fun doRequest(request: Request, callback: IPodcastCallback) {
        val seq = requestSeq.incrementAndGet()
        activeSeq = seq
        currentCall?.cancel()
        currentCall = null
        val call = sseClient.newCall(request)
        currentCall = call
        sseExecutor.execute { executeRequest(call, seq, callback) }
    }

    /**
     * Runs on sseExecutor and blocks for the whole stream; every callback for this request is made
     * from this thread.
     */
    private fun executeRequest(call: Call, seq: Int, callback: IPodcastCallback) {
        try {
            val response = call.execute()
            // The request was superseded while waiting for headers, so the response is dropped
            // without any callback.
            if (seq != activeSeq) {
                response.close()
                return
            }
            if (!response.isSuccessful) {
                val errorBody = try {
                    response.body?.string()
                } catch (e: Exception) {
                    null
                }
                // A non-2xx response reports its body text, or for example "HTTP 503" when the
                // body is missing or unreadable.
                callback.onError(response.code, errorBody ?: "HTTP ${response.code}")
                response.close()
                return
            }

            // onOpen fires before the body check, so a missing body yields onOpen followed by
            // onError.
            callback.onOpen()

            val sourceStream = response.body?.byteStream()
            if (sourceStream == null) {
                callback.onError(-1, "response body is null")
                response.close()
                return
            }

            // The debug flag is read once per response; changing it mid-stream does not affect the
            // current dump.
            val rawDumpStream = if (debugDumpRawStream) openRawDumpFile() else null
            val parsedStream = if (rawDumpStream != null) {
                TeeInputStream(sourceStream, rawDumpStream)
            } else {
                sourceStream
            }

            // The finally block closes the dump file even when parsing throws, before the
            // exception reaches the outer handlers.
            try {
                parseSseStream(parsedStream, seq, callback)
            } finally {
                try {
                    rawDumpStream?.flush()
                    rawDumpStream?.close()
                } catch (e2: Exception) {
                }
            }

            response.close()
            // A normal end of stream reports onClosed only for the newest request that the user
            // has not cancelled.
            if (seq == activeSeq && seq > userCanceledSeq) {
                callback.onClosed()
            }
        } catch (e: IOException) {
            // A user cancel or a supersede usually shows up as an IOException from the cancelled
            // call. A user cancel is reported as onClosed rather than onError, a superseded request
            // stays silent, and only a genuine failure of the live, uncancelled request counts as
            // an error.
            if (seq == activeSeq && seq > userCanceledSeq) {
                LogUtils.error(TAG, "Podcast request I/O error", e)
                callback.onError(10001, e.message ?: "request fail")
            } else if (seq == activeSeq) {
                callback.onClosed()
            }
        } catch (e: Exception) {
            // Non-I/O failures, including ones thrown from callbacks, are reported for the newest
            // request even if the user cancelled it.
            if (seq != activeSeq) return
            LogUtils.error(TAG, "Podcast request error", e)
            callback.onError(10001, e.message ?: "request fail")
        }
    }

    /**
     * Builds SSE events line by line. A blank line ends an event; "event:" sets its type, "data:"
     * lines are joined with \n, and other fields are ignored. For example, "event: X", "data: a",
     * "data: b" and a blank line dispatch type X with the bytes "a\nb". The loop checks activeSeq
     * before each line, so a superseded stream stops after its current line.
     */
    private fun parseSseStream(inputStream: InputStream, seq: Int, callback: IPodcastCallback) {
        var buffer = ByteArrayOutputStream()
        var eventType: String? = null
        while (seq == activeSeq) {
            val lineBytes = readRawLine(inputStream) ?: break
            // A blank line with no data drops the pending event type without dispatching.
            if (lineBytes.isEmpty()) {
                if (buffer.size() > 0) {
                    val eventData = buffer.toByteArray()
                    dispatchSseEvent(eventType, eventData, callback)
                }
                buffer = ByteArrayOutputStream()
                eventType = null
                continue
            }
            // 58 is ':' in ASCII. Lines without a colon are skipped, and a line starting with ':'
            // gives an empty field name that matches nothing.
            val colon = lineBytes.indexOf(58.toByte())
            if (colon < 0) continue
            val field = String(lineBytes, 0, colon, Charsets.US_ASCII)
            // Only one space after the colon is stripped, so "data:  x" keeps the value " x".
            val start = if (colon + 1 < lineBytes.size && lineBytes[colon + 1] == 32.toByte()) {
                colon + 2
            } else {
                colon + 1
            }
            val end = lineBytes.size
            val valueBytes = if (start < end) lineBytes.copyOfRange(start, end) else ByteArray(0)
            when (field) {
                "event" -> eventType = String(valueBytes, Charsets.UTF_8).trim()
                "data" -> {
                    // 10 is '\n', which separates consecutive data lines in one event.
                    if (buffer.size() > 0) buffer.write(10)
                    buffer.write(valueBytes)
                }
            }
        }
        // Flushes an event left pending when the stream ends without a closing blank line.
        if (seq == activeSeq && buffer.size() > 0) {
            val eventData = buffer.toByteArray()
            dispatchSseEvent(eventType, eventData, callback)
        }
    }

    /**
     * Reads one byte at a time and returns the line without its LF and without one CR directly
     * before it. An empty array means a blank line; null means end of stream with nothing read.
     * Only LF ends a line.
     */
    private fun readRawLine(inputStream: InputStream): ByteArray? {
        val line = ByteArrayOutputStream(512)
        while (true) {
            val b = inputStream.read()
            if (b == -1) {
                // A last line without LF is still returned, so parseSseStream can process it.
                if (line.size() > 0) return line.toByteArray()
                return null
            }
            if (b == 10) {
                val lineBytes = line.toByteArray()
                return if (lineBytes.isNotEmpty() && lineBytes[lineBytes.size - 1] == 13.toByte()) {
                    lineBytes.copyOf(lineBytes.size - 1)
                } else {
                    lineBytes
                }
            }
            line.write(b)
        }
    }

    /**
     * Audio events keep their raw bytes and go straight to Base64 decoding. All other events are
     * decoded as UTF-8 and routed through handleSseEvent.
     */
    private fun dispatchSseEvent(eventType: String?, data: ByteArray, callback: IPodcastCallback) {
        val isAudioEvent = eventType == "EventType_PodcastRoundResponse"
        if (isAudioEvent) {
            val pcmBytes = decodeAudioPayload(data)
            LogUtils.debug(
                TAG,
                "onEvent type=$eventType, b64Bytes=${data.size}, pcmBytes=${pcmBytes.size}"
            )
            // Chunks that decode to nothing are dropped rather than sent as empty audio.
            if (pcmBytes.isNotEmpty()) {
                callback.onRoundAudioData(currentRoundId, pcmBytes)
            }
        } else {
            val dataStr = String(data, Charsets.UTF_8)
            if (eventType != null) {
                LogUtils.debug(TAG, "onEvent type=$eventType, data=$dataStr")
            }
            handleSseEvent(eventType, dataStr, callback)
        }
    }

    private fun decodeAudioPayload(rawData: ByteArray): ByteArray {
        // When Base64 decoding fails, the bytes are passed on unchanged; empty input is returned
        // as is.
        if (rawData.isEmpty()) return rawData
        return try {
            Base64.decode(rawData, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            LogUtils.warn(TAG, "Audio base64 decode failed, fallback to raw bytes", e)
            rawData
        }
    }

    /**
     * JSON errors from any branch are caught below and reported as onError(-1003, ...). The
     * PodcastEnd branch catches its own JSON errors, so even bad JSON still gives onPodcastEnd
     * with an empty URL and the raw data.
     */
    private fun handleSseEvent(eventType: String?, data: String, callback: IPodcastCallback) {
        try {
            when (eventType) {
                "EventType_ConnectionStarted" -> {
                    LogUtils.debug(TAG, "ConnectionStarted")
                }
                "EventType_SessionStarted" -> {
                    val json = JSONObject(data)
                    callback.onSessionStarted(json.optString("task_id", ""))
                }
                "EventType_SessionFinished" -> {
                    callback.onSessionFinished()
                }
                "EventType_ConnectionFinished" -> {
                    LogUtils.debug(TAG, "ConnectionFinished")
                }
                "EventType_PodcastRoundStart" -> {
                    val json = JSONObject(data)
                    // round_id defaults to 0 and speaker and text default to "" when absent.
                    val roundId = json.optInt("round_id", 0)
                    val speaker = json.optString("speaker", "")
                    val text = json.optString("text", "")
                    currentRoundId = roundId
                    callback.onRoundStart(roundId, speaker, text)
                }
                "EventType_PodcastRoundResponse" -> {
                    LogUtils.debug(TAG, "unexpected text-mode audio event, len=${data.length}")
                }
                "EventType_PodcastRoundEnd" -> {
                    val json = JSONObject(data)
                    callback.onRoundEnd(
                        json.optInt("round_id", 0),
                        json.optBoolean("is_error", false)
                    )
                }
                "EventType_PodcastEnd", EVENT_TYPE_PODCAST_END_NUMERIC -> {
                    var audioUrl = ""
                    try {
                        val json = JSONObject(data)
                        // The URL is nested under meta_info; if either key is missing, audioUrl
                        // stays "".
                        audioUrl = json.optJSONObject("meta_info")?.optString("audio_url", "") ?: ""
                    } catch (e: Exception) {
                        // ignore
                    }
                    callback.onPodcastEnd(audioUrl, data)
                }
                "error" -> {
                    // A server event of type "error" forwards its raw data as the message.
                    callback.onError(-1, data)
                }
                else -> {
                    LogUtils.debug(TAG, "unknown event type=$eventType, data=$data")
                }
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "Handle podcast SSE event failed", e)
            callback.onError(-1003, "Parse SSE event error: ${e.message}")
        }
    }

    /**
     * Each header value comes from the loaded auth info except the timestamp, which is read from
     * AliAgentImpl.sGetSignTimestamp. applyDebugHeaders runs last, after all the auth headers are
     * in place.
     */
    private fun addCommonHeaders(builder: Request.Builder, authInfo: AuthInfoRes) {
        builder
            .addHeader("appId", authInfo.appId)
            .addHeader("token", authInfo.token)
            .addHeader("productKey", authInfo.productKey)
            .addHeader("deviceName", authInfo.deviceName)
            .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
            .addHeader("sign", authInfo.businessSign)
            .addHeader("Content-Type", "application/json")
            .addHeader("signMethod", "hmacsha256")
        StarburstConfigImpl.applyDebugHeaders(builder, "podcast")
    }

    private fun openRawDumpFile(): FileOutputStream? {
        try {
            // getExternalFilesDir returns null when external storage is unavailable, and in that
            // case the dump goes to internal storage.
            val dir = appContext.getExternalFilesDir(null) ?: appContext.filesDir
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            // Names carry a per-second timestamp, so two dumps started in the same second write to
            // the same file name.
            val file = File(dir, "podcast_sse_raw_$ts.bin")
            LogUtils.debug(TAG, "[DEBUG] dump raw SSE stream to: ${file.absolutePath}")
            return FileOutputStream(file)
        } catch (e: Exception) {
            LogUtils.warn(TAG, "Open raw podcast dump file failed", e)
            // Returning null lets the request run without a dump instead of failing.
            return null
        }
    }

    @Suppress("DEPRECATION")
    private fun createRequestBodyCompat(mediaType: MediaType?, content: String): RequestBody {
        return try {
            val method = RequestBody::class.java.getMethod(
                "create",
                String::class.java,
                MediaType::class.java
            )
            method.invoke(null, content, mediaType) as RequestBody
        } catch (e: NoSuchMethodException) {
            try {
                val method = RequestBody::class.java.getMethod(
                    "create",
                    MediaType::class.java,
                    String::class.java
                )
                method.invoke(null, mediaType, content) as RequestBody
            } catch (e2: Exception) {
                throw RuntimeException("RequestBody.create failed", e2)
            }
        } catch (e: Exception) {
            throw RuntimeException("RequestBody.create failed", e)
        }
    }

    /**
     * Copies every byte read from the source into out, swallowing write errors so a failing dump
     * never interrupts streaming. It never closes out; executeRequest does.
     */
    class TeeInputStream(
        source: InputStream,
        private val out: FileOutputStream
    ) : FilterInputStream(source) {

        override fun read(): Int {
            val value = super.read()
            if (value != -1) {
                try {
                    out.write(value)
                } catch (e: Exception) {
                    // ignore
                }
            }
            return value
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val nRead = super.read(b, off, len)
            if (nRead > 0) {
                try {
                    out.write(b, off, nRead)
                } catch (e: Exception) {
                    // ignore
                }
            }
            return nRead
        }
    }

    companion object {
        private const val TAG = "PodcastManager"
        /**
         * Handled the same way as EventType_PodcastEnd in handleSseEvent.
         */
        private const val EVENT_TYPE_PODCAST_END_NUMERIC = "EventType_(363)"

        @Volatile
        @JvmStatic
        var debugDumpRawStream: Boolean = false

        @Volatile
        private var instance: PodcastManager? = null

        /**
         * Double-checked locking on the companion object. Only applicationContext is kept, so a
         * passed-in Activity is not retained, and the context of later calls is ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): PodcastManager {
            return instance ?: synchronized(this) {
                instance ?: PodcastManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
