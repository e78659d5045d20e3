/*
 * Turns the SDK connection callback into named device events. Each of the four callbacks calls
 * emitAuthenticatedDeviceEvent with the same two tracked calls, the same bridge and the same
 * plugin. Only the event name, state code and message differ between them. Authentication and
 * connection send state 200 with "ok", disconnection sends 0 with an empty message, and a failure
 * passes the SDK's own code through.
 */
package app.speech

import com.pellanex.sdk.api.IConnectionCallback
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean

class ConnectionCallbackAdapter(
    private val trackABEvent: CallCounter.TrackedCall,
    private val trackEvent: CallCounter.TrackedCall,
    private val bridge: BleBridge,
    private val plugin: StarburstBleAuthPlugin,
) : IConnectionCallback {
    override fun onAuthentication(device: BluetoothDeviceBean?) {
        emitAuthenticatedDeviceEvent(
            trackedCodeAndBridge = trackABEvent,
            trackedCallback = trackEvent,
            bridge = bridge,
            plugin = plugin,
            device = device,
            inName = "authenticated",
            inState = 200,
            inMessage = "ok",
        )
    }

    /**
     * The SDK failure code becomes the state, and a null message is sent as an empty string, so
     * the message passed on is never null.
     */
    override fun onIotConnectFailure(device: BluetoothDeviceBean?, message: String?, code: Int) {
        emitAuthenticatedDeviceEvent(
            trackedCodeAndBridge = trackABEvent,
            trackedCallback = trackEvent,
            bridge = bridge,
            plugin = plugin,
            device = device,
            inName = "connectFailure",
            inState = code,
            inMessage = message ?: "",
        )
    }

    override fun onIotConnected(device: BluetoothDeviceBean?) {
        emitAuthenticatedDeviceEvent(
            trackedCodeAndBridge = trackABEvent,
            trackedCallback = trackEvent,
            bridge = bridge,
            plugin = plugin,
            device = device,
            inName = "connected",
            inState = 200,
            inMessage = "ok",
        )
    }

    /**
     * Disconnection uses state 0, which listeners can tell apart from the 200 sent for
     * authentication and connection.
     */
    override fun onIotDisconnected(device: BluetoothDeviceBean?) {
        emitAuthenticatedDeviceEvent(
            trackedCodeAndBridge = trackABEvent,
            trackedCallback = trackEvent,
            bridge = bridge,
            plugin = plugin,
            device = device,
            inName = "disconnected",
            inState = 0,
            inMessage = "",
        )
    }
}
