package com.pellanex.sdk.core.tts

import java.nio.ByteBuffer
import java.nio.ByteOrder
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * 火山引擎 Speech 二进制协议 v1。
 *
 * Header（4 字节）组成（大端序）：
 *  byte0: (version << 4) | header_size(4-byte units)
 *  byte1: (msg_type << 4) | flags
 *  byte2: (serialization << 4) | compression
 *  byte3: reserved
 * 此后正文携带 body_size 与 data。
 */
object VolcSpeechV1Protocol {

    private const val TAG = "VolcSpeechV1"

    const val VERSION: Int = 0x1
    private const val HEADER_SIZE_WORDS: Int = 0x3

    /** Full-client request（client -> server，JSON） */
    const val MSG_TYPE_FULL_CLIENT_REQUEST: Int = 0x1

    /** 音频-only server response */
    const val MSG_TYPE_AUDIO_ONLY_SERVER: Int = 0x6

    /** 音频-only client request */
    const val MSG_TYPE_AUDIO_ONLY_CLIENT: Int = 0x4

    /** start connection */
    const val MSG_TYPE_START_CONNECTION: Int = 0x2

    /** finish connection */
    const val MSG_TYPE_FINISH_CONNECTION: Int = 0x3

    /** Full server response */
    const val MSG_TYPE_FULL_SERVER_RESPONSE: Int = 0x5

    private const val SERIALIZATION_JSON: Int = 0x1
    private const val COMPRESSION_NONE: Int = 0x0

    /**
     * 构造 JSON FullClient 包。
     *
     * 格式：
     *   byte0 = version(0x1):header_size(0x3)
     *   byte1 = full-client(0x1):flags(0x0)
     *   byte2 = JSON(0x1):no-compress(0x0)
     *   int(4) message_size, int(4) reserved=0, data=JSON bytes
     */
    fun encodeJsonFullClientRequest(json: String): ByteString {
        val body = json.toByteArray(Charsets.UTF_8)
        val size = body.size
        // 12 bytes made up of the 4 header bytes, a 4-byte size and a 4-byte reserved field,
        // followed by the JSON body.
        val buffer = ByteArray(12 + size)
        val bb = ByteBuffer.wrap(buffer)
        bb.order(ByteOrder.BIG_ENDIAN)
        // With version 1 and 3 header words, byte0 is 0x13.
        bb.put((((VERSION shl 4) and 0xF0) or HEADER_SIZE_WORDS).toByte())
        // With message type 1 and no flags, byte1 is 0x10.
        bb.put((((MSG_TYPE_FULL_CLIENT_REQUEST shl 4) and 0xF0) or 0x0).toByte())
        bb.put((((SERIALIZATION_JSON shl 4) and 0xF0) or COMPRESSION_NONE).toByte())
        bb.put(0x0)
        // The size is the UTF-8 byte count, not the character count. For example, "中" counts as 3.
        bb.putInt(size)
        bb.putInt(0)
        bb.put(body)
        return buffer.toByteString()
    }

    /** 解析服务端 v1 包；返回 null 表示无效。 */
    fun parseFrame(bytes: ByteArray): ParsedFrame? {
        // Anything shorter than the fixed 12 bytes is treated as invalid and yields null.
        if (bytes.size < 12) return null
        val bb = ByteBuffer.wrap(bytes)
        bb.order(ByteOrder.BIG_ENDIAN)
        // Masking with 0xFF reads each header byte as unsigned, 0 to 255, before it is split into
        // nibbles.
        val b0 = bb.get().toInt() and 0xFF
        val b1 = bb.get().toInt() and 0xFF
        val b2 = bb.get().toInt() and 0xFF
        // byte3: reserved
        bb.get()

        val version = (b0 and 0xF0) ushr 4
        val headerSizeWords = b0 and 0x0F
        val msgType = (b1 and 0xF0) ushr 4
        val flags = b1 and 0x0F
        val serialization = (b2 and 0xF0) ushr 4
        val compression = b2 and 0x0F

        val bodySize = bb.getInt()
        val reserved = bb.getInt()
        // The header length comes from the frame itself. For example, 3 words gives 12 bytes, so
        // the body starts at offset 12.
        val headerBytes = headerSizeWords * 4
        if (bytes.size < headerBytes) return null

        // The body is everything after the header and the 4-byte size field at offset 4, up to the
        // end of the array. bodySize is passed through but is not used to bound the body.
        val body = bytes.copyOfRange(maxOf(headerBytes, 8), bytes.size)
        return ParsedFrame(
            version = version,
            headerSizeWords = headerSizeWords,
            msgType = msgType,
            flags = flags,
            serialization = serialization,
            compression = compression,
            bodySize = bodySize,
            ext = reserved,
            body = body,
        )
    }

    data class ParsedFrame(
        val version: Int,
        val headerSizeWords: Int,
        val msgType: Int,
        val flags: Int,
        val serialization: Int,
        val compression: Int,
        val bodySize: Int,
        val ext: Int,
        val body: ByteArray,
    )
}
