/*
 * Lists the two TTS stream versions, each with the string that getValue returns, such as "v1".
 */
package com.pellanex.sdk.api;

/**
 * TTS stream API version.
 */
public enum TtsStreamVersion {
    V1("v1"),
    V2("v2");

    private final String value;

    TtsStreamVersion(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
