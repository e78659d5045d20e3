/*
 * Pairs each TTS mode with the string from getValue, either "stream" or "file".
 */
package com.pellanex.sdk.req;

/**
 * TTS 类型枚举
 */
public enum TTsType
{
    // 流式播放
    STREAM("stream"),

    // 文件播放
    FILE("file");

    private final String mValue;

    TTsType(final String value)
    {
        mValue = value;
    }

    public String getValue()
    {
        return mValue;
    }

}
