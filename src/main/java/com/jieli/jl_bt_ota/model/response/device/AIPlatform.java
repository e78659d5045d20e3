/*
 * Holds an AI platform code and a license string, and converts them to and from a layout of one
 * leading platform byte followed by license text filling the rest. parse reads that layout and
 * returns the number of bytes it consumed; toData writes the same layout back.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AI 平台信息
 */
public class AIPlatform implements IDataOp {
    private int platform; //平台代码

    private String license;  //license

    @Override
    public int parse(byte[] data) {
        // A missing or empty buffer consumes nothing and leaves both fields unchanged.
        if (data == null || data.length < 1) return 0;
        int offset = 0;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        platform = CHexConver.byteToInt(buffer.get());
        offset += 1;
        // Every byte after the first belongs to the license, so a 5-byte input gives the platform
        // from byte 0 and a 4-byte license, and parse returns 5.
        if (buffer.hasRemaining()) {
            byte[] licenseBytes = new byte[buffer.remaining()];
            buffer.get(licenseBytes);
            offset += licenseBytes.length;
            try {
                license = new String(licenseBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return offset;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // write(int) keeps only the low 8 bits, so a platform of 300 is sent as 44.
            stream.write(platform);
            if (license != null) {
                stream.write(license.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream.toByteArray();
    }

    public String getLicense() {
        return license;
    }

    public int getPlatform() {
        return platform;
    }

    public AIPlatform setLicense(String license) {
        this.license = license;
        return this;
    }


    public AIPlatform setPlatform(int platform) {
        this.platform = platform;
        return this;
    }

    @Override
    public String toString() {
        return "AIPlatform{" +
                "platform=" + platform +
                ", license='" + license + '\'' +
                '}';
    }
}
