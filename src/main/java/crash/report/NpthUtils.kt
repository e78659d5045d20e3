/*
 * Provides static helpers for a crash-reporting component, plus an AppInfoProvider and
 * SwitchProvider implementation whose methods all answer null or false. The main path is
 * reportException. It checks the upload limit and turns a throwable's stack into a CrashBody. It
 * then adds the exception line and custom data, dispatches the body as an ENSURE crash, attaches
 * it to the reporter and saves its JSON in the cache. The other helpers cover stream, zip and EXIF
 * byte copying, debug-only logging, elevation for views backed by an ElevatedShapeDrawable, and a
 * cached hybrid script loaded from the assets.
 */
package crash.report

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import appinfo.AppInfoProvider
import builder.CacheKeyBuilder
import cache.EnsureCache
import com.apm.insight.CrashType
import com.apm.insight.MonitorCrash
import com.pellanex.sdk.utils.LogUtils
import crashdata.CrashBody
import crashdata.ExceptionLines
import dispatch.CrashDispatcher
import exif.ExifMetadata
import format.PathText
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.util.WeakHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import org.json.JSONObject
import reporting.EnsureReporter
import reporting.UploadLimit
import shape.CutCorner
import shape.ElevatedShapeDrawable
import shape.RoundedCorner
import stackinfo.StackUtils
import strings.StringHelper
import support.ConcatBuilder
import switches.SwitchProvider
import viewsupport.ViewAnimator
import viewsupport.ViewAnimators

class NpthUtils : AppInfoProvider, SwitchProvider {

    /**
     * Each provider override returns a fixed null or false, so any caller asking this class for
     * info or switches gets nothing enabled, sampled or blocked.
     */
    override fun getExtraInfo(): String? = null
    override fun isEnabled(str: String?): Boolean = false
    override fun getExtraParams(): String? = null
    override fun isSampled(str: String?): Boolean = false
    override fun getExtraTag(): String? = null
    override fun isBlocked(str: String?): Boolean = false
    override fun isSubTypeEnabled(str: String?, str2: String?): Boolean = false
    override fun getDid(): String? = null
    override fun getUserId(): String? = null
    override fun getLogTypeSwitch(str: String?): Boolean = false
    override fun getServiceSwitch(str: String?): Boolean = false

    companion object {
        /**
         * Companion fields are plain statics shared by every caller; only started and ready are
         * volatile, so only their writes are guaranteed visible across threads.
         */
        @JvmField
        @Volatile
        var started: Boolean = false

        @JvmField
        var cachedText: String = ""

        @JvmField
        var mode: Int = -1

        /**
         * 120000 ms is two minutes; the matching max interval of 240000 ms is twice that.
         */
        @JvmField
        var firstIntervalMs: Long = 120000L

        @JvmField
        var firstLimit: Long = 5L

        @JvmField
        var firstMaxIntervalMs: Long = 240000L

        @JvmField
        var countLimit: Int = 5

        @JvmField
        var maxCountLimit: Int = 10

        @JvmField
        var secondIntervalMs: Long = 120000L

        @JvmField
        var secondLimit: Int = 5

        @JvmField
        var secondMaxIntervalMs: Long = 240000L

        @JvmField
        @Volatile
        var ready: Boolean = false

        // Cached hybrid monitoring script read from the assets.
        @JvmField
        var hybridScript: String = ""

        /**
         * Compares sig against the start of i byte by byte, for example i = [1,2,3] and sig =
         * [1,2] gives true; a null sig or one longer than i gives false without reading i.
         */
        @JvmStatic
        fun startsWith(i: ByteArray, sig: ByteArray?): Boolean {
            if (sig == null || i.size < sig.size) {
                return false
            }
            for (index in sig.indices) {
                if (i[index] != sig[index]) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun logInfo(str: String?) {
            // Each log helper writes under the tag npth only in debug mode; a null message is
            // printed as the text null.
            if (com.apm.insight.f_2.g.isDebugMode()) {
                Log.i("npth", str.toString())
            }
        }

        @JvmStatic
        fun logTagged(str: String?, str2: String?) {
            if (com.apm.insight.f_2.g.isDebugMode()) {
                Log.i("npth", "$str $str2")
            }
        }

        @JvmStatic
        fun logError(throwable: Throwable?) {
            if (com.apm.insight.f_2.g.isDebugMode()) {
                Log.e("npth", "NPTH Catch Error", throwable)
            }
        }

        @JvmStatic
        fun logDebug(str: String?) {
            if (com.apm.insight.f_2.g.isDebugMode()) {
                Log.d("npth", str.toString())
            }
        }

        @JvmStatic
        fun logWarning(throwable: Throwable?) {
            if (com.apm.insight.f_2.g.isDebugMode()) {
                Log.w("npth", "NPTH Catch Error", throwable)
            }
        }

        @JvmStatic
        fun reportException(monitorCrash: MonitorCrash?, throwable: Throwable?, message: String?, customData: Map<String, Any>?, threadName: String?) {
            // Any throwable raised inside, including from indexing an empty stack trace, is caught
            // and passed to logWarning, so callers never see an exception from here.
            try {

                // The limit check runs first so nothing is built or dispatched once uploads are
                // exhausted.
                if (UploadLimit.isReached(monitorCrash)) {
                    logDebug("[reportException]upload limit all.")
                    return
                }

                val throwable: Throwable? = throwable
                if (throwable != null) {
                    val trace = throwable.stackTrace
                    val element = trace[0]
                    if (element != null) {
                        val throwableString = StackUtils.getStackString(throwable)
                        // An empty stack string stops the report before any CrashBody is created.
                        if (TextUtils.isEmpty(throwableString)) {
                            return
                        }

                        val crashInfo = CrashBody.create(element, throwableString, message, Thread.currentThread().name, threadName)
                        val key = "exception_line_num"
                        // The exception line number is only added when a MonitorCrash is supplied,
                        // since ExceptionLines.find needs it.
                        if (monitorCrash != null) {
                            val exceptionLineNum = ExceptionLines.find(monitorCrash, throwable, trace)
                            crashInfo.put(exceptionLineNum, key)
                        }
                        addCustomData(customData, crashInfo)

                        // Dispatch happens before attach and save, so the crash is dispatched
                        // before the body is handed to the reporter or its JSON is written to the
                        // cache.
                        CrashDispatcher
                            .getInstance()
                            .dispatch(CrashType.ENSURE, crashInfo)

                        EnsureReporter.attach(monitorCrash, crashInfo)

                        logDebug("[reportException] ${message}")

                        EnsureCache.getInstance()
                        val json = crashInfo.json
                        EnsureCache.save(json)
                    }
                }
            } catch (w: Throwable) {
                logWarning(w)
            }
        }

        @JvmStatic
        fun addCustomData(customData: Map<String, Any>?, crashInfo: CrashBody) {
            // Errors are swallowed, and because the JSON object is put into crashInfo only after
            // the loop, a failing put leaves crashInfo without any custom entry rather than a
            // partial one.
            try {
                val jsonObject = JSONObject()
                // A null map adds no custom key at all, while an empty map adds an empty custom
                // object.
                if (customData != null) {
                    for (key in customData.keys) {
                        jsonObject.put(key, customData[key])
                    }
                    crashInfo.put(jsonObject, "custom")
                }
            } catch (e: Throwable) {
                // custom data is optional; failures are ignored
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun zipFiles(files: List<String>, path: String) {
            // The zip stream is closed in the finally block even when adding a file throws.
            var s: ZipOutputStream? = null
            try {
                s = ZipOutputStream(FileOutputStream(path))
                for (file in files) {
                    val f = File(file)
                    // Each listed path becomes a top-level entry named after its last segment,
                    // with directories recursed beneath it.
                    addFileToZip(s, f, f.name)
                }
            } finally {
                ConcatBuilder.closeZip(s)
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun addFileToZip(zipOutputStream: ZipOutputStream, file: File, path: String) {
            if (file.isDirectory) {
                val subFiles = file.listFiles()
                zipOutputStream.putNextEntry(ZipEntry(PathText.join(path, "/")))
                // An empty path puts children at the archive root; a path of logs gives children
                // names like logs/child.
                val prefix = if (path.length == 0) "" else path + "/"
                for (subFile in subFiles) {
                    addFileToZip(zipOutputStream, subFile, CacheKeyBuilder.start(prefix).append(subFile.name).toString())
                }
            } else {
                var origin: BufferedInputStream? = null
                var fileInputStream: FileInputStream? = null
                try {
                    val entry = ZipEntry(path)
                    zipOutputStream.putNextEntry(entry)
                    fileInputStream = FileInputStream(file)
                    origin = BufferedInputStream(fileInputStream)
                    val buffer = ByteArray(8192)
                    var count: Int
                    while (origin.read(buffer, 0, buffer.size).also { count = it } != -1) {
                        zipOutputStream.write(buffer, 0, count)
                    }
                } catch (e: Exception) {
                    // Any exception here, including an IOException from reading, is rethrown
                    // wrapped in a RuntimeException, so callers see RuntimeException rather than
                    // the declared IOException.
                    throw RuntimeException(e)
                } finally {
                    // Both the buffered wrapper and the underlying file stream are closed on
                    // success and on failure.
                    ConcatBuilder.closeInput(origin)
                    ConcatBuilder.closeInput(fileInputStream)
                }
            }
        }

        @JvmStatic
        fun appendAndLog(builder: StringBuilder, text: String?, tag: String?) {
            builder.append(text)
            // The whole accumulated builder is logged after each append, not just the new text.
            LogUtils.log(tag, builder.toString())
        }

        @JvmStatic
        @Throws(IOException::class)
        fun appendElement(builder: StringBuilder, element: Any?, transform: ((Any?) -> CharSequence)?) {
            // A transform, when given, takes precedence over every type check below.
            if (transform != null) {
                builder.append(transform(element))
                return
            }
            if (element == null || element is CharSequence) {
                // StringBuilder appends a null CharSequence as the text null.
                builder.append(element as CharSequence?)
                return
            }
            if (element is Char) {
                builder.append(element)
                return
            }
            builder.append(element.toString())
        }

        @JvmStatic
        fun requireInstance(kClass: KClass<*>, value: Any?) {
            // isInstance is false for null, so a null value always throws.
            if (!kClass.isInstance(value)) {
                throw ClassCastException("Value cannot be cast to " + kClass.qualifiedName)
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copyBytes(inStream: ExifMetadata.OrderedInputStream, outStream: ExifMetadata.OrderedOutputStream, count: Int) {
            // Copies in chunks of at most 8192 bytes, for example count 10000 reads 8192 then
            // 1808. Any read that returns fewer bytes than asked throws, even if the stream has
            // more data.
            var count = count
            val buffer = ByteArray(8192)
            while (count > 0) {
                val read = Math.min(count, buffer.size)
                val numRead = inStream.read(buffer, 0, read)
                if (numRead != read) {
                    throw IOException("Failed to copy the given amount of bytes from the inputstream to the output stream.")
                }
                count -= numRead
                outStream.write(buffer, 0, numRead)
            }
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // Only checked exceptions from close are ignored; RuntimeExceptions still propagate.
            try {
                closeable?.close()
            } catch (rethrown: RuntimeException) {
                throw rethrown
            } catch (ignored: Exception) {
            }
        }

        @JvmStatic
        fun toLongArray(serializable: Serializable?): LongArray? {
            // An IntArray is widened element by element into a new LongArray, a LongArray is
            // returned as is, and null or any other type gives null.
            return when (val value: Any? = serializable) {
                is IntArray -> value.map { it.toLong() }.toLongArray()
                is LongArray -> value
                else -> null
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copyStream(p0: InputStream, ps: OutputStream) {
            // Copies until end of stream and closes neither stream; the caller owns both.
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var read: Int
            while (p0.read(buffer).also { read = it } != -1) {
                ps.write(buffer, 0, read)
            }
        }

        @JvmStatic
        fun createHandler(nameSpecFactoryIndex: Int): ConcatBuilder = when (nameSpecFactoryIndex) {
            0 -> RoundedCorner()
            1 -> CutCorner()
            else -> RoundedCorner()
        }

        // Returns the first value emitted by the flow, or null when it completes without emitting.
        @JvmStatic
        suspend fun <T> firstValueOrNull(flow: Flow<T>): T? {
            return flow.firstOrNull()
        }

        @JvmStatic
        fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
            // Wraps the continuation with the interceptor from its context, such as a dispatcher,
            // or returns it unchanged when there is none.
            return continuation.intercepted()
        }

        @JvmStatic
        fun setElevation(group: ViewGroup, elevation: Float) {
            // Views whose background is not an ElevatedShapeDrawable are left untouched.
            val background: Drawable? = group.background
            if (background is ElevatedShapeDrawable) {
                background.updateElevation(elevation)
            }
        }

        @JvmStatic
        fun <T> setOfItems(vararg elements: T): Set<T> {
            return elements.toSet()
        }

        // Sums the elevations of all parent views and refreshes the drawable when it changed.
        @JvmStatic
        fun applyParentElevation(view: View, drawable: ElevatedShapeDrawable) {
            val overlay = drawable.state.overlay
            // Nothing is computed unless the drawable's overlay exists and is enabled.
            if (overlay != null && overlay.enabled) {
                var parent: ViewParent? = view.parent
                var elevation = 0.0f
                // The walk stops at the first parent that is not a View, such as the window root,
                // for example parents at 4 and 2 give 6.
                while (parent is View) {
                    val parentView: View = parent
                    val animators: WeakHashMap<View, ViewAnimator> = ViewAnimators.animators
                    elevation += parentView.elevation
                    parent = parentView.parent
                }
                val state = drawable.state
                // updateShadow runs only when the summed value differs from the stored one, so
                // repeated calls with unchanged parents do not refresh the drawable again.
                if (state.parentElevation != elevation) {
                    state.parentElevation = elevation
                    drawable.updateShadow()
                }
            }
        }

        @JvmStatic
        fun updateParentElevation(group: ViewGroup) {
            val background: Drawable? = group.background
            if (background is ElevatedShapeDrawable) {
                applyParentElevation(group, background)
            }
        }

        @JvmStatic
        fun getHybridScript(context: Context): String {
            // The asset is read only while the cached script is empty, so a failed or empty read
            // is retried on the next call.
            if (TextUtils.isEmpty(hybridScript)) {
                val buffer = ByteArray(1024)
                val output = ByteArrayOutputStream()
                var input: InputStream? = null
                try {
                    // Reads the asset in 1024-byte chunks into memory.
                    val opened = context.assets.open("apmplus_hybrid/apmplus.hybrid.cn.js")
                    input = opened
                    while (true) {
                        val read = opened.read(buffer)
                        if (read == -1) {
                            break
                        }
                        output.write(buffer, 0, read)
                    }
                } catch (e: Exception) {
                    // a missing or unreadable asset leaves the script with what was read so far
                } finally {
                    if (input != null) {
                        try {
                            input.close()
                        } catch (e: Exception) {
                        }
                    }
                }
                // The placeholder token apm_web_cdn_name in the asset text is replaced before
                // caching, so the cached script already holds the replacement.
                hybridScript = output.toString()
                    .replace(
                        "apm_web_cdn_name",
                        "https://apm.volccdn.com/mars-web/apmplus/web/browser.cn.js?aid=0&globalName="
                    )
            }
            // Wraps the script in a javascript: URL holding an immediately invoked function, the
            // form used to run it in a web view.
            return StringHelper.appendAndBuild(StringBuilder(" javascript:(  function(){ "), hybridScript, " }  )() ")
        }
    }
}
