/*
 * Turns an audio file or a text string into a server-side analysis task, and tracks which tasks
 * are polled in simple mode. For a file, the path is: fetch an upload policy (getTosSign), upload
 * the file with that policy (uploadFile), post a create-task request naming the uploaded object
 * (createSpeechOrTextAnalysisTask), then read the returned taskId (handleTaskCreated). Text
 * summaries skip the first two steps. Each step starts inside the callback of the step before it,
 * and a failure at any stage is reported through onError with that stage's negative code.
 * Simple-mode task ids live in a shared set, guarded by synchronized blocks, and are handed to the
 * poller, which reports progress to the listener.
 */
package com.pellanex.sdk.business

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pellanex.sdk.api.IFileProcessingManager
import com.pellanex.sdk.api.IFileTaskCreatedCallback
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.feature.TcFeatureManager
import com.pellanex.sdk.core.model.TosPolicyBean
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.ntp.NtpTimeSync
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.LogUtils
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import org.json.JSONObject
import app.link.SdkManager
import java.io.File

object FileProcessingManager : IFileProcessingManager {

    private const val TAG = "FileProcessingManager"
    /**
     * Each failing stage has its own code: -1000 for the sign stage, -1001 for the upload and
     * -1002 for task creation or taskId parsing.
     */
    private const val ERROR_CODE_GET_SIGN_ERROR = -1000
    private const val ERROR_CODE_UPLOAD_FILE_ERROR = -1001
    private const val ERROR_CODE_CREATE_TASK_ERROR = -1002

    /**
     * The poller is built on first use by the query, cancel, remove-all or listener methods.
     */
    private val mFileResultTaskPoller: FileResultTaskPoller by lazy {  FileResultTaskPoller() }
    /**
     * Holds the ids whose results are polled in simple mode. Every access locks on the set itself.
     */
    private val simpleQueryTaskIds = HashSet<String>()

    /**
     * Builds the JSON body and posts it to the simple or full create URL once auth info has
     * loaded. A non-empty fileId wins over text. A null fromLanguage becomes JA_JP and a null
     * targetLanguage becomes ZH_CN. If the auth lookup fails, callback gets onResponse(null),
     * which the callers report as a parse error.
     */
    fun createSpeechOrTextAnalysisTask(
        fileId: String?,
        text: String?,
        format: String?,
        codec: String?,
        sampleRate: Int,
        translate: Boolean,
        fromLanguage: String?,
        targetLanguage: String?,
        summary: Boolean,
        speakerSplit: Boolean,
        isSimpleMode: Boolean,
        callback: Callback<Any>
    ) {
        var jsonStr = ""
        val jsonObject = JSONObject().apply {
            if (!TextUtils.isEmpty(fileId)) {
                put("fileId", fileId)
            } else if (!TextUtils.isEmpty(text)) {
                put("text", text)
            } else {
                LogUtils.error(TAG, "fileId & text is null")
                // Because apply is inline, this return leaves the whole function, so nothing is
                // sent and callback is not called.
                return
            }
            put("format", format)
            put("sampleRate", sampleRate)
            put("codec", codec)
            put("translate", translate)
            put("language", fromLanguage ?: LanguageType.JA_JP.language)
            put("targetLanguage", targetLanguage ?: LanguageType.ZH_CN.language)
            put("summary", summary)
            put("speakerSplit", speakerSplit)
        }
        // The body is serialized before the asynchronous auth lookup, and the callback below
        // captures it.
        jsonStr = jsonObject.toString()
        AuthInfoManager.getAuthInfo(SdkManager.getInstance().context, object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                val url = if (isSimpleMode) {
                    NetworkConstants.getAsrByFileCreateSimpleUrl()
                } else {
                    NetworkConstants.getAsrByFileCreateUrl()
                }
                OkHttpUtils.postString()
                    .url(url)
                    .addCommonHeaders(authInfoRes)
                    .addPpeHeadersIfNeeded("file")
                    .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                    // JSONObject escapes slashes, undo that in the request body
                    .content(jsonStr.replace("\\/", "/"))
                    .build()
                    .execute(callback)
            }

            // On an auth failure a log is written and callback receives a null onResponse.
            override fun onLoadFailed() {
                LogUtils.error(TAG, "Get sign failed")
                callback.onResponse(null, 0)
            }

        })
    }

    /**
     * Asks for an upload policy with expireMinute set to 10. The caller's parseNetworkResponse
     * turns the reply into a TosPolicyBean.
     */
    private fun getTosSign(callback: Callback<Any>) {
        AuthInfoManager.getAuthInfo(SdkManager.getInstance().context, object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                OkHttpUtils.get()
                    .url(NetworkConstants.getUploadFileSignUrl())
                    .addCommonHeaders(authInfoRes)
                    .addPpeHeadersIfNeeded()
                    .addParams("expireMinute", "10")
                    .build()
                    .execute(callback)
            }

            // An auth failure here passes a null response, which realFileRequest reports as a
            // sign error.
            override fun onLoadFailed() {
                callback.onResponse(null, 0)
            }

        })
    }

    /**
     * Reads taskId from the response's JSON text. If parsing throws, an error is reported and
     * taskId stays empty.
     */
    fun handleTaskCreated(response: Any?, isSimpleMode: Boolean, callback: IFileTaskCreatedCallback) {

        var taskId = ""

        try {
            val element = JsonParser.parseString(response.toString())
            taskId = element.asJsonObject.get("taskId").asString
        } catch (ex: Exception) {
            ex.printStackTrace()
            callback.onError(ERROR_CODE_CREATE_TASK_ERROR, "taskId parse error")
        }
        LogUtils.debug(TAG, "taskId = $taskId")
        if (taskId.isEmpty()) {
            callback.onError(ERROR_CODE_CREATE_TASK_ERROR, "taskId is null")
        } else {
            // The id is recorded before onTaskCreated, so a later addQueryTaskId for it polls in
            // simple mode whatever the feature flag says by then.
            if (isSimpleMode) {
                synchronized(simpleQueryTaskIds) {
                    simpleQueryTaskIds.add(taskId)
                }
            }
            callback.onTaskCreated(taskId)
        }

    }

    /**
     * Runs the three network steps in a chain: sign, upload, create. Each step's
     * parseNetworkResponse converts the raw reply, and its onResponse then starts the next step or
     * reports an error.
     */
    private fun realFileRequest(
        file: File,
        fileName: String,
        translate: Boolean,
        fromLanguage: String?,
        targetLanguage: String?,
        summary: Boolean,
        sampleRate: Int,
        format: String?,
        codec: String?,
        speakerSplit: Boolean,
        callback: IFileTaskCreatedCallback
    ) {
        getTosSign(object : Callback<Any>() {
            override fun onError(call: Call, e: Exception?, id: Int) {
                callback.onError(ERROR_CODE_GET_SIGN_ERROR, e?.message ?: "unknown error")
            }

            override fun onResponse(tosPolicyResponse: Any?, id: Int) {
                // A null here, from a failed parse or a failed auth lookup, is reported as a sign
                // error.
                if (tosPolicyResponse is TosPolicyBean) {
                    uploadFile(file, fileName, tosPolicyResponse, object : Callback<Any>() {
                        override fun parseNetworkResponse(response: Response?, id: Int): Any? {

                            LogUtils.debug(TAG, "response.code =  ${response?.code}")
                            // Only a successful 204 counts as an upload. The result is the stored
                            // object key, for example path "a/" plus fileName "b.wav" gives
                            // "a/b.wav", and it is later sent as fileId.
                            if (response != null && response.isSuccessful && response.code == 204) {
                                return tosPolicyResponse.path + fileName
                            }
                            return null
                        }

                        override fun onError(call: Call, e: Exception?, id: Int) {
                            LogUtils.error(TAG, "uploadFile failed", e)
                            callback.onError(ERROR_CODE_UPLOAD_FILE_ERROR, e?.message ?: "unknown error")
                        }

                        override fun onResponse(response: Any?, id: Int) {
                            LogUtils.debug(TAG, "uploadFile onResponse: $response")
                            if (response == null) {
                                callback.onError(ERROR_CODE_UPLOAD_FILE_ERROR, "parse data error")
                                return
                            }
                            // Simple mode is chosen when feature_ai_summary is not allowed. The
                            // same value picks the endpoint and is then stored with the taskId.
                            val isSimpleMode =
                                !TcFeatureManager.getInstance().checkFeature("feature_ai_summary").isAllowed()
                            createSpeechOrTextAnalysisTask(
                                response.toString(),
                                null,
                                format,
                                codec,
                                sampleRate,
                                translate,
                                fromLanguage,
                                targetLanguage,
                                summary,
                                speakerSplit,
                                isSimpleMode,
                                object : Callback<Any>() {
                                    override fun parseNetworkResponse(response: Response?, id: Int): Any? {

                                        LogUtils.debug(TAG, "createAsrJob response.code =  ${response?.code}")

                                        if (response != null && response.isSuccessful) {
                                            // The body string is read here, because an OkHttp body
                                            // can be consumed only once. onResponse then receives
                                            // this string.
                                            return response.body?.string()
                                        }
                                        return null
                                    }

                                    override fun onError(call: Call, e: Exception?, id: Int) {
                                        callback.onError(ERROR_CODE_CREATE_TASK_ERROR, e?.message ?: "unknown error")
                                    }

                                    override fun onResponse(response: Any?, id: Int) {
                                        LogUtils.debug(TAG, "createAsrJob onResponse: $response")
                                        if (response == null) {
                                            callback.onError(ERROR_CODE_CREATE_TASK_ERROR, "parse data error")
                                            return
                                        }
                                        // At this point response is the raw create-task body,
                                        // which handleTaskCreated parses for taskId.
                                        handleTaskCreated(response, isSimpleMode, callback)
                                    }
                                })
                        }
                    })
                } else {
                    callback.onError(ERROR_CODE_GET_SIGN_ERROR, "获取签名失败")
                }
            }

            // Runs before onResponse. It returns a TosPolicyBean only for a successful reply whose
            // body Gson can map, and null otherwise.
            override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                LogUtils.debug(TAG, "(parseNetworkResponse)onResponse: ${response?.isSuccessful}")
                if (response != null && response.isSuccessful && response.body != null) {
                    val body = response.body?.string()
                    // Gson returns null for an empty body, which leads to the null return below.
                    val tosPolicyBean: TosPolicyBean? = Gson().fromJson(body, TosPolicyBean::class.java)
                    if (tosPolicyBean != null) {
                        LogUtils.debug(TAG, "(parseNetworkResponse)onResponse: $tosPolicyBean")
                        return tosPolicyBean
                    }
                }
                return null
            }
        })
    }

    fun uploadFile(file: File, fileName: String, bean: TosPolicyBean, callback: Callback<Any>) {
        OkHttpUtils.post().addFile(
            bean.path,
            fileName,
            file
        ).url("https://${bean.host}")
            .addParams("policy", bean.policy)
            .addParams("x-tos-algorithm", bean.algorithm)
            .addParams("x-tos-credential", bean.credential)
            .addParams("x-tos-date", bean.date)
            .addParams("x-tos-object-expires", "3")
            .addParams("x-tos-signature", bean.signature)
            .addParams("key", bean.path+fileName)
            .build()
            .execute(callback)
    }

    /**
     * Simple mode applies if the id was recorded at creation or if feature_ai_summary is not
     * allowed now. A true result is stored, so repeated calls stay in simple mode.
     */
    override fun addQueryTaskId(taskId: String) {
        val isSimpleMode = synchronized(simpleQueryTaskIds) {
            var result = simpleQueryTaskIds.contains(taskId)
                    || !TcFeatureManager.getInstance().checkFeature("feature_ai_summary").isAllowed()
            if (result) {
                simpleQueryTaskIds.add(taskId)
            }
            result
        }
        mFileResultTaskPoller.addTask(taskId, isSimpleMode)
    }

    /**
     * Stops polling and forgets the id's simple-mode flag, so a later add decides the mode afresh.
     */
    override fun cancelQueryTaskId(taskId: String) {
        mFileResultTaskPoller.cancelTask(taskId)
        synchronized(simpleQueryTaskIds) {
            simpleQueryTaskIds.remove(taskId)
        }
    }

    /**
     * Names the upload deviceName_adjustedTime.codec, for example "d1", 5000 and "wav" give
     * "d1_5000.wav". Translation is off, and targetLanguage is null, so the request falls back to
     * ZH_CN.
     */
    override fun createFileAsrTask(
        file: File,
        droneLanguageType: LanguageType?,
        needSummary: Boolean,
        needSpeakerDiarization: Boolean,
        channelCount: Int,
        format: String,
        codec: String,
        iFileTaskCreatedCallback: IFileTaskCreatedCallback
    ) {
        realFileRequest(
            file,
            AuthApiImpl.deviceName + "_" + NtpTimeSync.getAdjustedTime() + ".$codec",
            false,
            droneLanguageType?.language,
            null,
            needSummary,
            channelCount,
            format,
            codec,
            needSpeakerDiarization,
            iFileTaskCreatedCallback
        )
    }

    /**
     * Sends the text straight to task creation with summary on, translation off, no format or
     * codec and sampleRate 0. Simple mode is decided once and passed on to handleTaskCreated.
     */
    override fun createTextSummaryTask(text: String, droneLanguageType: LanguageType?, fileTaskCreatedCallback: IFileTaskCreatedCallback) {
        val isSimpleMode =
            !TcFeatureManager.getInstance().checkFeature("feature_ai_summary").isAllowed()

        createSpeechOrTextAnalysisTask(
            null,
            text,
            null,
            null,
            0,
            false,
            null,
            null,
            true,
            false,
            isSimpleMode,
            object : Callback<Any>() {
                override fun parseNetworkResponse(response: Response?, id: Int): Any? {

                    LogUtils.debug(TAG, "createAsrJob response.code =  ${response?.code}")

                    if (response != null && response.isSuccessful) {
                        return response.body?.string()
                    }
                    return null
                }

                override fun onError(call: Call, e: Exception?, id: Int) {
                    fileTaskCreatedCallback.onError(ERROR_CODE_CREATE_TASK_ERROR, e?.message ?: "unknown error")
                }

                override fun onResponse(response: Any?, id: Int) {
                    LogUtils.debug(TAG, "createAsrJob onResponse: $response")
                    if (response == null) {
                        fileTaskCreatedCallback.onError(ERROR_CODE_CREATE_TASK_ERROR, "parse data error")
                        return
                    }
                    handleTaskCreated(response, isSimpleMode, fileTaskCreatedCallback)
                }
            })
    }


    /**
     * Empties the poller and the simple-mode set together, so no stale mode is left for an id that
     * is added again.
     */
    override fun removeAllQueryTask() {
        mFileResultTaskPoller.removeAll()
        synchronized(simpleQueryTaskIds) {
            simpleQueryTaskIds.clear()
        }
    }

    /**
     * The listener is stored on the poller, which delivers task status updates to it.
     */
    override fun setTaskProcessStatusListener(listener: ITaskProcessStatusListener) {
        mFileResultTaskPoller.setListener(listener)
    }


}
