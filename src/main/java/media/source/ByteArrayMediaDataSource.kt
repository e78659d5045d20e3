/*
 * Serves an in-memory byte array to Android MediaDataSource reads by copying each requested range;
 * every method is synchronized on the instance.
 */
package media.source

import android.media.MediaDataSource

class ByteArrayMediaDataSource(val data: ByteArray) : MediaDataSource() {
    @Synchronized
    override fun getSize(): Long {
        return data.size.toLong()
    }

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= data.size) {
            return -1 // -1 indicates EOF
        }
        var adjustedSize = size.toLong()
        // Clamps reads that run past the end: 10 bytes requested at position 95 of 100 copies only
        // 5.
        if (position + adjustedSize > data.size) {
            adjustedSize -= position + adjustedSize - data.size
        }
        System.arraycopy(data, position.toInt(), buffer, offset, adjustedSize.toInt())
        return adjustedSize.toInt()
    }

    @Synchronized
    override fun close() {
        // No-op
    }
}
