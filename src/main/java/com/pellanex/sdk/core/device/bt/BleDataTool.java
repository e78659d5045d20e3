package com.pellanex.sdk.core.device.bt;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.HttpRequestBean;
import com.pellanex.sdk.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The frame format of the device link, defined here once.
 * <pre>
 * header (3 bytes): byte 0 = version (bits 7-5) | encrypt (bit 4) | split (bits 3-0);
 *                   bytes 1-2 = msgId, little endian
 * single frame:     header | cmd | data
 * split frame:      header | last index | index | cmd (index 0 only) | data
 * </pre>
 * data[0] is the data type and stays in the payload's data. The CRC is CRC-16/CCITT-FALSE
 * (polynomial 0x1021, initial value 0xFFFF), stored little endian.
 */
public final class BleDataTool {
    private static final String TAG = "BleDataTool";
    public static final int VERSION = 1;
    public static final int HEAD_LENGTH = 3;

    private BleDataTool() {
    }

    /** The header of a new frame, as hex. Encryption is never used. */
    public static StringBuffer buildHead(int msgId, boolean split) {
        byte first = (byte) ((VERSION << 5) | (split ? 1 : 0));
        byte[] head = {first, (byte) (msgId & 0xFF), (byte) ((msgId >> 8) & 0xFF)};
        return new StringBuffer(ByteTools.byteArrToHex(head));
    }

    public static BleHeader parseHead(byte[] frame) {
        BleHeader header = new BleHeader();
        header.setVersion(String.valueOf((frame[0] >> 5) & 0x07));
        header.setEncrypt((frame[0] >> 4) & 0x01);
        header.setMsgSplit(frame[0] & 0x0F);
        header.setMsgId((frame[1] & 0xFF) | ((frame[2] & 0xFF) << 8));
        return header;
    }

    /** Parses one frame; null when it is too short to hold a header and a command. */
    public static BleData byte2BleData(byte[] frame) {
        if (frame == null || frame.length < HEAD_LENGTH + 1) {
            LogUtils.warn(TAG, "byte2BleData: frame too short");
            return null;
        }
        BleHeader header = parseHead(frame);
        BlePayload payload = new BlePayload();
        int at = HEAD_LENGTH;
        if (header.getMsgSplit() != 0) {
            if (frame.length < HEAD_LENGTH + 2) {
                LogUtils.warn(TAG, "byte2BleData: split frame too short");
                return null;
            }
            header.setFrameTotal(frame[at++] & 0xFF);
            header.setFrameSeq(frame[at++] & 0xFF);
            if (header.getFrameSeq() == 0) {
                if (frame.length <= at) return null;
                payload.setCmdType(frame[at++] & 0xFF);
            } else {
                payload.setCmdType(-1);
            }
        } else {
            payload.setCmdType(frame[at++] & 0xFF);
        }
        byte[] datas = Arrays.copyOfRange(frame, at, frame.length);
        payload.setDatas(datas);
        payload.setDataType(datas.length > 0 ? datas[0] & 0xFF : -1);
        BleData data = new BleData();
        data.setHeader(header);
        data.setBlePayload(payload);
        return data;
    }

    /** CRC-16/CCITT-FALSE of data, little endian. */
    public static byte[] computeCrc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
                crc &= 0xFFFF;
            }
        }
        return new byte[]{(byte) (crc & 0xFF), (byte) (crc >> 8)};
    }

    /**
     * A device's HTTP request (cmd 67): [data type][url][head][body][file name], each text as a
     * little-endian 2-byte length and UTF-8 bytes; trailing fields may be left out. Data types
     * 0x00-0x06 are GET, POST, HEAD, PUT, DELETE, PATCH, OPTIONS; 0x40 and 0x41 a download;
     * 0x80-0x86 the same methods through the page script.
     */
    public static HttpRequestBean parseHttpRequest(byte[] data) {
        HttpRequestBean bean = new HttpRequestBean();
        bean.setDatas(data);
        if (data == null || data.length == 0) return bean;
        int type = data[0] & 0xFF;
        bean.setDataType(type);
        String[] methods = {HttpRequestBean.METHOD_GET, HttpRequestBean.METHOD_POST, HttpRequestBean.METHOD_HEAD,
                HttpRequestBean.METHOD_PUT, HttpRequestBean.METHOD_DELETE, HttpRequestBean.METHOD_PATCH,
                HttpRequestBean.METHOD_OPTIONS};
        String[] jsMethods = {HttpRequestBean.METHOD_JS_GET, HttpRequestBean.METHOD_JS_POST, HttpRequestBean.METHOD_JS_HEAD,
                HttpRequestBean.METHOD_JS_PUT, HttpRequestBean.METHOD_JS_DELETE, HttpRequestBean.METHOD_JS_PATCH,
                HttpRequestBean.METHOD_JS_OPTIONS};
        if (type <= 0x06) bean.setMethod(methods[type]);
        else if (type == 0x40 || type == 0x41) bean.setMethod(HttpRequestBean.METHOD_DOWNLOAD);
        else if (type >= 0x80 && type <= 0x86) bean.setMethod(jsMethods[type - 0x80]);
        String[] fields = new String[4];
        int at = 1;
        for (int i = 0; i < fields.length && at + 2 <= data.length; i++) {
            int len = (data[at] & 0xFF) | ((data[at + 1] & 0xFF) << 8);
            at += 2;
            int end = Math.min(data.length, at + len);
            fields[i] = new String(data, at, end - at, StandardCharsets.UTF_8);
            at = end;
        }
        bean.setUrl(fields[0]);
        bean.setHead(fields[1]);
        bean.setBody(fields[2]);
        bean.setFileName(fields[3]);
        bean.setFilePath(fields[3]);
        return bean;
    }
}
