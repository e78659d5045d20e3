package com.pellanex.sdk.core.device.bt.entity;

/** One frame (or a reassembled message) from the device: its header and its payload. */
public class BleData {
    private BleHeader header;
    private BlePayload blePayload;

    public BleHeader getHeader() {
        return header;
    }

    public void setHeader(BleHeader header) {
        this.header = header;
    }

    public BlePayload getBlePayload() {
        return blePayload;
    }

    public void setBlePayload(BlePayload blePayload) {
        this.blePayload = blePayload;
    }

    @Override
    public String toString() {
        return "BleData{header=" + header + ", blePayload=" + blePayload + '}';
    }
}
