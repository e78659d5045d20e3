/*
 * Relays the SDK's auth-info result to a OnceResult. Each outcome is posted to the plugin's main
 * handler, so the reply runs on that handler's thread. A successful response is first converted
 * with toChannelValue.
 */
package app.speech

import com.pellanex.sdk.api.IAuthInfoCallback
import com.pellanex.sdk.resp.AuthInfoRes

class AuthInfoCallback(
    private val plugin: StarburstBleAuthPlugin,
    private val callback: OnceResult,
) : IAuthInfoCallback {
    override fun onSuccess(res: AuthInfoRes?) {
        plugin.mainHandler.post { callback.success(plugin.toChannelValue(res)) }
    }

    override fun onFailure(code: Int, message: String?) {
        plugin.mainHandler.post { callback.error(code, message) }
    }
}
