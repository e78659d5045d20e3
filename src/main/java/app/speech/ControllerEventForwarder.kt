/*
 * A function object that passes each SDK event payload unchanged to plugin.emitSdkEventNow.
 */
package app.speech

class ControllerEventForwarder(
    private val plugin: StarburstBleAuthPlugin,
) : (SdkEventPayload) -> Unit {
    override fun invoke(payload: SdkEventPayload) {
        plugin.emitSdkEventNow(payload)
    }
}
