package com.pellanex.sdk.api;

/**
 * 单次会话级的音频持久化配置。
 *
 * <p>所有路径字段必须是绝对路径；传入 {@code null} 或空白字符串会清空对应字段。
 */
public final class AudioSessionStorageConfig {
    // 是否保存录音；未设置时为 null
    private Boolean saveEnabled;
    // 录音目录
    private String directory;
    // 主音频文件路径
    private String primaryFilePath;
    // 左声道文件路径
    private String leftChannelFilePath;
    // 右声道文件路径
    private String rightChannelFilePath;

    /**
     * Every field starts as null, meaning unset, so callers can tell it apart from an explicit
     * false or an explicit path.
     */
    public AudioSessionStorageConfig() {
    }

    /**
     * 读取录音目录。
     *
     * @return 目录；未设置时为 {@code null}
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * 读取左声道文件路径。
     *
     * @return 左声道文件绝对路径；未设置时为 {@code null}
     */
    public String getLeftChannelFilePath() {
        return leftChannelFilePath;
    }

    /**
     * 读取主音频文件路径。
     *
     * @return 主音频文件绝对路径；未设置时为 {@code null}
     */
    public String getPrimaryFilePath() {
        return primaryFilePath;
    }

    /**
     * 读取右声道文件路径。
     *
     * @return 右声道文件绝对路径；未设置时为 {@code null}
     */
    public String getRightChannelFilePath() {
        return rightChannelFilePath;
    }

    /**
     * 读取是否保存录音。
     *
     * @return 是否保存录音；未设置时返回 {@code null}
     */
    public Boolean getSaveEnabled() {
        return saveEnabled;
    }

    /**
     * 设置录音目录。
     *
     * @param directory 目录的绝对路径；传 {@code null} 或空白字符串会直接清空该字段
     * @return 当前配置对象，便于链式调用
     * @throws IllegalArgumentException 当 {@code directory} 不是绝对路径时抛出
     */
    public AudioSessionStorageConfig setDirectory(String directory) {
        this.directory = AudioSceneStorageConfig.normalizeAbsolutePath(directory, "directory");
        return this;
    }

    /**
     * 设置左声道文件路径。
     *
     * @param leftChannelFilePath 左声道文件路径；传 {@code null} 或空白字符串会直接清空该字段
     * @return 当前配置对象，便于链式调用
     * @throws IllegalArgumentException 当 {@code leftChannelFilePath} 不是绝对路径时抛出
     */
    public AudioSessionStorageConfig setLeftChannelFilePath(String leftChannelFilePath) {
        this.leftChannelFilePath =
                AudioSceneStorageConfig.normalizeAbsolutePath(leftChannelFilePath, "leftChannelFilePath");
        return this;
    }

    /**
     * 设置主音频文件路径。
     *
     * @param primaryFilePath 主音频文件路径；传 {@code null} 或空白字符串会直接清空该字段
     * @return 当前配置对象，便于链式调用
     * @throws IllegalArgumentException 当 {@code primaryFilePath} 不是绝对路径时抛出
     */
    public AudioSessionStorageConfig setPrimaryFilePath(String primaryFilePath) {
        this.primaryFilePath = AudioSceneStorageConfig.normalizeAbsolutePath(primaryFilePath, "primaryFilePath");
        return this;
    }

    /**
     * 设置右声道文件路径。
     *
     * @param rightChannelFilePath 右声道文件路径；传 {@code null} 或空白字符串会直接清空该字段
     * @return 当前配置对象，便于链式调用
     * @throws IllegalArgumentException 当 {@code rightChannelFilePath} 不是绝对路径时抛出
     */
    public AudioSessionStorageConfig setRightChannelFilePath(String rightChannelFilePath) {
        this.rightChannelFilePath =
                AudioSceneStorageConfig.normalizeAbsolutePath(rightChannelFilePath, "rightChannelFilePath");
        return this;
    }

    /**
     * 设置当前会话是否保存录音。
     *
     * @param saveEnabled 是否保存当前会话录音
     * @return 当前配置对象，便于链式调用
     */
    public AudioSessionStorageConfig setSaveEnabled(Boolean saveEnabled) {
        // Takes a Boolean, so null clears the setting back to unset.
        this.saveEnabled = saveEnabled;
        return this;
    }

    // 复制构造；other 为 null 时得到空配置
    public AudioSessionStorageConfig(AudioSessionStorageConfig other) {
        if (other == null) {
            return;
        }
        // Fields are strings and a Boolean, so a field-by-field copy leaves nothing shared that
        // can change.
        this.saveEnabled = other.saveEnabled;
        this.directory = other.directory;
        this.primaryFilePath = other.primaryFilePath;
        this.leftChannelFilePath = other.leftChannelFilePath;
        this.rightChannelFilePath = other.rightChannelFilePath;
    }
}
