/*
 * Runs AI image generation jobs against a remote service: text-to-image and image-edit requests
 * are checked locally, gated by a feature check, turned into JSON bodies and posted from a worker
 * pool to a create endpoint. Once the server returns a task id, the task is polled against a query
 * endpoint, with a 1000 ms main-thread Handler delay after each finished query that resubmits the
 * next poll to the pool. Polling continues until the server reports images or a failure, the task
 * is canceled, or the retry cap is reached. Per-task state lives in concurrent maps keyed by task
 * id (the in-flight call, callback, user id, poll count and cancel flag), and clearTaskResource
 * drops all of it together. Every request first fetches auth info asynchronously, and results
 * reach the caller only through the ITextToImageCallback methods.
 */
package com.pellanex.sdk.core.feed.aigc;

import app.link.SdkManager;

import logs.LogHelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pellanex.sdk.api.ITextToImageCallback;
import com.pellanex.sdk.api.ITextToImageManager;
import com.pellanex.sdk.api.ImageToImageRequest;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;
import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.feature.TcFeatureDecision;
import com.pellanex.sdk.core.feature.TcFeatureManager;
import com.pellanex.sdk.core.feed.model.AigcCreateResponse;
import com.pellanex.sdk.core.feed.model.AigcQueryResponse;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.LogUtils;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI文生图/改图功能管理类 (Singleton)
 * 1. 任务发起 aigc.create
 * 2. 结果查询 aigc.query
 * 3. 自动轮询机制
 * 4. 任务取消机制
 */
public class TextToImageManager implements ITextToImageManager {

    public static final int AIGC_ERROR_INVALID_TEXT = -1;
    /**
     * Codes 9000 to 9005 mark failures detected in this class: network exception, bad input,
     * failed or unparsable responses, poll timeout and cancel. HTTP status codes and server status
     * codes from query responses are also passed through the same onError argument.
     */
    public static final int AIGC_ERROR_UNKNOWN = 9000;
    public static final int AIGC_ERROR_NO_TEXT = 9001;
    public static final int AIGC_ERROR_INVALID_PARAM = 9002;
    public static final int AIGC_ERROR_QUERY_FAILED = 9003;
    public static final int AIGC_ERROR_QUERY_TIMEOUT = 9004;
    public static final int AIGC_ERROR_CANCELED = 9005;
    public static final int AIGC_ERROR_QUOTA_EXCEEDED = 4001;
    /**
     * Sent when auth info is missing or cannot be loaded, which is the same value as an HTTP 401
     * that the create and query paths forward as the error code.
     */
    public static final int AIGC_ERROR_UNAUTHORIZED = 401;
    
    /**
     * startTextToImage checks against these bounds, while validateImageToImageRequest writes the
     * same 1 to 4 range as literals, so the two checks must be changed together.
     */
    private static final int MAX_IMAGE_COUNT = 4;
    private static final int MIN_IMAGE_COUNT = 1;
    /**
     * The delay runs from the end of one query to the start of the next, not from the start of one
     * query to the start of the next, so each query's latency adds to the cycle.
     */
    private static final long AIGC_POLLING_INTERVAL = 1000; // 轮询间隔：1秒
    /**
     * Trace: startPolling sets the count to 0, and each doPolling raises it by one before
     * querying, so 120 queries are sent. On the 121st entry the count is 120 and timeout is
     * reported. The real elapsed time is 120 delays of 1000 ms plus every query's latency and any
     * executor queueing.
     */
    private static final int AIGC_MAX_POLLING_RETRY = 120; // 最大重试次数：120次（120秒）

    /**
     * Holds the application context rather than the caller's context, because the singleton
     * outlives any single screen.
     */
    private final Context mContext;
    private final String TAG = "TextToImageManager";
    /**
     * Created on the first getInstance call and reused afterwards; release does not clear it.
     */
    private static TextToImageManager instance;
    private final Gson mGson = new Gson();

    // 通用请求线程池
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(
            2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()
    );
    
    // 任务与 Call 的映射，用于取消请求
    // Key: taskId (第一次请求为 TEMP_timestamp)，Value: RequestCall
    private final ConcurrentHashMap<String, RequestCall> mTaskCallMap = new ConcurrentHashMap<>();
    
    // 轮询任务引用，使用 ConcurrentHashMap 保证线程安全
    // Key: taskId，Value: 轮询任务 Runnable
    private final ConcurrentHashMap<String, Runnable> mPollingTaskMap = new ConcurrentHashMap<>();
    
    // 任务与 Callback 的映射
    private final ConcurrentHashMap<String, ITextToImageCallback> mTaskCallbackMap = new ConcurrentHashMap<>();
    
    // 任务与 userId 的映射
    private final ConcurrentHashMap<String, String> mTaskUserIdMap = new ConcurrentHashMap<>();
    
    // 任务的轮询次数计数器
    private final ConcurrentHashMap<String, Integer> mPollCountMap = new ConcurrentHashMap<>();
    
    // 任务的取消标志
    private final ConcurrentHashMap<String, Boolean> mIsCanceledMap = new ConcurrentHashMap<>();

    /**
     * The constructor calls getApplicationContext on the context supplied by SdkManager, so
     * SdkManager must already hold a context before the first call.
     */
    public static TextToImageManager getInstance() {

        if (instance == null) {
            instance = new TextToImageManager(SdkManager.getInstance().getContext());
        }

        return instance;
    }

    private TextToImageManager(Context context) {
        // 使用 App Context
        this.mContext = context.getApplicationContext();
    }

    /**
     * Validation failures are reported synchronously on the caller's thread with an empty task id,
     * since no server task exists yet. A null callback returns silently without any work.
     */
    @Override
    public void startTextToImage(String prompt, int count, int width, int height, ITextToImageCallback callback) {
        LogUtils.infoForced(TAG, "aigc.textToImage start: promptLen=" + (prompt == null ? 0 : prompt.length())
                + ", count=" + count + ", size=" + width + "x" + height);

        if (callback == null) {
            LogUtils.debug(TAG, "startTextToImage: callback为空");
            return;
        }

        // 1. 校验生成数量
        if (count < MIN_IMAGE_COUNT || count > MAX_IMAGE_COUNT) {
            LogUtils.infoForced(TAG, "aigc.textToImage failed: invalid count=" + count);
            callback.onError("", AIGC_ERROR_INVALID_PARAM, "生成数量必须在1到4之间");
            return;
        }
        
        // 2. 校验提示词与尺寸
        if (TextUtils.isEmpty(prompt) || width <= 0 || height <= 0) {
            LogUtils.infoForced(TAG, "aigc.textToImage failed: invalid param");
            LogUtils.debug(TAG, "startTextToImage: 入参无效");
            callback.onError("", AIGC_ERROR_INVALID_PARAM, "入参无效，请检查提示词、图片数量及尺寸");
            return;
        }

        // 3. 功能开关校验
        TcFeatureDecision authDecision = TcFeatureManager.getInstance().checkFeature("feature_text_to_image");
        if (!authDecision.isAllowed()) {
            LogUtils.infoForced(TAG, "aigc.textToImage blocked: code=" + authDecision.getCode() + ", msg=" + authDecision.getMessage());
            callback.onError("", authDecision.getCode(), authDecision.getMessage());
            return;
        }

        // 4. 构建请求体
        JSONObject jsonBody = new JSONObject();
        // The userId placed here is a fixed literal; createAigcTask reads it back from this body
        // and stores it as the user id for every later query of the task.
        try {
            jsonBody.put("scene", "voice_to_picture");
            jsonBody.put("prompt", prompt);
            jsonBody.put("count", count);
            jsonBody.put("userId", "myUserId");
            // 添加图片尺寸参数
            jsonBody.put("width", width);
            jsonBody.put("height", height);
        } catch (Exception e) {
            LogUtils.infoForced(TAG, "aigc.textToImage failed: build request error=" + e.getMessage());
            callback.onError("", AIGC_ERROR_INVALID_PARAM, "请求体构建失败：" + e.getMessage());
            return;
        }

        // 5. 发起请求
        mExecutor.execute(() -> createAigcTask(jsonBody, callback));
    }
    
    /**
     * 基于已有图片的改图任务 (scene: edit_pictures)
     */
    @Override
    public void startImageToImage(final ImageToImageRequest request, final ITextToImageCallback callback) {
        // Logs only the lengths of the prompt and image data, with null guards because the request
        // has not been validated yet.
        LogUtils.infoForced(TAG, "aigc.imageToImage start: scene=" + (request == null ? null : request.getScene())
                + ", promptLen=" + (request == null || request.getPrompt() == null ? 0 : request.getPrompt().length())
                + ", imageBase64Len=" + (request == null || request.getImageBase64Data() == null ? 0 : request.getImageBase64Data().length()));

        if (callback == null) {
            LogUtils.debug(TAG, "startImageToImage: callback为空");
            return;
        }

        // 1. 校验请求参数
        String validationError = validateImageToImageRequest(request);
        if (validationError != null) {
            LogUtils.infoForced(TAG, "aigc.imageToImage failed: " + validationError);
            callback.onError("", AIGC_ERROR_INVALID_PARAM, validationError);
            return;
        }

        // 2. 功能开关校验
        TcFeatureDecision authDecision = TcFeatureManager.getInstance().checkFeature("feature_text_to_image");
        if (!authDecision.isAllowed()) {
            LogUtils.infoForced(TAG, "aigc.imageToImage blocked: code=" + authDecision.getCode() + ", msg=" + authDecision.getMessage());
            callback.onError("", authDecision.getCode(), authDecision.getMessage());
            return;
        }

        // 3. 构建请求体 (imageBase64Data 以数组形式传递)
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("scene", request.getScene());
            if (!TextUtils.isEmpty(request.getPrompt())) {
                jsonBody.put("prompt", request.getPrompt());
            }
            jsonBody.put("count", request.getCount());

            // 单张图片包装为数组
            JSONArray imageBase64Data = new JSONArray(Collections.singletonList(request.getImageBase64Data()));
            jsonBody.put("imageBase64Data", imageBase64Data);

            jsonBody.put("userId", request.getUserId());

            if (!TextUtils.isEmpty(request.getPictureFormat())) {
                jsonBody.put("pictureFormat", request.getPictureFormat());
            }
            // Validation already rejects negative sizes, so a width or height of 0 here means the
            // key is left out of the body.
            if (request.getWidth() > 0) {
                jsonBody.put("width", request.getWidth());
            }
            if (request.getHeight() > 0) {
                jsonBody.put("height", request.getHeight());
            }
        } catch (Exception e) {
            LogUtils.infoForced(TAG, "aigc.imageToImage failed: build request error=" + e.getMessage());
            callback.onError("", AIGC_ERROR_INVALID_PARAM, "请求体构建失败：" + e.getMessage());
            return;
        }

        // 4. 发起请求
        mExecutor.execute(() -> createAigcTask(jsonBody, callback));
    }

    /**
     * 校验 ImageToImageRequest 的合法性
     * @param request 待校验的请求对象
     * @return 返回错误信息字符串；若校验通过返回 null
     */
    private String validateImageToImageRequest(ImageToImageRequest request) {
        // Rules run in a fixed order, and the first failing rule decides the message. For example,
        // a count of 5 together with missing image data reports the count message.
        if (request == null) {
            return "请求参数不能为空";
        }
        if (!"edit_pictures".equals(request.getScene())) {
            return "scene仅支持edit_pictures";
        }
        if (TextUtils.isEmpty(request.getPrompt())) {
            return "AI改图必须填写prompt";
        }
        if (request.getCount() < 1 || request.getCount() > 4) {
            return "生成数量必须在1到4之间";
        }
        if (TextUtils.isEmpty(request.getImageBase64Data())) {
            return "图片Base64不能为空";
        }
        // Only raw Base64 is accepted, so a value such as data:image/png;base64,... is rejected
        // before it reaches the server.
        if (request.getImageBase64Data().startsWith("data:")) {
            return "图片Base64不能包含data URI前缀";
        }
        if (TextUtils.isEmpty(request.getUserId())) {
            return "userId不能为空";
        }
        if (request.getWidth() < 0 || request.getHeight() < 0) {
            return "图片宽高不能为负数";
        }
        return null;
    }

    // ================= 任务主逻辑 =================
    
    /**
     * 创建AIGC任务，并自动启动轮询
     */
    private void createAigcTask(JSONObject jsonBody, ITextToImageCallback callback) {
        // 提取 userId 用于后续查询
        final String currentUserId = jsonBody.optString("userId", "myUserId");
        // Auth info is fetched for every create. Both a null result and a load failure end the
        // attempt with AIGC_ERROR_UNAUTHORIZED and an empty task id, with no retry.
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfo) {
                if (authInfo == null) {
                    LogUtils.infoForced(TAG, "aigc.create failed: auth info null");
                    LogUtils.debug(TAG, "createAigcTask: 鉴权信息为空");
                    callback.onError("", AIGC_ERROR_UNAUTHORIZED, "鉴权失败：未获取到有效鉴权信息");
                    return;
                }

                RequestCall requestCall = OkHttpUtils.postString()
                        .url(NetworkConstants.getFeedAigcGenAsyncUrl())
                        .addCommonHeaders(authInfo)
                        .addPpeHeadersIfNeeded("aigc")
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(jsonBody.toString())
                        .build();

                // No server task id exists yet, so the pending create call and its callback are
                // tracked under a TEMP_ key built from the NTP-adjusted clock.
                final String tempTaskId = "TEMP_" + NtpTimeSync.getAdjustedTime();
                mTaskCallMap.put(tempTaskId, requestCall);
                mTaskCallbackMap.put(tempTaskId, callback);

                requestCall.execute(new Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        // The temporary entries are removed before the response is read, so they
                        // are gone even if parsing throws further down.
                        mTaskCallMap.remove(tempTaskId);
                        mTaskCallbackMap.remove(tempTaskId);

                        if (response.isSuccessful() && response.body() != null) {
                            String jsonStr = response.body().string();
                            // Gson returns null for an empty body, which leads into the
                            // parse-failure branch below.
                            AigcCreateResponse resp = mGson.fromJson(jsonStr, AigcCreateResponse.class);
                            if (resp == null) {
                                LogUtils.infoForced(TAG, "aigc.create failed: parse response null");
                                LogUtils.debug(TAG, "createAigcTask: 解析响应为空");
                                callback.onError("", AIGC_ERROR_QUERY_FAILED, "响应解析失败");
                                return null;
                            }

                            String taskId = resp.getTaskId();
                            // Creation counts as successful only when the server flag is set and a
                            // non-empty task id is returned. The callback and user id are
                            // registered under the real id before onCreated and startPolling, so
                            // both the poll loop and cancelTextToImage can find them. The caller
                            // also learns the id before any onProcessing arrives.
                            if (resp.isSuccess() && !TextUtils.isEmpty(taskId)) {
                                LogUtils.infoForced(TAG, "aigc.create success: taskId=" + taskId);
                                LogUtils.debug(TAG, "createAigcTask: 任务创建成功，taskId=" + taskId);
                                mTaskCallbackMap.put(taskId, callback);
                                mTaskUserIdMap.put(taskId, currentUserId);
                                callback.onCreated(taskId);
                                startPolling(taskId, callback);
                            } else {
                                LogUtils.infoForced(TAG, "aigc.create failed: taskId=" + taskId + ", msg=" + resp.getMsg());
                                LogUtils.debug(TAG, "createAigcTask: 任务创建失败");
                                // The task id may be null or empty here and is passed on as
                                // received.
                                callback.onError(taskId, AIGC_ERROR_QUERY_FAILED, "任务创建失败：" + resp.getMsg());
                            }
                        } else {
                            int code = response.code();
                            String err = "HTTP失败，状态码：" + code;
                            LogUtils.infoForced(TAG, "aigc.create failed: httpCode=" + code);
                            LogUtils.debug(TAG, "createAigcTask: " + err);
                            // The HTTP status itself becomes the error code. On a 401,
                            // AuthInfoManager is told about the token error after the caller has
                            // been notified.
                            callback.onError("", code, err);
                            
                            if (code == 401) {
                                AuthInfoManager.tokenError(ConnectedDeviceManager.getInstance().getMasterDevice(), mContext, authInfo);
                            }
                        }
                        return null;
                    }

                    // All result handling happens in parseNetworkResponse, which returns null, so
                    // nothing is left to do here.
                    @Override
                    public void onResponse(Object response, int id) {
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Transport failures clear the temporary entries, just as the response
                        // path does, and report AIGC_ERROR_UNKNOWN with the exception message.
                        mTaskCallMap.remove(tempTaskId);
                        mTaskCallbackMap.remove(tempTaskId);

                        LogUtils.infoForced(TAG, "aigc.create failed: network=" + e.getMessage());
                        LogUtils.debug(TAG, "createAigcTask: 网络异常");
                        callback.onError("", AIGC_ERROR_UNKNOWN, "网络异常：" + e.getMessage());
                    }
                });
            }

            @Override
            public void onLoadFailed() {
                LogUtils.infoForced(TAG, "aigc.create failed: auth info load failed");
                LogUtils.debug(TAG, "createAigcTask: 拉取鉴权失败");
                callback.onError("", AIGC_ERROR_UNAUTHORIZED, "鉴权失败：无法拉取鉴权信息");
            }
        });
    }
    
    /**
     * 启动轮询任务（非阻塞，立即返回）
     * @param taskId 任务ID
     * @param callback 回调
     */
    private void startPolling(String taskId, ITextToImageCallback callback) {
        // 初始化轮询计数
        mPollCountMap.put(taskId, 0);
        
        // 执行第一次查询
        Runnable task = () -> doPolling(taskId, callback);
        // The Runnable is stored so that cancelTextToImage can pull it from the executor queue if
        // it has not started yet. The first query is submitted immediately without the polling
        // delay.
        mPollingTaskMap.put(taskId, task);
        mExecutor.execute(task);
    }
    
    /**
     * 执行一次轮询查询，并根据结果决定是否继续轮询
     */
    private void doPolling(String taskId, ITextToImageCallback callback) {
        // 检查是否已取消
        if (mIsCanceledMap.getOrDefault(taskId, false)) {
            // Set by cancelTextToImage. The cancel is reported through onError, and
            // clearTaskResource also removes the flag, which ends the loop here.
            LogUtils.infoForced(TAG, "aigc.poll canceled: taskId=" + taskId);
            LogUtils.debug(TAG, "doPolling: 任务已取消，终止轮询，taskId=" + taskId);
            callback.onError(taskId, AIGC_ERROR_CANCELED, "任务已取消");
            clearTaskResource(taskId);
            return;
        }
        
        // 检查轮询次数，避免无限循环
        int currentCount = mPollCountMap.getOrDefault(taskId, 0);
        // Runs before the count is raised, so a value of 120 means 120 queries have already gone
        // out (see the trace at AIGC_MAX_POLLING_RETRY).
        if (currentCount >= AIGC_MAX_POLLING_RETRY) {
            LogUtils.infoForced(TAG, "aigc.poll timeout: taskId=" + taskId);
            LogUtils.debug(TAG, "doPolling: 轮询超时，taskId=" + taskId);
            callback.onError(taskId, AIGC_ERROR_QUERY_TIMEOUT, "轮询超时（120秒）");
            clearTaskResource(taskId);
            return;
        }
        
        // 更新轮询计数
        mPollCountMap.put(taskId, currentCount + 1);
        
        // 通知进度
        callback.onProcessing(taskId, currentCount + 1);
        
        // 执行查询
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfo) {
                // Missing auth is not fatal during polling. The count was already raised before
                // this call, so auth failures still use up retries toward the cap.
                if (authInfo == null) {
                    LogUtils.debug(TAG, "doPolling: 鉴权信息为空");
                    // 鉴权失败，继续轮询
                    scheduleNextPolling(taskId, callback);
                    return;
                }
                
                JSONObject queryBody = new JSONObject();
                try {
                    // Uses the user id stored at create time, falling back through getTaskUserId
                    // when none is stored.
                    queryBody.put("taskId", taskId);
                    queryBody.put("userId", getTaskUserId(taskId));
                } catch (Exception e) {
                    LogUtils.debug(TAG, "doPolling: 构建请求体失败");
                    // 继续轮询
                    scheduleNextPolling(taskId, callback);
                    return;
                }
                
                RequestCall requestCall = OkHttpUtils.postString()
                        .url(NetworkConstants.getFeedAigcGenAsyncQueryUrl())
                        .addCommonHeaders(authInfo)
                        .addPpeHeadersIfNeeded("aigc")
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(queryBody.toString())
                        .build();

                // Stored under the real task id and replacing the previous poll's entry, so a
                // cancel always reaches the query currently in flight.
                mTaskCallMap.put(taskId, requestCall);
                
                requestCall.execute(new Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        // Removed as soon as the response arrives, so a later cancel finds no call
                        // to abort for this round.
                        mTaskCallMap.remove(taskId);
                        
                        if (response.isSuccessful() && response.body() != null) {
                            String jsonStr = response.body().string();
                            AigcQueryResponse resp = mGson.fromJson(jsonStr, AigcQueryResponse.class);
                            // An unparsable or empty response is treated as transient and retried.
                            if (resp == null) {
                                LogUtils.debug(TAG, "doPolling: 解析响应为空");
                                scheduleNextPolling(taskId, callback);
                                return null;
                            }
                            
                            // 再次检查是否已取消
                            if (mIsCanceledMap.getOrDefault(taskId, false)) {
                                LogUtils.infoForced(TAG, "aigc.poll canceled: taskId=" + taskId);
                                callback.onError(taskId, AIGC_ERROR_CANCELED, "任务已取消");
                                clearTaskResource(taskId);
                                return null;
                            }
                            
                            // 成功：图片列表不为空
                            if (resp.isSuccess() && resp.getImageList() != null && !resp.getImageList().isEmpty()) {
                                LogUtils.infoForced(TAG, "aigc.poll success: taskId=" + taskId + ", imageCount=" + resp.getImageList().size());
                                LogHelper.appendAndLog(new StringBuilder("doPolling: 生图成功，taskId="), taskId, TAG);
                                callback.onSuccess(taskId, resp.getImageList());
                                clearTaskResource(taskId);
                            }
                            else if (resp.isProcessing()) {
                                // 继续轮询
                                LogHelper.appendAndLog(new StringBuilder("doPolling: 任务处理中，taskId="), taskId, TAG);
                                scheduleNextPolling(taskId, callback);
                            }
                            else {
                                // Any other state ends the task with the local code
                                // AIGC_ERROR_QUERY_FAILED and the server's description. By
                                // contrast, queryByTaskId forwards the server status code itself.
                                LogUtils.infoForced(TAG, "aigc.poll failed: taskId=" + taskId + ", status=" + resp.getStatusCode() + ", msg=" + resp.getStatusDesc());
                                LogHelper.appendAndLog(new StringBuilder("doPolling: 生图失败，taskId="), taskId, TAG);
                                callback.onError(taskId, AIGC_ERROR_QUERY_FAILED, "生图失败：" + resp.getStatusDesc());
                                clearTaskResource(taskId);
                            }
                        } else {
                            LogUtils.debug(TAG, "doPolling: HTTP失败，状态码=" + response.code());
                            // Every HTTP failure status is retried. A 401 additionally reports a
                            // token error so that a later round can fetch new auth.
                            if (response.code() == 401) {
                                AuthInfoManager.tokenError(ConnectedDeviceManager.getInstance().getMasterDevice(), mContext, authInfo);
                            }
                            // HTTP失败，继续轮询
                            scheduleNextPolling(taskId, callback);
                        }
                        return null;
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Network failures are retried like HTTP failures, up to the same poll
                        // cap.
                        mTaskCallMap.remove(taskId);
                        LogUtils.debug(TAG, "doPolling: 网络异常");
                        // 网络异常，继续轮询
                        scheduleNextPolling(taskId, callback);
                    }
                });
            }

            @Override
            public void onLoadFailed() {
                LogUtils.debug(TAG, "doPolling: 拉取鉴权失败");
                // 鉴权失败，继续轮询
                scheduleNextPolling(taskId, callback);
            }
        });
    }
    
    /**
     * 安排下一次轮询
     */
    private void scheduleNextPolling(String taskId, ITextToImageCallback callback) {
        // 使用 Handler 延迟执行
        Handler handler = new Handler(Looper.getMainLooper());
        // Only the delay runs on the main looper; the query itself is resubmitted to the pool. The
        // shutdown check matters because execute on a shut-down ThreadPoolExecutor throws
        // RejectedExecutionException under the default policy. If the task is canceled by the time
        // the delay fires, nothing is submitted and the loop ends.
        Runnable nextPollTask = () -> {
            // 未取消时重新提交到线程池执行轮询
            if (!mIsCanceledMap.getOrDefault(taskId, false) && !mExecutor.isShutdown()) {
                Runnable pollingTask = () -> doPolling(taskId, callback);
                // Replaces the stored Runnable with the newest one, which is the only one still
                // queued, so cancel removes the right object.
                mPollingTaskMap.put(taskId, pollingTask);
                mExecutor.execute(pollingTask);
            }
        };
        // Each call creates its own Handler. The delayed Runnable is not stored anywhere, so
        // cancel cannot remove it and relies on the flag check inside it.
        handler.postDelayed(nextPollTask, AIGC_POLLING_INTERVAL);
    }
    
    // 获取存储的 userId，用于查询时
    private String getTaskUserId(String taskId) {
        // Falls back to the literal when no user id is stored, for example when queryByTaskId is
        // called for a task that this instance did not create or that was already cleared.
        String userId = mTaskUserIdMap.get(taskId);
        return TextUtils.isEmpty(userId) ? "myUserId" : userId;
    }
    
    /**
     * 清理任务资源
     */
    private void clearTaskResource(String taskId) {
        // Only removes map entries and does not abort a stored call. Removing the cancel flag
        // means that a callback still in flight for this id afterwards sees it as not canceled.
        mTaskCallMap.remove(taskId);
        mPollingTaskMap.remove(taskId);
        mTaskCallbackMap.remove(taskId);
        mTaskUserIdMap.remove(taskId);
        mPollCountMap.remove(taskId);
        mIsCanceledMap.remove(taskId);
    }

    /**
     * Performs one status lookup with no polling. It stores no call, callback or count, so
     * cancelTextToImage has nothing to stop for it.
     */
    @Override
    public void queryByTaskId(String taskId, ITextToImageCallback callback) {
        LogUtils.infoForced(TAG, "aigc.query start: taskId=" + taskId);

        if (callback == null) {
            LogUtils.debug(TAG, "queryByTaskId: callback为空");
            return;
        }

        if (TextUtils.isEmpty(taskId)) {
            LogUtils.infoForced(TAG, "aigc.query failed: invalid taskId");
            LogUtils.debug(TAG, "queryByTaskId: 入参无效");
            callback.onError("", AIGC_ERROR_INVALID_PARAM, "入参无效，请检查任务ID");
            return;
        }

        mExecutor.execute(() -> queryAigcTask(taskId, callback));
    }
    
    /**
     * 查询AIGC任务状态
     */
    private void queryAigcTask(String taskId, ITextToImageCallback callback) {
        // Auth failures are reported immediately with AIGC_ERROR_UNAUTHORIZED, since this path has
        // no retry loop.
        AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
            @Override
            public void onAuthInfoLoad(AuthInfoRes authInfo) {
                if (authInfo == null) {
                    LogHelper.appendAndLog(new StringBuilder("queryAigcTask: 鉴权信息为空，taskId="), taskId, TAG);
                    callback.onError(taskId, AIGC_ERROR_UNAUTHORIZED, "鉴权失败：未获取到有效鉴权信息");
                    return;
                }

                JSONObject queryBody = new JSONObject();
                try {
                    queryBody.put("taskId", taskId);
                    queryBody.put("userId", getTaskUserId(taskId));
                } catch (Exception e) {
                    LogHelper.appendAndLog(new StringBuilder("queryAigcTask: 构建请求体失败，taskId="), taskId, TAG);
                    callback.onError(taskId, AIGC_ERROR_INVALID_PARAM, "请求体构建失败：" + e.getMessage());
                    return;
                }

                OkHttpUtils.postString()
                        .url(NetworkConstants.getFeedAigcGenAsyncQueryUrl())
                        .addCommonHeaders(authInfo)
                        .addPpeHeadersIfNeeded("aigc")
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(queryBody.toString())
                        .build()
                        .execute(new Callback() {
                            @Override
                            public Object parseNetworkResponse(Response response, int id) throws Exception {
                                if (response.isSuccessful() && response.body() != null) {
                                    String jsonStr = response.body().string();
                                    LogUtils.debug(TAG, "queryAigcTask: 响应数据，taskId=" + taskId + ", json=" + jsonStr);
                                    AigcQueryResponse resp = mGson.fromJson(jsonStr, AigcQueryResponse.class);

                                    if (resp == null) {
                                        LogHelper.appendAndLog(new StringBuilder("queryAigcTask: 响应解析为空，taskId="), taskId, TAG);
                                        callback.onError(taskId, AIGC_ERROR_QUERY_FAILED, "响应解析失败");
                                        return null;
                                    }

                                    // 处理中状态
                                    if (resp.isProcessing()) {
                                        LogUtils.debug(TAG, "queryAigcTask: 任务处理中，taskId=" + taskId + ", status=" + resp.getStatusDesc());
                                        callback.onProcessing(taskId, 1);
                                    }
                                    // 图片列表不为空为成功
                                    else if (resp.isSuccess() && resp.getImageList() != null && !resp.getImageList().isEmpty()) {
                                        LogUtils.infoForced(TAG, "aigc.query success: taskId=" + taskId + ", imageCount=" + resp.getImageList().size());
                                        LogUtils.debug(TAG, "queryAigcTask: 任务成功，taskId=" + taskId + ", 图片数量=" + resp.getImageList().size());
                                        callback.onSuccess(taskId, resp.getImageList());
                                    }
                                    // 明确的错误状态
                                    else {
                                        // Uses the server's status code directly as the error
                                        // code, with a generic message when the server sends no
                                        // description.
                                        String errorMsg = TextUtils.isEmpty(resp.getStatusDesc()) ? "任务查询失败" : resp.getStatusDesc();
                                        int errorCode = resp.getStatusCode();
                                        LogUtils.infoForced(TAG, "aigc.query failed: taskId=" + taskId + ", code=" + errorCode + ", msg=" + errorMsg);
                                        LogHelper.appendAndLog(new StringBuilder("queryAigcTask: 任务失败，taskId=").append(taskId).append(", code=").append(errorCode).append(", msg="), errorMsg, TAG);
                                        callback.onError(taskId, errorCode, errorMsg);
                                    }
                                } else {
                                    int code = response.code();
                                    String err = "HTTP请求失败，状态码：" + code;
                                    LogUtils.infoForced(TAG, "aigc.query failed: taskId=" + taskId + ", httpCode=" + code);
                                    LogHelper.appendAndLog(new StringBuilder("queryAigcTask: ").append(err).append(", taskId="), taskId, TAG);
                                    // Unlike the create path, the token error is reported before
                                    // the caller's onError.
                                    if (code == 401) {
                                        AuthInfoManager.tokenError(ConnectedDeviceManager.getInstance().getMasterDevice(), mContext, authInfo);
                                    }
                                    callback.onError(taskId, code, err);
                                }
                                return null;
                            }

                            @Override
                            public void onResponse(Object response, int id) {
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // Transport failures become AIGC_ERROR_UNKNOWN, with the exception
                                // message appended.
                                String err = "网络异常：" + e.getMessage();
                                LogUtils.infoForced(TAG, "aigc.query failed: taskId=" + taskId + ", network=" + e.getMessage());
                                LogHelper.appendAndLog(new StringBuilder("queryAigcTask: ").append(err).append(", taskId="), taskId, TAG);
                                callback.onError(taskId, AIGC_ERROR_UNKNOWN, err);
                            }
                        });
            }

            @Override
            public void onLoadFailed() {
                LogUtils.infoForced(TAG, "aigc.query failed: taskId=" + taskId + ", auth info load failed");
                LogHelper.appendAndLog(new StringBuilder("queryAigcTask: 拉取鉴权失败，taskId="), taskId, TAG);
                callback.onError(taskId, AIGC_ERROR_UNAUTHORIZED, "鉴权失败：无法拉取鉴权信息");
            }
        });
    }

    @Override
    public void cancelTextToImage(String taskId) {
        // The flag is set first so that a poll passing its cancel check afterwards stops. The
        // callback is looked up before clearTaskResource removes it, and onCanceled fires only
        // when one was registered, so an unknown or finished id produces no callback.
        LogUtils.infoForced(TAG, "aigc.cancel start: taskId=" + taskId);

        if (TextUtils.isEmpty(taskId)) {
            LogUtils.debug(TAG, "cancelTextToImage: taskId为空");
            return;
        }

        // 1. 设置取消标志
        mIsCanceledMap.put(taskId, true);
        ITextToImageCallback cb = mTaskCallbackMap.get(taskId);
        boolean success = true;

        try {
            // 2. 取消HTTP请求
            RequestCall call = mTaskCallMap.get(taskId);
            if (call != null) {
                // Cancels only when an underlying call object exists and is not already canceled.
                // The matching onError for that query clears the entry and then schedules a next
                // poll, which stops on the flag.
                if (call.getCall() != null && !call.getCall().isCanceled()) {
                    call.cancel();
                    LogUtils.debug(TAG, "cancelTextToImage: 取消HTTP请求，taskId=" + taskId);
                }
            }

            // 3. 移除轮询任务
            Runnable pollingTask = mPollingTaskMap.get(taskId);
            if (pollingTask != null) {
                // ThreadPoolExecutor.remove succeeds only while the Runnable is still queued. A
                // poll that is already running returns false here and then stops at its own cancel
                // checks.
                boolean ok = mExecutor.remove(pollingTask);
                LogUtils.debug(TAG, "cancelTextToImage: 移除轮询任务，result=" + ok + ", taskId=" + taskId);
            }
            
        } catch (Exception e) {
            LogUtils.debug(TAG, "cancelTextToImage: 异常，taskId=" + taskId + ", e=" + e.getMessage());
            // Reported as success false through onCanceled. The cleanup in finally still runs.
            success = false;
        } finally {
            // 4. 清理资源并回调
            clearTaskResource(taskId);
            // The cancel flag is kept so a poll still in flight stops instead of rescheduling.
            mIsCanceledMap.put(taskId, true);
            LogUtils.infoForced(TAG, "aigc.cancel end: taskId=" + taskId + ", success=" + success);
            if (cb != null) {
                cb.onCanceled(taskId, success);
            }
        }
    }

    public void release() {
        // shutdown lets tasks that are already queued finish but accepts no new ones. Pending
        // delayed polls check isShutdown and stop resubmitting.
        if (!mExecutor.isShutdown()) {
            mExecutor.shutdown();
            LogUtils.debug(TAG, "TextToImageManager: 释放线程池");
        }
    }
}
