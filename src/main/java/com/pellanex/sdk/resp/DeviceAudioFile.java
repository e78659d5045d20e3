/*
 * Holds one audio file's name, size, channel, type and id bytes. The constructor sets only the
 * name and size, so channel and type start at 0 and the id at null until their setters run.
 */
package com.pellanex.sdk.resp;

public class DeviceAudioFile {
    private int fileChannel;
    private byte[] fileId;
    private String fileName;
    private int fileSize;
    private int fileType;

    public DeviceAudioFile(String fileName, int fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public int getFileChannel() {
        return fileChannel;
    }

    /**
     * Returns the stored array itself, so changes made through it show up in this object.
     */
    public byte[] getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileChannel(int fileChannel) {
        this.fileChannel = fileChannel;
    }

    public void setFileId(byte[] fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
