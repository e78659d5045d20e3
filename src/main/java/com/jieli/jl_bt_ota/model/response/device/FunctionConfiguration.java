/*
 * Holds a device's function list and current function, plus a byte of feature flags, and converts
 * them to and from a byte layout. The layout is a four-byte function mask, one current-function
 * byte, then an optional flag byte. Bits 0 to 4 of the flag byte are offline show, USB, SD0, SD1
 * and hiding net radio. parse fills the fields through chained setters and returns the bytes
 * consumed. toData always writes all six bytes, so its output can be longer than the input that
 * was parsed.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 功能配置项
 */
public class FunctionConfiguration implements IDataOp {
    /**
     * A 32-bit mask of the available functions, read from the first four bytes.
     */
    private int functionMask; //功能列表掩码
    private int curFunction; //当前功能

    //flag byte bit field
    private boolean supportOfflineShow = false; //支持离线展示
    /**
     * USB, SD0 and SD1 start as supported, and offline show and hiding net radio start as off; a
     * reply without the flag byte leaves these values as they are.
     */
    private boolean supportUsb = true; //支持USB功能
    private boolean supportSd0 = true; //支持sd0功能
    private boolean supportSd1 = true; //支持sd1功能
    private boolean hideNetRadio = false; //隐藏网络收音

    @Override
    public int parse(byte[] data) {
        // Needs the four-byte mask plus the current-function byte; anything shorter returns 0 and
        // changes nothing.
        if (data == null || data.length < 5) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // getInt reads in ByteBuffer's default big-endian order, so the bytes 00 00 01 02 give a
        // mask of 258. The next byte becomes curFunction.
        setFunctionMask(buffer.getInt())
                .setCurFunction(CHexConver.byteToInt(buffer.get()));
        // The sixth byte is optional: without it the five flags keep their current values and
        // parse returns 5, and with it parse returns 6. Any extra bytes are ignored.
        if (buffer.hasRemaining()) {
            // For example, a flag byte of 0x0A has bits 1 and 3 set, so USB and SD1 become true
            // while offline show, SD0 and hiding net radio become false.
            byte mask = buffer.get();
            setSupportOfflineShow(CHexConver.checkBitValue(mask, 0))
                    .setSupportUsb(CHexConver.checkBitValue(mask, 1))
                    .setSupportSd0(CHexConver.checkBitValue(mask, 2))
                    .setSupportSd1(CHexConver.checkBitValue(mask, 3))
                    .setHideNetRadio(CHexConver.checkBitValue(mask, 4));
        }
        return buffer.position();
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Mirrors the four-byte getInt in parse, and the write after it keeps only the low 8
            // bits of curFunction.
            stream.write(CHexConver.intToBigBytes(functionMask));
            stream.write(curFunction);
            // The flag byte is always written, including the defaults if parse never saw one. Bits
            // 5 to 7 stay clear.
            byte mask = (byte) 0;
            mask = CHexConver.setBitValue(mask, 0, supportOfflineShow);
            mask = CHexConver.setBitValue(mask, 1, supportUsb);
            mask = CHexConver.setBitValue(mask, 2, supportSd0);
            mask = CHexConver.setBitValue(mask, 3, supportSd1);
            mask = CHexConver.setBitValue(mask, 4, hideNetRadio);
            stream.write(mask);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream.toByteArray();
    }

    public int getCurFunction() {
        return curFunction;
    }

    public int getFunctionMask() {
        return functionMask;
    }

    public boolean isSupportUsb() {
        return supportUsb;
    }

    public boolean isSupportOfflineShow() {
        return supportOfflineShow;
    }

    public boolean isSupportSd0() {
        return supportSd0;
    }

    public boolean isSupportSd1() {
        return supportSd1;
    }

    public boolean isHideNetRadio() {
        return hideNetRadio;
    }

    public FunctionConfiguration setCurFunction(int curFunction) {
        this.curFunction = curFunction;
        return this;
    }

    public FunctionConfiguration setFunctionMask(int functionMask) {
        this.functionMask = functionMask;
        return this;
    }

    public FunctionConfiguration setSupportOfflineShow(boolean supportOfflineShow) {
        this.supportOfflineShow = supportOfflineShow;
        return this;
    }

    public FunctionConfiguration setSupportSd0(boolean supportSd0) {
        this.supportSd0 = supportSd0;
        return this;
    }

    public FunctionConfiguration setSupportSd1(boolean supportSd1) {
        this.supportSd1 = supportSd1;
        return this;
    }

    public FunctionConfiguration setSupportUsb(boolean supportUsb) {
        this.supportUsb = supportUsb;
        return this;
    }

    public FunctionConfiguration setHideNetRadio(boolean hideNetRadio) {
        this.hideNetRadio = hideNetRadio;
        return this;
    }

    @Override
    public String toString() {
        return "FunctionConfiguration{" +
                "functionMask=" + functionMask +
                ", curFunction=" + curFunction +
                ", supportOfflineShow=" + supportOfflineShow +
                ", supportUsb=" + supportUsb +
                ", supportSd0=" + supportSd0 +
                ", supportSd1=" + supportSd1 +
                ", hideNetRadio=" + hideNetRadio +
                '}';
    }
}
