/*
 * Sends log text to Logcat, an optional remote plugin channel and a local file. log() first
 * shortens audio and image base64 fields, then masks values of sensitive keys, then splits the
 * text into chunks of 800 characters minus the tag length. Lines meant for the file go into a
 * bounded queue, with a LogWriterThread started lazily beside it, while writeBatch appends lines
 * under fileLock, reopening a deleted file and rotating it past 50 MB. redactSensitive, set by
 * configure, turns on both masking and filtering by minLevel, so in debug mode every level passes
 * unmasked.
 */
package com.pellanex.sdk.utils

import android.text.TextUtils
import android.util.Log
import app.holder.ContextHolder
import com.pellanex.sdk.core.AiAgentSdk
import com.pellanex.sdk.core.ntp.NtpTimeSync
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.regex.Matcher
import java.util.regex.Pattern
import app.speech.PluginHolder

/**
 * @Title   LogUtils
 * @Package com.pellanex.sdk.utils
 * @Description 日志打印
 */
object LogUtils {

    /** 最小可输出日志级别，仅在脱敏模式下生效；默认放行 warn 及以上。 */
    @Volatile
    @JvmField
    var minLevel = Log.WARN

    /**
     * When empty, openLogFile fills it from the SDK path plus "log/".
     */
    @JvmField
    var logDirPath: String? = null // 日志存放目录

    @JvmField
    var remoteLogger: PluginHolder? = null // 远程日志通道

    /**
     * Shared by configure and writeBatch under fileLock; closeWriter nulls it, and it is reopened
     * lazily whenever it is null.
     */
    @Volatile
    @JvmField
    var logWriter: FileWriter? = null

    @Volatile
    @JvmField
    var logFile: File? = null

    @JvmField
    val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

    /**
     * Group 1 captures the quoted value so that only its length is logged; the value ends at the
     * first double quote it meets.
     */
    @JvmField
    val streamPiecePattern =
        Pattern.compile("\"streamPiece\"\\s*:\\s*\"([^\"]*)\"")

    @JvmField
    val dataPattern =
        Pattern.compile("\"data\"\\s*:\\s*\"([^\"]*)\"")

    /**
     * Matches only a one-element string array; the plain-string form is handled by
     * imageBase64Pattern.
     */
    @JvmField
    val imageBase64ArrayPattern =
        Pattern.compile("\"imageBase64Data\"\\s*:\\s*\\[\\s*\"([^\"]*)\"\\s*\\]")

    @JvmField
    val imageBase64Pattern =
        Pattern.compile("\"imageBase64Data\"\\s*:\\s*\"([^\"]*)\"")

    /**
     * A quoted key from the list, matched case-insensitively, followed by a quoted value. Group 1
     * keeps the key and opening quote, group 2 is the value and group 3 the closing quote. The
     * (?!<redacted) lookahead skips values that are already masked.
     */
    @JvmField
    val sensitiveJsonPattern =
        Pattern.compile("(?i)([\"'](?:authorization|access[_-]?token|refresh[_-]?token|token|password|passwd|device[_-]?secret|product[_-]?secret|client[_-]?secret|secret[_-]?key|secret|api[_-]?key|access[_-]?key|session[_-]?key|temporary[_-]?key|business[_-]?sign|signContent|sign|cookie|set-cookie|ds|appId|productKey|deviceName|deviceMac|nonce|sonce|fingerprint|cacheData)[\"']\\s*:\\s*[\"'])((?!<redacted)[^\"']*)([\"'])")

    /**
     * The same keys in unquoted "key: value" form alone on a line (multiline mode), with the value
     * running to the end of the line.
     */
    @JvmField
    val sensitiveLinePattern =
        Pattern.compile("(?im)^(\\s*(?:authorization|access[_-]?token|refresh[_-]?token|token|password|passwd|device[_-]?secret|product[_-]?secret|client[_-]?secret|secret[_-]?key|secret|api[_-]?key|access[_-]?key|session[_-]?key|temporary[_-]?key|business[_-]?sign|signContent|sign|cookie|set-cookie|ds|appId|productKey|deviceName|deviceMac|nonce|sonce|fingerprint|cacheData)\\s*:\\s*)((?!<redacted)[^\\r\\n]*)(\\s*)$")

    /**
     * A whole-word key followed by ==>, =>, ->, = or :, with an optional quote; the value stops at
     * whitespace, a comma, a semicolon, &, }, ] or a quote. For example, "token=abc123&x=1"
     * becomes "token=<redacted,len=6>&x=1".
     */
    @JvmField
    val sensitivePairPattern =
        Pattern.compile("(?i)(\\b(?:authorization|access[_-]?token|refresh[_-]?token|token|password|passwd|device[_-]?secret|product[_-]?secret|client[_-]?secret|secret[_-]?key|secret|api[_-]?key|access[_-]?key|session[_-]?key|temporary[_-]?key|business[_-]?sign|signContent|sign|cookie|set-cookie|ds|appId|productKey|deviceName|deviceMac|nonce|sonce|fingerprint|cacheData)\\b\\s*(?:==>|=>|->|=|:)\\s*[\"']?)((?!<redacted)[^\\s,;&}\\]\"']+)([\"']?)")

    /**
     * configure sets this to the opposite of debug mode; true enables both masking and level
     * filtering.
     */
    @Volatile
    @JvmField
    var redactSensitive = true

    /**
     * Gates file output for non-forced log calls and for logDebugPayload.
     */
    @JvmField
    var fileLoggingEnabled = true

    /**
     * Serialises every change to logWriter and logFile across configure, writeBatch and rotation.
     */
    @JvmField
    val fileLock = Any()

    /**
     * 配置日志输出行为。
     *
     * @param debugModeEnabled 是否输出调试级别日志与明文调试 payload
     * @param fileLogEnabled   是否写入本地日志文件
     */
    @JvmStatic
    fun configure(debugModeEnabled: Boolean, fileLogEnabled: Boolean) {
        redactSensitive = !debugModeEnabled
        fileLoggingEnabled = fileLogEnabled
        // Without a context only the flags change, and opening the file is left to writeBatch.
        if (!fileLogEnabled || ContextHolder.getInstance().context == null) {
            return
        }

        synchronized(fileLock) {
            try {
                // A writer whose file was deleted from outside is closed, so openLogFile creates a
                // new file at the same path.
                if (logWriter != null && (logFile == null || !logFile!!.exists())) {
                    closeWriter()
                    // 日志文件已不存在，重置文件引用
                    logFile = null
                }

                if (logWriter == null) {
                    openLogFile()
                }
            } catch (ex: IOException) {
                Log.e("SobLog", "Log file initialization failed", ex)
                closeWriter()
            } catch (ex: RuntimeException) {
                Log.e("SobLog", "Log file initialization failed", ex)
                closeWriter()
            }
        }
    }


    @JvmStatic
    fun isLoggable(level: Int): Boolean {
        // With masking off, every level passes; with it on, only minLevel and above pass, which by
        // default (WARN) drops DEBUG and INFO.
        return !redactSensitive || level >= minLevel
    }

    // 打开日志文件（追加模式）
    @JvmStatic
    fun openLogFile() {
        // Runs under fileLock. The file is opened in append mode, so restarts keep earlier lines.
        // A directory that cannot be created throws before logFile is assigned.
        if (TextUtils.isEmpty(logDirPath)) {
            logDirPath = AiAgentSdk.getInstance().getSdkPath() + "log/"
        }
        val dir = File(logDirPath)
        if (!dir.exists()) {
            val ok = dir.mkdirs()  // 创建目录
            if (!ok) throw IOException("Cannot create log directory: $logDirPath")
        }
        val file = File(dir, "orbitsdk_log.txt")
        logFile = file
        logWriter = FileWriter(file, true)
    }

    /**
     * Nulls logWriter only after close returns; logFile is left as it is, so callers reset it
     * themselves.
     */
    @JvmStatic
    fun closeWriter() {
        try {
            val writer = logWriter
            if (writer != null) {
                writer.close()
                logWriter = null
            }
        } catch (e: IOException) {
            Log.e("SobLog", "Close writer failed", e)
        }
    }
    /**
     * Holds at most 5000 pending lines; enqueueLogLine drops the oldest one when the queue is
     * full.
     */
    @JvmField
    val logQueue: LinkedBlockingQueue<String> = LinkedBlockingQueue(5000)
    // 单一写入线程
    @JvmField
    @Volatile var logWriterThread: LogWriterThread? = null

    @JvmStatic
    fun enqueueLogLine(level: Int, prefix: String, line: String) {
        // SimpleDateFormat is not thread-safe, and this shared instance is called from any logging
        // thread, so access to it is serialized.
        val ts = synchronized(timestampFormat) { timestampFormat.format(Date()) }
        // Any other level, including VERBOSE and ASSERT, is written with the D letter.
        val levelText = when (level) {
            Log.ERROR -> "E"
            Log.WARN -> "W"
            Log.INFO -> "I"
            else -> "D"
        }
        val logLine = "$ts [$levelText] $prefix: $line"
        // 尝试入队，队列满时丢弃最旧一条再 offer 一次
        if (!logQueue.offer(logLine)) {
            logQueue.poll()
            logQueue.offer(logLine)
        }
        // 懒启动写线程
        synchronized(LogUtils::class.java) {
            val t = logWriterThread
            if (t == null || !t.isAlive) {
                logWriterThread = LogWriterThread("LogWriter").also { it.start() }
            }
        }
    }
    @JvmStatic
    fun writeBatch(lines: ArrayList<String>) {
        // The lock is held for the whole batch so configure cannot swap the writer mid-write; each
        // line gets "\n", and the batch is flushed once.
        synchronized(fileLock) {
            try {
                // 文件句柄校验，已被外部清理则重建
                if (logWriter != null && (logFile == null || !logFile!!.exists())) {
                    closeWriter()
                    logFile = null
                }
                // 超过大小时滚动日志文件
                rotateLogFile()
                // 如果文件被切换/关闭了，确保句柄存在
                if (logWriter == null) {
                    openLogFile()
                }
                for (line in lines) {
                    logWriter?.append(line)?.append("\n")
                }
                logWriter?.flush()
            } catch (e: IOException) {
                // This batch is not written again here; closing the writer makes the next batch
                // reopen it.
                Log.e("SobLog", "Log write failed", e)
                // 出错时尝试恢复句柄（下一轮再试一次打开）
                closeWriter()
            }
        }
    }
    // 日志文件超过 50MB 时改名为旧日志并重新打开
    @JvmStatic
    fun rotateLogFile() {
        val file = logFile ?: return
        // The limit is 50 × 1024 × 1024 bytes. The old file is renamed with the NTP-adjusted time
        // in milliseconds in its name, and openLogFile then creates a new orbitsdk_log.txt.
        if (file.length() > 52428800) {
            val currentTimeMillis = NtpTimeSync.getAdjustedTime()
            val oldLog = File(file.parent, "orbit_log_old_" + currentTimeMillis + ".txt")
            closeWriter()
            file.renameTo(oldLog)
            openLogFile()
        }
    }

    /**
     * 发送 Debug 级别日志；受全局脱敏开关与最小级别控制。
     */
    @JvmStatic
    fun debug(content: String?) {
        // With masking on, DEBUG is below the default minLevel, so this only produces output in
        // debug mode.
        log("SobLog", content, Log.DEBUG, false)
    }

    /**
     * 带自定义 TAG 的 Debug 日志。
     */
    @JvmStatic
    fun debug(tag: String, content: String?) {
        log(tag, content, Log.DEBUG, false)
    }

    /**
     * Debug 日志中包含 payload 时使用；本地文件写入受 [configure] 控制。
     */
    @JvmStatic
    fun logDebugPayload(tag: String, content: String?) {
        // 未初始化时不输出
        if (ContextHolder.getInstance().context == null) return
        // Returns unless file logging is on and DEBUG passes the level filter; output goes only to
        // the file queue, not to Logcat or the remote channel.
        if (!fileLoggingEnabled || (redactSensitive && Log.DEBUG < minLevel)) {
            return
        }
        var message = content ?: ""
        message = omitAudioData(message)
        if (!TextUtils.isEmpty(message)) {
            message = replaceBase64Data(message, imageBase64ArrayPattern, "\"imageBase64Data\":[\"<image base64 omitted,len=%d>\"]")
            message = replaceBase64Data(message, imageBase64Pattern, "\"imageBase64Data\":\"<image base64 omitted,len=%d>\"")
        }
        message = redact(message)

        // For example, a 20-character tag gives chunks of 780, so a 2000-character message becomes
        // lines of 780, 780 and 440 characters.
        val chunkSize = 800 - tag.length
        while (message.length > chunkSize) {
            enqueueLogLine(Log.DEBUG, tag, message.substring(0, chunkSize))
            message = message.substring(chunkSize)
        }
        enqueueLogLine(Log.DEBUG, tag, message)
    }

    /**
     * Info 级别日志，参与日志脱敏策略。
     */
    @JvmStatic
    fun info(tag: String, content: String?) {
        log(tag, content, Log.INFO, false)
    }

    /**
     * Warn 级别日志，参与日志脱敏策略。
     */
    @JvmStatic
    fun warn(tag: String, content: String?) {
        log(tag, content, Log.WARN, false)
    }

    /**
     * Error 级别日志，参与日志脱敏策略。
     */
    @JvmStatic
    fun error(tag: String, content: String?) {
        log(tag, content, Log.ERROR, false)
    }

    /**
     * 将异常堆栈拼接到消息后再输出 Warn 日志。
     */
    @JvmStatic
    fun warn(tag: String, content: String?, throwable: Throwable?) {
        log(tag, appendStackTrace(content, throwable), Log.WARN, false)
    }

    /**
     * 将异常堆栈拼接到消息后再输出 Error 日志。
     */
    @JvmStatic
    fun error(tag: String, content: String?, throwable: Throwable?) {
        log(tag, appendStackTrace(content, throwable), Log.ERROR, false)
    }

    /**
     * 强制写入文件与远程通道的 Info 日志（绕过级别过滤与文件开关）。
     */
    @JvmStatic
    fun infoForced(tag: String, content: String?) {
        // Even when forced, Logcat output still depends on isLoggable inside log.
        log(tag, content, Log.INFO, true)
    }

    /**
     * 仅在非脱敏模式下输出未经脱敏处理的调试内容。
     */
    @JvmStatic
    fun debugUnredacted(tag: String, content: String) {
        if (redactSensitive) {
            return
        }
        // The text is output as given, with no shortening of audio or image fields and no masking.
        var content = content
        val chunkSize = 800 - tag.length
        while (content.length > chunkSize) {
            Log.d(tag, content.substring(0, chunkSize))
            content = content.substring(chunkSize)
        }
        Log.d(tag, content)
        if (fileLoggingEnabled) {
            enqueueLogLine(Log.DEBUG, tag, content)
        }
        // redactSensitive is false at this point, so isLoggable(DEBUG) is true.
        if (remoteLogger != null && isLoggable(Log.DEBUG)) {
            sendToRemoteLogger(tag, content)
        }
    }

    /**
     * 输出脱敏后的 Info 日志。
     */
    @JvmStatic
    fun logRedacted(tag: String, content: String?) {
        if (!redactSensitive) {
            log(tag, content, Log.INFO, false)
            return
        }
        val redacted = content?.let { redact(it) }
        // If masking changed nothing, the whole text is replaced by its length, so unrecognised
        // secrets do not appear. For example, "hello" becomes "<sensitive data redacted,len=5>",
        // null gives len=0, and "token=abc" becomes "token=<redacted,len=3>". The result still
        // goes through log's INFO level filter.
        val message = if (TextUtils.equals(redacted, content)) {
            var payload=StringBuilder()
            payload.append("<sensitive data redacted,len=")
            payload.append(content?.length ?: 0)
            payload.append(">")
            payload.toString()

        } else {
            redacted
        }
        log(tag, message, Log.INFO, false)
    }

    /**
     * 核心日志写入入口：按级别输出到 Logcat、内存队列与远程插件。
     *
     * @param forced 为 true 时文件与远程输出忽略级别过滤与文件开关
     */
    @JvmStatic
    fun log(tag: String, content: String?, level: Int, forced: Boolean) {
        // Forced calls skip this check, but Logcat output below still needs isLoggable, so under
        // default settings a forced INFO line reaches only the file and the remote channel.
        if (!forced && !isLoggable(level)) {
            return
        }

        val logTag = tag

        var contentStr = content ?: ""
        // Bulky payload fields are shortened before masking, so masking and chunking work on the
        // shorter text.
        contentStr = omitAudioData(contentStr)
        if (!TextUtils.isEmpty(contentStr)) {
            contentStr = replaceBase64Data(contentStr, imageBase64ArrayPattern, "\"imageBase64Data\":[\"<image base64 omitted,len=%d>\"]")
            contentStr = replaceBase64Data(contentStr, imageBase64Pattern, "\"imageBase64Data\":\"<image base64 omitted,len=%d>\"")
        }
        contentStr = redact(contentStr)

        // For example, tag "Net" gives 797: a 1600-character text yields chunks [0,797),
        // [797,1594) and a final 6-character chunk, while text of 797 characters or fewer skips
        // the loop.
        val chunkSize:Int = 800 - logTag.length
        var start = 0
        while (start + chunkSize < contentStr.length) {
            val chunk = contentStr.substring(start, start + chunkSize)

            if (isLoggable(level)) {
                when (level) {
                    Log.ERROR -> Log.e(logTag, chunk)
                    Log.WARN -> Log.w(logTag, chunk)
                    Log.INFO -> Log.i(logTag, chunk)
                    else -> Log.d(logTag, chunk)
                }
            }
            if ((forced || fileLoggingEnabled) && (forced || isLoggable(level))
                && ContextHolder.getInstance().context != null
            ) {
                enqueueLogLine(level, logTag, chunk)
            }
            if (remoteLogger != null && (forced || isLoggable(level))) {
                sendToRemoteLogger(logTag, chunk)
            }
            start += chunkSize
        }
        // 最后一段
        val chunk = contentStr.substring(start)
        if (isLoggable(level)) {
            when (level) {
                Log.ERROR -> Log.e(logTag, chunk)
                Log.WARN -> Log.w(logTag, chunk)
                Log.INFO -> Log.i(logTag, chunk)
                else -> Log.d(logTag, chunk)
            }
        }
        if (remoteLogger != null && (forced || isLoggable(level))) {
            sendToRemoteLogger(logTag, chunk)
        }
        // 未初始化时不写本地文件
        if ((forced || fileLoggingEnabled) && (forced || isLoggable(level))
            && ContextHolder.getInstance().context != null
        ) {
            enqueueLogLine(level, logTag, chunk)
        }
    }

    /**
     * 将日志JSON中的音频字段替换为长度标记，避免日志过大。
     */
    @JvmStatic
    fun omitAudioData(message: String): String {
        if (TextUtils.isEmpty(message)) {
            return message
        }
        // json 格式
        val matcher = streamPiecePattern.matcher(message)
        // Each streamPiece value is replaced by its length, so "streamPiece":"AAAA" becomes
        // "streamPiece":"<audio omitted,len=4>". quoteReplacement keeps $ and \ in the replacement
        // from being read as group references.
        var result = StringBuffer(message.length)
        while (matcher.find()) {
            val length = matcher.group(1)?.length ?: 0
            val replacement = "\"streamPiece\":\"<audio omitted,len=$length>\""
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement))
        }
        matcher.appendTail(result)
        return result.toString()
    }

    /**
     * 将msg里面的敏感字段进行隐私匹配
     */
    @JvmStatic
    fun redact(content: String): String {
        if (!redactSensitive || TextUtils.isEmpty(content)) {
            return content
        }
        // Three passes run in order: quoted JSON pairs, whole-line key: value entries, then loose
        // key=value pairs. The lookahead in each pattern keeps values masked by an earlier pass
        // from being masked again.
        var result = redactMatches(content, sensitiveJsonPattern)
        result = redactMatches(result, sensitiveLinePattern)
        result = redactMatches(result, sensitivePairPattern)
        return result
    }

    @JvmStatic
    fun redactMatches(content: String, pattern: Pattern): String {
        val matcher = pattern.matcher(content)
        val result = StringBuffer(content.length)
        while (matcher.find()) {
            // Keeps groups 1 and 3 and swaps group 2 for its length.
            val value = matcher.group(2)
            val replacement =
                matcher.group(1) + "<redacted,len=" + (value?.length ?: 0) + ">" + matcher.group(3)
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement))
        }
        matcher.appendTail(result)
        return result.toString()
    }

    /**
     * 计算字符串 MD5（用于日志脱敏摘要等场景）。
     */
    @JvmStatic
    fun md5Hex(input: String?): String {
        // Null or empty input and any digest failure both return ""; otherwise the result is 32
        // lowercase hex characters (16 bytes, two characters each).
        if (TextUtils.isEmpty(input)) {
            return ""
        }
        try {
            val digest = MessageDigest.getInstance("MD5")
                .digest(input!!.toByteArray(StandardCharsets.UTF_8))
            val sb = StringBuilder(digest.size * 2)
            for (b in digest) {
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        } catch (e: Exception) {
            return ""
        }
    }

    @JvmStatic
    fun replaceBase64Data(content: String, pattern: Pattern, formatTemplate: String): String {
        // formatTemplate must contain one %d, which is filled with the length of the captured
        // base64 value.
        val matcher = pattern.matcher(content)
        val result = StringBuffer(content.length)
        while (matcher.find()) {
            val value = matcher.group(1)?:""
            val replacement = String.format(formatTemplate, value.length)
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement))
        }
        matcher.appendTail(result)
        return result.toString()
    }



    @JvmStatic
    fun appendStackTrace(message: String?, throwable: Throwable?): String {
        val safeMessage = message ?: ""
        // A null message becomes "", and the stack trace follows it after a newline.
        if (throwable == null) {
            return  safeMessage
        }
        return safeMessage + "\n" + Log.getStackTraceString(throwable)
    }
    @JvmStatic
    fun sendToRemoteLogger(tag: String, message: String) {
        val holder = remoteLogger ?: return
        // The "Orbit-" prefix is added once: an empty tag becomes "Orbit-SobLog", "Net" becomes
        // "Orbit-Net", and "Orbit-Net" stays unchanged.
        var prefixedTag = tag
        if (TextUtils.isEmpty(prefixedTag)) {
            prefixedTag =  "Orbit-SobLog"
        } else if (!prefixedTag.startsWith("Orbit-")) {
            prefixedTag =  "Orbit-" + prefixedTag
        }
        holder.writeLog(prefixedTag, message)
    }

    /**
     * The short aliases from here on forward to the methods above; f also logs at DEBUG and trace
     * logs at INFO.
     */
    @JvmStatic
    fun d(tag: String, content: String?) = debug(tag, content)

    @JvmStatic
    fun f(tag: String, content: String?) = debug(tag, content)

    @JvmStatic
    fun w(tag: String, content: String?) = warn(tag, content)

    @JvmStatic
    fun log(content: String?) = debug(content)

    @JvmStatic
    fun log(tag: String, content: String?) = debug(tag, content)

    @JvmStatic
    fun e(content: String?) = error("SobLog", content)

    @JvmStatic
    fun error(content: String?) = error("SobLog", content)

    @JvmStatic
    fun errorWithException(tag: String, content: String?, throwable: Throwable?) = error(tag, content, throwable)

    @JvmStatic
    fun trace(tag: String, content: String?) = info(tag, content)

    /**
     * The prefix builder becomes the message, and the stack trace of e is appended to it.
     */
    @JvmStatic
    fun logError(e: Throwable?, prefix: StringBuilder, tag: String) = error(tag, prefix.toString(), e)
}
