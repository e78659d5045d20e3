/*
 * Drives a voice-clone session by feeding audio from the shared SdkManager recorder into the
 * VoiceCloneWs singleton. A caller registers a callback, which is passed on to VoiceCloneWs, then
 * calls startVoiceClone. Once the recorder reports its format, each audio chunk is forwarded to
 * the socket. stopVoiceClone, which the recorder error path also runs, ends sending and stops the
 * recorder.
 */
package com.pellanex.sdk.business

import android.content.Context
import app.link.SdkManager
import com.pellanex.sdk.api.IVoiceCloneCallback
import com.pellanex.sdk.api.IVoiceCloneManager
import com.pellanex.sdk.core.clone.VoiceCloneWs
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder

/**
 * 音色克隆组件
 *
 */
class VoiceCloneManager private constructor(private val appContext: Context) : IVoiceCloneManager {
    companion object {
        private const val TAG = "VoiceCloneManager"

        /**
         * Volatile plus the second null check inside the lock makes sure only one instance is
         * built; only the application context is kept, not the caller's context.
         */
        @Volatile
        private var instance: VoiceCloneManager? = null

        /**
         * 获取单例实例
         *
         * @param context 上下文
         * @return VoiceCloneManager 实例
         */
        @JvmStatic
        fun getInstance(context: Context): VoiceCloneManager {
            return instance ?: synchronized(this) {
                instance ?: VoiceCloneManager(context.applicationContext).also { instance = it }
            }
        }


    }

    /**
     * Every error report uses a safe call, so errors raised before a callback is set are dropped.
     */
    private var mVoiceCloneCallback: IVoiceCloneCallback? = null


    override fun getVoiceCloneText(): String {
        return VoiceCloneWs.getInstance().cloneText
    }

    override fun setVoiceCloneCallback(callback: IVoiceCloneCallback) {
        if (this.mVoiceCloneCallback != null) {
            VoiceCloneWs.getInstance().setiVoiceCloneCallback(this.mVoiceCloneCallback)
        }
        this.mVoiceCloneCallback = callback
        VoiceCloneWs.getInstance().setiVoiceCloneCallback(this.mVoiceCloneCallback)
    }

    override fun startVoiceClone() {
        if (!SdkManager.getInstance().configStore.hasAuthentication()) {
            mVoiceCloneCallback?.onError(-1002, "未鉴权，请先鉴权")
            return
        }
        // Checked before VoiceCloneWs.start, so a missing recorder reports code 1000 without
        // starting the socket.
        if (SdkManager.getInstance().recorder == null) {
            mVoiceCloneCallback?.onError(1000, "AudioRecoder 为空，请先初始化")
            return
        }
        VoiceCloneWs.getInstance().start()
        SdkManager.getInstance().recorder?.audioSessionStorageConfig = null
        SdkManager.getInstance().recorder?.startRecording(object : IBaseAudioRecorder.RecorderStateListener {
            // One instance per start, so onStopped and onError can remove exactly the listener
            // that was added.
            val audioListener = object :
                BaseAudioRecorder.AudioDataFiredListener {
                override fun onAudioDataFired(
                    data: ByteArray
                ) {
                    VoiceCloneWs.getInstance().data(data)
                }
            }

            override fun onFileSaved(path: String) {
            }

            override fun onStarted() {
                super.onStarted()
            }

            // The forwarder is attached only here, after the format is known.
            override fun onStarted(format: String, codec: String, sampleRate: Int, channels: Int) {
                // 开启监听
                SdkManager.getInstance().recorder?.addOnAudioDataFiredListener(audioListener)
            }

            override fun onStopped() {
                SdkManager.getInstance().recorder?.removeOnAudioDataFiredListener(audioListener)
                // 关闭监听
            }

            // Reports the recorder message as code 1000, then runs the normal stop path.
            override fun onError(message: String) {
                SdkManager.getInstance().recorder?.removeOnAudioDataFiredListener(audioListener)
                mVoiceCloneCallback?.onError(1000, message)
                stopVoiceClone()
            }
        }, "conversation")
    }

    /**
     * finishSend runs before the recorder is stopped and its listeners cleared.
     */
    override fun stopVoiceClone() {
        VoiceCloneWs.getInstance().finishSend()
        SdkManager.getInstance().recorder?.stopRecording()
        SdkManager.getInstance().recorder?.clearListeners()
    }

}
