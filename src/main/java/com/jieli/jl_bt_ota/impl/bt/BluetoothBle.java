/*
 * Manages BLE GATT links to several devices at once, keyed by MAC address in bleDevices. Each link
 * goes through connect, service discovery, enabling each required notify or indicate
 * characteristic in turn, and an optional MTU request before it is reported as connected. Shared
 * state is the per-device BleDevice entries, one characteristicQueue for the setup in progress,
 * pendingDevice for a device switch, and connectStartTime for the retry window. Timeouts and
 * delayed reconnects are posted as messages that handleMessageEvent consumes. GATT callbacks pass
 * through the static notify* helpers to private handlers and out to listeners, and data writes go
 * through a SendBleDataThread that onCharacteristicWrite results wake.
 */
package com.jieli.jl_bt_ota.impl.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.constant.GattError;
import com.jieli.jl_bt_ota.interfaces.bt.OnBleSendDataCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.model.base.ThreadState;
import com.jieli.jl_bt_ota.model.ble.BleCharacteristic;
import com.jieli.jl_bt_ota.model.ble.BleConnectParam;
import com.jieli.jl_bt_ota.model.ble.BleDevice;
import com.jieli.jl_bt_ota.model.ble.BleSendParam;
import com.jieli.jl_bt_ota.model.ble.BleSendTask;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.ble.SendBleDataThread;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;
import com.jieli.jl_bt_ota.util.UuidUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * 蓝牙低功耗实现类(BLE - Bluetooth Low Energy)
 */
class BluetoothBle extends BluetoothBreProfiles {
    /**
     * Message codes read by handleMessageEvent. Each is posted with the target BluetoothDevice as
     * msg.obj, and the handler returns false for any other obj.
     */
    private static final int MSG_CONNECT_TIMEOUT = 0x3001;
    private static final int MSG_DISCOVERY_SERVICE_TIMEOUT = 0x3002;
    private static final int MSG_ADJUST_MTU_TIMEOUT = 0x3003;
    private static final int MSG_DISCONNECT_TIMEOUT = 0x3004;
    private static final int MSG_RECONNECT = 0x3005;

    /**
     * Delay before the retry that handleConnectionState schedules after a qualifying disconnect.
     * The device-switch and discovery-retry paths use a fixed 6000 ms instead.
     */
    private static final int RETRY_DELAY_MS = 2000;
    /**
     * Span after connectStartTime in which a disconnect with status 0x85 may be retried. For
     * example, an attempt started at t and dropped at t+20000 is retried, but one dropped at
     * t+26000 is not.
     */
    private static final long CONNECT_WINDOW_MS = 25000L;

    /**
     * 开始连接BLE的时间（毫秒）。超过窗口期后将不再触发自动重连（状态133）。
     */
    private long connectStartTime;

    /**
     * 保存等待重新连接的设备信息
     */
    private volatile BluetoothDevice pendingDevice;

    /**
     * Entries are created by getOrCreateBleDevice and removed by removeBleDevice when a device
     * reaches STATE_DISCONNECTED. The synchronizedMap wrapper makes single get, put and remove
     * calls atomic across the GATT callback, send-thread and caller threads.
     */
    private final Map<String, BleDevice> bleDevices;

    /**
     * Characteristics whose CCC descriptor still has to be written during the current setup. All
     * devices share this one queue, and it is cleared whenever a device leaves STATE_CONNECTING.
     * The head is removed only after its descriptor write succeeds.
     */
    private final Queue<BleCharacteristic> characteristicQueue;

    /**
     * Passes every GATT and connection event on to the registered OnBtBleListener objects.
     */
    private final BtBleCallbackManager callbackManager;

    /**
     * Created lazily on the first STATE_CONNECTED. It is set back to null only when that same
     * thread reports state 0 through onSendThreadStateChanged.
     */
    private SendBleDataThread sendThread;

    /**
     * Registered by the constructor and unregistered by release, so each instance must be
     * released.
     */
    private BluetoothBleReceiver bleReceiver;

    /**
     * Registers the ACL broadcast receiver at once. A created instance stays registered with the
     * context until release is called.
     */
    public BluetoothBle(Context context) {
        super(context);
        bleDevices = Collections.synchronizedMap(new HashMap<>());
        characteristicQueue = new LinkedList<>();
        callbackManager = new BtBleCallbackManager();
        registerAclReceiver();
    }

    /**
     * 添加监听器
     *
     * @param listener OnBtBleListener对象
     */
    public void addOnBtBleListener(OnBtBleListener listener) {
        callbackManager.addCallback(listener);
    }

    /**
     * 连接低功耗蓝牙设备
     * <p>
     * 该接口会根据BleConnectParam设置中的Transport值进行连接传输，连接阶段即可确定
     *
     * @param device 蓝牙设备
     * @param param  BLE连接配置参数
     * @return 是否能处理连接动作
     */
    public boolean connectBLEDevice(final BluetoothDevice device, BleConnectParam param) {
        // A null param is rejected here. Checks on the device and the adapter environment are left
        // to isInvalidEnv.
        if (isInvalidEnv("connectBLEDevice", device) || param == null) return false;
        JL_Log.d(TAG, "connectBLEDevice", CommonUtil.formatString("device: %s, %s.", printBtDeviceInfo(device), param));

        // The device is already connected, so STATE_CONNECTED goes straight to the listeners.
        // notifyBleConnectStatus is bypassed, so the stored state and the timers stay as they are.
        if (isConnectedBLEDevice(device)) {
            JL_Log.i(TAG, "connectBLEDevice", "Device is connected.");
            callbackManager.onBleConnection(device, (int) BluetoothProfile.STATE_CONNECTED);
            return true;
        }

        // Only one attempt is in flight at a time. A repeat request for the device that is already
        // connecting succeeds without doing anything, while a different device makes this method
        // switch targets.
        BluetoothDevice connectingDevice = getConnectingBleDevice();
        if (connectingDevice != null) {
            JL_Log.i(TAG, "connectBLEDevice", CommonUtil.formatString("Connecting BLE[%s].", printBtDeviceInfo(connectingDevice)));
            if (BluetoothUtil.deviceEquals(connectingDevice, device)) return true;

            // 记录目标设备，断开当前设备后再重连目标设备
            JL_Log.i(TAG, "connectBLEDevice", CommonUtil.formatString("Disconnect the currently connected device(%s) and connect the new device(%s).", connectingDevice, device));
            // The target entry is created with its param so that MSG_RECONNECT can read that param
            // back. The reconnect fires after 6 s unless a disconnect callback reschedules it
            // sooner. If the disconnect cannot be issued, the code falls through and connects the
            // target at once.
            getOrCreateBleDevice(device, param);
            pendingDevice = device;
            executeTimeoutTask(MSG_RECONNECT, device, 6 * 1000);
            if (disconnectBLEDevice(connectingDevice)) return true;
        }

        // Starts the 0x85 retry window checked in handleConnectionState. notifyBleConnectStatus
        // resets it to 0 when the attempt ends in any state other than connecting.
        connectStartTime = currentTimeMillis();
        // An existing entry keeps the BleConnectParam it was created with, and that stored param
        // drives discovery and the MTU request. The param passed here still drives connectGatt
        // below.
        BleDevice connectingBleDevice = getOrCreateBleDevice(device, param);
        BluetoothDevice usingDevice = getUsingBleDevice();
        // A different device is connected and marked as in use. It is disconnected first, and
        // MSG_RECONNECT brings up the new device afterwards, either from the disconnect callback
        // or after 6 s.
        if (usingDevice != null && !BluetoothUtil.deviceEquals(usingDevice, device)) {
            JL_Log.i(TAG, "connectBLEDevice", CommonUtil.formatString("The device is different from the currently connected device, so disconnect the currently connected device[%s].", printBtDeviceInfo(usingDevice)));
            pendingDevice = device;
            executeTimeoutTask(MSG_RECONNECT, device, 6 * 1000);
            if (disconnectBLEDevice(usingDevice)) return true;
        }
        // Arms the connect timeout with param.getTimeout() ms. It is removed when this device
        // leaves STATE_CONNECTING; if it fires first, handleMessageEvent calls forceDisconnect.
        executeTimeoutTask(MSG_CONNECT_TIMEOUT, device, param.getTimeout());
        // Marking the device as connecting before connectGatt lets getConnectingBleDevice find it.
        // That blocks any second connect and lets disconnectBLEDevice cancel this one.
        notifyBleConnectStatus(device, (int) BluetoothProfile.STATE_CONNECTING);

        BluetoothGatt gatt = connectBluetoothGatt(device, param);
        // Reporting DISCONNECTED removes the new entry and clears the connect timeout armed above.
        if (gatt == null) {
            notifyBleConnectStatus(device, (int) BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }
        JL_Log.d(TAG, "connectBLEDevice", "start connect ble. startTime : " + connectStartTime);
        // The GATT is stored now so that a cancel or a timeout during the connect phase can
        // disconnect and close it.
        connectingBleDevice.setBluetoothGatt(gatt);
        return true;
    }

    /**
     * 断开连接低功耗蓝牙设备
     *
     * @param device 蓝牙设备
     * @return 是否能处理断开连接动作
     */
    public boolean disconnectBLEDevice(final BluetoothDevice device) {
        if (isInvalidEnv("disconnectBLEDevice", device)) return false;

        JL_Log.d(TAG, "disconnectBLEDevice", "device : " + printBtDeviceInfo(device));
        try {
            BluetoothGatt bluetoothGatt = getDeviceGatt(device);
            // The device is still connecting, so its GATT is disconnected and closed at once and
            // DISCONNECTED is reported right here. No onConnectionStateChange callback is awaited
            // after close.
            if (BluetoothUtil.deviceEquals(getConnectingBleDevice(), device)) {
                JL_Log.i(TAG, "disconnectBLEDevice", "Stop connecting deice. gatt = " + bluetoothGatt);
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    closeGatt(bluetoothGatt);
                }
                notifyBleConnectStatus(device, (int) BluetoothProfile.STATE_DISCONNECTED);
                return true;
            }
            // A connected entry without a GATT cannot be disconnected. Returning false lets
            // forceDisconnect report the state instead.
            if (bluetoothGatt == null) return false;
            // This backstop fires after 6 s if no disconnect callback arrives: handleMessageEvent
            // then closes the GATT and reports DISCONNECTED. handleConnectionState removes it when
            // the callback does arrive.
            executeTimeoutTask(MSG_DISCONNECT_TIMEOUT, device, 6 * 1000);
            bluetoothGatt.disconnect();
        } catch (Exception e) {
            JL_Log.w(TAG, "disconnectBLEDevice", "IO Exception : " + e);
            return false;
        }
        return true;
    }

    /**
     * 获取低功耗蓝牙设备的MTU值
     *
     * @param device 蓝牙设备
     * @return MTU值
     */
    public int getBleMtu(BluetoothDevice device) {
        // Returns 0 for an unknown or unconnected device. Otherwise it returns the payload size
        // stored by updateBleMtu or dealWithBleConnected, which is 20 after any reset.
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null || !bleDevice.isConnected()) return 0;
        return bleDevice.getBleMtu();
    }

    /**
     * 获取已连接的BLE设备列表
     *
     * @return BLE设备列表
     */
    public List<BluetoothDevice> getConnectedBleDevices() {
        // Returns a new snapshot list in the map's iteration order. That order is not the order in
        // which devices connected.
        List<BluetoothDevice> devices = new ArrayList<>();
        Collection<BleDevice> deviceList = bleDevices.values();
        for (BleDevice device : deviceList) {
            if (device.isConnected()) {
                devices.add(device.getDevice());
            }
        }
        return devices;
    }

    /**
     * 获取正在连接的BLE设备
     *
     * @return BLE设备
     */
    public BluetoothDevice getConnectingBleDevice() {
        // Returns the first entry found in STATE_CONNECTING, or null. connectBLEDevice and
        // disconnectBLEDevice use it to detect an attempt that is already in flight.
        Collection<BleDevice> deviceList = bleDevices.values();
        for (BleDevice device : deviceList) {
            if (device.getConnection() == (int) BluetoothProfile.STATE_CONNECTING) {
                return device.getDevice();
            }
        }
        return null;
    }

    /**
     * 获取低功耗蓝牙设备Gatt对象
     *
     * @param device 蓝牙设备
     * @return BluetoothGatt对象
     */
    public BluetoothGatt getDeviceGatt(BluetoothDevice device) {
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return null;
        return bleDevice.getBluetoothGatt();
    }

    /**
     * 获取正在使用的设备
     *
     * @return BLE设备
     */
    public BluetoothDevice getUsingBleDevice() {
        // The in-use device must be both connected and flagged. switchConnectedBleDevice moves the
        // flag, and notifyBleConnectStatus sets it on the first device to connect.
        Collection<BleDevice> deviceList = bleDevices.values();
        for (BleDevice device : deviceList) {
            if (device.isConnected() && device.isUsing()) {
                return device.getDevice();
            }
        }
        return null;
    }

    @Override
    public boolean handleMessageEvent(Message msg) {
        // Each case returns false early when obj or its entry does not fit. Cases that complete
        // break out, and the message is also passed to the base handler.
        switch (msg.what) {
            case MSG_CONNECT_TIMEOUT: {// 连接超时
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice connectingBleDevice = (BluetoothDevice) msg.obj;
                JL_Log.d(TAG, "MSG_CONNECT_BLE_TIMEOUT", "device : " + printBtDeviceInfo(connectingBleDevice));
                // On connect timeout, forceDisconnect cancels the GATT and reports DISCONNECTED,
                // which removes the entry.
                forceDisconnect(connectingBleDevice);
            }
            break;
            case MSG_DISCOVERY_SERVICE_TIMEOUT: {// 发现服务超时
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                BleDevice bleDevice = getBleDevice(device);
                if (bleDevice == null) return false;
                BluetoothGatt gatt = bleDevice.getBluetoothGatt();
                if (gatt == null) return false;
                JL_Log.d(TAG, "MSG_DISCOVERY_SERVICE_TIMEOUT", "device : " + printBtDeviceInfo(device));
                // The discovery callback may be missing even though the services are already
                // cached. If any exist, setup continues as if discovery succeeded; otherwise the
                // connection is rebuilt until isOverRetryLimit, then dropped.
                List<BluetoothGattService> services = gatt.getServices();
                if (services == null || services.isEmpty()) {
                    if (bleDevice.isOverRetryLimit()) {
                        // 超过重试次数
                        forceDisconnect(device);
                    } else {
                        // Tears down the GATT but keeps the entry, then schedules MSG_RECONNECT
                        // for 6 s later.
                        reconnectBleDevice(device);
                    }
                } else {
                    handleServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                }
            }
            break;

            case MSG_ADJUST_MTU_TIMEOUT: { // 调整MTU的超时
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                JL_Log.d(TAG, "MSG_ADJUST_BLE_MTU_TIMEOUT", "device: " + printBtDeviceInfo(device));
                // The MTU request got no answer, so the payload falls back to 20 and is treated as
                // a success. A connect that was waiting on the MTU step still completes.
                resetBleMtu(device);
                break;
            }

            case MSG_DISCONNECT_TIMEOUT: { // 超时主动断开连接
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                BluetoothGatt gatt = getDeviceGatt(device);
                if (null == gatt) return false;
                JL_Log.d(TAG, "MSG_DISCONNECT_BLE_TIMEOUT", "device: " + printBtDeviceInfo(device));
                // No disconnect callback came within 6 s, so the GATT is closed here and the state
                // is reported directly.
                closeGatt(gatt);
                notifyBleConnectStatus(device, (int) BluetoothProfile.STATE_DISCONNECTED);
                break;
            }

            case MSG_RECONNECT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                BleDevice bleDevice = getBleDevice(device);
                if (bleDevice == null) return false;
                // Reconnects with the param saved on the entry, so the original characteristic
                // list and MTU settings still apply.
                BleConnectParam connectParam = bleDevice.getConnectParam();
                JL_Log.d(TAG, "MSG_RECONNECT_BLE", "device: " + printBtDeviceInfo(device));
                // If the connect cannot even be started, DISCONNECTED is reported so that
                // listeners and the entry do not stay in a half state.
                if (!connectBLEDevice(device, connectParam)) {
                    notifyBleConnectStatus(device, (int) BluetoothProfile.STATE_DISCONNECTED);
                }
                break;
            }

            default:
                break;
        }
        // Every message, including the ones handled above, is also passed to the base handler.
        return super.handleMessageEvent(msg);
    }

    /**
     * 检测是否正在连接低功耗蓝牙设备
     *
     * @return 是否正在连接
     */
    public boolean isBleConnecting() {
        return getConnectingBleDevice() != null;
    }

    /**
     * 检测低功耗蓝牙设备是否已连接
     *
     * @param device 蓝牙设备
     * @return 是否已连接
     */
    public boolean isConnectedBLEDevice(BluetoothDevice device) {
        // A null device counts as not connected. Otherwise the device must match a connected entry
        // by deviceEquals.
        if (device == null) return false;
        return checkDeviceConnected(device);
    }

    @Override
    public void onAdapterStatus(boolean bluetoothOn) {
        super.onAdapterStatus(bluetoothOn);
        // With the adapter off, disconnectAllDevices skips the GATT calls but still reports each
        // connected device as gone and empties the map.
        if (!bluetoothOn) {
            JL_Log.i(TAG, "ACTION_STATE_CHANGED", "Bluetooth is off.");
            disconnectAllDevices();
        }
    }

    @Override
    public void release() {
        // Any in-progress attempt is cancelled first, because disconnectAllDevices only visits
        // connected entries. Then the receiver, the queue and the listeners are released before
        // the base release.
        BluetoothDevice device = getConnectingBleDevice();
        disconnectBLEDevice(device);
        disconnectAllDevices();
        unregisterAclReceiver();
        characteristicQueue.clear();
        callbackManager.release();
        super.release();
    }


    /**
     * 移除监听
     *
     * @param listener OnBtBleListener对象
     */
    public void removeOnBtBleListener(OnBtBleListener listener) {
        callbackManager.removeCallback(listener);
    }

    /**
     * 请求低功耗蓝牙Mtu
     *
     * @param device 蓝牙设备
     * @param mtu    MTU值
     * @return 是否能处理调整MTU
     */
    public boolean requestBleMtu(BluetoothDevice device, int mtu) {
        // mtu is a payload size, and the ATT request adds 3: for example 509 requests 512.
        // Returning true only means the request was queued on the main thread. The result arrives
        // through onMtuChanged or MSG_ADJUST_MTU_TIMEOUT.
        if (isInvalidEnv("requestBleMtu", device)) return false;
        BluetoothGatt gatt = getDeviceGatt(device);
        if (gatt == null) {
            JL_Log.w(TAG, "requestBleMtu", "BluetoothGatt is null.");
            return false;
        }
        JL_Log.d(TAG, "requestBleMtu", CommonUtil.formatString("Start requesting MTU[%d].", (mtu + 3)));
        runOnMainThread(() -> requestMtuOnGatt(device, gatt, mtu));
        return true;
    }

    /**
     * 发送低功耗蓝牙数据
     *
     * @param param BLE发送数据所需要的配置参数
     */
    public void sendBleData(BleSendParam param) {
        // The task is failed at once through its callback unless a send thread exists and the
        // device is connected.
        enqueueSendTask(new BleSendTask(param));
    }

    /**
     * 通知设备某一个BLE特征(Characteristic)或数据服务(Service)的更新
     *
     * @param gatt           蓝牙服务
     * @param characteristic 当前BLE特征(Characteristic)相关信息
     * @return 是否能处理操作动作
     */
    public boolean switchBleCharacteristic(BluetoothGatt gatt, BleCharacteristic characteristic) {
        // Any failure on this path returns false, and enableCharacteristic then forces a
        // disconnect.
        if (characteristic == null) {
            JL_Log.w(TAG, "switchBleCharacteristic", "Invalid parameter.");
            return false;
        }
        if (gatt == null) {
            JL_Log.w(TAG, "switchBleCharacteristic", "BluetoothGatt is null.");
            return false;
        }
        BluetoothDevice device = gatt.getDevice();
        if (isInvalidEnv("switchBleCharacteristic", device)) return false;

        JL_Log.d(TAG, "switchBleCharacteristic", characteristic + "");
        BluetoothGattService gattService = gatt.getService(characteristic.getServiceUUID());
        if (gattService == null) {
            JL_Log.w(TAG, "switchBleCharacteristic", "GattService is null.");
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic.getCharacteristicUUID());
        if (gattCharacteristic == null) {
            JL_Log.w(TAG, "switchBleCharacteristic", "GattCharacteristic is null.");
            return false;
        }
        // A descriptor is returned only when the characteristic has a property in the required
        // mask. It is then the CCC descriptor looked up by UUID.
        int requiredProperty = characteristic.getRequiredProperty();
        BluetoothGattDescriptor gattDescriptor = getNotifyDescriptor(gattCharacteristic, requiredProperty);
        if (gattDescriptor == null) {
            JL_Log.w(TAG, "switchBleCharacteristic", "GattDescriptor is null.");
            return false;
        }

        // Set the notification status of a characteristic on the current device
        boolean result = false;
        try {
            // The local subscription is set first, and only if it succeeds is the remote CCC
            // descriptor written.
            result = gatt.setCharacteristicNotification(gattCharacteristic, characteristic.isEnable());
        } catch (RuntimeException ex) {
            JL_Log.w(TAG, "switchBleCharacteristic", "Exception : " + ex.getMessage());
        }
        if (result) {
            byte[] data;
            if (characteristic.isEnable()) {
                // The indication value is used only when the required property is exactly
                // PROPERTY_INDICATE. A mask that also contains notify gets the notification value.
                data = requiredProperty == BluetoothGattCharacteristic.PROPERTY_INDICATE ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else {
                data = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            }
            // A true result means the descriptor write was started. Its completion arrives through
            // onDescriptorWrite and onBleNotificationStatus, which move the queue on.
            result = tryToWriteDescriptor(gatt, gattDescriptor, data, 0, characteristic.getRetryLimit(), false);
        } else {
            JL_Log.d(TAG, "switchBleCharacteristic", "BluetoothGatt#setCharacteristicNotification is failed.");
        }
        JL_Log.d(TAG, "switchBleCharacteristic", "result : " + result);
        return result;
    }

    /**
     * 切换当前默认设备
     *
     * @param device 蓝牙设备
     */
    public void switchConnectedBleDevice(BluetoothDevice device) {
        // Does nothing when the device is null or already in use. The old flag is cleared even if
        // the new device has no entry, and listeners hear of the switch only when the new entry
        // exists.
        BluetoothDevice usingDevice = getUsingBleDevice();
        if (BluetoothUtil.deviceEquals(usingDevice, device) || device == null) {
            return;
        }
        BleDevice bleDev = getBleDevice(usingDevice);
        if (bleDev != null) {
            bleDev.setUsing(false);
        }
        bleDev = getBleDevice(device);
        if (bleDev != null) {
            bleDev.setUsing(true);
            callbackManager.onSwitchBleDevice(device);
        }
    }

    /**
     * 发送低功耗蓝牙数据
     *
     * @param bleData 发送数据源对象
     * @return 是否能处理发送数据
     */
    @SuppressLint({"MissingPermission", "WrongConstant"})
    synchronized public boolean writeBleData(BleSendParam bleData) {
        // Synchronized so that only one caller at a time sets the value and write type on a
        // characteristic. The send thread reaches this method through IBleOperation.
        boolean result = false;
        if (bleData == null) {
            JL_Log.w(TAG, "writeBleData", "BleSendParam is null.");
            return false;
        }
        BluetoothGatt gatt = getDeviceGatt(bleData.getDevice());
        if (gatt == null) {
            JL_Log.w(TAG, "writeBleData", "Bluetooth gatt is close.");
            return false;
        }

        BluetoothGattService service = gatt.getService(bleData.getServiceUUID());
        if (service == null) {
            JL_Log.w(TAG, "writeBleData", "Unable to find service");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(bleData.getCharacteristicUUID());
        if (characteristic == null) {
            JL_Log.w(TAG, "writeBleData", "Characteristic value not found.");
            return false;
        }
        // The characteristic must allow at least one kind of write: signed, with response, or
        // without response.
        int mask = BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if ((characteristic.getProperties() & mask) == 0) {
            JL_Log.w(TAG, "writeBleData", "No available feature values.");
            return false;
        }
        byte[] data = bleData.getData();
        // An empty payload is rejected before anything is written.
        if (data.length == 0) {
            JL_Log.w(TAG, "writeBleData", "Data is null.");
            return false;
        }
        try {
            characteristic.setValue(data);
            int writeType = bleData.getWriteType();
            // A write type of 0 keeps the characteristic's current type. Any other value is set
            // only if it differs, and it stays on that characteristic for later writes.
            if (writeType != 0 && writeType != characteristic.getWriteType()) {
                characteristic.setWriteType(writeType);
            }
            // true means the write was queued. The outcome arrives through onCharacteristicWrite
            // and wakeupSendThreadWithResult.
            result = gatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            JL_Log.w(TAG, "writeBleData", "IO Exception : " + e);
        }
        JL_Log.d(TAG, "writeBleData", "Send data : " + result);
        return result;
    }

    /**
     * These static entry points are what gattCallback calls. Each one forwards to the matching
     * private handler on the given instance.
     */
    public static void notifyCharacteristicChanged(BluetoothBle ble, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        ble.dispatchCharacteristicChanged(gatt, characteristic, value);
    }

    public static void notifyCharacteristicRead(BluetoothBle ble, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        ble.dispatchCharacteristicRead(gatt, characteristic, value, status);
    }

    /**
     * Write completions go only to the send thread here. gattCallback informs the listeners
     * itself.
     */
    public static void notifyCharacteristicWritten(BluetoothBle ble, BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, int status, byte[] data) {
        ble.wakeupSendThreadWithResult(device, serviceUUID, characteristicUUID, status, data);
    }

    public static void notifyConnectionStateChange(BluetoothBle ble, BluetoothGatt gatt, int status, int newState) {
        ble.handleConnectionState(gatt, status, newState);
    }

    public static void notifyNotificationStatus(BluetoothBle ble, BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean success) {
        ble.onBleNotificationStatus(device, serviceUUID, characteristicUUID, success);
    }

    /**
     * hasTimeout says whether an MTU timeout was still pending, and only then can updateBleMtu
     * finish a connect.
     */
    public static void notifyMtuChanged(BluetoothBle ble, BluetoothDevice device, int mtu, int status, boolean hasTimeout) {
        ble.updateBleMtu(device, mtu, status, hasTimeout);
    }

    public static void notifyServicesDiscovered(BluetoothBle ble, BluetoothGatt gatt, int status) {
        ble.handleServicesDiscovered(gatt, status);
    }

    public static boolean isDeviceConnected(BluetoothBle ble, BluetoothDevice device) {
        return ble.checkDeviceConnected(device);
    }

    @SuppressLint("MissingPermission")
    private void disconnectAllDevices() {
        // Only connected entries get the GATT calls and a disconnect callback, and those go
        // straight to the listeners. Clearing the map afterwards also drops connecting entries
        // silently, without their timers being touched.
        List<BluetoothDevice> deviceList = getConnectedBleDevices();
        for (BluetoothDevice device : deviceList) {
            BluetoothGatt gatt = getDeviceGatt(device);
            if (gatt == null) continue;
            if (BluetoothUtil.isBluetoothEnable()) {
                gatt.disconnect();
                closeGatt(gatt);
            }
            callbackManager.onBleConnection(device, (int) BluetoothProfile.STATE_DISCONNECTED);
        }
        bleDevices.clear();
        stopSendThread();
    }

    @SuppressLint("MissingPermission")
    private BluetoothGatt connectBluetoothGatt(BluetoothDevice device, BleConnectParam param) {
        BluetoothGatt gatt = null;
        Context context = mContext;
        int transport = param.getTransport();
        int phy = param.getPreferredPhy();
        JL_Log.d(TAG, "connectBluetoothGatt", "transport : " + BluetoothUtil.printTransport(transport) + ", preferredPhy : " + phy);
        try {
            // Above API 26, callbacks are delivered on mUIHandler's thread and a preferred PHY is
            // passed. API 26 passes the PHY only, and older levels only the transport. autoConnect
            // is always false, and exceptions leave gatt null.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                gatt = device.connectGatt(context, false, gattCallback, transport, phy, mUIHandler);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                gatt = device.connectGatt(context, false, gattCallback, transport, phy);
            } else {
                gatt = device.connectGatt(context, false, gattCallback, transport);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (gatt == null) {
            JL_Log.i(TAG, "connectBluetoothGatt", "Failed to connect ble.");
        }
        return gatt;
    }

    /**
     * Logs each event and hands state, data and write results to the private handlers, mostly
     * through the static notify* helpers. The remaining events go only to the listeners.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (null == gatt || gatt.getDevice() == null) return;
            JL_Log.i(TAG, "onConnectionStateChange", CommonUtil.formatString("device: %s, status = %d, newState = %d.", printBtDeviceInfo(gatt.getDevice()), status, newState));
            notifyConnectionStateChange(BluetoothBle.this, gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (null == gatt || gatt.getDevice() == null) return;
            BluetoothDevice device = gatt.getDevice();
            // Removes the discovery timeout before handling, so a late
            // MSG_DISCOVERY_SERVICE_TIMEOUT does not restart the link.
            removeTimeoutTask(MSG_DISCOVERY_SERVICE_TIMEOUT);
            BluetoothUtil.printBleGattServices(mContext, device, gatt, status);
            notifyServicesDiscovered(BluetoothBle.this, gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (null == gatt || gatt.getDevice() == null || characteristic == null || characteristic.getService() == null)
                return;
            notifyCharacteristicChanged(BluetoothBle.this, gatt, characteristic, characteristic.getValue());
        }

        @Override// 新接口
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The newer form hands listeners the three-argument event.
            // dispatchCharacteristicChanged then also calls their two-argument variant.
            callbackManager.onCharacteristicChanged(gatt, characteristic, value);
            notifyCharacteristicChanged(BluetoothBle.this, gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (null == gatt || gatt.getDevice() == null || characteristic == null || characteristic.getService() == null)
                return;
            notifyCharacteristicRead(BluetoothBle.this, gatt, characteristic, characteristic.getValue(), status);
        }

        @Override//新的接口
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            callbackManager.onCharacteristicRead(gatt, characteristic, value, status);
            notifyCharacteristicRead(BluetoothBle.this, gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (null == gatt || gatt.getDevice() == null || characteristic == null || characteristic.getService() == null)
                return;
            // The UUIDs and the echoed value identify the write, so the send thread can match the
            // result to the task it is waiting on.
            BluetoothDevice device = gatt.getDevice();
            UUID sUUID = characteristic.getService().getUuid();
            UUID cUUID = characteristic.getUuid();
            byte[] data = characteristic.getValue();
            JL_Log.i(TAG, "onCharacteristicWrite", CommonUtil.formatString(">>> device = %s, service = %s, characteristic = %s, status = %d,\n data : [%s].", printBtDeviceInfo(gatt.getDevice(), false), UuidUtil.read16BitUUID(sUUID), UuidUtil.read16BitUUID(cUUID), status, CHexConver.byte2HexStr(data)));
            notifyCharacteristicWritten(BluetoothBle.this, device, sUUID, cUUID, status, data);
            callbackManager.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            callbackManager.onDescriptorRead(gatt, descriptor, status);
        }

        @Override//新的接口
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            callbackManager.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (null == gatt || gatt.getDevice() == null || descriptor == null || descriptor.getCharacteristic() == null)
                return;
            BluetoothDevice device = gatt.getDevice();
            callbackManager.onDescriptorWrite(gatt, descriptor, status);
            // Service and characteristic UUIDs locate the queue entry that this descriptor write
            // belongs to.
            BluetoothGattCharacteristic gattCharacteristic = descriptor.getCharacteristic();
            UUID characteristicUUID = null;
            UUID serviceUUID = null;
            if (gattCharacteristic != null) {
                characteristicUUID = gattCharacteristic.getUuid();
                BluetoothGattService gattService = gattCharacteristic.getService();
                serviceUUID = gattService.getUuid();
            }
            JL_Log.d(TAG, "onDescriptorWrite", CommonUtil.formatString("device: %s, serviceUUID: %s, characteristicUuid: %s, status = %d.", device, UuidUtil.read16BitUUID(serviceUUID), UuidUtil.read16BitUUID(characteristicUUID), status));
            // Success means status GATT_SUCCESS. onBleNotificationStatus acts only when the UUIDs
            // match the head of the queue.
            notifyNotificationStatus(BluetoothBle.this, device, serviceUUID, characteristicUUID, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (null == gatt || gatt.getDevice() == null) return;
            BluetoothDevice device = gatt.getDevice();
            JL_Log.i(TAG, "onMtuChanged", "device : " + printBtDeviceInfo(device) + ", real mtu = " + (mtu - 3) + ", status = " + status);
            callbackManager.onMtuChanged(gatt, mtu, status);
            // Listeners see the raw ATT value here, and again as the payload size (mtu - 3) from
            // updateBleMtu. For example 512 is stored as 509.
            notifyMtuChanged(BluetoothBle.this, device, mtu - 3, status, mUIHandler.hasMessages(MSG_ADJUST_MTU_TIMEOUT));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            JL_Log.d(TAG, "onPhyUpdate", CommonUtil.formatString("txPhy = %d, rxPhy = %d, status = %d", txPhy, rxPhy, status));
            callbackManager.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            JL_Log.d(TAG, "onPhyRead", CommonUtil.formatString("txPhy = %d, rxPhy = %d, status = %d", txPhy, rxPhy, status));
            callbackManager.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            if (null == gatt || gatt.getDevice() == null) return;
            JL_Log.w(TAG, "onConnectionUpdated", CommonUtil.formatString("device: %s, interval = %d, latency = %d, timeout = %d, status = %d.", printBtDeviceInfo(gatt.getDevice()), interval, latency, timeout, status));
            callbackManager.onConnectionUpdated(gatt, interval, latency, timeout, status);
        }
    };

    /**
     * @return 当前系统时间（毫秒）。
     */
    private long currentTimeMillis() {
        // Wall-clock milliseconds, compared only against connectStartTime.
        return Calendar.getInstance().getTimeInMillis();
    }

    private boolean checkDeviceConnected(BluetoothDevice device) {
        // Matches by deviceEquals against the connected-entry snapshot, so entries that are only
        // connecting do not count.
        List<BluetoothDevice> deviceList = getConnectedBleDevices();
        for (BluetoothDevice dev : deviceList) {
            if (BluetoothUtil.deviceEquals(dev, device)) {
                return true;
            }
        }
        return false;
    }

    private BleDevice getBleDevice(BluetoothDevice device) {
        // Entries are keyed by address. A null device yields null instead of a lookup.
        if (device == null) return null;
        return bleDevices.get(device.getAddress());
    }

    private void startSendThread() {
        // Starts the thread only when none exists. IBleOperation routes the thread's MTU reads and
        // writes back to this instance, and the state listener clears the field once the thread
        // ends.
        if (sendThread == null) {
            sendThread = new SendBleDataThread(new SendBleDataThread.IBleOperation() {
                @Override
                public int getBleMtu(BluetoothDevice device) {
                    return BluetoothBle.this.getBleMtu(device);
                }

                @Override
                public boolean writeBleData(BleSendParam bleData) {
                    return BluetoothBle.this.writeBleData(bleData);
                }
            }, threadState -> onSendThreadStateChanged(threadState));
            sendThread.start();
        }
    }

    private void stopSendThread() {
        // Only asks the thread to stop. The field stays set until the thread reports state 0.
        if (sendThread != null) {
            sendThread.stopThread();
        }
    }

    private void onSendThreadStateChanged(ThreadState state) {
        // The id check stops the final report of an old thread from nulling the field after a
        // newer thread has replaced it.
        if (state.getState() == 0) {
            if (sendThread != null && sendThread.getId() == state.getId()) {
                sendThread = null;
            }
        }
    }

    private void enqueueSendTask(BleSendTask task) {
        // result true means the task has to be failed. For example, with no thread or an
        // unconnected device, the callback gets false with the original data; a refused
        // addSendTask is failed the same way.
        boolean result = true;
        if (sendThread != null && checkDeviceConnected(task.getDevice())) {
            result = !sendThread.addSendTask(task);
        }
        if (result) {
            OnBleSendDataCallback callback = task.getCallback();
            if (callback != null) {
                callback.onResult(task.getDevice(), task.getServiceUUID(), task.getCharacteristicUUID(), false, task.getData());
            }
        }
    }

    private void wakeupSendThreadWithResult(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, int status, byte[] data) {
        // The write result travels as a new task carrying the status and the echoed data. It is
        // dropped when no thread is running.
        if (sendThread != null && sendThread.isRunning()) {
            sendThread.wakeupSendThread(new BleSendTask(device, serviceUUID, characteristicUUID, data).setStatus(status));
        }
    }

    private void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean success) {
        // Events for anything other than the head's service and characteristic are ignored. A
        // success removes the head. A failure keeps it, so it is retried unless isOverLimit, in
        // which case the link is dropped. For example, with the queue [A, B], a success for A
        // enables B next.
        if (characteristicQueue.isEmpty()) return;
        BleCharacteristic peek = characteristicQueue.peek();
        if (peek == null) return;
        if (!peek.getServiceUUID().equals(serviceUUID) || !peek.getCharacteristicUUID().equals(characteristicUUID))
            return;
        if (!success) {
            if (peek.isOverLimit()) {
                JL_Log.i(TAG, "onBleNotificationStatus", "Failed to enable characteristic.");
                forceDisconnect(device);
                return;
            }
        } else {
            characteristicQueue.poll();
        }
        enableNextCharacteristic(device);
    }

    private void updateBleMtu(BluetoothDevice device, int mtu, int status, boolean hasTimeout) {
        // The timeout is removed and the MTU is stored only on success, but listeners are told
        // either way. A connect completes only for an entry still connecting while hasTimeout was
        // true, so a later MTU change on a live link only updates the value.
        removeTimeoutTask(MSG_ADJUST_MTU_TIMEOUT);
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice != null && status == BluetoothGatt.GATT_SUCCESS) {
            bleDevice.setBleMtu(mtu);
        }
        callbackManager.onMtuChanged(getDeviceGatt(device), mtu, status);
        if (bleDevice == null || bleDevice.getConnection() != (int) BluetoothProfile.STATE_CONNECTING || !hasTimeout)
            return;
        dealWithBleConnected(device, false);
    }

    private void dealWithBleConnected(BluetoothDevice device, boolean isNeedChangeMtu) {
        JL_Log.d(TAG, "dealWithBleConnected", "device : " + device + ", isNeedChangeMtu = " + isNeedChangeMtu);
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice != null) {
            // When the connect uses ATT directly, the requested MTU is taken as agreed without
            // asking, and the recursive call reports connected. If requestBleMtu accepts,
            // completion waits for the MTU answer or its timeout. If it refuses, the code falls
            // through to connected with the current MTU.
            if (isNeedChangeMtu) {
                int requestMtu = bleDevice.getConnectParam().getRequestMtu();
                if (bleDevice.isConnectATT()) {
                    bleDevice.setBleMtu(requestMtu);
                    callbackManager.onMtuChanged(bleDevice.getBluetoothGatt(), requestMtu, BluetoothGatt.GATT_SUCCESS);
                    dealWithBleConnected(device, false);
                    return;
                } else if (requestBleMtu(device, requestMtu)) return;
            }
            notifyBleConnectStatus(device, (int) BluetoothGatt.STATE_CONNECTED);
        }
    }

    private BluetoothGattDescriptor getNotifyDescriptor(BluetoothGattCharacteristic characteristic, int requiredProperty) {
        if (characteristic == null) return null;
        // requiredProperty works as a mask. A characteristic with none of those bits gets no
        // descriptor, which makes the enable step fail.
        if ((requiredProperty & characteristic.getProperties()) == 0) return null;

        return characteristic.getDescriptor(BluetoothConstant.UUID_CLIENT_CHARACTERISTIC_CONFIG);
    }

    @SuppressLint("MissingPermission")
    private boolean writeDescriptorWorkaround(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if (gatt == null || descriptor == null) return false;
        boolean result = false;
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        // The characteristic's write type is switched to default only for the descriptor write,
        // then restored so that later data writes keep their chosen type.
        int oldWriteType = characteristic.getWriteType();
        // Write the descriptor with the default write type, then restore the previous one
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        result = gatt.writeDescriptor(descriptor);
        characteristic.setWriteType(oldWriteType);
        return result;
    }

    @SuppressLint("MissingPermission")
    private boolean tryToWriteDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] data, int retryCount, int retryLimit, boolean setValue) {
        // setValue true means the value is already on the descriptor, so retries skip setting it.
        // If setting the value fails, false is returned with no write. With retryLimit 2 there are
        // at most three attempts, with a 100 ms sleep on the calling thread before each retry.
        boolean result = setValue;
        if (!result) {
            // Set value for given descriptor.
            result = descriptor.setValue(data);
        }
        if (result) {
            result = writeDescriptorWorkaround(gatt, descriptor);
            JL_Log.d(TAG, "tryToWriteDescriptor", "writeDescriptorWorkaround : " + result);
            if (!result) { // writeDescriptor() failed
                retryCount += 1;
                if (retryCount > retryLimit) {
                    JL_Log.d(TAG, "tryToWriteDescriptor", CommonUtil.formatString("The number of failures exceeded the limit(%d).", retryLimit));
                    return false;
                }
                JL_Log.d(TAG, "tryToWriteDescriptor", "retryCount : " + retryCount);
                SystemClock.sleep(100);
                result = tryToWriteDescriptor(gatt, descriptor, data, retryCount, retryLimit, true);
            }
            return result;
        }
        return result;
    }

    private void enableCharacteristic(BluetoothDevice device, BleCharacteristic ble) {
        // Any setup failure drops the link, so a connection with only some characteristics enabled
        // is not kept.
        BluetoothGatt gatt = getDeviceGatt(device);
        if (!switchBleCharacteristic(gatt, ble)) {
            JL_Log.d(TAG, "enableBleCharacteristic", "Failed to enable characteristic.");
            forceDisconnect(device);
        }
    }

    private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        // Listeners get the raw event first, whatever the status. The status is not checked any
        // further; only the presence of services is.
        callbackManager.onServicesDiscovered(gatt, status);
        if (gatt == null || gatt.getServices() == null || gatt.getDevice() == null) return;

        BluetoothDevice device = gatt.getDevice();
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;

        // Any queue left from an earlier setup is discarded before the new one is built.
        characteristicQueue.clear();
        List<BleCharacteristic> bleCharacteristicList = bleDevice.getConnectParam().getBleCharacteristicList();
        // With no characteristics configured, setup goes straight to the MTU step.
        if (bleCharacteristicList.isEmpty()) {
            JL_Log.d(TAG, "onBleServiceDiscovery", "none character list. Callback connection successful.");
            requestMtuIfNeeded(device);
            return;
        }

        boolean isServiceFound = false;
        // Every service is checked against every configured characteristic, which must match by
        // service UUID, exist, and share a property bit. Any match sets isServiceFound, but only
        // notify or indicate entries are queued. For example, with write W and notify N both
        // present, the queue is [N].
        for (BluetoothGattService gattService : gatt.getServices()) {
            for (BleCharacteristic bleC : bleCharacteristicList) {
                if (!UuidUtil.equalUUID(gattService.getUuid(), bleC.getServiceUUID())) continue;
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(bleC.getCharacteristicUUID());
                if (gattCharacteristic == null) continue;
                if ((gattCharacteristic.getProperties() & bleC.getRequiredProperty()) == 0)
                    continue;
                boolean needAddTask = bleC.hasProperty(BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                needAddTask = needAddTask || bleC.hasProperty(BluetoothGattCharacteristic.PROPERTY_INDICATE);
                if (needAddTask) {
                    characteristicQueue.add(bleC);
                }
                isServiceFound = true;
            }
        }
        JL_Log.d(TAG, "onBleServiceDiscovery", "isServiceFound : " + isServiceFound);
        // When nothing matches, the device does not offer the expected service, so it is
        // disconnected.
        if (!isServiceFound) {
            forceDisconnect(device);
        } else {
            enableNextCharacteristic(device);
        }
    }

    private void enableNextCharacteristic(BluetoothDevice device) {
        // An empty queue means every subscription is done, so the MTU step runs. The head is only
        // peeked; removing it is left to onBleNotificationStatus on success.
        if (characteristicQueue.isEmpty()) {
            JL_Log.d(TAG, "enableBleCharacteristic", "characteristicsTaskQueue is empty.");
            requestMtuIfNeeded(device);
            return;
        }
        BleCharacteristic bleCharacteristic = characteristicQueue.peek();
        JL_Log.d(TAG, "enableBleCharacteristic", "next task. " + bleCharacteristic);
        runOnMainThread(() -> enableCharacteristic(device, bleCharacteristic));
    }

    private BleDevice getOrCreateBleDevice(BluetoothDevice device, BleConnectParam param) {
        // Creates and stores an entry only if none exists, so the first param given for an address
        // is the one kept.
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) {
            bleDevice = new BleDevice(device, param);
            bleDevices.put(device.getAddress(), bleDevice);
        }
        return bleDevice;
    }

    /**
     * 强制断开连接
     *
     * @param device 蓝牙设备
     */
    private void forceDisconnect(BluetoothDevice device) {
        // When no disconnect can be issued (no GATT, a rejected environment, or an exception),
        // DISCONNECTED is still reported so that the state and listeners settle.
        if (!disconnectBLEDevice(device)) {
            notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void closeGatt(BluetoothGatt gatt) {
        // Without connect permission, neither the cache refresh nor close runs.
        if (gatt != null && CommonUtil.checkHasConnectPermission(mContext)) {
            BluetoothUtil.refreshBleDeviceCache(mContext, gatt);
            gatt.close();
        }
    }

    private void notifyBleConnectStatus(BluetoothDevice device, int state) {
        // Central state change. Unknown devices and repeated states are ignored, so listeners
        // never get the same state twice in a row.
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;
        int oldState = bleDevice.getConnection();
        JL_Log.d(TAG, "notifyBleConnectStatus", "previousState = " + BluetoothUtil.printBtConnectionState(oldState) + ", state = " + BluetoothUtil.printBtConnectionState(state) + ",\n " + bleDevice);
        if (oldState == state) return;
        // Leaving the connecting phase: the connecting device is looked up before setConnection so
        // it can still be found and its timeout removed. A pending reconnect for it is cancelled,
        // and the retry window and the queue are reset.
        if (state != BluetoothProfile.STATE_CONNECTING) {
            if (BluetoothUtil.deviceEquals(device, getConnectingBleDevice())) {
                removeTimeoutTask(MSG_CONNECT_TIMEOUT);
            }

            BluetoothDevice pDevice = pendingDevice;
            if (BluetoothUtil.deviceEquals(device, pDevice)) {
                removeTimeoutTask(MSG_RECONNECT);
                pendingDevice = null;
            }

            connectStartTime = 0;
            characteristicQueue.clear();
        }
        bleDevice.setConnection(state);
        BluetoothDevice usingDevice = getUsingBleDevice();
        switch (state) {
            // The first device to connect becomes the device in use, and the send thread is
            // started if it is missing.
            case BluetoothProfile.STATE_CONNECTED: {
                if (usingDevice == null) {
                    switchConnectedBleDevice(device);
                }
                startSendThread();
            }
            break;

            // The entry is removed and its GATT closed. If no connected device is left, the send
            // thread stops; otherwise, if this was the device in use, the last connected device in
            // the list takes over.
            case BluetoothProfile.STATE_DISCONNECTED: {
                removeBleDevice(device);
                List<BluetoothDevice> devices = getConnectedBleDevices();
                if (devices.isEmpty()) {
                    stopSendThread();
                } else if (BluetoothUtil.deviceEquals(usingDevice, device)) {
                    switchConnectedBleDevice(devices.get(devices.size() - 1));
                }
            }
            break;
        }
        // Listeners are told only after the internal state has been updated.
        callbackManager.onBleConnection(device, state);
    }

    /**
     * 移除当前设备
     *
     * @param device 需要移除的设备
     */
    private void removeBleDevice(BluetoothDevice device) {
        if (device == null) return;
        // The removed object is reset as well, so any reference still held elsewhere sees it as
        // disconnected with a 20-byte MTU.
        BleDevice bleDevice = bleDevices.remove(device.getAddress());
        if (bleDevice != null) {
            BluetoothGatt gatt = bleDevice.getBluetoothGatt();
            if (gatt != null) {
                closeGatt(gatt);
            }
            bleDevice.setBluetoothGatt(null).setUsing(false).setBleMtu(20).setConnection(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void resetBleMtu(BluetoothDevice device) {
        // Reported as a success with hasTimeout true, so a connect that is waiting completes with
        // a 20-byte payload.
        updateBleMtu(device, 20, BluetoothGatt.GATT_SUCCESS, true);
    }

    @SuppressLint("MissingPermission")
    private void handleConnectionState(BluetoothGatt gatt, int status, int newState) {
        // Listeners get every raw event first, even for devices that have no entry.
        callbackManager.onConnectionStateChange(gatt, status, newState);

        BluetoothDevice device = gatt.getDevice();
        if (isInvalidEnv("handleBleConnection", device)) return;

        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;

        // The discovery timeout is armed before discoverServices is called. If the call is
        // refused, the timeout is removed and the link is dropped.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            bleDevice.setBluetoothGatt(gatt);
            executeTimeoutTask(MSG_DISCOVERY_SERVICE_TIMEOUT, device, 6 * 1000);
            boolean result = gatt.discoverServices();
            JL_Log.d(TAG, "handleBleConnection", "discoverServices : " + result);
            if (!result) {
                removeTimeoutTask(MSG_DISCOVERY_SERVICE_TIMEOUT);
                forceDisconnect(device);
            }
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            notifyBleConnectStatus(device, BluetoothProfile.STATE_CONNECTING);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The disconnect backstop is no longer needed. A pending MSG_RECONNECT means a switch
            // or retry was waiting for this event, so it is taken over and rescheduled below.
            removeTimeoutTask(MSG_DISCONNECT_TIMEOUT);
            boolean needReconnect = isHasTimeoutTask(MSG_RECONNECT);
            if (needReconnect) {
                removeTimeoutTask(MSG_RECONNECT);
            }

            closeGatt(gatt);
            bleDevice.setBluetoothGatt(null).setBleMtu(20);

            long currentTime = currentTimeMillis();
            // A connectStartTime of 0 means no attempt is in flight, so only a failure during an
            // attempt is retried. For example, with a start at 1000 ms, a drop at 30000 ms is past
            // 26000, so timeout is true and no 0x85 retry happens.
            boolean canTimeout = connectStartTime > 0;
            boolean timeout = canTimeout && currentTime > (connectStartTime + CONNECT_WINDOW_MS);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                JL_Log.i(TAG, "handleBleConnection", "Error :(0x" + Integer.toHexString(status) + "): " + GattError.parseConnectionError(status));
            }

            // Only a device that never reached connected can be retried. A drop from connected
            // always ends in a DISCONNECTED report.
            if (!bleDevice.isConnected()) {
                boolean isAllowReconnect = needReconnect
                        || (status == 0x85 && bleDevice.getConnectParam().isReconnect() && bleDevice.getConnectParam().canRetry() && canTimeout && !timeout);
                JL_Log.d(TAG, "handleBleConnection", "mac : " + device + ", needReconnect : " + needReconnect + ", canTimeout : " + canTimeout + ", timeout : " + timeout + ", isAllowReconnect = " + isAllowReconnect);
                if (isAllowReconnect) {
                    JL_Log.d(TAG, "handleBleConnection", "retry connect ble.");
                    characteristicQueue.clear();
                    BluetoothDevice pDevice = pendingDevice;
                    // When a different device is pending, this disconnect was the old device
                    // leaving for a switch, so it is reported gone. Otherwise the state is set
                    // directly, which keeps the entry and its param for the retry without telling
                    // listeners.
                    if (pDevice != null && !BluetoothUtil.deviceEquals(pDevice, device)) {
                        JL_Log.d(TAG, "handleBleConnection", "Successfully disconnected the previous device.");
                        notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
                    } else {
                        bleDevice.setConnection(BluetoothProfile.STATE_DISCONNECTED);
                    }
                    // The reconnect targets the pending device if there is one, otherwise this
                    // device, after RETRY_DELAY_MS.
                    executeTimeoutTask(MSG_RECONNECT, (pDevice != null ? pDevice : device), RETRY_DELAY_MS);
                    return;
                }
            }

            JL_Log.d(TAG, "handleBleConnection", "callback device is disconnected.");
            notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void requestMtuOnGatt(BluetoothDevice device, BluetoothGatt gatt, int mtu) {
        // The timeout is armed before the request so that a callback cannot arrive before it
        // exists. A refused request falls back to 20 at once.
        executeTimeoutTask(MSG_ADJUST_MTU_TIMEOUT, device, 6 * 1000);
        boolean requestResult = gatt.requestMtu(mtu + 3);
        JL_Log.d(TAG, "requestBleMtu", CommonUtil.formatString("Request MTU operation result: %s", requestResult));
        if (!requestResult) {
            resetBleMtu(device);
        }
    }

    private void requestMtuIfNeeded(BluetoothDevice device) {
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;
        // Asks for an MTU only when enabled and the requested payload is above 20. For example, a
        // request of 20 goes straight to connected.
        dealWithBleConnected(device, bleDevice.getConnectParam().isNeedChangeBleMtu() && bleDevice.getConnectParam().getRequestMtu() > 20);
    }

    @SuppressLint("MissingPermission")
    private void reconnectBleDevice(BluetoothDevice device) {
        JL_Log.d(TAG, "reconnectBleDevice", CommonUtil.formatString("Prepare to reconnect the device[%s].", printBtDeviceInfo(device)));
        // The caller must pass a device that has an entry. handleMessageEvent checks this before
        // calling.
        BleDevice bleDevice = getBleDevice(device);
        removeTimeoutTask(MSG_CONNECT_TIMEOUT);
        BluetoothGatt gatt = bleDevice.getBluetoothGatt();
        if (gatt != null) {
            gatt.disconnect();
            closeGatt(gatt);
        }
        // The state is set directly so that listeners get no DISCONNECTED report. pendingDevice
        // ties the scheduled reconnect to this device so that notifyBleConnectStatus can cancel
        // it.
        bleDevice.setBluetoothGatt(null).setBleMtu(20).setConnection(BluetoothProfile.STATE_DISCONNECTED);
        characteristicQueue.clear();
        pendingDevice = device;
        executeTimeoutTask(MSG_RECONNECT, device, 6 * 1000);
    }


    private void dispatchCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // value is used only for the log line. Listeners get the two-argument event and read the
        // characteristic themselves.
        BluetoothDevice device = gatt.getDevice();
        UUID sUUID = characteristic.getService().getUuid();
        UUID cUUID = characteristic.getUuid();
        JL_Log.i(TAG, "onCharacteristicChanged", CommonUtil.formatString("<<< device = %s, service = %s, characteristic = %s,\n data = [%s].", printBtDeviceInfo(device, false), UuidUtil.read16BitUUID(sUUID), UuidUtil.read16BitUUID(cUUID), CHexConver.byte2HexStr(value)));
        callbackManager.onCharacteristicChanged(gatt, characteristic);
    }

    private void dispatchCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Same pattern as dispatchCharacteristicChanged: the value is logged, and listeners get
        // the overload without it.
        BluetoothDevice device = gatt.getDevice();
        UUID sUUID = characteristic.getService().getUuid();
        UUID cUUID = characteristic.getUuid();
        JL_Log.i(TAG, "onCharacteristicRead", CommonUtil.formatString("<<< device = %s, service = %s, characteristic = %s,\n data = [%s].", printBtDeviceInfo(device, false), UuidUtil.read16BitUUID(sUUID), UuidUtil.read16BitUUID(cUUID), CHexConver.byte2HexStr(value)));
        callbackManager.onCharacteristicRead(gatt, characteristic, status);
    }

    private void registerAclReceiver() {
        // Registers only once and only with a context. unregisterAclReceiver undoes this.
        if (bleReceiver == null && mContext != null) {
            bleReceiver = new BluetoothBleReceiver();
            IntentFilter aclReceiverFilter = new IntentFilter();
            aclReceiverFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            aclReceiverFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.registerReceiver(bleReceiver, aclReceiverFilter);
        }
    }

    private void unregisterAclReceiver() {
        if (bleReceiver != null && mContext != null) {
            mContext.unregisterReceiver(bleReceiver);
            bleReceiver = null;
        }
    }

    /**
     * An ACL connect is only logged. An ACL disconnect for a device tracked as connected starts
     * disconnectBLEDevice, so the GATT state follows the lost link.
     */
    public class BluetoothBleReceiver extends BroadcastReceiver {
        private BluetoothBleReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null == device) return;
                    JL_Log.d(TAG, "ACTION_ACL_CONNECTED", "device : " + printBtDeviceInfo(device));
                }
                break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null == device) return;
                    JL_Log.d(TAG, "ACTION_ACL_DISCONNECTED", "device : " + printBtDeviceInfo(device));
                    if (isDeviceConnected(BluetoothBle.this, device)) {
                        JL_Log.d(TAG, "ACTION_ACL_DISCONNECTED", CommonUtil.formatString("Ready to disconnect device[%s].", device));
                        disconnectBLEDevice(device);
                    }
                }
                break;
            }
        }
    }
}
