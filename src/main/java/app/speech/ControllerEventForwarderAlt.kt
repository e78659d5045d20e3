/*
 * Forwards the same way as ControllerEventForwarder: each payload goes unchanged to
 * plugin.emitSdkEventNow.
 */
package app.speech

class ControllerEventForwarderAlt(
    private val plugin: StarburstBleAuthPlugin,
) : (SdkEventPayload) -> Unit {
    override fun invoke(payload: SdkEventPayload) {
        plugin.emitSdkEventNow(payload)
    }
}
