// Stand-in for the firmware-update library com.jieli.jl_bt_ota: the settings of one update.
package com.jieli.jl_bt_ota.model;

public final class BluetoothOTAConfigure {
  private int priority;
  private boolean useAuthDevice;
  private boolean useReconnect;
  private boolean useJLServer;
  private boolean needChangeMtu;
  private int mtu = 20;
  private int timeoutMs = 3000;
  private String firmwareFilePath;
  private byte[] firmwareFileData;

  public static BluetoothOTAConfigure createDefault() {
    return new BluetoothOTAConfigure();
  }

  public BluetoothOTAConfigure setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public BluetoothOTAConfigure setUseAuthDevice(boolean useAuthDevice) {
    this.useAuthDevice = useAuthDevice;
    return this;
  }

  public BluetoothOTAConfigure setUseReconnect(boolean useReconnect) {
    this.useReconnect = useReconnect;
    return this;
  }

  public BluetoothOTAConfigure setUseJLServer(boolean useJLServer) {
    this.useJLServer = useJLServer;
    return this;
  }

  public BluetoothOTAConfigure setNeedChangeMtu(boolean needChangeMtu) {
    this.needChangeMtu = needChangeMtu;
    return this;
  }

  public BluetoothOTAConfigure setMtu(int mtu) {
    this.mtu = mtu;
    return this;
  }

  public BluetoothOTAConfigure setFirmwareFilePath(String firmwareFilePath) {
    this.firmwareFilePath = firmwareFilePath;
    return this;
  }

  public BluetoothOTAConfigure setFirmwareFileData(byte[] firmwareFileData) {
    this.firmwareFileData = firmwareFileData;
    return this;
  }

  public String getFirmwareFilePath() {
    return firmwareFilePath;
  }

  public byte[] getFirmwareFileData() {
    return firmwareFileData;
  }

  public boolean isUseAuthDevice() {
    return useAuthDevice;
  }

  public int getMtu() {
    return mtu;
  }

  public int getTimeoutMs() {
    return timeoutMs;
  }
}
