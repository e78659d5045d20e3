// Stand-in for the firmware-update library com.jieli.jl_bt_ota (not served by any registry): a plain
// firmware update over the byte path that the subclass provides (sendDataToDevice out,
// onReceiveDeviceData in). Each request is one frame; the device answers each with [op, status, ...].
//   0x03              device information -> [0x03, 0, mandatory, versionCode LE16, sendMtu LE16,
//                                            receiveMtu LE16, versionName UTF-8]
//   0xE1 size LE32    enter update      -> [0xE1, status]
//   0xE2 offset LE32 data  one block    -> [0xE2, status, bytes received so far LE32]
//   0xE3 crc32 LE32   end, verify       -> [0xE3, status]
//   0xE4              cancel            -> [0xE4, status]
// A status other than 0 is an error; so is no answer within the configured timeout. An update is
// refused, before it starts, while no device is connected.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.thread.ReadFileThread;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.CRC32;

public abstract class BluetoothOTAManager {
  public static final int FILE_CACHE_DATA_LIMIT = 4 * 1024 * 1024;
  public static final int OP_TARGET_INFO = 0x03;
  public static final int OP_ENTER = 0xE1;
  public static final int OP_BLOCK = 0xE2;
  public static final int OP_EXIT = 0xE3;
  public static final int OP_CANCEL = 0xE4;
  public static final int ERR_FILE = 4097;
  public static final int ERR_NOT_CONNECTED = 4114;
  public static final int ERR_TIMEOUT = 12295;
  public static final int ERR_BUSY = 12290;
  public static final int ERR_DEVICE = 16388;
  public static final int ERR_SEND = 20481;

  protected final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<OnRcspCallback> rcspCallbacks = new CopyOnWriteArrayList<>();
  private BluetoothOTAConfigure configure = BluetoothOTAConfigure.createDefault();
  private BluetoothDevice linkedDevice;
  private int attMtu = 23;
  private TargetInfoResponse deviceInfo;
  private int pendingOp = -1;
  private Consumer<byte[]> pendingAnswer;
  private Runnable pendingTimeout;
  private IUpgradeCallback upgrade;
  private byte[] firmware;

  public BluetoothOTAManager(Context context) {
    this.context = context;
  }

  public abstract void connectBluetoothDevice(BluetoothDevice device);

  public abstract void disconnectBluetoothDevice(BluetoothDevice device);

  public abstract BluetoothGatt getConnectedBluetoothGatt();

  public abstract BluetoothDevice getConnectedDevice();

  public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

  /** Told of errors of the device link. */
  public void onError(BaseError error) {}

  public void configure(BluetoothOTAConfigure configure) {
    this.configure = configure;
  }

  public void addOnRcspCallback(OnRcspCallback callback) {
    rcspCallbacks.add(callback);
  }

  public TargetInfoResponse getDeviceInfo() {
    return deviceInfo;
  }

  public boolean isOTA() {
    return upgrade != null;
  }

  /** status: 0 disconnected, 1 connected, 2 failed. A connected device is asked for its information. */
  public void onBtDeviceConnection(BluetoothDevice device, int status) {
    handler.post(() -> {
      for (OnRcspCallback callback : rcspCallbacks) callback.onConnectStateChange(device, status);
      if (status == 1) {
        linkedDevice = device;
        request(new byte[] {(byte) OP_TARGET_INFO}, answer -> {
          deviceInfo = parseTargetInfo(answer);
          for (OnRcspCallback callback : rcspCallbacks) {
            callback.onRcspInit(device, true);
            if (deviceInfo.isMandatoryUpgrade()) callback.onMandatoryUpgrade(device);
          }
        }, error -> {
          for (OnRcspCallback callback : rcspCallbacks) {
            callback.onRcspInit(device, false);
            callback.onRcspError(device, error);
          }
        });
      } else {
        linkedDevice = null;
        deviceInfo = null;
        fail(new BaseError(ERR_NOT_CONNECTED, status, "Device disconnected"));
      }
    });
  }

  public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    if (status == BluetoothGatt.GATT_SUCCESS) attMtu = mtu;
  }

  public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
    if (data == null || data.length == 0) return;
    handler.post(() -> {
      if (pendingAnswer == null || (data[0] & 0xFF) != pendingOp) return;
      Consumer<byte[]> answer = pendingAnswer;
      clearPending();
      answer.accept(data);
    });
  }

  public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
    handler.post(() -> request(new byte[] {(byte) OP_TARGET_INFO}, answer -> {
      deviceInfo = parseTargetInfo(answer);
      callback.onSuccess(deviceInfo);
    }, callback::onError));
  }

  public void startOTA(IUpgradeCallback callback) {
    handler.post(() -> {
      if (upgrade != null) {
        callback.onError(new BaseError(ERR_BUSY, 0, "An update is already running"));
        return;
      }
      if (device() == null) {
        callback.onError(new BaseError(ERR_NOT_CONNECTED, 0, "No device connected"));
        return;
      }
      upgrade = callback;
      byte[] data = configure.getFirmwareFileData();
      if (data != null) {
        begin(data);
      } else {
        new Thread(new ReadFileThread(configure.getFirmwareFilePath(), new IActionCallback<byte[]>() {
          @Override
          public void onSuccess(byte[] result) {
            begin(result);
          }

          @Override
          public void onError(BaseError error) {
            fail(error);
          }
        }), "OtaReadFile").start();
      }
    });
  }

  public void cancelOTA() {
    handler.post(() -> {
      IUpgradeCallback callback = upgrade;
      if (callback == null) return;
      clearPending();
      upgrade = null;
      firmware = null;
      send(new byte[] {(byte) OP_CANCEL});
      callback.onCancelOTA();
    });
  }

  public void release() {
    handler.post(() -> {
      clearPending();
      upgrade = null;
      firmware = null;
      rcspCallbacks.clear();
      linkedDevice = null;
      deviceInfo = null;
    });
  }

  private void begin(byte[] data) {
    if (upgrade == null) return;
    firmware = data;
    upgrade.onStartOTA();
    request(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) OP_ENTER).putInt(data.length).array(),
        answer -> sendBlock(0), this::fail);
  }

  private void sendBlock(int offset) {
    if (upgrade == null) return;
    if (offset >= firmware.length) {
      CRC32 crc = new CRC32();
      crc.update(firmware);
      request(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) OP_EXIT).putInt((int) crc.getValue()).array(),
          answer -> {
            IUpgradeCallback callback = upgrade;
            upgrade = null;
            firmware = null;
            callback.onStopOTA();
          }, this::fail);
      return;
    }
    int block = Math.max(16, attMtu - 3 - 5);
    int end = Math.min(firmware.length, offset + block);
    ByteBuffer frame = ByteBuffer.allocate(5 + end - offset).order(ByteOrder.LITTLE_ENDIAN);
    frame.put((byte) OP_BLOCK).putInt(offset).put(firmware, offset, end - offset);
    request(frame.array(), answer -> {
      int received = answer.length >= 6
          ? ByteBuffer.wrap(answer, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : end;
      upgrade.onProgress(0, received * 100f / firmware.length);
      sendBlock(received);
    }, this::fail);
  }

  /** Sends one request frame and waits for the device's answer to it. */
  private void request(byte[] frame, Consumer<byte[]> onAnswer, Consumer<BaseError> onError) {
    if (pendingAnswer != null) {
      onError.accept(new BaseError(ERR_BUSY, frame[0] & 0xFF, "Another request is waiting"));
      return;
    }
    if (device() == null) {
      onError.accept(new BaseError(ERR_NOT_CONNECTED, 0, "No device connected").setOpCode(frame[0] & 0xFF));
      return;
    }
    int op = frame[0] & 0xFF;
    pendingOp = op;
    pendingAnswer = answer -> {
      if (answer.length < 2 || answer[1] != 0) {
        onError.accept(new BaseError(ERR_DEVICE, answer.length < 2 ? -1 : answer[1], "Device refused").setOpCode(op));
      } else {
        onAnswer.accept(answer);
      }
    };
    pendingTimeout = () -> {
      clearPending();
      onError.accept(new BaseError(ERR_TIMEOUT, 0, "Device did not answer").setOpCode(op));
    };
    handler.postDelayed(pendingTimeout, configure.getTimeoutMs());
    if (!send(frame)) {
      clearPending();
      BaseError error = new BaseError(ERR_SEND, 0, "Sending to the device failed").setOpCode(op);
      onError(error);
      onError.accept(error);
    }
  }

  private boolean send(byte[] frame) {
    return sendDataToDevice(device(), frame);
  }

  /** The device the link speaks to: the one that connected, else the subclass's. */
  private BluetoothDevice device() {
    return linkedDevice != null ? linkedDevice : getConnectedDevice();
  }

  private void clearPending() {
    if (pendingTimeout != null) handler.removeCallbacks(pendingTimeout);
    pendingTimeout = null;
    pendingAnswer = null;
    pendingOp = -1;
  }

  private void fail(BaseError error) {
    IUpgradeCallback callback = upgrade;
    clearPending();
    upgrade = null;
    firmware = null;
    if (callback != null) callback.onError(error);
  }

  private static TargetInfoResponse parseTargetInfo(byte[] answer) {
    ByteBuffer in = ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN);
    in.position(2);
    boolean mandatory = in.get() != 0;
    int versionCode = in.getShort() & 0xFFFF;
    int sendMtu = in.getShort() & 0xFFFF;
    int receiveMtu = in.getShort() & 0xFFFF;
    String name = new String(Arrays.copyOfRange(answer, in.position(), answer.length), StandardCharsets.UTF_8);
    return new TargetInfoResponse(mandatory, versionCode, name, sendMtu, receiveMtu);
  }
}
