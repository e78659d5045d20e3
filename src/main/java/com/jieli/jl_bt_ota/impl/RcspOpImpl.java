/*
 * Links a Bluetooth proxy to the RCSP command layer, tracking one target device at a time. A
 * status-1 connection event prepares the device. Preparation either runs authentication or builds
 * an RcspDataHandler, syncs target info (plus MD5 when supported) and reports init to registered
 * callbacks. Outgoing commands pass device, command, auth and handler checks, then are queued on
 * the data handler with a sequence number and the device's receive MTU. Incoming bytes go to the
 * authenticator until the device passes auth, and to the data handler afterwards. release() tears
 * down the shared target device, data handler, status cache and callbacks.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.CommandCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.bt.IBtProxy;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtListener;
import com.jieli.jl_bt_ota.interfaces.command.OnDataHandlerListener;
import com.jieli.jl_bt_ota.interfaces.rcsp.ICmdSnGenerator;
import com.jieli.jl_bt_ota.interfaces.rcsp.IHandleResult;
import com.jieli.jl_bt_ota.interfaces.rcsp.IRcspOp;
import com.jieli.jl_bt_ota.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.base.BaseParameter;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.model.base.CommonResponse;
import com.jieli.jl_bt_ota.model.command.GetDevMD5Cmd;
import com.jieli.jl_bt_ota.model.command.GetTargetInfoCmd;
import com.jieli.jl_bt_ota.model.data.ReceivedDataInfo;
import com.jieli.jl_bt_ota.model.data.SendDataInfo;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.tool.DeviceStatusCache;
import com.jieli.jl_bt_ota.tool.SnGenerator;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;
import com.jieli.jl_bt_ota.tool.callback.CmdResultCallback;
import com.jieli.jl_bt_ota.tool.data_handler.IDataHandler;
import com.jieli.jl_bt_ota.tool.data_handler.RcspDataHandler;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CommandBuilder;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

/**
 * 蓝牙协议操作实现
 */
public class RcspOpImpl implements IRcspOp {
    private final String tag = getClass().getSimpleName();
    private final Context context;//上下文对象
    private final IBtProxy btProxy;//蓝牙代理
    private BluetoothOTAConfigure bluetoothOption;
    /**
     * Lazily recreated by nextCmdSn when null, for example after release() clears it.
     */
    private ICmdSnGenerator snGenerator;
    /**
     * Volatile so that writes made from connection and auth callbacks are visible to any thread
     * sending commands or reading getTargetDevice().
     */
    private volatile BluetoothDevice targetDevice;//连接设备
    /**
     * Created once per connection in prepareDevice and nulled by releaseDataHandler, so readers
     * must expect null at any time.
     */
    private volatile IDataHandler dataHandler;//通讯数据接口处理
    private final RcspAuth auth;//RCSP鉴权
    private final DeviceStatusCache deviceStatusCache;//设备状态
    private final CallbackManager callbackManager; //事件回调

    //构造函数
    public RcspOpImpl(Context context, IBtProxy btProxy) {
        this(context, btProxy, BluetoothOTAConfigure.createDefault());
    }

    //构造函数
    public RcspOpImpl(Context context, IBtProxy btProxy, BluetoothOTAConfigure configure) {
        this.context = CommonUtil.checkNotNull(context);
        this.btProxy = CommonUtil.checkNotNull(btProxy);
        // Runs before the auth and listener setup so that bluetoothOption and snGenerator are set
        // before any callback can use them.
        configure(configure);
        // Auth traffic goes straight through btProxy.sendDataToDevice, bypassing the data handler,
        // because the handler only exists once the device has passed auth.
        auth = new RcspAuth(context, this.btProxy::sendDataToDevice, new RcspAuth.OnRcspAuthListener() {
            @Override
            public void onInitResult(boolean result) {
                JL_Log.d(tag, "onInitResult", "" + result);
            }

            @Override
            public void onAuthFailed(BluetoothDevice device, int code, String msg) {
                // A failed auth is recorded in the cache before callbacks fire, so
                // isDeviceAuthPass returns false for this device until a later success.
                deviceStatusCache.updateDeviceIsAuth(device, false);
                callbackManager.onRcspError(device, OTAError.buildError(20481, code, msg));
                callbackManager.onRcspInit(device, false);
            }

            @Override
            public void onAuthSuccess(BluetoothDevice device) {
                // The cache is updated first so that the following prepareDevice call takes its
                // authenticated branch instead of starting auth again.
                deviceStatusCache.updateDeviceIsAuth(device, true);
                prepareDevice(device);
            }
        });
        deviceStatusCache = new DeviceStatusCache();
        callbackManager = new CallbackManager();
        // Registered last, so connection and data events only arrive once the cache and callback
        // manager exist.
        this.btProxy.setOnBtListener(new OnBtListener() {
            @Override
            public void onConnection(BluetoothDevice device, int status) {
                handleConnectionState(device, status);
            }

            @Override
            public void onReceivedData(BluetoothDevice device, byte[] data) {
                handleReceivedData(device, data);
            }
        });
    }

    /**
     * 配置参数
     *
     * @param configure 配置参数
     */
    @Override
    public void configure(BluetoothOTAConfigure configure) {
        // A null configuration is ignored and the previous option and generator are kept.
        if (configure == null) {
            return;
        }
        this.bluetoothOption = configure;
        this.snGenerator = configure.getSnGenerator();
    }

    /**
     * 获取配置参数
     *
     * @return 配置参数
     */
    @Override
    public BluetoothOTAConfigure getBluetoothOption() {
        return bluetoothOption;
    }

    @Override
    public TargetInfoResponse getDeviceInfo(BluetoothDevice device) {
        return deviceStatusCache.getDeviceInfo(device);
    }

    /**
     * 获取设备状态缓存
     * @return 设备状态缓存
     */
    public DeviceStatusCache getDeviceStatusCache() {
        return deviceStatusCache;
    }

    /**
     * 获取目标设备
     * @return 目标设备
     */
    @Override
    public BluetoothDevice getTargetDevice() {
        return targetDevice;
    }

    /**
     * 设置目标设备
     * @param device 目标设备
     */
    private void setTargetDevice(BluetoothDevice device){
        this.targetDevice = device;
    }

    /**
     * 是否已鉴权设备
     * @param device 待查询的设备
     * @return true表示已鉴权
     */
    public boolean isDeviceAuthPass(BluetoothDevice device){
        // When the configuration disables device auth this is true for every device; otherwise it
        // depends on the cached auth flag, which is false for devices not yet authenticated.
        return !bluetoothOption.isUseAuthDevice() || deviceStatusCache.isAuthBtDevice(device);
    }

    /**
     * 注册Rcsp回调
     *
     * @param rcspCallback Rcsp回调
     */
    @Override
    public void registerOnRcspCallback(OnRcspCallback rcspCallback) {
        callbackManager.addCallback(rcspCallback);
    }

    /**
     * 移除Rcsp回调
     *
     * @param rcspCallback Rcsp回调
     */
    @Override
    public void unregisterOnRcspCallback(OnRcspCallback rcspCallback) {
        callbackManager.removeCallback(rcspCallback);
    }

    /**
     * Sends a get-target-info command to the current target; the response is cached in
     * handleResult before onSuccess runs, so getDeviceInfo already returns it inside the callback.
     */
    public void syncDeviceInfo(IActionCallback<TargetInfoResponse> callback) {
        sendRcspCommand(CommandBuilder.buildGetTargetInfoCmdForAll(), new CmdResultCallback<>("getDeviceInfo", new IActionCallback<TargetInfoResponse>() {
            @Override
            public void onSuccess(TargetInfoResponse message) {
                // MD5 is fetched only when the device advertises support; its outcome never
                // changes the result, since both branches below report the target info as success.
                if (message.isSupportMD5()) {
                    fetchMd5(new IActionCallback<String>() {
                        @Override
                        public void onSuccess(String md5) {
                            if (callback != null) {
                                callback.onSuccess(message);
                            }
                        }

                        @Override
                        public void onError(BaseError error) {
                            if (callback != null) {
                                callback.onSuccess(message);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onSuccess(message);
                    }
                }
            }

            @Override
            public void onError(BaseError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        }, new IHandleResult<TargetInfoResponse, GetTargetInfoCmd>() {
            @Override
            public int hasResult(GetTargetInfoCmd cmd) {
                return 0;
            }

            @Override
            public TargetInfoResponse handleResult(GetTargetInfoCmd cmd) {
                // A null command yields a null response, which the success path then passes on as
                // the message.
                if (null == cmd) return null;
                TargetInfoResponse response = cmd.getResponse();
                // Caching the response here supplies the send and receive MTUs that sendCommand
                // and handleReceivedData read later.
                deviceStatusCache.updateDeviceTargetInfo(getTargetDevice(), response);
                return response;
            }
        }));
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Auth and cache are cleared, callbacks dropped and the data handler released.
        auth.destroy();
        deviceStatusCache.clear();
        callbackManager.release();
        releaseDataHandler();
        // Only the built-in SnGenerator gets destroy(); any other generator from the configuration
        // is just dropped, and nextCmdSn will create a fresh SnGenerator if commands are sent
        // afterwards.
        if(null != snGenerator) {
            if (snGenerator instanceof SnGenerator) {
                ((SnGenerator) snGenerator).destroy();
            }
            snGenerator = null;
        }
    }

    /**
     * 处理蓝牙连接事件
     *
     * @param device 设备
     * @param status 连接状态
     */
    private void handleConnectionState(BluetoothDevice device, int status) {
        // Listeners hear every status, including ones the switch ignores.
        callbackManager.onConnectStateChange(device, status);
        switch (status) {
            // Status 1 starts preparation; statuses 0 and 2 clear device state; any other value
            // only reaches the listeners.
            case 1:
                prepareDevice(device);
                break;
            case 0:
            case 2:
                handleDeviceDisconnect(device);
                break;
        }
    }

    /**
     * 处理设备断开连接
     *
     * @param device 目标设备
     */
    private void handleDeviceDisconnect(BluetoothDevice device) {
        // The target is cleared only if the disconnected device is the current one, so a stray
        // disconnect from another device leaves it in place.
        if (BluetoothUtil.deviceEquals(device, getTargetDevice())) {
            setTargetDevice(null);
        }
        // The data handler is released whichever device disconnected, because one handler serves
        // the single target.
        deviceStatusCache.removeDeviceStatus(device);
        releaseDataHandler();
    }

    /**
     * 获取下个操作序列号
     *
     * @param device 设备
     * @return int
     */
    private int nextCmdSn(BluetoothDevice device) {
        // Falls back to a default SnGenerator when the configuration supplied none or release()
        // cleared it.
        if (null == snGenerator) {
            snGenerator = new SnGenerator();
        }
        return snGenerator.getRcspCmdSeq(device);
    }

    private <T extends CommandBase<? extends BaseParameter, ? extends CommonResponse>> void sendCommand(
            BluetoothDevice device, T cmd, int cmdType, int timeout, CommandCallback<T> callback) {
        // A null device means the current target; for example, sendRcspCommand passes
        // getTargetDevice(), so both resolve to the same device.
        BluetoothDevice dev = device == null ? getTargetDevice() : device;
        if (null == dev) {
            notifyCommandError(OTAError.buildError(4114), callback);
            return;
        }
        if (null == cmd) {
            notifyCommandError(OTAError.buildError(4097), callback);
            return;
        }
        // Checks run in a fixed order (device, command, auth, handler) and each failure ends the
        // send after reporting through notifyCommandError.
        if (!isDeviceAuthPass(dev)) {
            notifyCommandError(OTAError.buildError(20481), callback);
            return;
        }
        // Read once into a local so a concurrent releaseDataHandler cannot null it between the
        // check and addSendData.
        IDataHandler handler = this.dataHandler;
        if (null == handler) {
            notifyCommandError(OTAError.buildError(4114, "No data processor."), callback);
            return;
        }
        // 命令类型需要分配序列号
        if (cmdType == 1) {
            // Only cmdType 1, the path used by sendCommandAsync, gets a fresh sequence number;
            // response-type sends (cmdType 0) keep the sequence number already in the command.
            cmd.setOpCodeSn(nextCmdSn(dev));
        }
        SendDataInfo sendData = new SendDataInfo<T>(dev, cmdType, cmd, timeout, callback);
        TargetInfoResponse response = getDeviceInfo(dev);
        // A receive MTU of 0 or a missing cached info leaves the SendDataInfo default unchanged.
        if (null != response && response.getReceiveMtu() > 0) {
            sendData.setDeviceReceiveMtu(response.getReceiveMtu());
        }
        handler.addSendData(sendData);
    }

    /**
     * 发送RCSP命令---响应类型
     *
     * @param cmd    RCSP命令
     * @param result 回调监听
     * @param <T>    命令类型
     */
    @Override
    public <T extends CommandBase<? extends  BaseParameter, ? extends CommonResponse>> void sendCommandResponse(BluetoothDevice device, T cmd, CommandCallback<T> result) {
        // Type 0 marks a reply to the device, so the command keeps its existing sequence number
        // and uses the configured timeout.
        sendCommand(device, cmd, 0, getBluetoothOption().getTimeoutMs(), result);
    }

    /**
     * 发送RCSP命令到目标设备---非响应类型
     *
     * @param cmd    RCSP命令
     * @param result 回调监听
     * @param <T>    命令类型
     */
    public <T extends CommandBase<? extends BaseParameter, ? extends CommonResponse>> void sendRcspCommand(T cmd, CommandCallback<T> result) {
        // Uses the current target and the configured timeout; when there is no target, sendCommand
        // reports an error to the callback.
        sendCommandAsync(getTargetDevice(), cmd, getBluetoothOption().getTimeoutMs(), result);
    }

    /**
     * 发送RCSP命令---非响应类型
     *
     * @param cmd    RCSP命令
     * @param result 回调监听
     * @param <T>    命令类型
     */
    @Override
    public <T extends CommandBase<? extends BaseParameter, ? extends CommonResponse>> void sendCommandAsync(BluetoothDevice device, T cmd, int timeout, CommandCallback<T> result) {
        sendCommand(device, cmd, 1, timeout, result);
    }
    /**
     * 处理接收过来的数据
     *
     * @param device 设备
     * @param cmdData 数据
     */
    private void handleReceivedData(BluetoothDevice device, byte[] cmdData) {
        // Until the device passes auth, every incoming packet is handed to the authenticator and
        // never reaches the data handler.
        if(!isDeviceAuthPass(device)){
            auth.handleAuthData(device, cmdData);
            return;
        }

        // Data arriving after disconnect or before preparation finishes is logged and dropped.
        if(dataHandler == null){
            JL_Log.i(tag, "onReceiveDeviceData", "No data processor.");
            return;
        }
        TargetInfoResponse response = getDeviceInfo(device);
        ReceivedDataInfo receivedDataInfo = new ReceivedDataInfo(device, cmdData);
        // The device's send MTU, from the cached target info, is attached only when positive, as
        // with the receive MTU on outgoing data.
        if(null != response && response.getSendMtu() > 0){
            receivedDataInfo.setDeviceSendMtu(response.getSendMtu());
        }
        dataHandler.addRecvData(receivedDataInfo);
    }

    /**
     * 准备设备
     * @param device 蓝牙设备
     */
    private void prepareDevice(BluetoothDevice device){
        // The target is set before auth so that sends during auth and the later syncDeviceInfo
        // resolve to this device.
        setTargetDevice(device);
        if(!isDeviceAuthPass(device)){
            // Any previous auth session for the device is stopped first so startAuth begins from a
            // clean state.
            auth.stopAuth(device, false);
            if(!auth.startAuth(device)){
                callbackManager.onRcspError(device, OTAError.buildError(20481));
            }
        }else{
            // An existing handler is reused, so a second prepareDevice (after auth success) does
            // not replace it.
            if(dataHandler == null) {
                OnDataHandlerListener listener = new OnDataHandlerListener() {
                    @Override
                    public void onRCSPError(BluetoothDevice device, BaseError error) {
                        callbackManager.onRcspError(device, error);
                    }

                    @Override
                    public void onReceivedCmd(BluetoothDevice device, CommandBase cmd) {
                        callbackManager.onRcspCommand(device, cmd);
                    }
                };
                dataHandler = new RcspDataHandler(btProxy, listener);
            }

            // Init is reported only after target info is synced; a sync failure reports both an
            // error and init false.
            syncDeviceInfo(new IActionCallback<TargetInfoResponse>() {
                @Override
                public void onSuccess(TargetInfoResponse message) {
                   notifyDeviceInit(device, message);
                }

                @Override
                public void onError(BaseError error) {
                    callbackManager.onRcspError(device, error);
                    callbackManager.onRcspInit(device, false);
                }
            });
        }
    }

    private void releaseDataHandler(){
        JL_Log.i(tag, "releaseDataHandler", "dataHandler : " + dataHandler);
        if(null == dataHandler) return;
        dataHandler.release();
        dataHandler = null;
    }

    /**
     * The MD5 result is cached under the current target, not the device passed to prepareDevice.
     */
    private void fetchMd5(IActionCallback<String> callback){
        sendRcspCommand(new GetDevMD5Cmd(), new CmdResultCallback<>("getMD5", callback, new IHandleResult<String, GetDevMD5Cmd>() {
            @Override
            public int hasResult(GetDevMD5Cmd cmd) {
                return 0;
            }

            @Override
            public String handleResult(GetDevMD5Cmd cmd) {
                // The empty default is returned when the command or its response is null, and
                // nothing is cached then.
                String result = "";
                if (null != cmd && null != cmd.getResponse()) {
                    result = cmd.getResponse().getMd5();
                    deviceStatusCache.updateDeviceMD5(getTargetDevice(), result);
                }
                return result;
            }
        }));
    }

    /**
     * 指令操作错误回调
     *
     * @param error 错误信息
     */
    private void notifyCommandError(BaseError error, CommandCallback<?> callback) {
        // With a callback the error goes only to that callback; without one it is broadcast to
        // every registered listener for the current target.
        if (null == error) return;
        JL_Log.w(tag, "cbCommandError", "callback : " + callback + ", " + error);
        if (null != callback) {
            callback.onErrCode(error);
            return;
        }
        callbackManager.onRcspError(getTargetDevice(), error);
    }

    private void notifyDeviceInit(BluetoothDevice device,TargetInfoResponse response){
        if (null == device || null == response) return;
        // Either a mandatory-upgrade flag, or reuse-space OTA support with expand mode 3, adds a
        // mandatory-upgrade notice after the successful init.
        if (response.isMandatoryUpgrade()
                || (response.isSupportReuseSpaceOTA() && response.getExpandMode() == 3)) {
            callbackManager.onRcspInit(device, true);
            callbackManager.onMandatoryUpgrade(device);
        } else {
            callbackManager.onRcspInit(device, true);
        }
    }

    /**
     * Fans each event out to the registered OnRcspCallback listeners through callbackEvent,
     * passing a lambda that takes one listener; the private constructor limits creation to the
     * enclosing class.
     */
    public final static class CallbackManager extends BaseCallbackHelper<OnRcspCallback> {
        private CallbackManager() {}

        public void onConnectStateChange(BluetoothDevice device, int status){
            callbackEvent(callback -> CallbackManager.invokeConnectStateChange(device, status, callback));
        }
        public void onRcspCommand(BluetoothDevice device, CommandBase cmd){
            callbackEvent(callback -> CallbackManager.invokeRcspCommand(device, cmd, callback));
        }
        public void onRcspError(BluetoothDevice device, BaseError error){
            callbackEvent(callback -> CallbackManager.invokeRcspError(device, error, callback));
        }
        public void onRcspInit(BluetoothDevice device, boolean result){
            callbackEvent(callback -> CallbackManager.invokeRcspInit(device, result, callback));
        }
        public void onMandatoryUpgrade(BluetoothDevice device){
            callbackEvent(callback -> CallbackManager.invokeMandatoryUpgrade(device, callback));
        }
        /**
         * The static helpers keep the per-listener calls separate from the lambdas built in the
         * public event methods.
         */
        private static void invokeConnectStateChange(BluetoothDevice device, int status, OnRcspCallback callback){
            callback.onConnectStateChange(device, status);
        }
        private static void invokeRcspCommand(BluetoothDevice device, CommandBase cmd, OnRcspCallback callback){
            callback.onRcspCommand(device, cmd);
        }
        private static void invokeRcspError(BluetoothDevice device, BaseError error, OnRcspCallback callback){
            callback.onRcspError(device, error);
        }
        private static void invokeRcspInit(BluetoothDevice device, boolean result, OnRcspCallback callback){
            callback.onRcspInit(device, result);
        }
        private static void invokeMandatoryUpgrade(BluetoothDevice device, OnRcspCallback callback){
            callback.onMandatoryUpgrade(device);
        }
    }
}
