/*
 * Serializes tagged content items into one little-endian blob with four parts, in order. First a
 * 15-byte header (constant 0xF, update type, item count, six-byte timestamp). Then an index table
 * of one offset/size pair per item. Then the records, each ending in its own CRC16. Last, a 4-byte
 * CRC16 over everything before it. The index offsets come from calculateContentSize before any
 * record is built, so its arithmetic must match the bytes that buildContents actually writes.
 */
package com.pellanex.sdk.core.feed.utils;

import com.pellanex.sdk.core.feed.model.ContentWithTag;
import com.pellanex.sdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 文本转二进制文件
 */
public class TextBinConveter {
    private static volatile TextBinConveter instance;
    private static final String TAG = "devTextBinConveter";

    private TextBinConveter() {
    }

    /**
     * Writes 4 + 1 + 4 + 6 = 15 bytes; convertToBinary starts the index table at the returned
     * length, and only the low 8 bits of updateType are kept.
     */
    private static byte[] buildHeader(int updateType, List<ContentWithTag> contentWithTagList) throws IOException {
        try (ByteArrayOutputStream header = new ByteArrayOutputStream()) {
            header.write(intToBytesLE(0xF));
            header.write((byte) updateType);
            header.write(intToBytesLE(contentWithTagList.size()));
            writeTimestamp(header);
            return header.toByteArray();
        }
    }

    private static List<ContentIndex> buildIndices(List<ContentWithTag> contentWithTagList, int indicesOffset) {
        List<ContentIndex> indices = new ArrayList<>();
        // Records start right after the 8-byte-per-item table; with 2 items and a 15-byte header,
        // the first offset is 15 + 16 = 31, and each next offset adds the previous record's size.
        int currentOffset = indicesOffset + contentWithTagList.size() * 8;

        for (ContentWithTag contentWithTag : contentWithTagList) {
            int size = calculateContentSize(contentWithTag);
            indices.add(new ContentIndex(currentOffset, size));
            currentOffset += size;
        }
        return indices;
    }

    /**
     * Every string is written as a 4-byte byte count (of UTF-8 bytes, not chars) followed by its
     * bytes; a null string throws NullPointerException at getBytes.
     */
    private static List<byte[]> buildContents(List<ContentWithTag> contentWithTagList) throws IOException {
        List<byte[]> contents = new ArrayList<>();

        for (ContentWithTag contentWithTag : contentWithTagList) {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();

            // 写入标签ID
            byte[] tagIdBytes = contentWithTag.getTagId().getBytes(StandardCharsets.UTF_8);
            msg.write(intToBytesLE(tagIdBytes.length));
            msg.write(tagIdBytes);

            // 写入标签名称
            byte[] tagNameBytes = contentWithTag.getTagName().getBytes(StandardCharsets.UTF_8);
            msg.write(intToBytesLE(tagNameBytes.length));
            msg.write(tagNameBytes);

            // 写入内容ID
            byte[] contentIdBytes = contentWithTag.getContent().getId().getBytes(StandardCharsets.UTF_8);
            msg.write(intToBytesLE(contentIdBytes.length));
            msg.write(contentIdBytes);

            // 写入索引
            msg.write(intToBytesLE(contentWithTag.getContent().getIndex()));

            // 写入标题
            byte[] titleBytes = contentWithTag.getContent().getTitle().getBytes(StandardCharsets.UTF_8);
            msg.write(intToBytesLE(titleBytes.length));
            msg.write(titleBytes);

            // 写入内容
            byte[] contentBytes = contentWithTag.getContent().getContent().getBytes(StandardCharsets.UTF_8);
            msg.write(intToBytesLE(contentBytes.length));
            msg.write(contentBytes);

            // 计算CRC
            int contentCrc = CRC16Util.calculate(msg.toByteArray());
            msg.write(shortToBytesLE((short) contentCrc));

            contents.add(msg.toByteArray());
        }

        return contents;
    }

    /**
     * The total is five 4-byte length prefixes, the 4-byte index, the five UTF-8 byte lengths and
     * the 2-byte CRC; for example, one-character ASCII strings give 20 + 4 + 5 + 2 = 31.
     */
    private static int calculateContentSize(ContentWithTag contentWithTag) {
        int size = 4 + contentWithTag.getTagId().getBytes(StandardCharsets.UTF_8).length +
                4 + contentWithTag.getTagName().getBytes(StandardCharsets.UTF_8).length +
                4 + contentWithTag.getContent().getId().getBytes(StandardCharsets.UTF_8).length +
                4 + 4 + contentWithTag.getContent().getTitle().getBytes(StandardCharsets.UTF_8).length +
                4 + contentWithTag.getContent().getContent().getBytes(StandardCharsets.UTF_8).length +
                2;

        return size;
    }

    /**
     * With an empty list, the output is the 15-byte header plus the 4-byte CRC, 19 bytes in all.
     */
    public static byte[] convertToBinary(int updateType, List<ContentWithTag> contentWithTagList) throws IOException {
        LogUtils.debug(TAG, "contentWithTagList.size() = " + contentWithTagList.size());

        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // 构建header
            byte[] header = buildHeader(updateType, contentWithTagList);
            output.write(header);

            // 构建indices
            List<ContentIndex> indices = buildIndices(contentWithTagList, header.length);
            for (ContentIndex index : indices) {
                output.write(intToBytesLE(index.offset));
                output.write(intToBytesLE(index.size));
            }

            // 构建并写入内容
            List<byte[]> contents = buildContents(contentWithTagList);
            for (byte[] content : contents) {
                output.write(content);
            }

            // 计算总CRC
            int crc = CRC16Util.calculate(output.toByteArray());
            output.write(intToBytesLE(crc));
            return output.toByteArray();
        }
    }

    /**
     * The volatile field lets the unlocked first read see a fully built instance, and the second
     * check inside the lock stops two threads from both creating one; the instance has no fields.
     */
    public static TextBinConveter getInstance() {
        if (instance == null) {
            synchronized (TextBinConveter.class) {
                if (instance == null) {
                    instance = new TextBinConveter();
                }
            }
        }
        return instance;
    }

    private static byte[] intToBytesLE(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] shortToBytesLE(short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    /**
     * Uses the default time zone; write(int) keeps only the low 8 bits, so the year is stored as
     * an offset from 2000, and Calendar's zero-based month is shifted to 1..12.
     */
    private static void writeTimestamp(ByteArrayOutputStream out) {
        Calendar now = Calendar.getInstance();
        out.write(now.get(Calendar.YEAR) - 2000);
        out.write(now.get(Calendar.MONTH) + 1);
        out.write(now.get(Calendar.DAY_OF_MONTH));
        out.write(now.get(Calendar.HOUR_OF_DAY));
        out.write(now.get(Calendar.MINUTE));
        out.write(now.get(Calendar.SECOND));
    }

    /**
     * The offset counts from the start of the whole output, and the size includes the record's
     * trailing 2-byte CRC.
     */
    public static class ContentIndex {
        final int offset;
        final int size;

        public ContentIndex(int offset, int size) {
            this.offset = offset;
            this.size = size;
        }
    }
}
