/*
 * Runs one realtime voice-and-video conversation at a time over a WebSocket. The singleton manager
 * swaps in a new Session on start, stops any previous one, and forwards stop, status and image
 * calls to whichever session is current. A Session opens the socket and sends a session.create
 * payload once it opens. When the server answers session.created, it starts microphone capture on
 * its own thread, streaming 640-byte PCM chunks as base64 JSON events. Server events become state,
 * transcript and assistant-text callbacks, and audio deltas are queued to a PcmPlayer. Callbacks
 * go through the manager, which posts them to the main thread and drops them once their session is
 * no longer current. AudioRouteController saves the audio mode and route before forcing speaker
 * output, and restores them in a cleanup that runs at most once per session.
 */
package com.pellanex.sdk.business;

import compat.AudioDeviceCompat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.pellanex.sdk.api.IRealtimeVideoCallCallback;
import com.pellanex.sdk.api.IRealtimeVideoCallManager;
import com.pellanex.sdk.api.RealtimeVideoCallState;
import com.pellanex.sdk.req.RealtimeVideoCallConfig;
import com.pellanex.sdk.utils.LogUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds at most one active Session. activeSession is swapped under sessionLock but read without
 * it; because the field is volatile, status and send calls from any thread see the latest session.
 */
public final class RealtimeVideoCallManager implements IRealtimeVideoCallManager {

    private static final String TAG = "RealtimeVideoCall";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile RealtimeVideoCallManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards only the swap of activeSession. Old sessions are stopped after the lock is released,
     * because stop does socket and audio work.
     */
    private final Object sessionLock = new Object();
    private volatile Session activeSession;

    private RealtimeVideoCallManager(Context context) {
        // Keeps only the application context, which lives as long as the process, so the singleton
        // does not hold on to the caller's context.
        appContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking: the first call creates the instance, and the context passed on any
     * later call is ignored.
     */
    public static RealtimeVideoCallManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RealtimeVideoCallManager.class) {
                if (instance == null) {
                    instance = new RealtimeVideoCallManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void start(RealtimeVideoCallConfig config, IRealtimeVideoCallCallback callback) {
        // A blank key counts as empty because isEmpty trims it, so a key of only spaces is
        // rejected too. No session exists yet, so the error is posted without the isCurrent check.
        if (config == null || isEmpty(config.getAppKey()) || isEmpty(config.getAccessKey())) {
            postError(callback, "App Key 和 Access Key 不能为空");
            return;
        }
        // The session is given the result of config.copy(), not the caller's object.
        Session newSession = new Session(appContext, config.copy(), callback, this);
        final Session oldSession;
        // The new session becomes current before the old one is stopped. Any callback the old
        // session posts from then on fails isCurrent and is dropped instead of reaching the
        // caller.
        synchronized (sessionLock) {
            oldSession = activeSession;
            activeSession = newSession;
        }
        if (oldSession != null) {
            // Stopped outside the lock because stop sends events, closes the socket and releases
            // audio resources.
            oldSession.stop();
        }
        // Started only after the old session's stop has returned, so the old session has already
        // stopped its recording and cleaned up its audio route by then.
        newSession.start();
    }

    @Override
    public void stop() {
        final Session session;
        // Clears activeSession before stopping, so every callback this session posts afterwards is
        // dropped on the main thread, including the ENDED state from onClosed.
        synchronized (sessionLock) {
            session = activeSession;
            activeSession = null;
        }
        if (session != null) {
            session.stop();
        }
    }

    @Override
    public boolean isRunning() {
        // The volatile field is read once into a local, so the null check and the call use the
        // same session even if start or stop swaps it meanwhile.
        Session session = activeSession;
        return session != null && session.isRunning();
    }

    @Override
    public boolean isSessionReady() {
        Session session = activeSession;
        return session != null && session.isSessionReady();
    }

    @Override
    public boolean sendImage(byte[] imageBytes) {
        Session session = activeSession;
        // Returns false when no call is active, or when the session refuses the frame.
        return session != null && session.sendImage(imageBytes);
    }

    /**
     * The isCurrent check runs when the posted task executes on the main looper, not when it is
     * posted. A state queued just before a start or stop swap is therefore dropped.
     */
    private void postState(Session session, IRealtimeVideoCallCallback callback, RealtimeVideoCallState state) {
        mainHandler.post(() -> {
            if (!isCurrent(session)) {
                return;
            }
            if (callback != null) {
                callback.onStateChanged(state);
            }
        });
    }

    private void postUserText(Session session, IRealtimeVideoCallCallback callback, String text, boolean isFinal) {
        mainHandler.post(() -> {
            if (!isCurrent(session)) {
                return;
            }
            if (callback != null) {
                callback.onUserText(text, isFinal);
            }
        });
    }

    private void postAssistantText(Session session, IRealtimeVideoCallCallback callback, String text, boolean isFinal) {
        mainHandler.post(() -> {
            if (!isCurrent(session)) {
                return;
            }
            if (callback != null) {
                callback.onAssistantText(text, isFinal);
            }
        });
    }

    /**
     * Used only for start's validation failure, when no session exists to compare against, so this
     * version has no isCurrent check.
     */
    private void postError(IRealtimeVideoCallCallback callback, String message) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onError(message);
            }
        });
    }

    /** The error of a call with no session yet, as postError delivers it on the main thread. */
    public static void deliverErrorWithoutSession(IRealtimeVideoCallCallback callback, String message) {
        // Unlike postError, invokes the callback synchronously on whatever thread calls this
        // method; a null callback makes it a no-op.
        if (callback != null) {
            callback.onError(message);
        }
    }

    /**
     * Session-bound error delivery. Session.notifyError calls this and then stops the session;
     * stop does not clear activeSession, so the error still passes isCurrent.
     */
    private void postError(Session session, IRealtimeVideoCallCallback callback, String message) {
        mainHandler.post(() -> {
            if (!isCurrent(session)) {
                return;
            }
            if (callback != null) {
                callback.onError(message);
            }
        });
    }

    /**
     * Reference comparison, so only the exact Session instance now installed matches.
     */
    private boolean isCurrent(Session session) {
        return activeSession == session;
    }

    private static boolean isEmpty(String value) {
        // Null, "" and whitespace-only strings all count as empty.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Saves the device's audio mode and routing, forces speaker output for the call, and puts the
     * saved values back on restore. Calls must come in apply-then-restore pairs; a repeated apply
     * or a restore without an apply does nothing.
     */
    public static final class AudioRouteController {
        private final AudioManager audioManager;
        /**
         * MODE_INVALID marks "no mode saved"; restore then leaves the mode alone.
         */
        private int savedMode = AudioManager.MODE_INVALID;
        private boolean savedSpeakerphoneOn;
        private AudioDeviceInfo savedCommunicationDevice;
        /**
         * Without this flag, a second apply would overwrite the saved values with the ones this
         * class forced, and restore could not undo the call's changes.
         */
        private boolean applied;

        public AudioRouteController(Context context) {
            // audioManager may be null if the service is unavailable; both public methods then
            // return immediately.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        public void applySpeakerRoute() {
            if (audioManager == null || applied) {
                return;
            }
            try {
                // The saved values are read before anything is changed, so restore can return the
                // device to the state it had before the call.
                savedMode = audioManager.getMode();
                savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
                // getCommunicationDevice and setCommunicationDevice exist only from API 31 (S), so
                // older devices save and restore just the mode and speakerphone flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    savedCommunicationDevice = audioManager.getCommunicationDevice();
                }
                // Set before the changes below. If one of them throws, restore still runs and puts
                // back what was already saved.
                applied = true;
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Ends any Bluetooth SCO link, so voice output is not held on a headset while the
                // speaker is forced.
                audioManager.stopBluetoothSco();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AudioDeviceInfo speaker = findBuiltInSpeaker();
                    // setCommunicationDevice returns false when the system rejects the device. In
                    // that case, or when no built-in speaker is listed, the older speakerphone
                    // switch is used instead.
                    boolean speakerRouted = speaker != null && audioManager.setCommunicationDevice(speaker);
                    if (!speakerRouted) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                    LogUtils.info(TAG, "speaker communication device routed=" + speakerRouted);
                } else {
                    audioManager.setSpeakerphoneOn(true);
                }
            } catch (Throwable e) {
                LogUtils.warn(TAG, "prepare realtime audio route failed: " + e.getMessage());
            }
        }

        public void restore() {
            if (audioManager == null || !applied) {
                return;
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The forced device is cleared first, then the saved one is re-applied if one
                    // was recorded.
                    audioManager.clearCommunicationDevice();
                    if (savedCommunicationDevice != null) {
                        AudioDeviceCompat.setCommunicationDevice(audioManager, savedCommunicationDevice);
                    }
                }
                // The speakerphone flag is restored before the mode, which is reset last and only
                // if a mode was saved.
                audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
                if (savedMode != AudioManager.MODE_INVALID) {
                    audioManager.setMode(savedMode);
                }
            } catch (Throwable e) {
                LogUtils.warn(TAG, "restore realtime audio route failed: " + e.getMessage());
            } finally {
                // Runs even if restoring throws, so a later applySpeakerRoute saves fresh values
                // instead of returning early.
                applied = false;
                savedCommunicationDevice = null;
            }
        }

        private AudioDeviceInfo findBuiltInSpeaker() {
            // Returns the first output device of type TYPE_BUILTIN_SPEAKER, or null when the list
            // has none.
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return device;
                }
            }
            return null;
        }
    }

    /**
     * Plays 16-bit mono PCM through one streaming AudioTrack. feed only queues work and returns at
     * once; a single worker thread writes the chunks in arrival order, and a generation counter
     * lets stop cancel everything already queued.
     */
    public static final class PcmPlayer {
        private final Object lock = new Object();
        private AudioTrack audioTrack;
        private int sampleRate;
        /**
         * A single thread keeps the chunks in order and makes AudioTrack writes never overlap.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bumped on stop so that writes queued for an older stream are dropped.
        private volatile int generation;

        private PcmPlayer() {
        }

        public void feed(byte[] pcmBytes, int inputSampleRate) {
            if (pcmBytes == null || pcmBytes.length == 0) {
                return;
            }
            // Copied so the caller may reuse or change its array once feed returns.
            byte[] copy = pcmBytes.clone();
            // Captures the generation at enqueue time. For example, a chunk queued at generation 3
            // is skipped once stop has raised the counter to 4.
            int playGeneration = generation;
            executor.execute(() -> {
                if (playGeneration != generation) {
                    return;
                }
                AudioTrack track = ensureTrack(inputSampleRate);
                // Checked again because ensureTrack may have waited on the lock while stop ran and
                // released the track.
                if (track == null || playGeneration != generation) {
                    return;
                }
                int offset = 0;
                try {
                    // A streaming write can take fewer bytes than offered, so the loop advances
                    // offset until the whole chunk is written or a stop changes the generation.
                    while (offset < copy.length && playGeneration == generation) {
                        int written = track.write(copy, offset, copy.length - offset);
                        // Negative values are AudioTrack error codes. Zero also ends the loop,
                        // which otherwise could spin without progress.
                        if (written <= 0) {
                            LogUtils.warn(TAG, "AudioTrack write failed: " + written);
                            return;
                        }
                        offset += written;
                    }
                } catch (Throwable e) {
                    // Writes that fail after a stop come from the released track and are not
                    // logged.
                    if (playGeneration == generation) {
                        LogUtils.warn(TAG, "AudioTrack write failed: " + e.getMessage());
                    }
                }
            });
        }

        public void stop() {
            // Incremented before the track is released, so the worker's loop condition fails at
            // its next check.
            generation++;
            synchronized (lock) {
                releaseTrackLocked();
            }
        }

        public void release() {
            stop();
            // shutdownNow interrupts the worker and discards queued chunks. feed must not be
            // called afterwards: the shut-down executor rejects new tasks with
            // RejectedExecutionException.
            executor.shutdownNow();
        }

        private AudioTrack ensureTrack(int inputSampleRate) {
            synchronized (lock) {
                // The current track is reused while the rate matches. A different rate releases it
                // and builds a new one.
                if (audioTrack != null && sampleRate == inputSampleRate) {
                    return audioTrack;
                }
                releaseTrackLocked();
                int bufferSize = AudioTrack.getMinBufferSize(
                        inputSampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                );
                if (bufferSize <= 0) {
                    // Fallback when getMinBufferSize reports an error: rate * 2 bytes per second
                    // for 16-bit mono, divided by 5, is 200 ms of audio. For example, 24000 Hz
                    // gives 9600 bytes.
                    bufferSize = inputSampleRate * 2 / 5;
                }
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                AudioFormat format = new AudioFormat.Builder()
                        .setSampleRate(inputSampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build();
                AudioTrack track = new AudioTrack(
                        attributes,
                        format,
                        bufferSize,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE
                );
                // An uninitialised track is released and null returned. audioTrack stays null, so
                // the next feed tries to build a track again.
                if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                    track.release();
                    LogUtils.warn(TAG, "AudioTrack initialization failed");
                    return null;
                }
                // In streaming mode, playback begins once written data arrives, so play is called
                // before the first write.
                track.play();
                audioTrack = track;
                sampleRate = inputSampleRate;
                return audioTrack;
            }
        }

        /**
         * Must be called while holding lock. stop and release sit in separate try blocks, so a
         * failing stop does not skip release.
         */
        private void releaseTrackLocked() {
            AudioTrack track = audioTrack;
            audioTrack = null;
            sampleRate = 0;
            if (track != null) {
                try {
                    track.stop();
                } catch (Throwable ignored) {
                }
                try {
                    track.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * One call: WebSocket, microphone capture, playback and audio route. Stop and failure paths
     * all funnel into cleanupLocalResources, which runs at most once.
     */
    public static final class Session {
        private static final String ENDPOINT = "wss://speech.byted.org/api/v5/dialog/v1/duplex_vs2t";
        private static final String RESOURCE_ID = "dialog.realtime.duplex_vs2t";
        private static final int INPUT_SAMPLE_RATE = 16000;
        private static final int OUTPUT_SAMPLE_RATE = 24000;
        /**
         * 640 bytes is 320 samples of 16-bit mono, which is 20 ms at 16 kHz.
         */
        private static final int AUDIO_CHUNK_BYTES = 640;
        /**
         * Frames larger than this many raw bytes are refused before base64 encoding.
         */
        private static final int MAX_IMAGE_BYTES = 16 * 1024 * 1024;
        private static final long MAX_WEBSOCKET_QUEUE_BYTES = 16 * 1024 * 1024;
        /**
         * Audio send and receive statistics are logged at most once per this many milliseconds.
         */
        private static final long MEDIA_LOG_INTERVAL_MS = 1000;

        private final RealtimeVideoCallConfig config;
        private final IRealtimeVideoCallCallback callback;
        private final RealtimeVideoCallManager owner;
        private final OkHttpClient client;
        private final PcmPlayer pcmPlayer = new PcmPlayer();
        private final AudioRouteController audioRouteController;
        /**
         * running is set by start; closed is set once by stop and makes later stop calls no-ops;
         * cleaned makes cleanupLocalResources run once.
         */
        private final AtomicBoolean running = new AtomicBoolean();
        private final AtomicBoolean closed = new AtomicBoolean();
        private final AtomicBoolean cleaned = new AtomicBoolean();
        /**
         * Ids are "event_1", "event_2" and so on, counting from 1 per session.
         */
        private final AtomicLong eventId = new AtomicLong();
        private final AtomicLong frameId = new AtomicLong();
        /**
         * These counters add up between aggregated log lines and are reset to zero each time one
         * is written.
         */
        private final AtomicLong sentAudioPackets = new AtomicLong();
        private final AtomicLong sentAudioBytes = new AtomicLong();
        private final AtomicLong sentAudioPeak = new AtomicLong();
        private final AtomicLong receivedAudioPackets = new AtomicLong();
        private final AtomicLong receivedAudioBytes = new AtomicLong();
        private final AtomicLong receivedAudioPeak = new AtomicLong();
        private final AtomicLong lastSentAudioLogTime = new AtomicLong();
        private final AtomicLong lastReceivedAudioLogTime = new AtomicLong();
        /**
         * Runs the blocking capture loop started on session.created.
         */
        private final ExecutorService audioExecutor = Executors.newSingleThreadExecutor();
        private volatile WebSocket webSocket;
        private volatile AudioRecord audioRecord;
        /**
         * Set on the capture thread in enableAudioEffects, and released either by that thread's
         * finally or by cleanupLocalResources.
         */
        private AcousticEchoCanceler echoCanceler;
        private NoiseSuppressor noiseSuppressor;
        /**
         * Set on session.created and cleared by stop and cleanup. It gates image sending and keeps
         * the capture loop running.
         */
        private volatile boolean sessionReady;

        public Session(Context context, RealtimeVideoCallConfig config, IRealtimeVideoCallCallback callback, RealtimeVideoCallManager owner) {
            this.config = config;
            this.callback = callback;
            this.owner = owner;
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .pingInterval(20, TimeUnit.SECONDS)
                    .build();
            audioRouteController = new AudioRouteController(context);
        }

        public void start() {
            // Only the first call proceeds; a repeated start on a running session does nothing.
            if (!running.compareAndSet(false, true)) {
                return;
            }
            // The speaker route is set before connecting and is restored by cleanupLocalResources.
            audioRouteController.applySpeakerRoute();
            notifyState(RealtimeVideoCallState.CONNECTING);

            Request.Builder builder = new Request.Builder()
                    .url(ENDPOINT)
                    .header("X-Api-App-Key", config.getAppKey())
                    .header("X-Api-Access-Key", config.getAccessKey())
                    .header("X-Api-Resource-Id", RESOURCE_ID);
            // The two PPE headers are sent only when getPpeEnv is non-blank.
            if (!isEmpty(config.getPpeEnv())) {
                builder.header("X-Use-Ppe", "1");
                builder.header("X-Tt-Env", config.getPpeEnv());
            }
            LogUtils.info(TAG, "websocket connecting, url=" + ENDPOINT + ", resourceId=" + RESOURCE_ID + ", ppeEnv=" + config.getPpeEnv());
            // Listener methods run on OkHttp's threads, not the main thread. Anything meant for
            // the caller goes through the notify methods, which post to the main looper.
            webSocket = client.newWebSocket(builder.build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    // stop may have run while the connection was opening. The socket is then
                    // closed at once and no session.create is sent.
                    if (closed.get()) {
                        webSocket.close(1000, "call already stopped");
                        return;
                    }
                    LogUtils.info(TAG, "video call websocket opened, logId=" + (response != null ? response.header("X-Tt-Logid") : null));
                    sendSessionCreate();
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    handleServerEvent(text);
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    // Binary frames are decoded as UTF-8 and handled as the same JSON events as
                    // text frames.
                    handleServerEvent(bytes != null ? bytes.utf8() : "");
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    LogUtils.info(TAG, "websocket closing, code=" + code + ", reason=" + reason);
                    // Replies to the server's close handshake with the same code, so that onClosed
                    // fires and cleanup runs. A close without a status (1005) is answered with 1000.
                    webSocket.close(code == 1005 ? 1000 : code, reason);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    LogUtils.info(TAG, "websocket closed, code=" + code + ", reason=" + reason);
                    // Cleanup runs before ENDED is posted. If the manager has already dropped this
                    // session, ENDED is not delivered.
                    cleanupLocalResources();
                    notifyState(RealtimeVideoCallState.ENDED);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    // The message gathers the base text, the exception message, the HTTP status
                    // and, when present, the response body; a body that cannot be read is skipped.
                    StringBuilder message = new StringBuilder("视频通话连接失败");
                    if (t != null && t.getMessage() != null) {
                        message.append(": ").append(t.getMessage());
                    }
                    if (response != null) {
                        message.append(", HTTP ").append(response.code());
                        try {
                            if (response.body() != null) {
                                String body = response.body().string();
                                if (!body.isEmpty()) {
                                    message.append(", body=").append(body);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    LogUtils.warn(TAG, message.toString());
                    // notifyError also calls stop, which runs cleanup; the cleanup call on the
                    // next line then returns early on the cleaned flag.
                    notifyError(message.toString());
                    cleanupLocalResources();
                }
            });
        }

        public void stop() {
            // Only the first call proceeds, so a stop triggered by an error during another stop
            // does nothing.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            running.set(false);
            sessionReady = false;
            // Only stops the recorder, which ends its blocking read; the capture thread releases
            // the recorder in its own finally.
            stopAudioCapture();
            pcmPlayer.stop();
            WebSocket socket = webSocket;
            if (socket != null) {
                // Commit and session.close are queued before the close frame. OkHttp sends queued
                // messages ahead of the close, so the server receives them first.
                sendSimpleEvent("input_audio_buffer.commit");
                sendSimpleEvent("session.close");
                socket.close(1000, "user stopped");
            }
            // Cleanup clears webSocket, so later send calls return false.
            cleanupLocalResources();
        }

        public boolean isRunning() {
            return running.get() && !closed.get();
        }

        public boolean isSessionReady() {
            return running.get() && sessionReady && !closed.get();
        }

        public boolean sendImage(byte[] imageBytes) {
            // Returns false before session.created, after stop, and for null or empty input.
            if (!isSessionReady() || imageBytes == null || imageBytes.length == 0) {
                return false;
            }
            WebSocket socket = webSocket;
            // A frame is refused when it would take the socket's queue past 16 MiB. This stops
            // frames from piling up in memory on a slow link instead of blocking the caller.
            if (socket == null || imageBytes.length > MAX_IMAGE_BYTES) {
                return false;
            }
            try {
                // frame_id counts from "frame_1". The base64 image is about 4/3 the raw size, so a
                // 3 MB frame becomes about 4 MB of text.
                JSONObject message = new JSONObject()
                        .put("type", "input_image_buffer.append")
                        .put("event_id", nextEventId())
                        .put("frame_id", "frame_" + frameId.incrementAndGet())
                        .put("image", Base64.encodeToString(imageBytes, Base64.NO_WRAP));
                // The serialized message is ASCII, so its length equals its size in bytes.
                if (socket.queueSize() + message.toString().length() > MAX_WEBSOCKET_QUEUE_BYTES) {
                    return false;
                }
                boolean sent = send(message);
                if (sent) {
                    LogUtils.debug(TAG, "ws send type=input_image_buffer.append, eventId=" + message.optString("event_id")
                            + ", frameId=" + message.optString("frame_id")
                            + ", imageBytes=" + imageBytes.length
                            + ", queueBytes=" + socket.queueSize());
                }
                return sent;
            } catch (Throwable t) {
                // Any failure while building or sending a frame ends the whole session, because
                // notifyError calls stop.
                notifyError("视频帧发送失败: " + t.getMessage());
                return false;
            }
        }

        private void handleServerEvent(String text) {
            // Events that arrive after stop are ignored.
            if (text == null || text.isEmpty() || closed.get()) {
                return;
            }
            try {
                JSONObject event = new JSONObject(text);
                String type = event.optString("type");
                // Logged before dispatch, so unknown types, which fall to the default branch, are
                // still recorded.
                logReceivedEvent(event, text.length());
                switch (type) {
                    case "session.created":
                        // Set before capture starts, because the capture loop exits at once while
                        // sessionReady is false.
                        sessionReady = true;
                        notifyState(RealtimeVideoCallState.ACTIVE);
                        startAudioCapture();
                        sendGreeting();
                        break;
                    case "session.closed":
                        // The server ended the session, so the client closes the socket. The
                        // resulting onClosed callback does the cleanup and posts ENDED.
                        WebSocket socket = webSocket;
                        if (socket != null) {
                            socket.close(1000, "session closed");
                        }
                        break;
                    case "conversation.item.input_audio_transcription.started":
                        // The user has started speaking, so playback stops and queued assistant
                        // audio is dropped. An empty non-final user text is also posted to signal
                        // a new utterance.
                        pcmPlayer.stop();
                        notifyState(RealtimeVideoCallState.LISTENING);
                        notifyUserText("", false);
                        break;
                    case "conversation.item.input_audio_transcription.delta":
                        notifyUserText(event.optString("delta"), false);
                        break;
                    case "conversation.item.input_audio_transcription.completed":
                        notifyUserText(event.optString("transcript"), true);
                        notifyState(RealtimeVideoCallState.THINKING);
                        break;
                    case "conversation.item.input_audio_transcription.failed":
                        JSONObject errorObject = event.optJSONObject("error");
                        String errorMessage = errorObject != null ? errorObject.optString("message") : "";
                        LogUtils.warn(TAG, "input audio transcription failed" + (errorMessage.isEmpty() ? "" : ": " + errorMessage));
                        notifyState(RealtimeVideoCallState.TRANSCRIPTION_FAILED);
                        break;
                    case "response.output_text.delta":
                        notifyAssistantText(event.optString("delta"), false);
                        break;
                    case "response.output_text.done":
                        notifyAssistantText(event.optString("text"), true);
                        break;
                    case "response.output_audio.started":
                        notifyState(RealtimeVideoCallState.RESPONDING);
                        break;
                    case "response.output_audio.delta":
                        // Invalid base64 throws IllegalArgumentException, which the catch below
                        // logs; the session continues.
                        byte[] pcmBytes = Base64.decode(event.optString("delta"), Base64.DEFAULT);
                        logReceivedAudio(pcmBytes);
                        pcmPlayer.feed(pcmBytes, OUTPUT_SAMPLE_RATE);
                        break;
                    case "response.output_audio.done":
                        notifyState(RealtimeVideoCallState.ACTIVE);
                        break;
                    case "error":
                        JSONObject error = event.optJSONObject("error");
                        String code = error != null ? error.optString("code") : "";
                        // When the error object is missing, or has no message, the raw event text
                        // is used instead.
                        String message = error != null ? error.optString("message", text) : text;
                        LogUtils.warn(TAG, "realtime server error, code=" + code + ", message=" + message);
                        // A server error ends the session: notifyError posts it and then calls
                        // stop.
                        notifyError(joinNonEmpty(code, message));
                        break;
                    default:
                        break;
                }
            } catch (Throwable t) {
                LogUtils.warn(TAG, "parse realtime event failed: " + t.getMessage());
            }
        }

        /**
         * Describes the call to the server: 16 kHz PCM in, 24 kHz pcm_s16le out in the configured
         * voice, and PNG video frames at 2 fps. A send that fails ends the session through
         * notifyError.
         */
        private void sendSessionCreate() {
            try {
                JSONObject inputFormat = new JSONObject()
                        .put("type", "pcm")
                        .put("rate", INPUT_SAMPLE_RATE);
                JSONObject outputFormat = new JSONObject()
                        .put("type", "pcm_s16le")
                        .put("rate", OUTPUT_SAMPLE_RATE);
                JSONObject audio = new JSONObject()
                        .put("input", new JSONObject().put("format", inputFormat))
                        .put("output", new JSONObject()
                                .put("format", outputFormat)
                                .put("voice", config.getSpeaker()));
                JSONObject session = new JSONObject()
                        .put("type", "realtime")
                        .put("id", UUID.randomUUID().toString())
                        .put("model", config.getModel())
                        .put("instructions", config.getInstructions())
                        .put("audio", audio)
                        .put("tools", new JSONArray());
                JSONObject extension = new JSONObject()
                        .put("asr", new JSONObject())
                        .put("tts", new JSONObject())
                        .put("dialog", new JSONObject()
                                .put("extra", new JSONObject()
                                        .put("audit_response", "抱歉，这个问题我无法回答，你可以换个其他话题。")
                                        .put("enable_loudness_norm", true)
                                        .put("enable_music", false)))
                        .put("video", new JSONObject()
                                .put("frame_format", "PNG")
                                .put("frame_rate", 2));
                JSONObject payload = new JSONObject()
                        .put("type", "session.create")
                        .put("event_id", nextEventId())
                        .put("session", session)
                        .put("extension", extension);
                LogUtils.info(TAG, "create session, model=" + config.getModel()
                        + ", inputRate=" + INPUT_SAMPLE_RATE
                        + ", outputRate=" + OUTPUT_SAMPLE_RATE
                        + ", speaker=" + config.getSpeaker()
                        + ", videoFormat=PNG, videoFps=2");
                if (!send(payload)) {
                    notifyError("创建视频通话会话失败");
                }
            } catch (Throwable t) {
                notifyError("创建视频通话会话失败: " + t.getMessage());
            }
        }

        private void sendGreeting() {
            // Both events share one speech id, so the appended text and the committed text form
            // one utterance.
            String speechId = UUID.randomUUID().toString();
            sendSpeechEvent("speech_text_buffer.append", speechId, "你好，");
            sendSpeechEvent("speech_text_buffer.commit", speechId, "我是星芒AI，很高兴为你服务。");
        }

        private void startAudioCapture() {
            audioExecutor.execute(() -> {
                AudioRecord record = null;
                try {
                    int minBufferSize = AudioRecord.getMinBufferSize(
                            INPUT_SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                    );
                    // The recorder buffer holds at least four chunks: 4 * 640 = 2560 bytes, or 80
                    // ms at 16 kHz.
                    int bufferSize = Math.max(minBufferSize, AUDIO_CHUNK_BYTES * 4);
                    record = new AudioRecord(
                            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            INPUT_SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize
                    );
                    // Failing to initialise leads to the generic catch, which reports the error if
                    // the session is still running.
                    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                        throw new IllegalStateException("AudioRecord 初始化失败");
                    }
                    // Published through the volatile field so stopAudioCapture on another thread
                    // can stop this recorder.
                    audioRecord = record;
                    // Echo cancelling and noise suppression are attached to the recorder's audio
                    // session before recording starts.
                    enableAudioEffects(record.getAudioSessionId());
                    record.startRecording();
                    byte[] buffer = new byte[AUDIO_CHUNK_BYTES];
                    // The flags are checked once per 20 ms chunk, so capture ends soon after stop
                    // or cleanup clears them.
                    while (running.get() && sessionReady && !closed.get()) {
                        int read = record.read(buffer, 0, buffer.length);
                        // Checked again after the blocking read, so a chunk read while stop ran is
                        // not sent. A read of 0 just loops again.
                        if (read > 0 && running.get() && sessionReady && !closed.get()) {
                            sendAudio(buffer, read);
                        } else if (read < 0) {
                            throw new IllegalStateException("AudioRecord read error=" + read);
                        }
                    }
                } catch (SecurityException e) {
                    notifyError("没有麦克风权限");
                } catch (Throwable t) {
                    // Failures after stop are not reported; stopping the recorder can make read
                    // fail.
                    if (running.get() && !closed.get()) {
                        notifyError("麦克风启动失败: " + t.getMessage());
                    }
                } finally {
                    if (record != null) {
                        try {
                            record.stop();
                        } catch (Throwable ignored) {
                        }
                        try {
                            record.release();
                        } catch (Throwable ignored) {
                        }
                    }
                    // The field is cleared only while it still points to this recorder.
                    if (audioRecord == record) {
                        audioRecord = null;
                    }
                    releaseAudioEffects();
                }
            });
        }

        private void enableAudioEffects(int audioSessionId) {
            try {
                // Each effect is optional. If it is unavailable or cannot be created, it is
                // skipped without error and capture goes on.
                if (AcousticEchoCanceler.isAvailable()) {
                    echoCanceler = AcousticEchoCanceler.create(audioSessionId);
                    if (echoCanceler != null) {
                        echoCanceler.setEnabled(true);
                    }
                }
            } catch (Throwable ignored) {
            }
            try {
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(audioSessionId);
                    if (noiseSuppressor != null) {
                        noiseSuppressor.setEnabled(true);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        private void stopAudioCapture() {
            AudioRecord record = audioRecord;
            if (record != null) {
                try {
                    record.stop();
                } catch (Throwable ignored) {
                }
            }
        }

        private void releaseAudioEffects() {
            // Can be reached from both the capture thread and cleanup; the null checks and nulling
            // make the second call a no-op.
            if (echoCanceler != null) {
                try {
                    echoCanceler.release();
                } catch (Throwable ignored) {
                }
                echoCanceler = null;
            }
            if (noiseSuppressor != null) {
                try {
                    noiseSuppressor.release();
                } catch (Throwable ignored) {
                }
                noiseSuppressor = null;
            }
        }

        private void sendAudio(byte[] buffer, int length) {
            try {
                // Encodes only the first length bytes of the reused buffer.
                JSONObject payload = new JSONObject()
                        .put("type", "input_audio_buffer.append")
                        .put("event_id", nextEventId())
                        .put("audio", Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP));
                if (!send(payload)) {
                    // A send that fails after stop is not reported; during a live call it ends the
                    // session.
                    if (running.get()) {
                        notifyError("音频发送失败");
                    }
                } else {
                    logSentAudio(buffer, length);
                }
            } catch (Throwable t) {
                notifyError("音频发送失败: " + t.getMessage());
            }
        }

        /**
         * Failures are ignored; this is used only while stopping.
         */
        private void sendSimpleEvent(String type) {
            try {
                JSONObject payload = new JSONObject()
                        .put("type", type)
                        .put("event_id", nextEventId());
                send(payload);
            } catch (Throwable ignored) {
            }
        }

        /**
         * A failure here ends the session through notifyError.
         */
        private void sendSpeechEvent(String type, String speechId, String text) {
            try {
                JSONObject payload = new JSONObject()
                        .put("type", type)
                        .put("event_id", nextEventId())
                        .put("speech_id", speechId)
                        .put("text", text);
                send(payload);
            } catch (Throwable t) {
                notifyError("问候语发送失败: " + t.getMessage());
            }
        }

        private boolean send(JSONObject payload) {
            WebSocket socket = webSocket;
            // Returns false once cleanup has cleared webSocket. OkHttp's send also returns false
            // when the socket is closing or closed.
            if (socket == null || payload == null) {
                return false;
            }
            boolean sent = socket.send(payload.toString());
            String type = payload.optString("type");
            // Audio and image appends are left out of per-message logs; audio is summed by
            // logSentAudio instead.
            boolean verboseMediaLog = "input_audio_buffer.append".equals(type)
                    || "input_image_buffer.append".equals(type);
            if (!verboseMediaLog) {
                LogUtils.debug(TAG, buildEventLog("send", payload, sent ? null : "send=false") + ", payload=" + payload);
            }
            return sent;
        }

        private String nextEventId() {
            return "event_" + eventId.incrementAndGet();
        }

        private void notifyState(RealtimeVideoCallState state) {
            owner.postState(this, callback, state);
        }

        private void notifyUserText(String text, boolean isFinal) {
            owner.postUserText(this, callback, text, isFinal);
        }

        private void notifyAssistantText(String text, boolean isFinal) {
            owner.postAssistantText(this, callback, text, isFinal);
        }

        /**
         * Every error ends the session. The error is posted before stop; stop leaves the manager's
         * activeSession unchanged, so the error still reaches the caller.
         */
        private void notifyError(String message) {
            owner.postError(this, callback, message);
            stop();
        }

        /**
         * Idempotent through cleaned. The order is: stop capture and playback, release effects,
         * restore the audio route, then stop the executors and OkHttp's threads and connections.
         * The dispatcher executor is shut down with shutdown, so tasks already running there can
         * finish.
         */
        private void cleanupLocalResources() {
            if (!cleaned.compareAndSet(false, true)) {
                return;
            }
            running.set(false);
            sessionReady = false;
            stopAudioCapture();
            pcmPlayer.release();
            releaseAudioEffects();
            audioRouteController.restore();
            audioExecutor.shutdownNow();
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
            webSocket = null;
        }

        /**
         * Returns the first value that is not blank, or "" when every value is blank.
         */
        private static String firstNonEmpty(String... values) {
            for (String value : values) {
                if (!isEmpty(value)) {
                    return value;
                }
            }
            return "";
        }

        /**
         * For example, ("", "m") gives "m", ("c", " ") gives "c", and ("c", "m") gives "c: m".
         */
        private static String joinNonEmpty(String first, String second) {
            if (isEmpty(first)) {
                return second;
            }
            if (isEmpty(second)) {
                return first;
            }
            return first + ": " + second;
        }

        /**
         * Adds each delta to the counters and writes at most one summary line per second. The
         * compareAndSet lets only one thread write a line per interval. On the first call last is
         * 0, so a line is written at once with intervalMs 0.
         */
        private void logReceivedAudio(byte[] pcmBytes) {
            receivedAudioPackets.incrementAndGet();
            receivedAudioBytes.addAndGet(pcmBytes.length);
            updateMax(receivedAudioPeak, calculatePcm16Peak(pcmBytes, pcmBytes.length));
            long now = System.currentTimeMillis();
            long last = lastReceivedAudioLogTime.get();
            if (now - last < MEDIA_LOG_INTERVAL_MS || !lastReceivedAudioLogTime.compareAndSet(last, now)) {
                return;
            }
            long packets = receivedAudioPackets.getAndSet(0);
            long bytes = receivedAudioBytes.getAndSet(0);
            long peak = receivedAudioPeak.getAndSet(0);
            LogUtils.debug(TAG, "ws receive type=response.output_audio.delta, packets=" + packets
                    + ", audioBytes=" + bytes
                    + ", pcmPeak=" + peak
                    + ", intervalMs=" + (last == 0 ? 0 : now - last));
        }

        private void logSentAudio(byte[] buffer, int length) {
            sentAudioPackets.incrementAndGet();
            sentAudioBytes.addAndGet(length);
            updateMax(sentAudioPeak, calculatePcm16Peak(buffer, length));
            long now = System.currentTimeMillis();
            long last = lastSentAudioLogTime.get();
            if (now - last < MEDIA_LOG_INTERVAL_MS || !lastSentAudioLogTime.compareAndSet(last, now)) {
                return;
            }
            long packets = sentAudioPackets.getAndSet(0);
            long bytes = sentAudioBytes.getAndSet(0);
            long peak = sentAudioPeak.getAndSet(0);
            LogUtils.debug(TAG, "ws send type=input_audio_buffer.append, packets=" + packets
                    + ", audioBytes=" + bytes
                    + ", pcmPeak=" + peak
                    + ", intervalMs=" + (last == 0 ? 0 : now - last));
        }

        /**
         * Audio deltas are skipped here; logReceivedAudio summarises them instead.
         */
        private void logReceivedEvent(JSONObject event, int payloadSize) {
            String type = event.optString("type");
            if ("response.output_audio.delta".equals(type)) {
                return;
            }
            LogUtils.debug(TAG, buildEventLog("receive", event, "payloadChars=" + payloadSize)
                    + ", payload=" + event);
        }

        private String buildEventLog(String direction, JSONObject event, String extra) {
            StringBuilder builder = new StringBuilder();
            // The type shows as "unknown" when the event has none. Fields that are blank are left
            // out.
            builder.append("ws ").append(direction).append(" type=").append(event.optString("type", "unknown"));
            appendLogField(builder, "eventId", event.optString("event_id"));
            appendLogField(builder, "sessionId", event.optString("session_id"));
            appendLogField(builder, "questionId", event.optString("question_id"));
            appendLogField(builder, "responseId", event.optString("response_id"));
            appendLogField(builder, "speechId", event.optString("speech_id"));
            String text = firstNonEmpty(
                    event.optString("text"),
                    event.optString("transcript"),
                    event.optString("delta")
            );
            appendLogField(builder, "text", text);
            if (!isEmpty(extra)) {
                builder.append(", ").append(extra);
            }
            return builder.toString();
        }

        private static void appendLogField(StringBuilder builder, String name, String value) {
            if (isEmpty(value)) {
                return;
            }
            // Line breaks become spaces and values over 300 characters are cut to 300 plus "...",
            // so each event stays on one log line.
            String compact = value.replace('\n', ' ').replace('\r', ' ');
            if (compact.length() > 300) {
                compact = compact.substring(0, 300) + "...";
            }
            builder.append(", ").append(name).append('=').append(compact);
        }

        /**
         * Returns the largest absolute 16-bit little-endian sample in the first length bytes, or 0
         * for fewer than two bytes.
         */
        private static int calculatePcm16Peak(byte[] buffer, int length) {
            if (buffer == null || length < 2) {
                return 0;
            }
            int peak = 0;
            // Clearing the low bit rounds down to whole samples: a length of 641 scans 640 bytes.
            int safeLength = Math.min(length, buffer.length) & ~1;
            for (int i = 0; i < safeLength; i += 2) {
                // Low byte first: the bytes 0x34, 0x12 give 0x1234 = 4660. The cast keeps only the
                // low 16 bits, so the sign comes from the high byte.
                short sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                // -32768 maps to 32768, so the full-scale negative sample is reported as the peak.
                int value = sample == Short.MIN_VALUE ? Short.MAX_VALUE + 1 : Math.abs(sample);
                if (value > peak) {
                    peak = value;
                }
            }
            return peak;
        }

        /**
         * Raises holder to value only if value is larger, retrying compareAndSet while another
         * thread changes it. A smaller value returns without writing.
         */
        private static void updateMax(AtomicLong holder, long value) {
            long current;
            do {
                current = holder.get();
            } while (value > current && !holder.compareAndSet(current, value));
        }
    }
}
