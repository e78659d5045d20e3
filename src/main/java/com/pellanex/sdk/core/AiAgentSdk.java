/*
 * Process-wide singleton that prepares SDK storage and HTTP helpers, then joins the agent to the
 * device's Bluetooth messaging layer. getAgent builds the agent lazily from the context stored by
 * init, so calling it before init passes a null context. initBtMsg installs an IAliBt adapter
 * whose sendData forwards selected JSON commands to BleMsgManager, sends a device init, starts the
 * receive handler and ack queue, and schedules a 10-second fallback. closeBtMsg undoes these
 * steps. Incoming bytes reach onReceicerData once setBtMsgCallback registers this object, and are
 * passed on to BtMsgReceiverHandler.
 */
package com.pellanex.sdk.core;

import app.link.SdkManager;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.device.api.IAliAgent;
import com.pellanex.sdk.core.device.bt.AckQueue;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean;
import com.pellanex.sdk.core.device.bt.BtMsgReceiverHandler;
import com.pellanex.sdk.core.device.bt.ConnectedDeviceManager;
import com.pellanex.sdk.core.device.bt.api.IAliBt;
import com.pellanex.sdk.core.device.bt.api.IBtDataUploadCallback;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;
import com.pellanex.sdk.core.device.bt.callback.ISend2BtCallback;
import com.pellanex.sdk.core.device.bt.http.HttpClientManage;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.LogUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AiAgentSdk implements IBtReceiverCallback {
  private String TAG = "StbAgentSdk";
  private AliAgentImpl mAliAgent;
  private Context mContext;
  /**
   * Assigned only by the IAliBt adapter built in initBtMsg, and read there when
   * BtMsgReceiverHandler is initialised.
   */
  private IBtDataUploadCallback mBtDataUpload;
  private String sdkPath;
  /**
   * Set true by initBtMsg and false by closeBtMsg; the field is read and written without
   * synchronisation.
   */
  private boolean deviceConnected = false;


  private IBtMsgCallback mIBtMsgCallback;

  private static AiAgentSdk sInstance = null;

  private AiAgentSdk() {
  }

  public static AiAgentSdk getInstance() {

    if (sInstance == null) {
      synchronized (AiAgentSdk.class) {
        if (sInstance == null) {
          sInstance = new AiAgentSdk();
        }
      }
    }
    return sInstance;
  }

  /**
   * Logging is configured before anything else so the calls below already use it. A null context
   * is still stored, and the method then returns before the directory and HTTP setup.
   */
  public void init(Context context, boolean openDebug, boolean debugEndPoint) {
    LogUtils.configure(openDebug, debugEndPoint);
    LogUtils.info(TAG, "init---context--" + context);
    mContext = context;
    if (context == null)
      return;
    //文件路径
    sdkPath = getFileRoot() + "/starburstsdk/";
    File file = new File(sdkPath);
    if (!file.exists()) {
      boolean ret = file.mkdirs();
      LogUtils.debugUnredacted("HttpUtil", "文件创建" + (ret ? "成功" : "失败") + "-" + sdkPath);
    }

    // 初始化http中的一些配置内容
    HttpClientManage.getInstance().init(mContext);
    // 带宽测试的下行数据
    StripWidthTestManage.getInstance().init(mContext);

    int api_version = Build.VERSION.SDK_INT;
    LogUtils.info(TAG, "api_version---" + api_version);

    String model = Build.MODEL;
    String brand = Build.BRAND;
    LogUtils.info(TAG, "model---" + model + "--brand---" + brand);
    String product = Build.PRODUCT;
    String manufacturer = Build.MANUFACTURER;
    LogUtils.info(TAG, "product---" + product + "--manufacturer---" + manufacturer);
  }

  /**
   * Returns at once if ConnectedDeviceManager already tracks any device. Otherwise the steps run
   * in order: time sync, flag set, adapter installed, device init sent, receive handler and ack
   * queue started, and the fallback timer posted.
   */
  public void initBtMsg(BluetoothDeviceBean bluetoothDeviceBean, IOnBtInitStateListener onBtInitStateListener) {
    LogUtils.debug(TAG, "initBtMsg ");
    if (ConnectedDeviceManager.getInstance().getConnectedDeviceCount() > 0) {
      LogUtils.debug(TAG, "Connected device count = " + ConnectedDeviceManager.getInstance().getConnectedDeviceCount());
      return;
    }
    NtpTimeSync.syncTime();
    //设置蓝牙通道是否打开
    AiAgentSdk.getInstance().setDeviceConnected(true);
    AiAgentSdk.getInstance().getAgent().customBtImpl(new IAliBt() {
      @Override
      public void setBtDataUploadCallback(IBtDataUploadCallback callback) {
        LogUtils.debug(TAG, "setBtDataUploadCallback---data==> ");
        mBtDataUpload = callback;
      }

      @Override
      public void sendData(BluetoothDeviceBean deviceBean, byte[] data, ISend2BtCallback callback) {
        LogUtils.debug(TAG, "setBtDataUploadCallback---data==> " + new String(data));
        btVtransfersendData(deviceBean, data);
      }
    });
    // 初始化后自动发送Device init指令
    BleMsgManager.getInstance().sendDeviceInit(onBtInitStateListener);
    //初始化接受蓝牙消息队列
    BtMsgReceiverHandler.getInstance().init(mBtDataUpload);
    AckQueue.getInstance().init();
    // 10s后未收到FF0响应，主动发起命令
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!BtMsgReceiverHandler.getInstance().receiver4FF0) {
          BleMsgManager.getInstance().getDeviceInit(bluetoothDeviceBean);
        }
      }
    }, 10 * 1000);
  }

  /**
   * The adapter is removed first so later sends do not reach the device. The device is removed
   * from ConnectedDeviceManager only for a non-null bean; any device still tracked makes the next
   * initBtMsg return early.
   */
  public void closeBtMsg(BluetoothDeviceBean deviceBean) {
    LogUtils.debug(TAG, "closeBtMsg ");
    AiAgentSdk.getInstance().getAgent().customBtImpl(null);
    AiAgentSdk.getInstance().setDeviceConnected(false);
    BleMsgManager.getInstance().closeAllTask();
    AiAgentSdk.getInstance().getAgent().disconnectLp(deviceBean);
    BtMsgReceiverHandler.getInstance().clear();
    StripWidthTestManage.getInstance().closeStripWidth();
    AckQueue.getInstance().clear();
    if (deviceBean != null) ConnectedDeviceManager.getInstance().removeDeviceByDeviceId(deviceBean.getDeviceId());
  }

  /**
   * Decodes the bytes with the platform default charset and reads "sid". Only FND, FGS, GTD and
   * TKN are forwarded, unencrypted and with 65 as the second argument; any other sid is dropped.
   * Invalid JSON or a missing "sid" is rethrown as a RuntimeException to the caller of sendData.
   */
  private void btVtransfersendData(BluetoothDeviceBean deviceBean, byte[] data) {
    String data2String = new String(data);
    LogUtils.debug(TAG, "btVtransfersendData--" + data2String);
    try {
      JSONObject dataJson = new JSONObject(data2String);
      LogUtils.debug(TAG, "stringer--" + dataJson.getString("sid"));
      String type = dataJson.getString("sid");
      switch (type) {
        case "FND":
        case "FGS":
        case "GTD":
        case "TKN":
          LogUtils.debug(TAG, "stringer--发送FND-FGS-GTD -> " + dataJson.getString("sid"));
          BleMsgManager.getInstance().sendRequestMsgNoEncryption(deviceBean, 65, data);
          break;
        default:
          break;
      }
    } catch (JSONException e) {
      LogUtils.debug(TAG, "btVtransfersendData--JSONException--" + e.getMessage());
      throw new RuntimeException(e);
    }
  }

  //蓝牙设备消息的获取CallBack
  public void setBtMsgCallback(IBtMsgCallback btMsgCallback) {
    // Registering this object as the received-data callback is what routes incoming bytes to
    // onReceicerData. A null argument only clears the field.
    this.mIBtMsgCallback = btMsgCallback;
    if (mIBtMsgCallback != null) {
      mIBtMsgCallback.setReceivedCallBack(this);
      BleMsgManager.getInstance().init(mIBtMsgCallback);

    }
  }

  public IAliAgent getAgent() {
    if (mAliAgent == null) {
      mAliAgent = new AliAgentImpl(mContext);
    }
    return mAliAgent;
  }

  /**
   * 获取文件根路径
   */
  private String getFileRoot() {
    String path = null;
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      LogUtils.debug(TAG, "StarBurstSdk.getInstance().getSdkContext() = " + SdkManager.getInstance().getContext());
      File externalFilesDir = SdkManager.getInstance().getContext().getExternalFilesDir(null);
      if (externalFilesDir != null) {
        path = externalFilesDir.getAbsolutePath();
      }
    }
    if (TextUtils.isEmpty(path)) {
      File cacheDir = SdkManager.getInstance().getContext().getFilesDir();
      path = cacheDir.getAbsolutePath();
    }
    return path;
  }

  /**
   * Rebuilds the path when init never set it, for example after a null context, but does not
   * create the directory.
   */
  public String getSdkPath() {
    if (TextUtils.isEmpty(sdkPath)) {
      sdkPath = getFileRoot() + "/starburstsdk/";
    }
    return sdkPath;
  }

  public boolean isDeviceConnected() {

    return deviceConnected;
  }

  public void setDeviceConnected(boolean deviceConnected) {
    this.deviceConnected = deviceConnected;
  }

  @Override
  public void onReceicerData(BluetoothDeviceBean deviceBean, byte[] data) {
    //接收到蓝牙消息，交给消息处理
    BtMsgReceiverHandler.getInstance().onReceiverData(deviceBean, data);
  }

}
