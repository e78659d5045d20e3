/*
 * Wraps emitSdkEventNow2 as a function value, so code expecting (SdkEventPayload) -> Unit can emit
 * events directly.
 */
package app.speech

internal class PluginInvoker(
    private val receiver: StarburstBleAuthPlugin
) : Function1<StarburstBleAuthPlugin.SdkEventPayload, Unit> {

    override fun invoke(
        payload: StarburstBleAuthPlugin.SdkEventPayload
    ) {
        receiver.emitSdkEventNow2(
            payload
        )
    }

}
