/*
 * Pairs each output format with the string from getType; OGG maps to "ogg_opus".
 */
package com.pellanex.sdk.req;

/**
 * 合成结果的文件格式
 */
public enum TTsFormat
{

    MP3("mp3"),

    OGG("ogg_opus"),

    PCM("pcm");

    private final String type;

    private TTsFormat(final String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }
}
