// Stand-in for the firmware-update library com.jieli.jl_bt_ota (stubs/jieli): the byte helpers
// that the device-information beans call.
package com.jieli.jl_bt_ota.util;

import android.bluetooth.BluetoothAdapter;

public final class CHexConver {
  private CHexConver() {}

  public static int byteToInt(byte value) {
    return value & 0xFF;
  }

  public static boolean checkBitValue(byte value, int bit) {
    return ((value >> bit) & 1) == 1;
  }

  public static byte setBitValue(byte value, int bit, boolean set) {
    return (byte) (set ? value | (1 << bit) : value & ~(1 << bit));
  }

  public static boolean checkBluetoothAddress(String address) {
    return BluetoothAdapter.checkBluetoothAddress(address);
  }

  /** Six bytes as an address, "AA:BB:CC:DD:EE:FF". */
  public static String hexDataCovetToAddress(byte[] data) {
    StringBuilder address = new StringBuilder();
    for (byte b : data) address.append(address.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xFF));
    return address.toString();
  }

  /** "AA:BB:CC:DD:EE:FF" as its six bytes. */
  public static byte[] addressCovertToByteArray(String address) {
    String[] parts = address.split(":");
    byte[] data = new byte[parts.length];
    for (int i = 0; i < parts.length; i++) data[i] = (byte) Integer.parseInt(parts[i], 16);
    return data;
  }

  /** Four bytes, big endian. */
  public static byte[] intToBigBytes(int value) {
    return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
  }
}
