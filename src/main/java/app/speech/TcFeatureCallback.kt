/*
 * Answers a feature-config query on the plugin's main handler. Success replies with a map holding
 * code 1, the device brand and serial, and the configs and info converted by toChannelValue.
 * Errors pass the SDK's code and description to callback.error.
 */
package app.speech

import com.pellanex.sdk.api.ITcFeatureConfigCallback
import com.pellanex.sdk.core.feature.TcFeatureConfig
import com.pellanex.sdk.core.feature.TcFeatureResponse

class TcFeatureCallback(private val plugin: StarburstBleAuthPlugin, private val callback: OnceResult) :
    ITcFeatureConfigCallback {
    override fun onSuccess(
        deviceBrand: String?,
        deviceSn: String?,
        tcFeatureConfigs: MutableList<TcFeatureConfig>?,
        tcInfo: TcFeatureResponse?,
    ) {
        plugin.mainHandler.post {
            // Either nullable value is handed to toChannelValue, so a null list or info reaches
            // that method as null.
            callback.success(
                mapOf(
                    "code" to 1,
                    "deviceBrand" to deviceBrand,
                    "deviceSn" to deviceSn,
                    "tcFeatureConfigs" to plugin.toChannelValue(tcFeatureConfigs),
                    "tcInfo" to plugin.toChannelValue(tcInfo),
                )
            )
        }
    }

    override fun onError(errorCode: Int, desc: String?) {
        plugin.mainHandler.post { callback.error(errorCode, desc) }
    }
}
