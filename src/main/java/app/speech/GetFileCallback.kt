/*
 * Delivers the device audio-file listing to a OnceResult on the plugin's main handler. File lists
 * go through AudioFileListTask.
 */
package app.speech

import com.pellanex.sdk.api.IGetFileCallback
import com.pellanex.sdk.resp.DeviceAudioFile

import java.util.ArrayList

class GetFileCallback(private val plugin: StarburstBleAuthPlugin, private val callback: OnceResult) :
    IGetFileCallback {
    override fun onFileSend(code: Int, files: ArrayList<DeviceAudioFile>?) {
        plugin.mainHandler.post(AudioFileListTask(callback, code, files, plugin))
    }

    override fun onError(code: Int) {
        // Errors are answered as a success map with null files, so the caller must check the code.
        plugin.mainHandler.post { callback.success(mapOf("code" to code, "files" to null)) }
    }
}
