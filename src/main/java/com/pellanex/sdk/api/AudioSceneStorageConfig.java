/*
 * Immutable per-scene storage setting made through Builder, where saving defaults to true and the
 * directory is optional; the constructor normalizes the directory, so a relative path fails at
 * build time.
 */
package com.pellanex.sdk.api;

import java.io.File;

/**
 * 单个音频场景的持久化配置。
 */
public final class AudioSceneStorageConfig {
    private final boolean saveEnabled;
    private final String directory;

    private AudioSceneStorageConfig(Builder builder) {
        saveEnabled = builder.saveEnabled;
        directory = normalizeAbsolutePath(builder.directory, "directory");
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Null or blank means unset and returns null; otherwise the trimmed path must be absolute,
     * e.g. " /data/a " gives "/data/a" while "audio/chat" throws IllegalArgumentException naming
     * fieldName.
     */
    public static String normalizeAbsolutePath(String path, String fieldName) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        File file = new File(path.trim());
        if (!file.isAbsolute()) {
            throw new IllegalArgumentException(fieldName + " must be an absolute path: " + path);
        }
        return file.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public boolean isSaveEnabled() {
        return saveEnabled;
    }

    public static final class Builder {
        /**
         * A builder never given saveEnabled yields a config that saves.
         */
        private boolean saveEnabled = true;
        private String directory;

        public Builder saveEnabled(boolean saveEnabled) {
            this.saveEnabled = saveEnabled;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public AudioSceneStorageConfig build() {
            return new AudioSceneStorageConfig(this);
        }
    }
}
