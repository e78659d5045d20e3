/*
 * Fixed set of audio scenes, each carrying the directory name from getDirectoryName, e.g. CALL
 * maps to "call".
 */
package com.pellanex.sdk.api;

/** 音频场景列表，每个场景对应一个目录名。 */
public enum AudioScene {
    CHAT("chat"),
    ASR("asr"),
    TRANSLATE("translate"),
    CALL("call"),
    A2DP("a2dp");

    private final String directoryName;

    AudioScene(String directoryName) {
        this.directoryName = directoryName;
    }

    public String getDirectoryName() {
        return directoryName;
    }
}
