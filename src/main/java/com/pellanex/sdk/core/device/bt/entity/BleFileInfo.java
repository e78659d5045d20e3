/*
 * Mutable description of a file: size, CRC string, one-byte type with a text form, name, and
 * content held either as one byte array or as a map from integer keys to byte arrays, plus type
 * codes to compare against fileType.
 */
package com.pellanex.sdk.core.device.bt.entity;

import com.pellanex.sdk.common.utils.ByteTools;

import java.util.HashMap;

/**
 * @file: BleFileInfo
 */
public class BleFileInfo {
    /**
     * The codes are 0, 1, 16, 32 and 255; WAV, JPG and TXT each set one bit, while MP3 sets none.
     */
    public static final int TYPE_MP3 = 0x00000000;
    public static final int TYPE_JPG = 1<<4;
    public static final int TYPE_TXT = 1<<5;
    public static final int TYPE_WAV = 1<<0;
    public static final int TYPE_OTHER = 0xFF;


    private int fileSize;
    private String CRC;
    /**
     * Held as a signed byte, so a code of 0xFF reads back as -1 and equals TYPE_OTHER only after
     * masking with 0xFF.
     */
    private byte fileType;
    private String fileTypeStr;
    private String fileName;
    private byte[] flieContents;
    private HashMap<Integer,byte[]> flieContent;

    public String getCRC() {
        return CRC;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public byte getFileType() {
        return fileType;
    }

    public String getFileTypeStr() {
        return fileTypeStr;
    }

    public HashMap<Integer, byte[]> getFlieContent() {
        return flieContent;
    }

    public byte[] getFlieContents() {
        return flieContents;
    }

    public void setCRC(String CRC) {
        this.CRC = CRC;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(byte fileType) {
        this.fileType = fileType;
    }

    public void setFileTypeStr(String fileTypeStr) {
        this.fileTypeStr = fileTypeStr;
    }

    public void setFlieContent(HashMap<Integer, byte[]> flieContent) {
        this.flieContent = flieContent;
    }

    public void setFlieContents(byte[] flieContents) {
        this.flieContents = flieContents;
    }

    @Override
    public String toString() {
        // Leaves both content fields out; the CRC follows fileSize with no label, and fileType
        // goes through ByteTools for display.
        return "BleFileInfo{" +
                "fileSize=" + fileSize + "" + CRC +
                ", fileType=" + ByteTools.byteArrToHex(ByteTools.int2Bytes(fileType,1)) +
                ", fileTypeStr='" + fileTypeStr + '\'' +
                ", fileName='" + fileName + '\'' +
                '}';
    }
}
