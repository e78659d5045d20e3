/*
 * Keeps TTS play parameters per request ID in a small bounded cache, and fills in default bit
 * depth and sample rate. Every cache operation takes the same lock, so the static helpers can be
 * shared across threads.
 */
package com.pellanex.sdk.core.asr

class TtsUtils {

    companion object {
        const val DEFAULT_TTS_BIT = "16bit"
        const val DEFAULT_TTS_SR = 16000

        private val ttsPlayParamLock = Any()

        // 最多保留 10 条，超出时移除最早的条目
        private val ttsPlayParamMap = object : LinkedHashMap<String, TtsPlayProtocol600001>(16, 0.75f, false) {
            // With access order off, eviction follows insertion order: an 11th distinct ID drops
            // the first one inserted, and re-putting an existing ID keeps its position.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, TtsPlayProtocol600001>?
            ): Boolean = size > 10
        }

        @JvmStatic
        fun putTtsPlayParam(requestId: String, param: TtsPlayProtocol600001) {
            synchronized(ttsPlayParamLock) {
                ttsPlayParamMap[requestId] = param
            }
        }

        @JvmStatic
        fun getTtsPlayParam(requestId: String?): TtsPlayProtocol600001? {
            if (requestId.isNullOrEmpty()) return null
            return synchronized(ttsPlayParamLock) {
                ttsPlayParamMap[requestId]
            }
        }

        @JvmStatic
        fun removeTtsPlayParam(requestId: String?) {
            if (requestId.isNullOrEmpty()) return
            synchronized(ttsPlayParamLock) {
                ttsPlayParamMap.remove(requestId)
            }
        }

        @JvmStatic
        fun clearTtsPlayParam() {
            synchronized(ttsPlayParamLock) {
                ttsPlayParamMap.clear()
            }
        }

        /**
         * Trims the value, and null or blank gives "16bit"; for example " 24bit " gives "24bit".
         */
        @JvmStatic
        fun normalizePlayBit(playBit: String?): String {
            return playBit?.trim()?.let { normalized ->
                normalized.takeIf { it.isNotEmpty() }
            } ?: DEFAULT_TTS_BIT
        }

        /**
         * Null, zero or negative rates fall back to 16000.
         */
        @JvmStatic
        fun normalizeSampleRate(sampleRate: Int?): Int {
            return sampleRate?.takeIf { it > 0 } ?: DEFAULT_TTS_SR
        }
    }
}
