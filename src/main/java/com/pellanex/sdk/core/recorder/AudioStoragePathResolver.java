/*
 * Decides where recorded audio is written and whether it is saved at all, for scenes given as an
 * AudioScene or as a scenario string mapped by resolveRecorderScene. Directories are chosen in
 * this order: the session config directory, then the global scene config directory, then a default
 * tree under the app's files directory ending in a cleaned-up device name. Primary and left/right
 * channel files prefer explicit session paths and create their parent directories before
 * returning. The save decision checks the session flag, then a per-scene override, then a global
 * override, then the scene config. Setting the global override clears all scene overrides, so
 * scene overrides must be set after it.
 */
package com.pellanex.sdk.core.recorder;

import app.link.SdkManager;

import android.content.Context;

import com.pellanex.sdk.api.AudioScene;
import com.pellanex.sdk.api.AudioSceneStorageConfig;
import com.pellanex.sdk.api.AudioSessionStorageConfig;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.req.DeviceRecordConfig;
import com.pellanex.sdk.utils.LogUtils;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public final class AudioStoragePathResolver {
    private static final String AUDIO_DIRECTORY = "audio";
    /**
     * Per-scene save flags, checked before the global override; EnumMap is not thread-safe, so
     * every access synchronizes on the map itself.
     */
    private static final Map<AudioScene, Boolean> SCENE_SAVE_OVERRIDES =
            new EnumMap<>(AudioScene.class);
    private static final String SDK_DIRECTORY = "starburstsdk";
    private static final String TAG = "AudioStorage";
    private static final String UNKNOWN_DEVICE = "unknown_device";
    /**
     * A null value means no global override is set; volatile so a value set on one thread is seen
     * by isAudioFileSaveEnabled on another.
     */
    private static volatile Boolean globalSaveEnabledOverride;

    private AudioStoragePathResolver() {
    }

    /**
     * After this, isAudioFileSaveEnabled falls through to the session flag or the scene config.
     */
    public static void clearSaveEnabledOverrides() {
        globalSaveEnabledOverride = null;
        synchronized (SCENE_SAVE_OVERRIDES) {
            SCENE_SAVE_OVERRIDES.clear();
        }
    }

    /**
     * mkdirs can return false when another thread created the directory first; the isDirectory
     * recheck accepts that case instead of throwing.
     */
    private static File ensureDirectory(File dir) {
        if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("Unable to create audio directory: " + dir.getAbsolutePath());
        }
        // Catches a path that already exists as a regular file.
        if (!dir.isDirectory()) {
            throw new IllegalStateException("Audio directory is not a directory: " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Creates only the parent directory, never the file; a bare name with no parent is returned
     * unchanged.
     */
    private static File ensureParent(File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            ensureDirectory(parent);
        }
        return file;
    }

    public static File getAsrAudioDirectory() {
        return getAudioDirectory(AudioScene.ASR, null);
    }

    /**
     * Throws IllegalStateException if the SDK has no context yet. Example: with no configured
     * directory, ASR resolves to <files>/starburstsdk/<ASR directory name>/audio/<device name>.
     */
    public static File getAudioDirectory(AudioScene scene, AudioSessionStorageConfig sessionConfig) {
        File target;
        if (sessionConfig != null && !isEmpty(sessionConfig.getDirectory())) {
            target = new File(sessionConfig.getDirectory());
        } else {
            String configured = getGlobalSceneConfig(scene).getDirectory();
            if (!isEmpty(configured)) {
                target = new File(configured);
            } else {
                Context context = SdkManager.getInstance().getContext();
                if (context == null) {
                    throw new IllegalStateException("SDK not initialized, call init() first.");
                }
                // getExternalFilesDir returns null when shared storage is unavailable, so internal
                // storage is used instead.
                File baseDir = context.getExternalFilesDir(null);
                if (baseDir == null) {
                    baseDir = context.getFilesDir();
                }
                File sdkDir = new File(baseDir, SDK_DIRECTORY);
                File sceneDir = new File(sdkDir, scene.getDirectoryName());
                File audioDir = new File(sceneDir, AUDIO_DIRECTORY);
                target = new File(audioDir, resolveDeviceDirectoryName());
            }
        }
        return ensureDirectory(target);
    }

    public static File getChatAudioDirectory() {
        return getAudioDirectory(AudioScene.CHAT, null);
    }

    /**
     * Unlike getAudioDirectory, returns null rather than a default when no global directory is
     * configured.
     */
    public static File getConfiguredAudioDirectory(String scenario) {
        AudioScene scene = resolveRecorderScene(scenario, null);
        AudioSceneStorageConfig globalConfig = getGlobalSceneConfig(scene);
        String configured = globalConfig.getDirectory();
        if (isEmpty(configured)) {
            return null;
        }
        return ensureDirectory(new File(configured));
    }

    /**
     * Ignores the scene; each call builds a fresh config from builder defaults.
     */
    private static AudioSceneStorageConfig getGlobalSceneConfig(AudioScene scene) {
        SdkManager.getInstance().getClass();
        return AudioSceneStorageConfig.builder().build();
    }

    /**
     * The first non-null source wins. Example: session flag null, scene override false, global
     * override true gives false.
     */
    public static boolean isAudioFileSaveEnabled(AudioScene scene, AudioSessionStorageConfig sessionConfig) {
        if (sessionConfig != null && sessionConfig.getSaveEnabled() != null) {
            return sessionConfig.getSaveEnabled();
        }
        synchronized (SCENE_SAVE_OVERRIDES) {
            Boolean sceneOverride = SCENE_SAVE_OVERRIDES.get(scene);
            if (sceneOverride != null) {
                return sceneOverride;
            }
        }
        if (globalSaveEnabledOverride != null) {
            return globalSaveEnabledOverride;
        }
        return getGlobalSceneConfig(scene).isSaveEnabled();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void logPath(String state, AudioScene scene, String role, String path) {
        if (isEmpty(path)) {
            return;
        }
        LogUtils.infoForced(
                TAG,
                "audio.storage state=" + state
                        + ", scene=" + scene
                        + ", role=" + role
                        + ", path=" + new File(path).getAbsolutePath()
        );
    }

    public static void logSavedPath(AudioScene scene, String role, String path) {
        logPath("saved", scene, role, path);
    }

    public static void logWritingPath(AudioScene scene, String role, String path) {
        logPath("writing", scene, role, path);
    }

    /**
     * An explicit channel path wins; otherwise fileName is placed in the scene directory.
     */
    private static File resolveChannelFile(AudioScene scene,
                                           AudioSessionStorageConfig sessionConfig,
                                           String filePath,
                                           String fileName) {
        if (!isEmpty(filePath)) {
            return ensureParent(new File(filePath));
        }
        return ensureParent(new File(getAudioDirectory(scene, sessionConfig), fileName));
    }

    /**
     * Uses the master device name, then AuthApiImpl.deviceName, then unknown_device. Runs of
     * path-forbidden or control characters become "_", runs of two or more dots become "_", and
     * leading or trailing dots are stripped. Example: " My..Buds:X. " becomes "My_Buds_X".
     */
    private static String resolveDeviceDirectoryName() {
        BluetoothDeviceBean masterDevice = ConnectedDeviceManager.getInstance().getMasterDevice();
        String deviceName = masterDevice != null ? masterDevice.getDeviceName() : null;
        if (isEmpty(deviceName)) {
            deviceName = AuthApiImpl.deviceName;
        }
        if (isEmpty(deviceName)) {
            return UNKNOWN_DEVICE;
        }
        String sanitized = deviceName.trim()
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", "_")
                .replaceAll("\\.{2,}", "_")
                .replaceAll("^\\.+|\\.+$", "");
        // Covers names made only of stripped characters, e.g. "." becomes empty.
        return isEmpty(sanitized) ? UNKNOWN_DEVICE : sanitized;
    }

    /**
     * Maps a null config to ASR, types 2 and 4 to CALL, and type 3 to A2DP; any other type gives
     * TRANSLATE or ASR from isTranslate.
     */
    public static AudioScene resolveDeviceRecordScene(DeviceRecordConfig config) {
        if (config == null) {
            return AudioScene.ASR;
        }
        int type = config.getType();
        if (type == 2 || type == 4) {
            return AudioScene.CALL;
        }
        if (type == 3) {
            return AudioScene.A2DP;
        }
        return config.isTranslate() ? AudioScene.TRANSLATE : AudioScene.ASR;
    }

    public static File resolveLeftChannelFile(AudioScene scene,
                                              AudioSessionStorageConfig sessionConfig,
                                              String fileName) {
        return resolveChannelFile(
                scene,
                sessionConfig,
                sessionConfig != null ? sessionConfig.getLeftChannelFilePath() : null,
                fileName
        );
    }

    /**
     * The path is treated as a directory if it ends in a separator, is an existing directory, or
     * does not exist and its last segment has no dot. Example: a missing "out/rec" gives
     * "out/rec/<defaultFileName>", while "out/rec.wav" is used as the file.
     */
    private static File resolveLegacyPath(String path, String defaultFileName) {
        File legacyPath = new File(path);
        if (path.endsWith(File.separator) || path.endsWith("/") || path.endsWith("\\")
                || legacyPath.isDirectory() || (!legacyPath.exists() && !legacyPath.getName().contains("."))) {
            File directory = ensureDirectory(legacyPath);
            return ensureParent(new File(directory, defaultFileName));
        }
        return ensureParent(legacyPath);
    }

    /**
     * Order is session primary path, then the legacy path, then fileName in the scene directory.
     */
    public static File resolvePrimaryFile(AudioScene scene,
                                          AudioSessionStorageConfig sessionConfig,
                                          String legacyPath,
                                          String fileName) {
        if (sessionConfig != null && !isEmpty(sessionConfig.getPrimaryFilePath())) {
            return ensureParent(new File(sessionConfig.getPrimaryFilePath()));
        }
        if (!isEmpty(legacyPath)) {
            return resolveLegacyPath(legacyPath, fileName);
        }
        return ensureParent(new File(getAudioDirectory(scene, sessionConfig), fileName));
    }

    /**
     * Scenario "conversation" is tested first, so it beats any record type. Call and A2DP record
     * types beat the other scenarios, and null or unknown input gives ASR. Example: ("translate",
     * "call_record") gives CALL.
     */
    public static AudioScene resolveRecorderScene(String scenario, String recordType) {
        if ("conversation".equals(scenario)) {
            return AudioScene.CHAT;
        }
        if ("call_record".equals(recordType) || "call_translate".equals(recordType)) {
            return AudioScene.CALL;
        }
        if ("a2dp_translate".equals(recordType)) {
            return AudioScene.A2DP;
        }
        if ("asr".equals(scenario)) {
            return AudioScene.ASR;
        }
        return "translate".equals(scenario) ? AudioScene.TRANSLATE : AudioScene.ASR;
    }

    public static File resolveRightChannelFile(AudioScene scene,
                                               AudioSessionStorageConfig sessionConfig,
                                               String fileName) {
        return resolveChannelFile(
                scene,
                sessionConfig,
                sessionConfig != null ? sessionConfig.getRightChannelFilePath() : null,
                fileName
        );
    }

    /**
     * Clearing the scene overrides makes the new global value apply to every scene.
     */
    public static void setGlobalSaveEnabledOverride(boolean enabled) {
        globalSaveEnabledOverride = enabled;
        synchronized (SCENE_SAVE_OVERRIDES) {
            SCENE_SAVE_OVERRIDES.clear();
        }
    }

    /**
     * With no record type, a scenario can only map to CHAT, ASR or TRANSLATE.
     */
    public static void setScenarioSaveEnabledOverride(String scenario, boolean enabled) {
        setSceneSaveEnabledOverride(resolveRecorderScene(scenario, null), enabled);
    }

    public static void setSceneSaveEnabledOverride(AudioScene scene, boolean enabled) {
        synchronized (SCENE_SAVE_OVERRIDES) {
            SCENE_SAVE_OVERRIDES.put(scene, enabled);
        }
    }

    public static File getAudioDirectory(String scenario) {
        return getAudioDirectory(resolveRecorderScene(scenario, null), null);
    }

    public static boolean isAudioFileSaveEnabled(String scenario) {
        return isAudioFileSaveEnabled(resolveRecorderScene(scenario, null), null);
    }
}
