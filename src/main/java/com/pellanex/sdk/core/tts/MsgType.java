package com.pellanex.sdk.core.tts;

/**
 * Message type constants for TTS protocol.
 */
public final class MsgType {
    public static final MsgType INSTANCE = new MsgType();

    private MsgType() {}

    /**
     * Message direction codes, request to the TTS service and its response.
     */
    public static final byte SERVICE_REQ = 0x01;
    public static final byte SERVICE_RESP = 0x02;
}
