package com.pellanex.sdk.business

import com.pellanex.sdk.req.VcSpeaker

/** A voice chat needs a speaker (agent) with an id. */
object VoiceChatSpeakerValidator {
    /**
     * False for a null speaker, a null id or an empty id.
     */
    fun isConfigured(speaker: VcSpeaker?): Boolean = !speaker?.id.isNullOrEmpty()
}
