package com.pellanex.sdk.req;

/** One entry of a voice chat history. */
public class VcData {
}
