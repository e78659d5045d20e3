/*
 * Maps the text-to-image task callbacks to textToImage.* events through dispatchSdkEvent. Every
 * event carries the task id, so listeners can match each update to its task.
 */
package app.speech

import com.pellanex.sdk.api.ITextToImageCallback

class TextToImageCallbackAdapter(
    private val plugin: StarburstBleAuthPlugin,
) : ITextToImageCallback {
    override fun onCreated(taskId: String?) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "textToImage.created",
            data = mapOf("taskId" to taskId),
        )
    }

    /**
     * A null URL list is sent as an empty list, so imageUrls is always a list.
     */
    override fun onSuccess(taskId: String?, urls: List<String>?) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "textToImage.success",
            data = mapOf("taskId" to taskId, "imageUrls" to (urls ?: emptyList<String>())),
        )
    }

    override fun onProcessing(taskId: String?, sec: Int) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "textToImage.processing",
            data = mapOf("taskId" to taskId, "processingSeconds" to sec),
        )
    }

    /**
     * The cd flag is reported under the key isSuccess.
     */
    override fun onCanceled(taskId: String?, cd: Boolean) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "textToImage.canceled",
            data = mapOf("taskId" to taskId, "isSuccess" to cd),
        )
    }

    /**
     * The code and message go through the dedicated code and message parameters, with a null text
     * replaced by an empty string; only the task id stays in data.
     */
    override fun onError(taskId: String?, code: Int, error: String?) {
        dispatchSdkEvent(
            plugin = plugin,
            inEvent = "textToImage.error",
            inCode = code,
            inMessage = error ?: "",
            data = mapOf("taskId" to taskId),
        )
    }
}
