/*
 * Streams raw PCM audio over HTTP into an AudioTrack on one background thread, and reports start,
 * end and failure through an IA2dpCallback. a2dpPlayStart first stops the previous session and
 * waits for its release. It then stores the new callback and identifiers, creates a wake lock and
 * submits runPlayStart to a fresh single-thread executor. The worker builds and starts the track,
 * opens the request, then reads and writes the stream until it ends or the flags stop it. The
 * atomic flags and volatile resource fields are shared between the caller and the worker, and
 * releaseCurrentResources is the shared teardown for both.
 */
package com.pellanex.sdk.core.feed.a2dp;

import app.link.SdkManager;

import logging.ExceptionLogger;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;

import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

/**
 * A2DP 播放管理类：通过 OkHttp 下载 PCM 格式直播流数据，并通过本地 AudioTrack 播放
 */
public class DefaultA2dpManager extends BaseA2dpManager {

    /**
     * Also used as the prefix of the wake lock tag.
     */
    private static final String TAG = "DefaultA2dpManager";

    // ============================ 【可配置常量】（根据直播流实际情况调整）============================
    // 1. 前置缓冲时长（ms）：启动后先下载该时长数据（0=不缓冲）
    private static final int PRE_BUFFER_MS = 0;
    // 2. 静音填充时长（ms）：覆盖启动瞬间的电流噪声
    private static final int START_SILENCE_MS = 300;
    // 3. PCM 参数：直播流需与服务端完全一致！
    private static final int PCM_SAMPLE_RATE = 16000;
    /**
     * At 16000 Hz mono 16-bit, each second is 16000 × 2 = 32000 bytes, the factor behind every
     * byte count here.
     */
    private static final int PCM_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO; // 单声道
    private static final int PCM_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 16 位 PCM
    // 4. AudioTrack 缓冲区大小：最小缓冲区的倍数
    private static final int BUFFER_MULTIPLE = 16;
    // 5. 资源等待超时（ms）：避免旧资源释放永久阻塞，最长等待时间
    private static final long RELEASE_WAIT_TIMEOUT = 2000;

    // ============================ 【状态/资源变量】============================
    // 1. 播放状态标志（原子布尔：线程安全，避免并发问题）
    private AtomicBoolean mIsPlaying = new AtomicBoolean(false);    // 是否正在播放流数据
    /**
     * Set by a2dpPlayStop and checked between reads, so a stop ends the worker's loops and
     * suppresses onPlayFail.
     */
    private AtomicBoolean mIsStopped = new AtomicBoolean(false);    // 用户是否主动手动停止
    /**
     * Taken by compareAndSet in releaseCurrentResources, so only one thread tears down at a time;
     * waitAndStopPrevPlay also polls it.
     */
    private AtomicBoolean mIsReleasing = new AtomicBoolean(false);  // 是否正在释放资源（避免重复触发）

    // 2. 直播流核心资源（HTTP 请求 + PCM 数据流 + 本地播放器，统一管理释放）
    private volatile InputStream mPcmInputStream;    // PCM 数据输入流（OkHttp 响应体流，持续读取）
    private volatile AudioTrack mAudioTrack;               // 本地直播流播放器（对应 a2dp 数据流通道）
    private volatile ExecutorService mPlayExecutor;        // 后台线程池（单线程）
    private volatile RequestCall mOkHttpCall;      // OkHttp 下载请求（直播流无 "完成"，需手动取消）
    private volatile Response mOkHttpResponse;               // OkHttp 响应（流读取完毕后需关闭）
    private volatile PowerManager.WakeLock mWakeLock;          // CPU 唤醒锁（确保后台也能持续读取 PCM 流，避免息屏停播）

    // 3. 当前播放数据
    private volatile String mCurrentContentId;             // 当前直播流内容 ID（与 SDK 回调关联，标识播放目标）
    private volatile String mCurrentUrl;                   // 当前直播流 URL
    private volatile IA2dpCallback mCallback;        // SDK 回调（通知播放开始/结束/失败）
    /**
     * Cleared by a2dpPlayStart and set by the worker itself; the worker only releases resources in
     * its finally block while it is still this value.
     */
    private volatile Thread mWorkerThread;        // 当前拥有本次播放会话的后台线程


    @Override
    public void a2dpPlayStart(String contentId, String url, IA2dpCallback callback) {
        LogUtils.debug(TAG, "a2dpPlayStart: contentId=" + contentId + ", url=" + url);

        // 1. 同步等待旧直播流资源释放
        waitAndStopPrevPlay();
        // Clears ownership, so an older worker that finishes late skips its own release and cannot
        // tear down the session started below.
        mWorkerThread = null;

        // 2. 存储 SDK 回调和当前直播流信息（后续播放失败需回调）
        this.mCallback = callback;
        this.mCurrentContentId = contentId; // 存储直播流内容 ID
        this.mCurrentUrl = url;             // 存储直播流 URL

        // 3. 重置状态标志（防止上一次播放状态残留，确保新播放流程正常启动）
        mIsPlaying.set(false);
        // Both flags were set by the stop inside waitAndStopPrevPlay and must be cleared before
        // the new worker checks them.
        mIsStopped.set(false);

        // 4. 初始化唤醒锁：防息屏停播（直播流需持续读取数据，息屏后 CPU 休眠会导致网络断连）
        initWakeLock();

        // 5. 启动后台线程处理直播流播放（避免阻塞 UI 线程，单线程避免资源竞争）
        mPlayExecutor = Executors.newSingleThreadExecutor();
        // Each start gets its own executor, because releaseCurrentResources shuts down and nulls
        // the previous one.
        mPlayExecutor.execute(() -> runPlayStart(url));
    }

    @Override
    public void a2dpPlayStop() {
        // Also reached from a2dpPlayStart through waitAndStopPrevPlay, so the previous session's
        // callback receives onPlayEnd before a new one starts. On the first start the callback is
        // null and nothing is reported.
        LogUtils.debug(TAG, "a2dpPlayStop");

        // 1. 设置停止标志（避免后台播放任务继续循环/读取流）
        mIsStopped.set(true);
        mIsPlaying.set(false);

        // The callback, ID and URL are captured first, because releaseCurrentResources sets all
        // three to null.
        IA2dpCallback callback = mCallback;
        String contentId = mCurrentContentId;
        String url = mCurrentUrl;
        releaseCurrentResources();

        // 2. 手动停止也回调 onPlayEnd（SDK 统一播放结束逻辑，无需区分手动 / 异常停止）
        if(callback != null){
            // Sent whenever a callback was registered, even if the session had already ended
            // naturally and been released.
            callback.onPlayEnd(contentId, url);
            // 3. 清空回调
            mCallback = null;
        }
    }

    // ============================ 【内部核心工具方法】============================


    /**
     * 后台播放主流程：初始化 AudioTrack 与唤醒锁 → 启动播放 → 下载预缓冲 → 续播剩余数据 → 释放资源
     */
    public static void runPlayStartTask(DefaultA2dpManager manager, String url) {
        // Runs the same body as the task submitted by a2dpPlayStart, on the calling thread.
        manager.runPlayStart(url);
    }

    private void runPlayStart(String url) {
        // Claims the session; a2dpPlayStart resets this to null, so only the latest worker passes
        // the ownership check in finally.
        mWorkerThread = Thread.currentThread();
        // The finally block releases resources while this thread still owns the session, so every
        // normal end, failure or early return leaves this manager with no track, stream or executor.
        try {
            // 1. 快速失败：用户已手动停止（无需执行后续操作，节省资源）
            if (mIsStopped.get()) {
                LogUtils.debug(TAG, "播放任务用户已接管，跳过初始化");
                // Covers a stop that lands between submission and the start of this task.
                return;
            }

            // 2. 初始化AudioTrack（a2dp 数据流播放通道核心，失败则无法播放）
            if (!initAudioTrack() || mWakeLock == null) {
                // mWakeLock is null when PowerManager was unavailable or initWakeLock threw.
                notifyPlayFail("AudioTrack 或唤醒锁初始化失败");
                return;
            }
            // 在唤醒锁内播放，防止息屏停播
            mWakeLock.acquire(10 * 60 * 1000L); // 10分钟兜底，防唤醒锁忘释放耗尽电量
            // continuePlayRemainingData loops only while this is true.
            mIsPlaying.set(true);
            // 3. 启动播放 + 下载流 + 预缓冲
            downloadPreBufferAndStartPlay(url);

        } catch (Exception e) {// 其他异常
            LogUtils.debug(TAG, "播放异常: " + e.getMessage());
            // An IOException caused by a stop in progress reaches here too, but notifyPlayFail
            // stays silent because mIsStopped is then set.
            notifyPlayFail("播放异常: " + e.getMessage());
        } finally {// 释放所有资源
            if (mWorkerThread == Thread.currentThread()) {
                releaseCurrentResources();
            }
        }
    }

    /**
     * 初始化 AudioTrack：适配 PCM 流播放，按最小缓冲区倍数设置缓冲区（避免小缓冲区频繁 underrun）
     */
    private boolean initAudioTrack() {
        try {
            // 1. 计算 AudioTrack 缓冲区大小：最小缓冲区 × 倍数
            int minBufferSize = AudioTrack.getMinBufferSize(PCM_SAMPLE_RATE, PCM_CHANNEL_CONFIG, PCM_AUDIO_FORMAT);
            // getMinBufferSize returns a negative error code when the rate, channel mask and
            // encoding combination is not supported.
            if (minBufferSize <= 0) { // 最小缓冲区计算失败（参数不支持，如采样率无效）
                LogUtils.debug(TAG, "计算最小缓冲区失败: " + minBufferSize);
                return false;
            }
            // For example, a minimum of 1280 bytes gives 1280 × 16 = 20480 bytes.
            int bufferSize = minBufferSize * BUFFER_MULTIPLE;

            // 2. 构建 AudioAttributes：指定音频用途为 “媒体流”（USAGE_MEDIA），适配系统音频策略（如音量键控制）
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA) // 媒体用途（直播流播放）
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH) // 内容类型：语音
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC) // 流类型为音乐（对应默认音量控制）
                    .build();

            // 3. 构建 AudioFormat：严格匹配直播流 PCM 格式（采样率、声道、位深必须与服务端一致，否则音频错乱）
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(PCM_SAMPLE_RATE)
                    .setChannelMask(PCM_CHANNEL_CONFIG)
                    .setEncoding(PCM_AUDIO_FORMAT)
                    .build();

            // 4. 初始化 AudioTrack：MODE_STREAM（数据流驱动播放）
            mAudioTrack = new AudioTrack(
                    attributes,
                    format,
                    bufferSize,
                    AudioTrack.MODE_STREAM, // 流模式：逐段写入 PCM 数据，适合直播流持续播放
                    AudioManager.AUDIO_SESSION_ID_GENERATE // 自动生成音频会话 ID（避免冲突）
            );

            // 5. 验证 AudioTrack 初始化状态（STATE_INITIALIZED 才算成功，否则后续写入数据无效）
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                LogUtils.debug(TAG, "AudioTrack 初始化失败: 状态异常");
                // A track left in the wrong state is released and nulled, so runPlayStart sees
                // false and reports the failure.
                releaseAudioTrack();
                return false;
            }

            LogUtils.debug(TAG, "AudioTrack 初始化完成（未启动）: 缓冲区大小=" + bufferSize);
            return true;

        } catch (Exception e) {
            ExceptionLogger.log(e, "AudioTrack 初始化异常: ", TAG);
            releaseAudioTrack(); // 失败时释放 AudioTrack，避免资源泄漏
            return false;
        }
    }

    /**
     * 初始化唤醒锁：确保息屏后 CPU 不休眠（保持直播流读取线程活跃，避免网络断连）
     */
    private void initWakeLock() {
        try {
            Context context = SdkManager.getInstance().getContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // 唤醒锁类型：PARTIAL_WAKE_LOCK（仅保持 CPU 运行，屏幕可熄灭，直播流播放无需屏幕）
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":A2dpPlayWakeLock");
                LogUtils.debug(TAG, "唤醒锁初始化成功");
            } else {
                LogUtils.debug(TAG, "PowerManager 获取失败，无法后台播放");
            }
        } catch (Exception e) {
            ExceptionLogger.log(e, "唤醒锁初始化异常: ", TAG);
            mWakeLock = null; // 失败不影响核心功能，仅无法后台播放
        }
    }

    /**
     * 启动AudioTrack + 用OkHttpUtils请求直播流并预缓冲PCM数据 + 续播剩余数据
     */
    private void downloadPreBufferAndStartPlay(String streamUrl) throws IOException {
        //启动AudioTrack
        mAudioTrack.flush();
        // The track starts before any data arrives, so it plays nothing until the first write.
        mAudioTrack.play();
        LogUtils.debug(TAG, "AudioTrack 启动（已有有效数据）");

        // 回调接收播放开始事件
        if (mCallback != null) {
            // onPlayStart fires before the HTTP request is sent, so a connection failure later
            // reports onPlayFail after this.
            mCallback.onPlayStart(mCurrentContentId, mCurrentUrl);
        }

        // With PRE_BUFFER_MS at 0 no bytes are needed and the collected buffer is empty; only a
        // null result reports "预缓冲无有效数据".
        byte[] pcmPreBuffer = preBufferValidPcmData(streamUrl, PRE_BUFFER_MS);
        // With PRE_BUFFER_MS at 0 the array is empty and nothing is written here.
        if (pcmPreBuffer != null && pcmPreBuffer.length != 0) {
            mAudioTrack.write(pcmPreBuffer, 0, pcmPreBuffer.length);
        } else if (pcmPreBuffer == null) {
            // Playback still goes on. If the request failed, mPcmInputStream is null and
            // continuePlayRemainingData returns at once. If the stop came mid-read, its loop exits
            // on the flags.
            notifyPlayFail("预缓冲无有效数据");
        }
        // 继续播放剩余数据
        continuePlayRemainingData();
    }

    /**
     * 请求直播流并预缓冲 PCM 数据（读取的数据直接写入 AudioTrack）
     */
    private byte[] preBufferValidPcmData(String streamUrl, int preBufferMs) throws IOException {
        // 计算需读取的数据量：采样率×2（16bit单声道=2字节/采样点）×时长/1000
        int needReadBytes = PCM_SAMPLE_RATE * 2 * preBufferMs / 1000;
        // Holds the pre-buffered bytes whose length is compared with needReadBytes before
        // returning.
        ByteArrayOutputStream validPcmBuffer = new ByteArrayOutputStream(needReadBytes);

        // 请求前注销旧请求/响应，避免跨请求数据复用
        if (mOkHttpCall != null) mOkHttpCall.cancel();
        // Drops any request or response still held from a previous call before the fields are
        // overwritten.
        if (mOkHttpResponse != null) mOkHttpResponse.close();

        // OkHttp初始化直播流请求
        mOkHttpCall = OkHttpUtils.get()
                .url(streamUrl)
                .build();
        // 同步执行请求（在后台线程中调用）
        mOkHttpResponse = mOkHttpCall.execute();

        // 校验请求成功 & 未停止：同时满足才继续预缓冲
        if (mIsStopped.get() || !mOkHttpResponse.isSuccessful() || mOkHttpResponse.body() == null) {
            // Returning null while stopped keeps the caller from writing data; the response stays
            // in mOkHttpResponse so releaseCurrentResources closes it.
            return null;
        }

        // 获取PCM数据流
        mPcmInputStream = mOkHttpResponse.body().byteStream();
        byte[] buffer = new byte[2048]; // 固定2k缓冲区
        int readBytes;

        // 读取数据并写入AudioTrack
        while(needReadBytes > 0){
            // Blocks until data, end of stream or a failure from the cancel and close in
            // releaseCurrentResources.
            readBytes = mPcmInputStream.read(buffer);
            if(readBytes == -1){
                break;// 读到流结束，跳出
            }
            // Checked after the read because the read can block for a long time, during which a
            // stop may arrive.
            if (mIsStopped.get()) return null;// 每次读取后实时校验是否已停止

            // 写全部数据到AudioTrack
            mAudioTrack.write(buffer, 0, readBytes);
        }

        byte[] validPreBuffer = validPcmBuffer.toByteArray();
        // With needReadBytes at 0, an empty array passes the length check and is returned rather
        // than null.
        return validPreBuffer.length >= needReadBytes ? validPreBuffer : null;
    }

    /**
     * 去除 PCM 数据首尾的零字节
     * @param dataBuffer 待处理的PCM数据
     * @param dataLength 数据实际长度
     * @return 去除首尾零字节后的数据；无数据或全为 0 → null
     */
    private byte[] filterZeroBytes(byte[] dataBuffer, int dataLength) {
        // 空缓冲区/无数据 → 直接返回null
        if (dataBuffer == null || dataLength <= 0) {
            // A null buffer or a length of zero or less returns null.
            return null;
        }

        int validStartIdx = 0; // 第一个非0字节的下标
        // Only leading and trailing zeros are removed; for example [0,0,5,0,7,0] with length 6
        // gives start 2 and end 4, returning [5,0,7] with the inner zero kept.
        while (validStartIdx < dataLength && dataBuffer[validStartIdx] == 0) {
            validStartIdx++; // 跳过前导0
        }
        int validEndIdx = dataLength - 1; // 最后一个非0字节的下标
        while (validEndIdx >= validStartIdx && dataBuffer[validEndIdx] == 0) {
            validEndIdx--; // 跳过尾部0
        }
        // When every byte is zero, the end index falls below the start index and this branch is
        // skipped.
        if (validStartIdx <= validEndIdx) {
            // 截取首尾之间的数据
            int validLength = validEndIdx - validStartIdx + 1;
            byte[] validDataOnly = new byte[validLength];
            System.arraycopy(dataBuffer, validStartIdx, validDataOnly, 0, validLength);
            return validDataOnly;
        }

        // 全0 → 返回null
        return null;
    }

    /**
     * 填充静音数据到AudioTrack：覆盖启动噪声（PCM全0=静音，无电流声）
     */
    private void fillSilenceToAudioTrack(int silenceMs) {
        // Writes only to a live, playing track; silence written to a stopped or null track would
        // be lost.
        if (mAudioTrack == null || mIsStopped.get() || mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return;
        }

        // 计算静音字节数：采样率 × 2（16位PCM单声道：每个采样点2字节）× 时长/1000
        int silenceBytes = PCM_SAMPLE_RATE * 2 * silenceMs / 1000;
        // For 300 ms this is 16000 × 2 × 300 / 1000 = 9600 zeroed bytes, which is silence in
        // signed 16-bit PCM.
        byte[] silenceData = new byte[silenceBytes]; // PCM 16位：全0字节=静音（无需额外转换）
        mAudioTrack.write(silenceData, 0, silenceBytes); // 填充静音到缓冲区
        LogUtils.debug(TAG, "已填充 " + silenceMs + "ms 静音，覆盖启动噪声");
    }

    // 播放剩余 PCM 数据，直到流结束或停止；自然结束时回调 onPlayEnd
    private void continuePlayRemainingData() throws IOException {
        // A null stream means the request failed or returned before the body was opened.
        if (mPcmInputStream == null || mAudioTrack == null) {
            return;
        }

        // 2. 读取缓冲区：最小缓冲区 × 倍数
        int minBufferSize = AudioTrack.getMinBufferSize(PCM_SAMPLE_RATE, PCM_CHANNEL_CONFIG, PCM_AUDIO_FORMAT);
        // Uses the same size formula as initAudioTrack, so each read can fill up to one whole
        // track buffer.
        int totalBufferSize = minBufferSize * BUFFER_MULTIPLE;
        byte[] buffer = new byte[totalBufferSize];
        int readResult;

        // 3. 循环读取并播放剩余PCM数据
        while (mIsPlaying.get() && !mIsStopped.get()) {
            // The flags are only checked between reads. A read that is blocked on the network ends
            // through the cancel and close in releaseCurrentResources.
            readResult = mPcmInputStream.read(buffer);
            if (readResult == -1) {
                break;// 流结束
            }
            // When the track is not playing, the bytes just read are dropped rather than queued.
            if(readResult > 0 && mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING  ){
                mAudioTrack.write(buffer, 0, readResult);
                LogUtils.debug(TAG, "继续播放有效数据: " + readResult + " bytes");
            }
        }

        // 4. 播放自然结束：回调 onPlayEnd（避免手动停止也触发该回调）
        if (mIsPlaying.get() && !mIsStopped.get() && mCallback != null) {
            // A stop clears mIsPlaying and sets mIsStopped, so this fires only when the stream
            // reached its end by itself; a2dpPlayStop sends its own onPlayEnd.
            mCallback.onPlayEnd(mCurrentContentId, mCurrentUrl);
        }
    }

    /**
     * 停止旧直播流并等待其资源释放：用户切换新直播流时调用，避免旧资源泄漏
     */
    private void waitAndStopPrevPlay() {
        // Runs synchronously on the caller thread, so most of the teardown is already done before
        // the wait loop begins.
        a2dpPlayStop();
        // 增加超时等待：避免旧资源释放永久阻塞
        long totalWaitTime = NtpTimeSync.getAdjustedTime();

        // 等待释放结束且 AudioTrack 已置空
        while (mIsReleasing.get() || mAudioTrack != null) {
            // 超时判定：超过 RELEASE_WAIT_TIMEOUT，强制终止所有资源
            if (NtpTimeSync.getAdjustedTime() - totalWaitTime > RELEASE_WAIT_TIMEOUT) {
                // With 50 ms sleeps and a 2000 limit, this is reached after about 40 polls of a
                // release that has not finished.
                LogUtils.debug(TAG, "资源释放超时，强制终止旧资源");
                forceReleaseResources(); // 超时直接强杀，不再等待
                // Setting the field to null lets the loop condition pass even if the forced
                // release threw before clearing it.
                mAudioTrack = null; // 手动置空，解开while循环
                break;
            }
            try {
                // Polls until no release is running and the track reference is gone.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, so a2dpPlayStart goes on without
                // confirming the release.
                Thread.currentThread().interrupt();
                break;
            }
        }

        LogUtils.debug(TAG, "旧资源已彻底释放（等待时长：" + (NtpTimeSync.getAdjustedTime() - totalWaitTime) + "ms）");
    }

    /**
     * 强制释放所有资源（无状态判断，仅用于超时兜底）
     */
    private void forceReleaseResources() {
        // Unlike releaseAudioTrack, this calls stop without checking the play state; any exception
        // is logged and skips the remaining steps.
        try {
            // 只释放核心资源，忽略所有状态
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.flush();
                mAudioTrack.release();
                mAudioTrack = null;
            }
            if (mPlayExecutor != null) {
                mPlayExecutor.shutdownNow();
            }
        } catch (Exception e) {
            ExceptionLogger.log(e, "强制释放资源异常: ", TAG);
        }
    }

    /**
     * 释放当前直播流资源（用于「用户主动停止 / 播放结束」，彻底释放所有资源）
     */
    private void releaseCurrentResources() {

        // The check and the set are one compare-and-set, so only one thread can get past this
        // guard.
        if(!mIsReleasing.compareAndSet(false, true)) {
            // A caller that loses the race returns at once, without waiting for the other release
            // to finish.
            LogUtils.debug(TAG, "资源正在释放中，跳过重复调用");
            return; // 防重复调用：已在释放中，直接返回
        }

        try {
            // 释放资源（按顺序：先断网→关流→停播→唤醒锁→线程池）
                // 1. 取消下载请求（优先执行，停止流量）
                if (mOkHttpCall != null) {
                    // Cancelling first stops the network transfer before the stream and response
                    // it feeds are closed.
                    mOkHttpCall.cancel();
                    LogUtils.debug(TAG, "下载请求已中断");
                }

                // 2. 关闭PCM数据输入流（避免资源泄漏）
                if (mPcmInputStream != null) {
                    try {
                        mPcmInputStream.close(); // 关闭输入流，停止数据读取
                    } catch (IOException e) {
                        LogUtils.debug(TAG, "输入流关闭异常: " + e.getMessage());
                    }
                }

                // 3. 关闭HTTP响应
                if (mOkHttpResponse != null) {
                    // Closing the response after the stream releases the connection the body was
                    // read from.
                    mOkHttpResponse.close();
                }

                // 4. 停止并释放AudioTrack（播放器核心，需判定状态避免异常）
                releaseAudioTrack();

                // 5. 释放CPU唤醒锁（必须释放，否则电量泄漏）
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    // The lock is released and nulled only while held; an unheld lock keeps its
                    // reference until initWakeLock replaces it.
                    mWakeLock.release();
                    mWakeLock = null;
                    LogUtils.debug(TAG, "唤醒锁已释放");
                }

                // 6. 关闭线程池
                if (mPlayExecutor != null && !mPlayExecutor.isShutdown()) {
                    // When this runs on the worker itself, its own task is still running, so
                    // awaitTermination waits the full 500 ms before shutdownNow.
                    mPlayExecutor.shutdown(); // 等待已提交任务完成（500ms 超时）
                    try {
                        if (!mPlayExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                            mPlayExecutor.shutdownNow(); // 超时强制终止
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        mPlayExecutor.shutdownNow(); // 中断异常强制终止
                    }
                    // Nulling lets the next a2dpPlayStart create a fresh executor and makes a
                    // repeat call skip this step.
                    mPlayExecutor = null;
                    LogUtils.debug(TAG, "线程池已关闭");
                }

                // 7. 清空播放相关数据（避免残留值影响后续播放）
                mCurrentContentId = null;
                // Because these are cleared here, a2dpPlayStop reads the callback, ID and URL
                // before calling this method.
                mCurrentUrl = null;
                mCallback = null;
                mOkHttpCall = null;
                mPcmInputStream = null;
                mOkHttpResponse = null;

        } finally {
            // 无论释放是否正常，最终都恢复「未释放中」状态（后续播放可重新触发）
            mIsReleasing.set(false);
        }
    }

    /**
     * 单独释放 AudioTrack：判定状态后再释放，避免 IllegalStateException
     */
    private void releaseAudioTrack() {
        // Callers include initAudioTrack's failure paths, where no track may exist yet.
        if (mAudioTrack == null) {
            return;
        }

        try {
            // 判定 PLAYSTATE_PLAYING：仅停止正在播放的 AudioTrack
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.stop(); // 停止播放
                LogUtils.debug(TAG, "AudioTrack 已停止播放");
            }
            mAudioTrack.flush(); // 清空缓冲区
            LogUtils.debug(TAG, "AudioTrack 缓冲区已清空");
            mAudioTrack.release(); // 释放资源（调用后 AudioTrack 对象失效，不可再使用）
            LogUtils.debug(TAG, "AudioTrack 已释放");

        } catch (IllegalStateException e) {
            // 捕获非法状态异常（极端情况防护）
            LogUtils.debug(TAG, "AudioTrack 释放异常: " + e.getMessage());
        } finally {
            // The reference is nulled even when flush or release throws, so the wait loop and
            // later calls see no track.
            mAudioTrack = null; // 置空引用，避免后续误操作
        }
    }

    /**
     * 通知 SDK 播放失败：统一失败回调逻辑，避免重复代码
     */
    private void notifyPlayFail(String errorMsg) {
        // Always logged, even when the callback is suppressed.
        LogUtils.debug(TAG, errorMsg);
        // 仅非手动停止、非释放中时才回调
        if (mCallback != null && !mIsStopped.get() && !mIsReleasing.get()) {
            // Suppressed after a stop or during release, so a failure caused by teardown is not
            // reported as a playback failure.
            mCallback.onPlayFail(mCurrentContentId, mCurrentUrl);
        }
    }
}
