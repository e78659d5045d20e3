/*
 * Packs a message into a binary frame and parses it back: a 12-byte big-endian header, made of
 * four single bytes followed by the sequence number and the payload length as 4-byte ints, and
 * then the payload. encode and decode use the same field order, so a frame from encode decodes to
 * the same header values and payload bytes.
 */
package com.pellanex.sdk.core.tts

import java.nio.Buffer
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okio.ByteString

/**
 * @Title   WsMessage
 * @Package com.pellanex.sdk.core.tts
 * @Description 二进制格式消息的打包和解包。
 */
data class WsMessage(
    val version: Byte = 0x01,
    val msgType: Byte,          // 消息类型
    val eventType: Byte,        // 业务事件号 ID
    val status: Byte = 0x00,
    val seq: Int = 0x00,
    val payload: ByteArray = ByteArray(0)
) {

    // 打字节包：4 个单字节头 + seq(4) + payload 长度(4) + payload，大端序
    fun encode(): ByteString {
        val size = payload.size
        val bb = ByteBuffer.allocate(12 + size).apply {
            order(ByteOrder.BIG_ENDIAN)
            put(version)
            put(msgType)
            put(eventType)
            put(status)
            putInt(seq)
            putInt(size)
            if (size > 0) put(payload)
            (this as Buffer).flip()
        }
        val array = bb.array()
        return ByteString.of(*array)
    }

    companion object {
        // 解包：provide 一个 ByteString 返回解析后的 WsMessage
        fun decode(bytes: ByteString): WsMessage {
            val bb = bytes.asByteBuffer().apply { order(ByteOrder.BIG_ENDIAN) }
            val ver = bb.get()
            val mt  = bb.get()
            val evt = bb.get()
            val st  = bb.get()
            val s   = bb.int
            val ln  = bb.int
            // A length larger than the bytes left is rejected here, and a zero or negative length
            // gives an empty payload; input shorter than 12 bytes already throws in the header
            // reads above.
            if (ln > bb.remaining()) throw BufferUnderflowException()
            val pl  = if (ln <= 0) ByteArray(0) else ByteArray(ln).apply { bb.get(this) }
            return WsMessage(ver, mt, evt, st, s, pl)
        }
    }
}
