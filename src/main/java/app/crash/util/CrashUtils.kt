/*
 * Gathers static helpers used around crash reporting: collecting crash-related files from
 * registered callbacks and uploading them within size caps, little-endian byte encoding and
 * decoding, zlib deflate and inflate of byte blocks, heap usage as a percentage, feature lookups
 * by name, and clamping. An instance also returns fixed configuration values and builds the
 * animator that slides a float window in from a screen edge, picked from the side mode or from the
 * window's nearest edge. Mutable shared state lives in companion fields, such as the cached
 * maximum heap size that getMemoryUsagePercent fills on first use. The upload helpers return early
 * when the upload switch is off and swallow failures, so callers get no error signal.
 */
package app.crash.util

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import anim.FloatWindowListener
import animation.SlideUpdateListener
import app.bridge.BridgeFeature
import app.bridge.Features
import app.bridge.StartupFeature
import app.bridge.SupportedFeature
import audio.AudioConfig
import com.apm.insight.CrashType
import com.apm.insight.f_2
import config.ConfigProvider
import defaults.PageDefaults
import files.FileHelper
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import jobs.CompletedFailure
import jobs.JobStates
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.math.min
import m7.j
import reporting.CallbackRegistry
import reporting.TaskForegroundState
import reporting.UploadSwitch
import scopes.ScopedCoroutine
import side.SideMode
import upload.FileUploader
import window.FloatWindows

/**
 * Helpers for crash file uploads, byte streams, feature checks
 * and the float window enter animation.
 */
class CrashUtils() : ConfigProvider, FloatWindowListener {

    /**
     * The variant argument is ignored; the result is the same as from the no-argument constructor.
     */
    constructor(variant: Int) : this()

    fun setAnimating(value: Boolean) {
        throw NullPointerException()
    }

    fun setDragging(value: Boolean) {
        throw NullPointerException()
    }

    /**
     * The page argument is ignored; every call returns the same shared list.
     */
    override fun getExcludedPages(page: String): List<*> {
        return PageDefaults.EXCLUDED
    }

    /**
     * These overrides return constants regardless of any state, and isEnabled always reports
     * false.
     */
    override fun getMaxRetries(): Int = 15

    override fun getPriority(): Int = 4

    override fun getTimeoutSeconds(): Long = 600

    override fun isEnabled(): Boolean = false

    /**
     * Works in window coordinates taken from params.x and params.y, and uses view.right and
     * view.bottom as the view's extent. The returned animator runs from an off-screen coordinate
     * back to the window's current x or y on one axis only.
     */
    override fun createSlideAnimator(
        view: View,
        params: WindowManager.LayoutParams,
        windowManager: WindowManager,
        sidePattern: SideMode
    ): ValueAnimator {

        // 獲取螢幕尺寸
        val screenSize = Rect()
        // getRectSize fills a rect anchored at 0,0, so right and bottom are the display width and
        // height.
        windowManager.getDefaultDisplay().getRectSize(screenSize)
        val screenWidth = screenSize.right
        val screenHeight = screenSize.bottom

        val leftDistance = params.x
        // Example: a width of 1080, params.x of 100 and view.right of 200 give rightDistance 780
        // against leftDistance 100, so the left edge counts as nearer.
        val rightDistance = screenWidth - (view.right + params.x)
        val currentX = params.x
        val currentY = params.y

        val topDistance = params.y
        val bottomDistance = screenHeight - (view.bottom + params.y)

        // These two minima are compared only in the fallback branch below to choose between the
        // horizontal and vertical axis.
        val horizontalDistance = min(leftDistance, rightDistance)
        val verticalDistance = min(topDistance, bottomDistance)

        val startValue: Int
        val endValue: Int
        val isHorizontal: Boolean
        // Cases are matched on the enum's ordinal, not its constants, so reordering or inserting
        // SideMode constants silently changes which edge each mode uses.
        when (sidePattern.ordinal) {
            // 水平方向，從較近的左右一邊滑入
            0, 5, 12 -> {
                isHorizontal = true
                startValue = currentX
                // The comparison is strict, so equal left and right distances pick the right edge.
                endValue = if (leftDistance < rightDistance) -view.right else screenWidth
            }

            // 從左邊滑入
            1, 8 -> {
                isHorizontal = true
                startValue = currentX
                endValue = -view.right
            }

            // 從右邊滑入
            2, 9 -> {
                isHorizontal = true
                startValue = currentX
                endValue = screenWidth
            }

            // 從頂部滑入
            3, 10 -> {
                isHorizontal = false
                startValue = currentY
                endValue = -view.bottom
            }

            // 從底部滑入
            4, 11 -> {
                isHorizontal = false
                startValue = currentY
                // The status bar height is added only when getStatusBarHeight finds the window's
                // on-screen top equal to params.y; otherwise it contributes 0.
                endValue = screenHeight + getStatusBarHeight(view, params)
            }

            // 垂直方向，從較近的上下一邊滑入
            6, 13 -> {
                isHorizontal = false
                startValue = currentY
                endValue = if (topDistance < bottomDistance) {
                    -view.bottom
                } else {
                    screenHeight + getStatusBarHeight(view, params)
                }
            }

            else -> {
                // 根據懸浮窗當前的位置決定動畫方向
                if (horizontalDistance <= verticalDistance) {
                    isHorizontal = true
                    startValue = currentX
                    endValue = if (leftDistance < rightDistance) {
                        // 靠近左邊，從左邊滑入螢幕
                        -view.right
                    } else {
                        // 靠近右邊，從右邊滑入螢幕
                        screenWidth
                    }
                } else {
                    isHorizontal = false
                    startValue = currentY
                    endValue = if (topDistance < bottomDistance) {
                        // 靠近頂部，從頂部滑入螢幕
                        -view.bottom
                    } else {
                        // 靠近底部，從底部滑入螢幕
                        screenHeight + getStatusBarHeight(view, params)
                    }
                }
            }
        }

        // 創建滑動動畫
        val animator = ValueAnimator.ofInt(endValue, startValue)
        animator.addUpdateListener(
            SlideUpdateListener(
                Triple(endValue, startValue, isHorizontal),
                params,
                windowManager,
                view,
                animator
            )
        )

        // The animator is returned unstarted; the caller must start it.
        return animator
    }

    companion object {

        /**
         * 獲取狀態欄高度
         */
        fun getStatusBarHeight(view: View, params: WindowManager.LayoutParams): Int {
            // Returns a nonzero height only when the view's on-screen y equals params.y and the
            // platform dimension resource is found (its id is above 0); in every other case it
            // returns 0.
            val rootLocation = IntArray(2)
            view.getLocationOnScreen(rootLocation)
            if (rootLocation[1] == params.y) {
                val context = view.context.applicationContext
                val resources = context.resources
                val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    return resources.getDimensionPixelSize(resourceId)
                }
            }
            return 0
        }

        /**
         * Example: SimpleApp becomes Simple_App and then SIMPLE_APP. Matches never overlap, so ABC
         * only gets one underscore and yields A_BC.
         */
        fun toUpperSnakeCase(input: String): String {
            val pattern = Pattern.compile("(.)(\\p{Upper})")

            var m = pattern.matcher(input)
            val result =
                m.replaceAll("$1_$2") // 字母跟大寫字母之間插入底線 比如SimpleApp => Simple_App

            // space -> underscore
            val pattern3 = Pattern.compile("(.) (.)")
            m = pattern3.matcher(result)
            // Locale.ROOT keeps the uppercasing independent of the device language.
            return m.replaceAll("$1_$2").uppercase(Locale.ROOT)
        }

        // memory检测
        var sMaxMemoryBytes = (-1L)

        /**
         * Writes the low count bytes of x, least significant first. Example: x = 0x1234 with count
         * 2 writes 0x34, then 0x12. Higher bytes of x are dropped.
         */
        fun writeLittleEndian(stream: ByteArrayOutputStream, x: Long, count: Int) {
            val buffer = ByteArray(count)
            for (i in buffer.indices) {
                buffer[i] = (x shr i * 8 and 0xFF).toByte()
            }
            stream.write(buffer)
        }

        fun writeLittleEndianShort(stream: ByteArrayOutputStream, s: Int) {
            // Only the low 16 bits of s survive, so values outside 0..65535 wrap.
            writeLittleEndian(stream, s.toLong(), 2)
        }

        /**
         * Any value other than 0, 1 or 2 throws IllegalArgumentException.
         */
        fun granularityName(geoPermission: Int) =
            when (geoPermission) {
                0 -> "GRANULARITY_PERMISSION_LEVEL"
                1 -> "GRANULARITY_COARSE"
                2 -> "GRANULARITY_FINE"
                else -> throw IllegalArgumentException()
            }


        /**
         * Measures this process's heap in use (total minus free) against the max heap. It divides
         * to 4 decimal places with half-up rounding, then scales to a percentage. Example: 64 MB
         * in use of a 256 MB max gives 0.2500, which returns 25.0.
         */
        fun getMemoryUsagePercent(): Float {
            val totalMemory = BigDecimal(Runtime.getRuntime().totalMemory())
            val freeMemory = BigDecimal(Runtime.getRuntime().freeMemory())
            val currentAppMemory =
                totalMemory.subtract(freeMemory)//这里计算只计算了当前App进程已在使用的内存，没有计算其他应用或者系统本身占用的内存

            var mMaxMemory = sMaxMemoryBytes

            // Only the first call queries the runtime; later calls reuse the cached max until
            // someone resets the field to -1.
            if (mMaxMemory == -1L) {
                mMaxMemory = Runtime.getRuntime().maxMemory()
                sMaxMemoryBytes = mMaxMemory
            }

            val mMaxMemory1 = BigDecimal(mMaxMemory)

            return currentAppMemory
                .divide(mMaxMemory1, 4, BigDecimal.ROUND_HALF_UP)
                .toDouble()
                .toFloat() * 100F
        }

        var sContextRef: WeakReference<Context?>? = null

        var sDefaultLevel: Int = 3

        var sMinLevel: Int = 3

        var sMaxLevel: Int = 3

        var sLevel: Int = 0

        var sCachedFlag: Boolean? = null

        var appContext: Context? = null

        fun createStringBuilder(prefix: String): StringBuilder {
            val result = StringBuilder()
            result.append(prefix)
            return result
        }

        /**
         * A null argument is a no-op, and every Throwable from close is swallowed, not only
         * IOException.
         */
        fun closeQuietly(closeable: Closeable?) {
            closeable ?: return


            try {
                closeable.close()
            } catch (_: Throwable) {
            }

        }

        /**
         * Removes files first and recurses into subdirectories, then deletes dir itself. Return
         * values of delete are ignored, so a failed deletion leaves part of the tree in place
         * without any signal.
         */
        fun deleteRecursively(dir: File?) {
            if (dir == null)
                return
            if (!dir.exists()) {
                return
            }

            if (dir.isDirectory) {
                val files = dir.listFiles()
                for (file in files) {
                    if (file.isFile) {
                        file.delete()
                    } else if (dir.isDirectory) {
                        deleteRecursively(file)
                    }
                }
            }

            dir.delete()
        }

        /**
         * ANR crashes collect files from every callback and upload them at once. Other types only
         * record each file's path in curDir/external_files for uploadExternalFiles to send later.
         * Missing files and directories are skipped, and any Throwable ends the method silently.
         */
        fun uploadCrashFiles(curDir: File, type: CrashType, processName: String) {
            try {
                val mCurrentCheck = UploadSwitch.isEnabled()
                if (!mCurrentCheck) {
                    return
                }

                // Only non-ANR types get a path list file; for ANR this stays null and the early
                // return below never fires.
                val externalDir: File? = if (type == CrashType.ANR) null else File(
                    curDir,
                    "external_files"
                )
                // An existing list means this crash directory was already recorded, so nothing is
                // written again.
                if (externalDir != null && externalDir.exists()) {
                    return
                }
                // The directory must exist before the list file can be written inside it.
                curDir.mkdirs()

                val uploadFiles = ArrayList<File>()
                val callbacks = CallbackRegistry.instance.callbacks
                for (callback in callbacks) {
                    val files = callback.crashFileList(type) ?: continue

                    // This total restarts for each callback, so the 20 MB cap applies per callback
                    // while uploadFiles keeps growing across all of them.
                    var uploadSize = 0L//当前已添加的文件大小总和
                    for (f in files) {
                        if (!f.exists() || f.isDirectory) {
                            continue
                        }
                        if (type == CrashType.ANR) {
                            val size = f.length()
                            // 单个文件不超过 1 MB
                            if (size > 1048576L) {
                                // Oversized files are skipped rather than ending the scan, so a
                                // later smaller file can still be added.
                                continue
                            }
                            val newSize = uploadSize + size
                            // 总大小不超过 20 MB
                            if (newSize > 20971520L) {
                                // Example: after twenty 1 MB files the total sits exactly at the
                                // cap, and any further non-empty file is skipped because the check
                                // is strictly greater.
                                continue
                            }
                            uploadFiles.add(f)
                            uploadSize = newSize
                        } else {
                            externalDir?.let {
                                // Each path is written followed by a newline.
                                FileHelper.writeText(
                                    it, f.absolutePath + "\n", true
                                )
                            }
                        }
                    }
                }
                // Upload and callback notification happen only for ANR and only when at least one
                // file qualified.
                if (type == CrashType.ANR) {
                    if (!uploadFiles.isEmpty()) {
                        FileUploader.uploadFiles(
                            f_2.g.fileUploadUrl,
                            processName, uploadFiles.toTypedArray()
                        )
                        // Callbacks are told about the same list only after uploadFiles returns;
                        // an exception from the upload skips them.
                        for (callback in callbacks) {
                            callback?.onFileUpload(uploadFiles)
                        }
                    }
                }
            } catch (_: Throwable) {
            }
        }

        /**
         * Reads the paths recorded by uploadCrashFiles and uploads those that still exist. Only
         * the cumulative 20 MB cap applies here, with no per-file limit. When the array is
         * readable, the upload and callbacks run even if no file qualified. Only Exception is
         * caught, so Errors propagate.
         */
        fun uploadExternalFiles(curDir: File, processName: String) {
            val mCurrentCheck = UploadSwitch.isEnabled()
            if (!mCurrentCheck) {
                return
            }
            val ef =
                File(curDir, "external_files")//crash目录下的 external_files 文件

            // With no list there is nothing to send; the switch check above runs first, so a
            // disabled switch returns even when the list exists.
            if (!ef.exists()) {
                return
            }
            try {
                val array = FileHelper.readJsonArray(ef.absolutePath)
                if (array != null) {
                    val uploadFiles = ArrayList<File>()
                    var uploadSize = 0L//当前已添加的文件大小总和
                    for (i in 0 until array.length()) {
                        val path = array.optString(i)
                        // Empty entries and paths whose files no longer exist are skipped without
                        // counting toward the cap.
                        if (TextUtils.isEmpty(path)) {
                            continue
                        }
                        val f = File(path)
                        if (f.exists()) {
                            val newSize = uploadSize + f.length()
                            // 总大小不超过 20 MB
                            if (newSize > 20971520L) {
                                continue
                            }
                            uploadFiles.add(f)
                            uploadSize = newSize
                        }
                    }

                    FileUploader.uploadFiles(
                        f_2.g.fileUploadUrl,
                        processName, uploadFiles.toTypedArray()
                    )

                    val callbacks = CallbackRegistry.instance.callbacks
                    for (callback in callbacks) {
                        callback?.onFileUpload(uploadFiles)
                    }
                }
            } catch (_: java.lang.Exception) {
            }
        }

        /**
         * Does nothing while f_2.a is null. Otherwise it caps reports per process: a limit of -1
         * is replaced by 5 on first use, and once five calls have been counted the rest return
         * early.
         */
        fun reportInnerError(message: String?, throwable: Throwable?) {
            if (f_2.a != null) {
                if (TaskForegroundState.maxInnerErrors == -1) {
                    TaskForegroundState.maxInnerErrors = 5
                }
                if (TaskForegroundState.innerErrorCount >= TaskForegroundState.maxInnerErrors) {
                    return
                }
                // The counter grows even when reporting is disabled, so calls made while disabled
                // use up the budget.
                TaskForegroundState.innerErrorCount++
                if (TaskForegroundState.enabled) {
                    TaskForegroundState.reporter().reportCustomErr(
                        message,
                        "INNER", throwable
                    )
                }
            }
            return
        }

        /**
         * All six keys must yield non-null values. The first missing one, checked in the order
         * below, throws an IllegalStateException that names it.
         */
        fun parseAudioConfig(call: j): AudioConfig {
            val isSpeakerphoneOn = call.a<Boolean>("isSpeakerphoneOn")
                ?: throw IllegalStateException("isSpeakerphoneOn is required")
            val stayAwake =
                call.a<Boolean>("stayAwake") ?: throw IllegalStateException("stayAwake is required")
            val contentType =
                call.a<Int>("contentType") ?: throw IllegalStateException("contentType is required")
            val usageType =
                call.a<Int>("usageType") ?: throw IllegalStateException("usageType is required")
            val audioFocus =
                call.a<Int>("audioFocus") ?: throw IllegalStateException("audioFocus is required")
            val audioMode =
                call.a<Int>("audioMode") ?: throw IllegalStateException("audioMode is required")
            return AudioConfig(
                contentType = contentType,
                usageType = usageType,
                audioFocus = audioFocus,
                audioMode = audioMode,
                isSpeakerphoneOn = isSpeakerphoneOn,
                stayAwake = stayAwake
            )
        }

        /**
         * The minimum is tested first, so an inverted range returns the minimum for low values.
         * Example: clampInt(5, 10, 0) returns 10.
         */
        fun clampFloat(value: Float, minimum: Float, maximum: Float): Float {
            return when {
                value < minimum -> minimum
                value > maximum -> maximum
                else -> value
            }
        }

        fun clampInt(value: Int, minimum: Int, maximum: Int): Int {
            return when {
                value < minimum -> minimum
                value > maximum -> maximum
                else -> value
            }
        }

        /**
         * Only IOException is swallowed; other exceptions from close propagate, unlike
         * closeQuietly.
         */
        fun closeReader(reader: BufferedReader?) {
            try {
                reader?.close()
            } catch (_: IOException) {
                // Ignore close failures
            }
        }

        /**
         * Invokes the callback immediately, on the calling thread, with a failed Result.
         */
        fun <T> resumeWithException(cont: (Result<T>) -> Unit, exception: Exception) {
            cont(Result.failure(exception))
        }

        /**
         * Produces zlib-wrapped output at the fastest level, which matches the default Inflater
         * used by inflateBytes. Closing the stream through use finishes the compressed data into
         * bos before toByteArray is read.
         */
        @Throws(IOException::class)
        fun deflate(data: ByteArray): ByteArray {
            val deflater =
                Deflater(Deflater.BEST_SPEED)// 选择压缩级别为最快
            val bos = ByteArrayOutputStream()
            try {
                DeflaterOutputStream(bos, deflater).use { os -> os.write(data) }
            } finally {
                // A Deflater passed into DeflaterOutputStream is not ended by closing the stream,
                // so its native memory is released here even if the write throws.
                deflater.end()
            }
            return bos.toByteArray()
        }

        @Throws(IOException::class)
        fun readFully(input: InputStream, size: Int): ByteArray {
            val bytes = ByteArray(size)
            var count: Int
            var offset = 0
            while (offset < size && input.read(bytes, offset, size - offset)
                    .also { count = it } >= 0
            ) {
                offset += count
            }
            if (offset != size) {
                throw IllegalStateException("Not enough bytes to read: $size")
            }
            return bytes
        }

        /**
         * Example: bytes 0x34, 0x12 with length 2 give 0x1234, which is 4660. Masking with 0xFF
         * stops negative bytes from sign-extending into higher bits.
         */
        fun readLittleEndianLong(inputStream: InputStream, length: Int): Long {
            val bytes = readFully(inputStream, length)
            var result: Long = 0
            for (i in 0 until length) {
                result += (bytes[i].toLong() and 0xFF) shl i * 8
            }
            return result
        }

        /**
         * The output array is sized to uncompressedSize up front. If the data inflates to fewer
         * bytes, the trailing bytes stay zero. The compressed length must match the stream
         * exactly: finishing early leaves bytes unread and fails the byte-count check, and a
         * stream that needs a preset dictionary also ends in an exception.
         */
        @Throws(IOException::class)
        fun inflateBytes(
            compressedBytesStream: FileInputStream,
            compressedSize: Int,
            uncompressedSize: Int
        ): ByteArray {
            // Try to decompress data.
            val result: ByteArray

            val decompresser = Inflater()
            try {

                result = ByteArray(uncompressedSize)
                val buffer = ByteArray(2048) // Statically sized for this small amount of data.

                var totalBytesRead = 0
                var bytesRead: Int
                var totalBytesWritten = 0
                // Loops until the inflater reports the end of the stream, asks for a dictionary,
                // or every one of compressedSize bytes has been fed. Bytes read past
                // compressedSize are never read, so the caller must position the stream at the
                // start of the compressed block.
                while (!decompresser.finished()
                    && !decompresser.needsDictionary()
                    && totalBytesRead < compressedSize
                ) {
                    bytesRead = compressedBytesStream.read(buffer, 0, min(buffer.size, compressedSize - totalBytesRead))
                    if (bytesRead < 0) {
                        throw IllegalStateException("Invalid zip data. Stream ended after $totalBytesRead bytes. Expected $compressedSize bytes")
                    }
                    decompresser.setInput(buffer, 0, bytesRead)
                    try {
                        val numBytes = result.size - totalBytesWritten
                        totalBytesWritten += decompresser.inflate(result, totalBytesWritten, numBytes)
                        totalBytesRead += bytesRead
                    } catch (e: DataFormatException) {
                        // Malformed data surfaces as IllegalStateException carrying the original
                        // message, not as a checked exception.
                        throw IllegalStateException(e.message)
                    }
                }
                if (totalBytesRead != compressedSize) {
                    throw IllegalStateException("Didn't read enough bytes during decompression. expected=$compressedSize actual=$totalBytesRead")
                }
                if (!decompresser.finished()) {
                    throw IllegalStateException("Inflater did not finish")
                }
                return result
            } finally {
                // Releases the inflater's native memory on both success and failure.
                decompresser.end()
            }

        }

        /**
         * needShow defaults to true when the tag is unregistered or has no config. An unknown
         * window returns silently. GONE removes the view from layout rather than only hiding it.
         */
        fun setFloatViewVisible(viewTag: String, isVisible: Boolean) {
            val config = FloatWindows.windowMap[viewTag]?.config
            val needShow = config?.needShow ?: true

            val view = FloatWindows.findWindow(viewTag) ?: return

            view.setVisibility(if (isVisible) View.VISIBLE else View.GONE, needShow)
        }

        /**
         * Names are compared case-sensitively. A name that matches no registered feature throws
         * RuntimeException. Otherwise the result is true as soon as any feature with that name
         * reports support.
         */
        fun isFeatureSupported(name: String): Boolean {
            // Touch the feature holder so its features are registered before the lookup
            Features.DEFAULT
            val supportedFeatures: Set<SupportedFeature> =
                Collections.unmodifiableSet(BridgeFeature.registered)
                    .filterTo(HashSet(), { it.featureName().equals(name) })
            if (supportedFeatures.isEmpty()) {
                throw RuntimeException("Unknown feature $name")
            }
            for (feature in supportedFeatures) {
                if (feature.isSupported()) {
                    return true
                }
            }
            return false
        }

        /**
         * Same lookup as isFeatureSupported, but over startup features, with each one asked for
         * support given the context.
         */
        fun isFeatureAvailable(context: Context, name: String): Boolean {
            // Touch the feature holder so its features are registered before the lookup
            Features.DEFAULT
            val availableFeatures: Set<StartupFeature> =
                Collections.unmodifiableSet(StartupFeature.registered)
                    .filterTo(HashSet(), { it.featureName.equals(name) })
            if (availableFeatures.isEmpty()) {
                throw RuntimeException("Unknown feature $name")
            }
            for (feature in availableFeatures) {
                if (feature.isSupported(context)) {
                    return true
                }
            }
            return false
        }

        /**
         * Runs [block] on [receiver] without dispatching and completes [coroutine] with its result,
         * returning [COROUTINE_SUSPENDED] when the result is not available yet.
         */
        fun startUndispatched(
            coroutine: ScopedCoroutine<*>,
            receiver: ScopedCoroutine<*>,
            block: (Any?, Any?) -> Any?
        ): Any? {
            // Exceptions from block become a failed state, so they go through the same completion
            // path as normal results.
            val result = try {
                block(receiver, coroutine)
            } catch (e: Throwable) {
                CompletedFailure(e, false)
            }
            if (result === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            // Waiting on children counts as suspended. A failed completion rethrows its cause
            // directly, and any other state is unwrapped into the plain value.
            val state = coroutine.completeOnce(result)
            if (state === JobStates.WAITING_CHILDREN) {
                return COROUTINE_SUSPENDED
            }
            if (state is CompletedFailure) {
                throw state.cause
            }
            return JobStates.unbox(state)
        }

    }


}
