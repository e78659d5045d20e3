/*
 * Polls a remote service for the status of file tasks, with one repeating schedule per task id on
 * a single scheduler thread. addTask records whether the task uses the simple query endpoint and
 * schedules pollTaskStatus. Each poll loads auth info, posts the task id with signed headers,
 * parses the JSON reply into a FileTaskResult and passes it to handleResult. handleResult stops
 * the schedule on success or on an error code and reports to the listener. Caller threads and the
 * scheduler share the two maps keyed by task id, so both are concurrent maps.
 */
package com.pellanex.sdk.business

import app.link.SdkManager
import com.google.gson.GsonBuilder
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.model.FileTaskResult
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.LogUtils
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class FileResultTaskPoller {
    private val TAG: String = "FileResultTaskPoller"

    /**
     * One thread runs the scheduled polls of every task in turn.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * A task id's presence here is what addTask checks to skip duplicates, and the stored handle
     * is what cancelTask and removeAll cancel.
     */
    private val tasks: ConcurrentHashMap<String, ScheduledFuture<*>> = ConcurrentHashMap() // 正在轮询的taskId

    // 标记哪些任务需要使用 simple 接口
    private val simpleQueryTasks: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()


    /**
     * Stays null until setListener is called; every report goes through ?., so results that arrive
     * before then are dropped without notice.
     */
    private var listener: ITaskProcessStatusListener? = null

    companion object {
        /** One poll of a task, as the scheduled polling runs it. */
        @JvmStatic
        fun pollTask(poller: FileResultTaskPoller, taskId: String) = poller.pollTaskStatus(taskId)
    }

    fun setListener(listener: ITaskProcessStatusListener) {
        this.listener = listener
    }



    // 新增任务（已存在的taskId不会重复添加）
    fun addTask(taskId: String, simpleQuery: Boolean = false) {
        // A task id that is already being polled is ignored, and so is its new simpleQuery flag.
        if (tasks.containsKey(taskId)) return

        // 记录轮询任务
        simpleQueryTasks[taskId] = simpleQuery

        val _taskId = taskId

        // 提交轮询任务
        val scheduledFuture: ScheduledFuture<*> = executor.scheduleWithFixedDelay({
            // An initial delay of 0 runs the first poll at once; each later poll starts 5 seconds
            // after the previous run ends.
            pollTaskStatus(_taskId)
        }, 0, 5, TimeUnit.SECONDS) // 目前写死了5秒轮询的作用

        tasks[_taskId] = scheduledFuture
    }

    // 轮询任务
    private fun pollTaskStatus(taskId: String) {

        AuthInfoManager.getAuthInfo(SdkManager.getInstance().context, object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                val jsonBody = JSONObject()
                jsonBody.put("taskId", taskId)
                
                // 根据是否为 simple 模式选择对应的 API 接口
                val isSimpleMode = simpleQueryTasks[taskId] == true
                // A task with no flag entry, such as one already cancelled, falls back to the
                // non-simple endpoint.
                val apiUrl = if (isSimpleMode) {
                    NetworkConstants.getAsrByFileQuerySimpleUrl()
                } else {
                    NetworkConstants.getAsrByFileQueryUrl()
                }
                
                OkHttpUtils.postString()
                    .url(apiUrl)
                    .addHeader("appId",authInfoRes.appId)
                    .addHeader("token",authInfoRes.token)
                    .addHeader("productKey",authInfoRes.productKey)
                    .addHeader("deviceName",authInfoRes.deviceName)
                    .addHeader("timestamp",AliAgentImpl.sGetSignTimestamp)
                    .addHeader("sign",authInfoRes.businessSign)
                    .addHeader("signMethod","hmacsha256")
                    .addPpeHeadersIfNeeded("file")
                    .content(jsonBody.toString())
                    .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                    .build()
                    .execute(object : Callback<Any?>() {
                        override fun onError(call: Call?, e: Exception?, id: Int) {
                            // A transport error stops polling for this task before the failure is
                            // reported.
                            cancelTask(taskId)
                            listener?.onFailure(taskId,"Error callback: ${e?.message}")
                        }

                        // Left empty because parseNetworkResponse handles the whole reply and
                        // always returns null.
                        override fun onResponse(o: Any?, id: Int) {

                        }

                        override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                            response?.use { response ->
                                LogUtils.log(TAG, "Response for taskId $taskId: $response")

                                if (!response.isSuccessful) {
                                    // A non-2xx status reports a failure but leaves the schedule
                                    // running, so the task is polled again 5 seconds later and may
                                    // report again.
                                    listener?.onFailure(taskId, "HTTP error: ${response.code}")
                                    return null
                                }
                                try {
                                    val responseBody = response.body?.string() ?: ""
                                    // 使用自定义 Gson 实例以支持 AudioPiece 反序列化
                                    val gson = GsonBuilder()
                                        .registerTypeAdapter(FileTaskResult.AudioPiece::class.java, FileTaskResult.AudioPiece.Deserializer())
                                        .create()
                                    val result: FileTaskResult =
                                        gson.fromJson(responseBody, FileTaskResult::class.java)
                                    handleResult(taskId, result)
                                } catch (e: Exception) {
                                    // A parse failure is reported but, unlike an error code, does
                                    // not cancel polling.
                                    listener?.onFailure(taskId, "Parse error: ${e.message}")
                                }
                            }
                            return null
                        }


                    })
            }

            override fun onLoadFailed() {
                // A failure to load auth info also leaves the task scheduled for its next poll.
                listener?.onFailure(taskId,"Error code: Auth info load failed")
            }
        })
    }

    // 处理结果：200 成功，2000/2001 处理中，其余为错误
    internal fun handleResult(taskId: String, result: FileTaskResult) {
        // For example, code 2001 calls onProcessing and polling continues; code 500 cancels the
        // task and reports "Error code: 500, msg: " followed by the server message.
        when (result.code) {
            200 -> {
                cancelTask(taskId)
                listener?.onSuccess(taskId, result)
            }
            2000, 2001 -> listener?.onProcessing(taskId, result.code)
            else -> {
                cancelTask(taskId)
                listener?.onFailure(taskId, "Error code: ${result.code}, msg: ${result.msg}")
            }
        }
    }

    // 停止指定任务
    fun cancelTask(taskId: String) {
        // For an unknown id, the lookup yields null and both removes do nothing; cancel(true)
        // interrupts a poll that is currently running.
        val task = tasks[taskId]
        task?.cancel(true)
        tasks.remove(taskId)
        simpleQueryTasks.remove(taskId)
    }

    // 停止所有任务
    fun removeAll() {
        // Every handle is cancelled before the maps are emptied, so no schedule is left running
        // without an entry.
        tasks.values.forEach { it.cancel(true) }
        tasks.clear()
        simpleQueryTasks.clear()
    }

    // 释放资源
    fun shutdown() {
        // After shutdownNow the executor rejects new schedules, so a later addTask call would
        // throw RejectedExecutionException.
        executor.shutdownNow()
        tasks.clear()
    }


}
