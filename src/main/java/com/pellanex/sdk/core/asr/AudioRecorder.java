/*
 * Streams microphone audio from the shared recorder held by SdkManager to an IVoiceRecordCallback,
 * re-chunked into upload packets. startRecording stores the callback and scene, sets the
 * packetizer's packet size, and can open a timestamped debug file. It then starts the recorder
 * with a listener that attaches the audio tap only after the recorder reports it has started. Each
 * chunk from the tap is written to the debug file if one is open, then passed to the packetizer,
 * and every full packet goes to the callback. stopRecording sends the packetizer's leftover bytes,
 * stops the recorder, clears its listeners and closes the debug file; configureUpload must run
 * before startRecording because the sizes are applied only there.
 */
package com.pellanex.sdk.core.asr;

import app.link.SdkManager;

import android.content.Context;

import com.pellanex.sdk.api.AudioScene;
import com.pellanex.sdk.core.asr.callback.IVoiceRecordCallback;
import com.pellanex.sdk.core.audio.AudioUploadPacketizer;
import com.pellanex.sdk.core.recorder.AudioStoragePathResolver;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioRecorder {


    /**
     * Replaced on every startRecording and null-checked at each use, so audio that arrives with no
     * callback set is dropped.
     */
    private IVoiceRecordCallback iVoiceRecordCallback;


    public static final int SAMPLE_RATE_IN_HZ = 16000;

    private static final String TAG = "SpeechProcessAudioRecoder";

    /**
     * Default packet size; 7680 equals 16000 × 240 / 1000 × 2, which ties it to SAMPLE_RATE_IN_HZ
     * and audioSendIntervalMs.
     */
    public int sendSize = 7680;
    /**
     * Stays 1 until configureUpload runs, and is handed to the packetizer together with sendSize
     * at each start.
     */
    private int sendFrameAlignmentBytes = 1;
    public static final int audioSendIntervalMs = 240;
    private final AudioUploadPacketizer audioUploadPacketizer = new AudioUploadPacketizer();

    // -------------------- Internal debug file logger --------------------
    public static boolean enableDebugSaveToFile = false;

    /**
     * Kept so stopRecording can log the saved debug file under the same scene that created it.
     */
    private AudioScene currentAudioScene = AudioScene.ASR;

    public void configureUpload(String codecName, int channelCount, int sampleRate) {
        sendSize = AudioUploadPacketizer.calculatePacketSizeBytes(codecName, channelCount, sampleRate);
        // For "opus" (any case) with a positive channel count the alignment is the channel count,
        // e.g. 2 channels gives 2; every other case, including a pcm codec, uses 2.
        sendFrameAlignmentBytes = "opus".equalsIgnoreCase(codecName) && channelCount > 0 ? channelCount : 2;
    }


    /**
     * 开始录音
     */
    public void startRecording(Context context, AudioScene scene, IVoiceRecordCallback vioceListener) {
        iVoiceRecordCallback = vioceListener;
        currentAudioScene = scene;
        // Applies the current sendSize and alignment, so a later configureUpload has no effect
        // until the next start.
        audioUploadPacketizer.configurePacketSize(sendSize, sendFrameAlignmentBytes);

        if (enableDebugSaveToFile) {
            // The directory is created if it is missing, and the file name has second resolution,
            // so two starts within one second get the same name.
            File file = AudioStoragePathResolver.getAudioDirectory(scene, null);
            if (!file.exists()) file.mkdirs();
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String name = "record_" + time + ".data";
            currentRecordFile = new File(file, name);
            try {
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(currentRecordFile));
                AudioStoragePathResolver.logWritingPath(scene, "debug", currentRecordFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the stream is left null, so the tap skips file writes and recording
                // continues.
                fileOutputStream = null;
            }
        }

        // Exceptions here are printed and swallowed, so one bad chunk does not stop later chunks
        // from being handled.
        final BaseAudioRecorder.AudioDataFiredListener audioDataFiredListener = (sampleData) -> {
            try {
                if (enableDebugSaveToFile && fileOutputStream != null) {
                    fileOutputStream.write(sampleData);
                }
                // The packetizer may return zero, one or several packets for a chunk, depending on
                // how many bytes it has buffered.
                for (byte[] packet : audioUploadPacketizer.offer(sampleData)) {
                    if (iVoiceRecordCallback != null) {
                        iVoiceRecordCallback.onVoiceRecord(packet);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        };
        // Every scene other than ASR gets the "translate" prefix.
        String saveFilePrefix = scene==AudioScene.ASR ? "asr" : "translate";
        SdkManager.getInstance().getRecorder().setAudioSessionStorageConfig(null);
        SdkManager.getInstance().getRecorder().startRecording(new IBaseAudioRecorder.RecorderStateListener() {
            @Override
            public void onStarted() {
                // Delegates to the four-argument overload; the placeholder values are ignored
                // there, which only attaches the tap.
                onStarted("raw", "raw", 0, 0);
            }

            @Override
            public void onStarted(String encoding, String format, int sampleRate, int channels) {
                SdkManager.getInstance().getRecorder().addOnAudioDataFiredListener(audioDataFiredListener);
            }

            @Override
            public void onStopped() {
                SdkManager.getInstance().getRecorder().removeOnAudioDataFiredListener(audioDataFiredListener);
                if (iVoiceRecordCallback != null) iVoiceRecordCallback.onStop();
            }

            @Override
            public void onFileSaved(String filePath) {
                if (iVoiceRecordCallback != null) iVoiceRecordCallback.onFileSaved(filePath);
            }

            @Override
            public void onError(String message) {
                // Detaches the tap, as onStopped does, so no further chunks reach the callback
                // after an error.
                SdkManager.getInstance().getRecorder().removeOnAudioDataFiredListener(audioDataFiredListener);
                if (iVoiceRecordCallback != null) iVoiceRecordCallback.onRecordError(1000,"audioRecoder error： " + message);
            }
        },saveFilePrefix);

    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        // Sends the tail that never filled a packet before the recorder is stopped; an empty
        // residual produces no callback.
        byte[] residual = audioUploadPacketizer.drain();
        if (iVoiceRecordCallback != null && residual.length > 0) {
            iVoiceRecordCallback.onVoiceRecord(residual);
        }
        SdkManager.getInstance().getRecorder().stopRecording();
        // 清除录音器上的全部监听器
        SdkManager.getInstance().getRecorder().clearListeners();
        try {
            if (enableDebugSaveToFile && fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
                fileOutputStream = null;
                // The saved path is logged only when the file exists and holds at least one byte.
                if (currentRecordFile != null && currentRecordFile.isFile() && currentRecordFile.length() > 0) {
                    AudioStoragePathResolver.logSavedPath(currentAudioScene, "debug", currentRecordFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------- Internal debug file logger -------------------------
    private BufferedOutputStream fileOutputStream;
    /**
     * Kept after the stream closes so its size can be checked before the saved path is logged.
     */
    private File currentRecordFile;


}
