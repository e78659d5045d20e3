/*
 * Client entry point of the SDK. It opens a connection with an app id, app key and user id,
 * answers authorization queries, and hands out one manager object for each feature area. The
 * connect overloads all end in the abstract four-argument form: the storage-taking default adds an
 * empty device type, and the five-argument default then drops the storage. createVadProcessor()
 * likewise passes a null config to its one-argument overload. Text-to-image start, query and
 * cancel also sit here beside getTextToImageManager(), with the same signatures that manager uses.
 */
package com.pellanex.sdk.api;

import com.pellanex.sdk.business.SpeechProcessingManager;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.req.VcData;

import java.util.List;

/**
 * 客户端接口
 */
public interface IStarBurstClientApi {

    /**
     * 获取设备名称
     */
    String getDeviceName();

    /**
     * 建立连接
     * 使用云端鉴权
     */
    default void connect(String appId, String appKey, String userId,IAuthStorage authInfoStorage) {
        // Forwards with an empty device type to the five-argument default. Unless an
        // implementation overrides that overload, the storage goes no further than it.
        connect(appId, appKey, userId,"",authInfoStorage);
    }

    /**
     * 建立连接
     * 使用云端鉴权
     */
    void connect(String appId, String appKey, String userId,String deviceType);

    /**
     * 建立连接
     * 使用云端鉴权
     */
    default void connect(String appId, String appKey, String userId,String deviceType,IAuthStorage authInfoStorage) {
        // The default ignores authInfoStorage and calls the abstract four-argument connect. An
        // implementation that needs the storage must override this overload.
        connect(appId, appKey, userId,deviceType);
    }

    /**
     * 断开设备连接
     *
     * @param deviceBean 蓝牙设备实体
     */
    void disconnect(BluetoothDeviceBean deviceBean);

    /**
     * 释放资源
     */
    void release();

    /**
     * Device-scoped overload of release(). It takes the same bluetooth device bean that disconnect
     * takes.
     */
    void release(BluetoothDeviceBean deviceBean);

    /**
     * 获取授权或鉴权信息
     *
     * @param authInfoCallback  查询结果回调
     */
    void getAuthInfo(IAuthInfoCallback authInfoCallback);

    /**
     * 强制重新判断授权或鉴权信息
     *
     * @param authInfoCallback  查询结果回调
     */
    void refreshAuthInfo(IAuthInfoCallback authInfoCallback);

    /**
     * 是否有本地授权或鉴权信息
     */
    boolean hasAuthentication();

    /**
     * 设置连接回调
     */
    void setConnectionCallback(IConnectionCallback connectionCallback);

    /**********************************************************************************/
    /**************************************语音识别************************************/
    /**********************************************************************************/

    /**
     * 获取语音识别管理器
     */
    SpeechProcessingManager getSpeechProcessingManager();

    /**********************************************************************************/
    /**************************************VAD识别************************************/
    /**********************************************************************************/

    /**
     * 使用默认配置创建VAD处理器
     */
    default IVadProcessor createVadProcessor() {
        // Null stands for the default configuration, as the doc above says, so implementations of
        // the one-argument overload must accept a null VadConfig.
        return this.createVadProcessor(null);
    }

    /**
     * 创建VAD处理器
     * @param vadConfig vad配置
     */
    IVadProcessor createVadProcessor(VadConfig vadConfig);

    /**
     * VAD配置
     */
    void setVadConfig(VadConfig config);

    /**
     * VAD是否已初始化
     */
    boolean isVadInitialized();

    /**********************************************************************************/
    /***************************************人声克隆************************************/
    /**********************************************************************************/

    /**
     * 获取音色克隆管理器
     */
    IVoiceCloneManager getVoiceCloneManager();

    /**********************************************************************************/
    /***************************************语音对话************************************/
    /**********************************************************************************/

    /**
     * 获取语音对话管理器
     */
    IVoiceChatManager getVoiceChatManager();

    /**********************************************************************************/
    /***************************************播客文件************************************/
    /**********************************************************************************/

    /**
     * 获取播客文件处理工具
     */
    IPodcastManager getPodcastManager();

    /**********************************************************************************/
    /***************************************文件处理************************************/
    /**********************************************************************************/

    /**
     * 获取文件处理工具
     */
    IFileProcessingManager getFileProcessingManager();

    /**********************************************************************************/
    /***************************************问题解决************************************/
    /**********************************************************************************/

    /**
     * 获取问题解决管理器
     */
    IQuestionSolveManager getQuestionSolveManager();

    /**********************************************************************************/
    /******************************************GUI************************************/
    /**********************************************************************************/

    /**
     * 获取GUI控制管理器
     */
    IGuiControlManager getGuiControlManager();

    /**
     * 获取实时视频通话管理器
     */
    IRealtimeVideoCallManager getRealtimeVideoCallManager();

    /**********************************************************************************/
    /**************************************设备管理************************************/
    /**********************************************************************************/

    IDeviceManagerApi getDeviceManager();

    /**********************************************************************************/
    /***************************************文生图**************************************/
    /**********************************************************************************/
    ITextToImageManager getTextToImageManager();

    /**
     * Same signature as ITextToImageManager.startTextToImage. Progress and results come back
     * through the callback, tagged with the task id that onCreated reports.
     */
    void startTextToImage(String description, int count, int width, int height, ITextToImageCallback callback);

    /**
     * Looks up an existing job by the task id from onCreated and reports through the given
     * callback.
     */
    void queryByTaskId(String taskId, ITextToImageCallback callback);

    /**
     * Takes only the task id. No callback is passed here.
     */
    void cancelTextToImage(String taskId);

    /**
     * 获取当前聊天缓存列表
     */
    List<VcData> getChatCache();

    /**
     * 获取音色列表
     */
    void getVcSpeakerList(ISpeakerListCallback callback);
}
