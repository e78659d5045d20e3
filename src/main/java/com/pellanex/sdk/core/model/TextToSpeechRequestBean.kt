/*
 * Gson request body for text-to-speech, nesting user, audio and request objects under the keys
 * "user", "audio" and "request"; each nested class maps its properties to snake_case JSON keys.
 */
package com.pellanex.sdk.core.model

import com.google.gson.annotations.SerializedName

data class TextToSpeechRequestBean(

    @SerializedName(value = "user")
    val user: User,

    @SerializedName(value = "audio")
    val audio: Audio,

    @SerializedName(value = "request")
    val request: Request

) {
    /**
     * Serialized as {"voice_type", "encoding", "speed_ratio", "rate"}; the values pass through
     * unchecked.
     */
    data class Audio(

        @SerializedName(value = "voice_type")
        val voiceType: String,

        @SerializedName(value = "encoding")
        val encoding: String,

        @SerializedName(value = "speed_ratio")
        val speedRatio: Float,

        @SerializedName(value = "rate")
        val rate: Int
    )

    /**
     * Carries the request id under "reqid" with the text and operation.
     */
    data class Request(

        @SerializedName(value = "reqid")
        val reqid: String,

        @SerializedName(value = "text")
        val text: String,

        @SerializedName(value = "operation")
        val operation: String
    )

    data class User(

        @SerializedName(value = "uid")
        val uid: String
    )
}
