/*
 * Maps question-solving callbacks from the SDK to events named "questionSolve.*" passed to
 * dispatchSdkEvent. Each dialog-related event carries the SDK's id under the key "dialogId".
 */
package app.speech

import com.pellanex.sdk.api.IQuestionSolveCallback
import com.pellanex.sdk.resp.QuestionSolveResult

class QuestionSolveCallback(private val plugin: StarburstBleAuthPlugin) : IQuestionSolveCallback {
    override fun onOpen() {
        plugin.dispatchSdkEvent("questionSolve.open")
    }

    /**
     * The definite flag is passed through unchanged beside the text, so receivers can tell partial
     * text from settled text.
     */
    override fun onResponseText(id: Int, definite: Boolean, text: String?) {
        plugin.dispatchSdkEvent(
            "questionSolve.responseText",
            data = mapOf("dialogId" to id, "definite" to definite, "text" to text),
        )
    }

    /**
     * The image result is converted by questionResultToMap before it is placed in the map.
     */
    override fun onImageChatResponse(id: Int, result: QuestionSolveResult?) {
        plugin.dispatchSdkEvent(
            "questionSolve.imageResponse",
            data = mapOf("dialogId" to id, "result" to plugin.questionResultToMap(result)),
        )
    }

    override fun onCompleted(id: Int) {
        plugin.dispatchSdkEvent("questionSolve.completed", data = mapOf("dialogId" to id))
    }

    /**
     * A null message becomes an empty string before dispatch.
     */
    override fun onError(errCode: Int, errMsg: String?) {
        plugin.dispatchSdkEvent("questionSolve.error", code = errCode, message = errMsg ?: "")
    }
}
