/*
 * Posts the speaker list to the main handler as a kind-0 DispatchTask, which maps each speaker
 * with speakerToMap and replies to the OnceResult.
 */
package app.speech

import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.req.VcSpeaker

class SpeakerListCallback(
    private val plugin: StarburstBleAuthPlugin,
    private val callback: OnceResult,
) : ISpeakerListCallback {
    override fun onResult(speakers: MutableList<VcSpeaker>?) {
        plugin.mainHandler.post(DispatchTask(callback, speakers, plugin, 0))
    }
}
