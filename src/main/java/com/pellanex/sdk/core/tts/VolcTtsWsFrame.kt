/*
 * Builds one full-client request frame from a JSON string: four descriptor bytes, then a
 * big-endian 32-bit payload length, then the UTF-8 JSON bytes, returned as an okio ByteString.
 */
package com.pellanex.sdk.core.tts

import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * 火山 TTS WebSocket 二进制帧编码。
 * FullClientRequest：version:headerSize(1) + msgType:flags(1) + serialization:compression(1) + reserved(1) + payloadSize(4) + payload
 */
object VolcTtsWsFrame {

    private const val PROTOCOL_VERSION = 0x1
    private const val MESSAGE_TYPE_FULL_CLIENT_REQ = 0x1
    private const val MSG_FLAGS_NONE = 0x0
    /**
     * Header size is counted in 4-byte words; 2 words match the 8 bytes written before the
     * payload.
     */
    private const val HEADER_SIZE_WORDS = 0x2
    private const val SERIALIZATION_JSON = 0x1
    private const val COMPRESSION_NONE = 0x0

    private fun writeUint32BE(target: ByteArray, offset: Int, value: Int) {
        target[offset] = ((value ushr 24) and 0xFF).toByte()
        target[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        target[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        target[offset + 3] = (value and 0xFF).toByte()
    }

    fun encodeJsonRequest(json: String): ByteString {
        val payload = json.toByteArray(Charsets.UTF_8)
        val headerLen = 2 * 4
        val header = ByteArray(headerLen)
        // Gives 0x12 here, and 0x10 in each of the next two bytes.
        header[0] = ((PROTOCOL_VERSION shl 4) or HEADER_SIZE_WORDS).toByte()
        header[1] = ((MESSAGE_TYPE_FULL_CLIENT_REQ shl 4) or MSG_FLAGS_NONE).toByte()
        header[2] = ((SERIALIZATION_JSON shl 4) or COMPRESSION_NONE).toByte()
        header[3] = 0
        // The length is the UTF-8 byte count, not the character count; a 300-byte payload writes
        // 00 00 01 2C.
        writeUint32BE(header, 4, payload.size)
        val out = ByteArray(headerLen + payload.size)
        System.arraycopy(header, 0, out, 0, headerLen)
        System.arraycopy(payload, 0, out, headerLen, payload.size)
        return out.toByteString()
    }
}
