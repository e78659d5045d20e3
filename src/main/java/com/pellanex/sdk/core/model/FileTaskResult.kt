/*
 * Gson model of a file task's result, holding a status code, a message, task and request ids, the
 * full text, a summary and a list of timed pieces. Each AudioPiece can be built by its nested
 * Deserializer, which reads text and times from top-level keys and the speaker from a nested
 * "additions" object. Because speaker is @Transient, Gson's reflective mapping skips it, so only
 * this Deserializer fills it.
 */
package com.pellanex.sdk.core.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

data class FileTaskResult(

    @SerializedName(value = "code")
    val code: Int,

    @SerializedName(value = "msg")
    val msg: String,

    @SerializedName(value = "taskId")
    val taskId: String,

    @SerializedName(value = "requestId")
    val requestId: String,

    @SerializedName(value = "text")
    val text: String,

    @SerializedName("summary")
    val summary: String,

    @SerializedName("pieces")
    val pieces: List<AudioPiece>

) {
    data class AudioPiece(

        @SerializedName(value = "text")
        val text: String,

        @SerializedName(value = "start_time")
        val startTime: Long,

        @SerializedName(value = "end_time")
        val endTime: Long,

        @Transient
        val speaker: Int = -1

    ) {

        class Deserializer : JsonDeserializer<AudioPiece> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): AudioPiece {
                // The element must be a JSON object, or asJsonObject throws.
                val jsonObj = json.asJsonObject

                // A missing "text", "start_time" or "end_time" key yields null here, so the
                // accessor call throws instead of defaulting.
                val text = jsonObj["text"].asString
                val startTime = jsonObj["start_time"].asLong
                val endTime = jsonObj["end_time"].asLong

                // For example, {"additions":{"speaker":2}} gives speaker 2; without "additions"
                // the lookup returns null and the chained get fails.
                val speaker = jsonObj.getAsJsonObject("additions")
                    .get("speaker").asInt

                return AudioPiece(
                    text = text,
                    startTime = startTime,
                    endTime = endTime,
                    speaker = speaker
                )
            }

        }
    }
}
