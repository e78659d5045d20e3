/*
 * Plays 16 kHz mono 16-bit PCM from a URL by first downloading it into a per-content cache file
 * and then streaming that file into an AudioTrack on a single worker thread. a2dpPlayStart waits
 * for the previous session to shut down, resets the shared flags, creates a wake lock and submits
 * doPlayStart. doPlayStart builds the track, reuses a non-empty cache file or downloads a new one,
 * plays it, and releases everything in its finally block. The AtomicBoolean flags are shared
 * between the caller's thread and the worker: mIsStopped is the cancellation signal checked
 * between reads, while mIsReleasing and mIsDownloading tell the next start that cleanup is still
 * running. After a stop, the failure and natural-end callbacks are suppressed.
 */
package com.pellanex.sdk.core.feed.a2dp;

import text.StringHelper;

import app.link.SdkManager;

import logging.ExceptionLogger;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;

import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

/**
 * 播放组件：PCM统一先下载为缓存文件，再从缓存文件播放
 */
public class SecondA2dpManager extends BaseA2dpManager {
    private static final String TAG = "SecondA2dpManager";

    /**
     * Receives the failure callback through notifyPlayFail. It is set to null by a2dpPlayStop,
     * waitAndStopPrevPlay and releaseCurrentResources, so a session that has been stopped or
     * replaced can no longer report through it.
     */
    private IA2dpCallback mCallback;
    private ExecutorService mPlayExecutor;
    private AtomicBoolean mIsPlaying = new AtomicBoolean(false);
    /**
     * Set by a2dpPlayStop and waitAndStopPrevPlay from the caller's thread. The worker reads it
     * between network reads, between PCM chunk writes and before reporting, so a stop takes effect
     * at the next check rather than immediately.
     */
    private AtomicBoolean mIsStopped = new AtomicBoolean(false);
    /**
     * Guards releaseCurrentResources against re-entry. waitAndStopPrevPlay polls it, and
     * notifyPlayFail stays silent while it is set.
     */
    private AtomicBoolean mIsReleasing = new AtomicBoolean(false);
    /**
     * True only while downloadToCache runs. waitAndStopPrevPlay waits on it so that a new session
     * does not start while the old one is still writing to the cache file.
     */
    private AtomicBoolean mIsDownloading = new AtomicBoolean(false);

    private AudioTrack mAudioTrack;
    /**
     * Points at the open cache file during playback so that releaseCurrentResources can close it
     * from the cleanup path.
     */
    private InputStream mPcmInputStream; // 统一输入流（文件/网络均用此）
    private Response mOkHttpResponse;
    private RequestCall mOkHttpCall;
    private PowerManager.WakeLock mWakeLock;
    private String mCurrentUrl;
    private String mCurrentContentId;

    private static final int PCM_SAMPLE_RATE = 16000;
    private static final int PCM_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int PCM_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Milliseconds of NTP-adjusted time that waitAndStopPrevPlay waits before it force-releases
     * the old session.
     */
    private static final long RELEASE_WAIT_TIMEOUT = 2000;
    private static final int START_SILENCE_MS = 300;
    private static final int PRE_BUFFER_MS = 0;
    /**
     * Multiplier on AudioTrack.getMinBufferSize. It sets both the track buffer size and the chunk
     * size read from the cache file.
     */
    private static final int BUFFER_MULTIPLE = 16;
    private static final String CACHE_SUFFIX = ".pcm";
    private static final String CACHE_PREFIX = "";

    @Override
    public void a2dpPlayStart(String request_id, String url, IA2dpCallback callback) {
        LogUtils.debug(TAG, "a2dpPlayStart: contentId=" + request_id + ", url=" + url);

        // Runs before the new callback and URL are stored, because it nulls mCallback and sets
        // mIsStopped to shut the previous session down.
        waitAndStopPrevPlay();

        this.mCallback = callback;
        this.mCurrentContentId = request_id;
        this.mCurrentUrl = url;

        // The flags are reset only after the old session has finished or timed out, so the old
        // worker cannot see the new session's cleared stop flag.
        mIsPlaying.set(false);
        mIsStopped.set(false);
        mIsDownloading.set(false);
        initWakeLock();

        // A fresh single-thread executor is made for each session. The worker's
        // releaseCurrentResources shuts it down and sets the field to null, which is one of the
        // conditions waitAndStopPrevPlay polls.
        mPlayExecutor = Executors.newSingleThreadExecutor();
        mPlayExecutor.execute(() -> doPlayStart(request_id, url, callback));
    }

    /**
     * Runs the whole session synchronously on the caller's thread. It skips waitAndStopPrevPlay,
     * the flag reset and initWakeLock that a2dpPlayStart performs first.
     */
    public static void runPlayStart(SecondA2dpManager manager, String request_id, String url, IA2dpCallback callback) {
        manager.doPlayStart(request_id, url, callback);
    }

    private void doPlayStart(String contentId, String url, IA2dpCallback callback) {
        try {
            // A stop that arrives between scheduling and execution makes the worker exit here; the
            // finally block still releases the resources.
            if (mIsStopped.get()) {
                LogUtils.debug(TAG, "播放任务用户已接管，跳过初始化");
                return;
            }

            if (!initAudioTrack() || mWakeLock == null) {
                notifyPlayFail("AudioTrack 或唤醒锁初始化失败");
                return;
            }
            // The wake lock times out on its own after 600 × 1000 ms, which is 10 minutes, even if
            // release is never reached.
            mWakeLock.acquire(600 * 1000L);

            checkCacheAndPlay(contentId, url, callback);

        } catch (Exception e) {
            LogUtils.debug(TAG, "播放异常: " + e.getMessage());
            notifyPlayFail("播放异常: " + e.getMessage());
        } finally {
            LogUtils.debug(TAG, "结束播放 ");
            // Every exit path ends here, including an IllegalArgumentException from getCacheFile
            // that the catch above turns into onPlayFail.
            releaseCurrentResources();
        }
    }

    private void checkCacheAndPlay(String contentId, String url, IA2dpCallback callback) throws IOException {
        File cacheFile = getCacheFile(contentId);
        // A zero-length file counts as missing, so an empty earlier download is fetched again
        // instead of being played.
        boolean isCacheValid = checkCacheValid(cacheFile);

        if (isCacheValid) {
            LogUtils.debug(TAG, "缓存存在且有效，直接播放: " + cacheFile.getAbsolutePath());
            readCacheAndPlay(cacheFile, callback, contentId, url);
        } else {
            BusinessLogger.info("缓存不存在，开始下载: ", url, TAG);
            boolean downloadSuccess = downloadToCache(url, contentId);

            // A stop during the download is checked before the success result, so a stopped
            // session never reports a download failure.
            if (mIsStopped.get()) {
                LogUtils.debug(TAG, "下载过程中收到停止指令，放弃播放");
                return;
            }

            if (downloadSuccess) {
                // Checked again because a successful HTTP response with an empty body leaves a
                // zero-length file, which is reported as invalid.
                if (checkCacheValid(cacheFile)) {
                    LogUtils.debug(TAG, "下载成功，开始播放: " + cacheFile.getAbsolutePath());
                    readCacheAndPlay(cacheFile, callback, contentId, url);
                } else {
                    notifyPlayFail("下载文件无效");
                }
            } else {
                notifyPlayFail("PCM文件下载失败");
            }
        }
    }

    private void readCacheAndPlay(File cacheFile, IA2dpCallback callback, String contentId, String url) throws IOException {
        FileInputStream fileStream = new FileInputStream(cacheFile);
        // Published so that releaseCurrentResources can also close it; closing the FileInputStream
        // a second time is harmless.
        mPcmInputStream = fileStream;
        try {
            // Clears any data left in the track before this session's silence and PCM are queued.
            mAudioTrack.flush();
            fillSilenceToAudioTrack(START_SILENCE_MS);
            mAudioTrack.play();
            mIsPlaying.set(true);
            LogUtils.debug(TAG, "AudioTrack 启动（播放缓存文件）");

            if (callback != null) {
                // onPlayStart is sent only after play() has succeeded and mIsPlaying is set.
                callback.onPlayStart(contentId, url);
            } else {
                LogUtils.debug(TAG, "onPlayStart callback 为空");
            }
            continuePlayRemainingData(callback, contentId, url);
        } finally {
            try {
                fileStream.close();
            } catch (IOException e) {
                LogUtils.debug(TAG, "文件输入流关闭异常: " + e.getMessage());
            }
        }
    }

    private boolean downloadToCache(String url, String contentId) {
        // Cleared in the finally block on every return path, so waitAndStopPrevPlay is never left
        // waiting on a finished download.
        mIsDownloading.set(true);
        InputStream networkStream = null;
        OutputStream fileOutputStream = null;
        File cacheFile = getCacheFile(contentId);

        try {
            if (cacheFile.getParentFile() != null && !cacheFile.getParentFile().exists()) {
                cacheFile.getParentFile().mkdirs();
            }

            // Cancels and closes any request still held in the shared fields before the new one
            // replaces them.
            if (mOkHttpCall != null) mOkHttpCall.cancel();
            if (mOkHttpResponse != null) mOkHttpResponse.close();
            mOkHttpCall = OkHttpUtils.get().url(url).build();
            // A blocking call made on the worker thread. releaseCurrentResources and
            // forceReleaseResources cancel mOkHttpCall to interrupt it.
            mOkHttpResponse = mOkHttpCall.execute();

            if (mIsStopped.get() || !mOkHttpResponse.isSuccessful() || mOkHttpResponse.body() == null) {
                LogUtils.debug(TAG, "下载响应无效或已停止");
                return false;
            }

            networkStream = mOkHttpResponse.body().byteStream();
            fileOutputStream = new FileOutputStream(cacheFile);

            byte[] buffer = new byte[4096];
            int readBytes;
            // The stop flag is checked before each 4096-byte read, so a stop ends the copy within
            // one read.
            while (!mIsStopped.get()) {
                readBytes = networkStream.read(buffer);
                if (readBytes == -1) break;
                fileOutputStream.write(buffer, 0, readBytes);
            }

            if (mIsStopped.get()) {
                LogUtils.debug(TAG, "下载被中断，删除不完整文件");
                // A partial file is deleted so that checkCacheValid does not later accept it as a
                // complete cache.
                if (cacheFile.exists()) cacheFile.delete();
                return false;
            }

            LogUtils.debug(TAG, "下载完成，文件大小: " + cacheFile.length() + " bytes");
            return true;
        } catch (IOException e) {
            LogUtils.debug(TAG, "下载异常: " + e.getMessage());
            // An I/O failure in the middle of the transfer also deletes the partial file. A
            // non-2xx response returns earlier and leaves any existing file untouched.
            if (cacheFile.exists()) cacheFile.delete();
            return false;
        } finally {
            mIsDownloading.set(false);
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    LogUtils.debug(TAG, "输出流关闭异常: " + e.getMessage());
                }
            }
            if (mOkHttpResponse != null) {
                mOkHttpResponse.close();
            }
            // The shared fields are cleared so that release paths do not cancel or close a request
            // that is already finished.
            mOkHttpCall = null;
            mOkHttpResponse = null;
        }
    }

    private void continuePlayRemainingData(IA2dpCallback callback, String contentId, String url) throws IOException {
        if (mPcmInputStream == null || mAudioTrack == null) return;

        // Example: if getMinBufferSize returned 1280, each read would take 1280 × 16 = 20480
        // bytes, which is 640 ms of 16 kHz 16-bit mono audio.
        int writeChunkSize = AudioTrack.getMinBufferSize(
                PCM_SAMPLE_RATE,
                PCM_CHANNEL_CONFIG,
                PCM_AUDIO_FORMAT
        ) * BUFFER_MULTIPLE;
        byte[] chunk = new byte[writeChunkSize];
        int readSize;

        while (mIsPlaying.get() && !mIsStopped.get()) {
            readSize = mPcmInputStream.read(chunk);
            // onPlayEnd is sent after the loop only when it reaches the end of the file. After a
            // stop, a2dpPlayStop has already reported it.
            if (readSize == -1) break;

            // In MODE_STREAM, write blocks until the data fits in the track buffer, which paces
            // file reads to the playback rate. Chunks read while the track is not playing are
            // dropped.
            if (readSize > 0 && mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.write(chunk, 0, readSize);
                LogUtils.debug(TAG, "继续播放有效数据: " + readSize + " bytes");
            }
        }

        BusinessLogger.info("播放完成，准备回调 onPlayEnd: ", contentId, TAG);
        // The mIsStopped check stops a second onPlayEnd after a2dpPlayStop has already sent one.
        if (callback != null && !mIsStopped.get()) {
            callback.onPlayEnd(contentId, url);
        } else {
            LogUtils.debug(TAG, "callback 为空，无法回调 onPlayEnd");
        }
    }

    private File getCacheFile(String contentId) {
        Context context = SdkManager.getInstance().getContext();
        String cacheDir;
        try {
            FeedManager.getInstance();
            // The directory is taken from the FeedManager path by cutting at the last slash, so
            // "/a/b/feed.dat" gives "/a/b". A path with no slash, or only a leading one such as
            // "/x", gives index 0 or -1 and falls back to the app cache directory.
            String feedFullPath = FeedManager.getInstance().getFeedPathByType(261, true, 0);
            LogUtils.debug(TAG, "从FeedManager获取的完整路径: " + feedFullPath);

            int lastSlashIndex = feedFullPath.lastIndexOf("/");
            if (lastSlashIndex > 0) {
                cacheDir = feedFullPath.substring(0, lastSlashIndex);
            } else {
                cacheDir = context.getCacheDir().getAbsolutePath();
                LogUtils.debug(TAG, "FeedManager返回路径无有效目录，降级使用默认缓存目录: " + cacheDir);
            }
        } catch (Exception e) {
            cacheDir = context.getCacheDir().getAbsolutePath();
            ExceptionLogger.log(e, "获取FeedManager路径异常，降级使用默认缓存目录: ", TAG);
        }

        // The name is built by StringHelper.wrap from the empty prefix, the content id and ".pcm".
        // The same content id always maps to the same file, and that mapping is what makes the
        // cache reusable.
        String fileName = StringHelper.wrap(CACHE_PREFIX, contentId, CACHE_SUFFIX);
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) {
            boolean mkdirsResult = cacheDirFile.mkdirs();
            LogUtils.debug(TAG, "缓存目录创建结果: " + mkdirsResult + "，目录路径: " + cacheDir);
        }
        File cacheFile = new File(cacheDirFile, fileName);
        // A content id containing separators or ".." could resolve outside the cache directory;
        // such ids are rejected here before any file is opened.
        if (!isInsideDir(cacheDirFile, cacheFile)) {
            throw new IllegalArgumentException("缓存文件路径超出缓存目录: " + contentId);
        }
        LogUtils.debug(TAG, "最终缓存文件路径: " + cacheFile.getAbsolutePath());
        return cacheFile;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator makes "/cache/dir2/x" fail for the directory "/cache/dir",
            // which a plain prefix test would accept. Canonical paths resolve ".." and symbolic
            // links before the comparison.
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside the directory.
            return false;
        }
    }

    private boolean checkCacheValid(File file) {
        return file != null && file.exists() && file.length() > 0;
    }

    private void notifyPlayFail(String msg) {
        LogUtils.debug(TAG, msg);
        // Reads the mCallback field rather than a parameter, so once a stop or replacement has
        // nulled it, or a stop or release is in progress, failures are only logged.
        if (mCallback != null && !mIsStopped.get() && !mIsReleasing.get()) {
            mCallback.onPlayFail(mCurrentContentId, mCurrentUrl);
        }
    }

    private void fillSilenceToAudioTrack(int silenceMs) {
        if (mAudioTrack == null || mIsStopped.get() || mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return;
        }

        // Two bytes per 16-bit mono sample, so 300 ms gives 16000 × 300 / 1000 = 4800 samples, or
        // 9600 bytes of zeros.
        int silenceSize = (PCM_SAMPLE_RATE * silenceMs / 1000) * 2;
        byte[] silenceBytes = new byte[silenceSize];
        mAudioTrack.write(silenceBytes, 0, silenceBytes.length);
        LogUtils.debug(TAG, "已填充 " + silenceMs + "ms 静音，覆盖启动噪声");
    }

    private byte[] preBufferValidPcmData(String url, int preBufferMs) throws IOException {
        // Uses the same sample-to-byte rule as the silence fill. 500 ms would need 16000 bytes; at
        // PRE_BUFFER_MS of 0, requiredBytes is 0, the loop never runs and an empty array is
        // returned.
        int requiredBytes = (PCM_SAMPLE_RATE * preBufferMs / 1000) * 2;
        ByteArrayOutputStream bufferOut = new ByteArrayOutputStream(requiredBytes);
        byte[] readBuffer = new byte[2048];
        int readSize;
        int accumulatedBytes = 0;

        if (mOkHttpCall != null) mOkHttpCall.cancel();
        if (mOkHttpResponse != null) mOkHttpResponse.close();
        mOkHttpCall = OkHttpUtils.get().url(url).build();
        mOkHttpResponse = mOkHttpCall.execute();

        if (mIsStopped.get() || !mOkHttpResponse.isSuccessful() || mOkHttpResponse.body() == null) {
            return null;
        }

        // The network stream goes into the shared field so that releaseCurrentResources closes it
        // together with the response.
        mPcmInputStream = mOkHttpResponse.body().byteStream();
        while (accumulatedBytes < requiredBytes) {
            readSize = mPcmInputStream.read(readBuffer);
            if (readSize == -1) break;
            if (mIsStopped.get()) return null;

            mAudioTrack.write(readBuffer, 0, readSize);
        }

        byte[] bufferBytes = bufferOut.toByteArray();
        if (bufferBytes.length < requiredBytes) {
            return null;
        }
        return bufferBytes;
    }

    /**
     * Trims zero bytes at both ends and keeps zeros in the middle. For example, {0,0,5,0,7,0} with
     * length 6 gives startIndex 2 and endIndex 4 and returns {5,0,7}. Input that is all zeros,
     * null or non-positive in length returns null.
     */
    private byte[] filterZeroBytes(byte[] data, int length) {
        if (data == null || length <= 0) return null;

        int startIndex = 0;
        while (startIndex < length && data[startIndex] == 0) {
            startIndex++;
        }

        int endIndex = length - 1;
        while (endIndex >= startIndex && data[endIndex] == 0) {
            endIndex--;
        }

        if (startIndex > endIndex) return null;

        byte[] result = new byte[endIndex - startIndex + 1];
        System.arraycopy(data, startIndex, result, 0, result.length);
        return result;
    }

    private boolean initAudioTrack() {
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(PCM_SAMPLE_RATE, PCM_CHANNEL_CONFIG, PCM_AUDIO_FORMAT);
            // getMinBufferSize returns a negative error code when the rate, channel or encoding
            // combination is not supported.
            if (minBufferSize <= 0) {
                LogUtils.debug(TAG, "计算最小缓冲区失败: " + minBufferSize);
                return false;
            }

            int bufferSize = minBufferSize * BUFFER_MULTIPLE;
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setSampleRate(PCM_SAMPLE_RATE)
                    .setChannelMask(PCM_CHANNEL_CONFIG)
                    .setEncoding(PCM_AUDIO_FORMAT)
                    .build();

            // The track is only created here, in the uninitialized-playback state; play() is
            // called later in readCacheAndPlay, after the flush.
            mAudioTrack = new AudioTrack(
                    audioAttrs,
                    audioFormat,
                    bufferSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE
            );

            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                LogUtils.debug(TAG, "AudioTrack 初始化失败: 状态异常");
                // A failed track is released and nulled at once, because a non-null mAudioTrack
                // would hold the next session's waitAndStopPrevPlay until its timeout.
                releaseAudioTrack();
                return false;
            }

            LogUtils.debug(TAG, "AudioTrack 初始化完成（未启动）: 缓冲区大小=" + bufferSize);
            return true;
        } catch (Exception e) {
            ExceptionLogger.log(e, "AudioTrack 初始化异常: ", TAG);
            releaseAudioTrack();
            return false;
        }
    }

    @Override
    public void a2dpPlayStop() {
        LogUtils.debug(TAG, "a2dpPlayStop");
        // Does not wait for the worker; the worker notices the flags at its next check and runs
        // its own cleanup.
        mIsStopped.set(true);
        mIsPlaying.set(false);
        if (mCallback != null) {
            // onPlayEnd is reported right away. Nulling the callback makes this report happen at
            // most once, and a repeated stop sends nothing.
            mCallback.onPlayEnd(mCurrentContentId, mCurrentUrl);
            mCallback = null;
        }
    }

    private void initWakeLock() {
        try {
            Context context = SdkManager.getInstance().getContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // A partial wake lock keeps the CPU running with the screen off so that the
                // download and writes continue. If it is null, doPlayStart reports a failure
                // instead of playing.
                mWakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        TAG + ":A2dpPlayWakeLock"
                );
                LogUtils.debug(TAG, "唤醒锁初始化成功");
            } else {
                LogUtils.debug(TAG, "PowerManager 获取失败，无法后台播放");
            }
        } catch (Exception e) {
            ExceptionLogger.log(e, "唤醒锁初始化异常: ", TAG);
            mWakeLock = null;
        }
    }

    private void waitAndStopPrevPlay() {
        LogUtils.debug(TAG, "waitAndStopPrevPlay start");
        // Signals the old worker to leave its download and playback loops. Nulling mCallback
        // silences its failure report.
        mIsStopped.set(true);
        mCallback = null;

        long startTime = NtpTimeSync.getAdjustedTime();
        // Waits in 50 ms steps while a release is running, a track is still held, a download is
        // in progress or the previous worker has not yet released its executor. After
        // RELEASE_WAIT_TIMEOUT (2000 ms of adjusted time) it force-releases instead. An interrupt
        // ends the wait early and keeps the interrupt flag set.
        while (mIsReleasing.get() || mAudioTrack != null || mIsDownloading.get() || mPlayExecutor != null) {
            if (NtpTimeSync.getAdjustedTime() - startTime > RELEASE_WAIT_TIMEOUT) {
                LogUtils.debug(TAG, "资源释放超时，强制终止旧资源");
                // Used when the old worker does not finish in time. It releases the track,
                // interrupts the worker through shutdownNow and cancels the request directly from
                // this thread.
                forceReleaseResources();
                mAudioTrack = null;
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        LogUtils.debug(TAG, "旧资源已彻底释放（等待时长：" +
                (NtpTimeSync.getAdjustedTime() - startTime) + "ms）");
    }

    private void releaseCurrentResources() {
        // Guards against a second concurrent or nested release while one is still in progress.
        if (mIsReleasing.get()) {
            LogUtils.debug(TAG, "资源正在释放中，跳过重复调用");
            return;
        }
        mIsReleasing.set(true);

        try {
            // The request is cancelled first so that a worker blocked in a network read is
            // unblocked before the streams are closed.
            if (mOkHttpCall != null) {
                mOkHttpCall.cancel();
                LogUtils.debug(TAG, "下载请求已中断");
            }

            if (mPcmInputStream != null) {
                try {
                    mPcmInputStream.close();
                } catch (IOException e) {
                    LogUtils.debug(TAG, "输入流关闭异常: " + e.getMessage());
                }
            }

            if (mOkHttpResponse != null) {
                mOkHttpResponse.close();
            }

            releaseAudioTrack();

            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLock = null;
                LogUtils.debug(TAG, "唤醒锁已释放");
            }

            // shutdown followed by up to 500 ms for termination, then shutdownNow. Setting the
            // field to null afterwards ends one of the conditions waitAndStopPrevPlay waits on.
            if (mPlayExecutor != null && !mPlayExecutor.isShutdown()) {
                mPlayExecutor.shutdown();
                try {
                    if (!mPlayExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        mPlayExecutor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    mPlayExecutor.shutdownNow();
                }
                mPlayExecutor = null;
                LogUtils.debug(TAG, "线程池已关闭");
            }

            // Per-session fields are cleared so that a later notifyPlayFail or release cannot
            // reach this session's callback, stream or request.
            mCurrentContentId = null;
            mCurrentUrl = null;
            mCallback = null;
            mOkHttpCall = null;
            mPcmInputStream = null;
            mOkHttpResponse = null;
        } finally {
            // Reset in finally, so an exception in the cleanup above cannot leave the flag set and
            // keep later releases from running.
            mIsReleasing.set(false);
        }
    }

    private void forceReleaseResources() {
        try {
            // stop is called without checking the play state; an IllegalStateException from an
            // uninitialized track is caught and logged below.
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.flush();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            if (mPlayExecutor != null) {
                mPlayExecutor.shutdownNow();
            }
            if (mOkHttpCall != null) {
                mOkHttpCall.cancel();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e, "强制释放资源异常: ", TAG);
        }
    }

    private void releaseAudioTrack() {
        if (mAudioTrack != null) {
            try {
                // stop is only called while playing; flush and release follow in either case.
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    mAudioTrack.stop();
                    LogUtils.debug(TAG, "AudioTrack 已停止播放");
                }

                mAudioTrack.flush();
                LogUtils.debug(TAG, "AudioTrack 缓冲区已清空");

                mAudioTrack.release();
                LogUtils.debug(TAG, "AudioTrack 已释放");
            } catch (IllegalStateException e) {
                LogUtils.debug(TAG, "AudioTrack 释放异常: " + e.getMessage());
            } finally {
                // Cleared even when stop, flush or release throws, so waitAndStopPrevPlay does not
                // keep waiting on a track that has already failed.
                mAudioTrack = null;
            }
        }
    }
}
