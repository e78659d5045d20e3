/*
 * Immutable map from AudioScene to its AudioSceneStorageConfig, filled through Builder. build
 * copies the builder's map, so later builder calls do not change a config already built.
 * getSceneConfig falls back to one shared default for scenes never set.
 */
package com.pellanex.sdk.api;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 按 {@link AudioScene} 类型定义是否保存音频文件，以及保存到哪里。
 *
 * <p>典型使用方式：
 * <pre>{@code
 * AudioSceneStorageConfig chatConfig = AudioSceneStorageConfig.builder()
 *     .saveEnabled(true)
 *     .directory("/storage/emulated/0/audio/chat")
 *     .build();
 *
 * AudioStorageConfig audioStorageConfig = AudioStorageConfig.builder()
 *     .sceneConfig(AudioScene.CHAT, chatConfig)
 *     .build();
 * }</pre>
 */
public final class AudioStorageConfig {
    // 场景未配置时使用的默认配置。
    private static final AudioSceneStorageConfig DEFAULT_SCENE_CONFIG =
            AudioSceneStorageConfig.builder().build();

    private final Map<AudioScene, AudioSceneStorageConfig> sceneConfigs;

    private AudioStorageConfig(Builder builder) {
        // The copy is needed: without the new EnumMap, the unmodifiable view would still reflect
        // later sceneConfig calls on the same builder.
        sceneConfigs = Collections.unmodifiableMap(new EnumMap<>(builder.sceneConfigs));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 读取指定场景的存储配置。
     *
     * <p>未配置的场景返回默认配置，因此一定返回非空配置。
     */
    public AudioSceneStorageConfig getSceneConfig(AudioScene scene) {
        // EnumMap.get returns null for a null key, so a null scene also gets the default.
        AudioSceneStorageConfig config = sceneConfigs.get(scene);
        // The default is built from untouched builder values: saving on, no directory.
        return config != null ? config : DEFAULT_SCENE_CONFIG;
    }

    public static final class Builder {
        private final EnumMap<AudioScene, AudioSceneStorageConfig> sceneConfigs =
                new EnumMap<>(AudioScene.class);

        public Builder sceneConfig(AudioScene scene, AudioSceneStorageConfig config) {
            if (scene == null) {
                throw new IllegalArgumentException("scene must not be null");
            }
            // Passing null removes an earlier entry, so that scene reverts to the default config.
            if (config == null) {
                sceneConfigs.remove(scene);
            } else {
                sceneConfigs.put(scene, config);
            }
            return this;
        }

        public AudioStorageConfig build() {
            return new AudioStorageConfig(this);
        }
    }
}
