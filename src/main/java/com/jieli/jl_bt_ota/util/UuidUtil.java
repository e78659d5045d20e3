/*
 * Converts between Bluetooth short UUIDs and full 128-bit UUIDs built on the Bluetooth Base UUID,
 * and turns short UUIDs into readable names. Reading goes one way: read16BitUUID and read32BitUUID
 * split the UUID's text form and return a 0x-prefixed short value only when the tail matches
 * BASE_UUID_SUFFIX, otherwise the full text. getDescriptorName and getUUIDName then strip that
 * prefix and switch on the four uppercase digits. Parsing goes the other way: toUUID picks
 * to16BitUUID, to32BitUUID or to128BitUUID by string length. All methods are static and hold no
 * state.
 */
package com.jieli.jl_bt_ota.util;

import android.os.ParcelUuid;

import java.util.Locale;
import java.util.UUID;

/**
 * UUID工具类
 */
public class UuidUtil {
    /**
     * Last four groups of the Bluetooth Base UUID; a UUID whose text after the first dash equals
     * this, case ignored, is treated as carrying a short value in its first group.
     */
    private static final String BASE_UUID_SUFFIX = "0000-1000-8000-00805F9B34FB";

    /**
     * Formats with a fixed locale, so output does not vary with the device's default locale.
     */
    private static String formatString(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    /**
     * 判断两个UUID是否相等
     *
     * @param a a
     * @param b b
     * @return 是否相等
     */
    public static boolean equalUUID(UUID a, UUID b) {
        // Either side null gives false, and so does both null.
        if (a == null || b == null) {
            return false;
        }
        // UUID.toString is lowercase, so this comparison gives the same answer as UUID.equals on
        // the same two values.
        String tA = a.toString();
        String tB = b.toString();
        return tA.equalsIgnoreCase(tB);
    }

    /**
     * 根据外部指定的16bit的UUID，返回对应的描述符名称
     *
     * @param uuid UUID
     * @return 描述符名称
     */
    public static String getDescriptorName(UUID uuid) {
        String result;
        // read16BitUUID never returns null: a null uuid gives "" and a non-base UUID gives its
        // full text, neither of which contains "0x" or matches a case, so both fall to the
        // default. Example: 00002902-0000-1000-8000-00805f9b34fb reads as "0x2902", becomes "2902"
        // and names the client configuration descriptor.
        String curUuidStr = read16BitUUID(uuid).replace("0x", "");
        switch (curUuidStr) {
            case "2900":
                result = "Characteristic Extended Properties";
                break;
            case "2901":
                result = "Characteristic User Description";
                break;
            case "2902":
                result = "Client Characteristic Configuration";
                break;
            case "2903":
                result = "Server Characteristic Configuration";
                break;
            case "2904":
                result = "Characteristic Presentation Format";
                break;
            case "2905":
                result = "Characteristic Aggregate Format";
                break;
            default:
                result = "Unknown Descriptor";
                break;
        }
        return result;
    }

    /**
     * 根据外部指定的16bit的UUID，返回对应的全局字典UUID字典名称
     *
     * @param uuid UUID
     * @return UUID名称
     */
    public static String getUUIDName(UUID uuid) {
        // Null gets an empty string here, while getDescriptorName reports a null UUID as unknown.
        if (uuid == null) return "";
        String result;
        // Case labels are uppercase to match read16BitUUID, which uppercases the digits.
        String curUuidStr = read16BitUUID(uuid).replace("0x", "");
        switch (curUuidStr) {
            case "1101":
                result = "Serial Port Profile(SPP)";
                break;
            case "1102":
                result = "LAN Access Using PPP Profile";
                break;
            case "1103":
                result = "Dialup Networking Profile";
                break;
            case "1104":
                result = "IrMC Sync Profile";
                break;
            case "1105":
                result = "Object Push Profile(OPP)";
                break;
            case "1106":
                result = "File Transfer Profile(SPP)";
                break;
            case "1107":
                result = "IrMC Sync Command Profile";
                break;
            case "1108":
                result = "Headset Profile";
                break;
            case "1109":
                result = "Cordless Telephony Profile";
                break;
            case "110A":
                result = "Audio Source Profile";
                break;
            case "110B":
                result = "Advanced Audio Distribution Profile(A2DP)";
                break;
            case "110C":
                result = "Audio/Video Remote Control Target Profile";
                break;
            case "110D":
                result = "Advanced Audio Distribution Profile";
                break;
            case "110E":
                result = "Audio/Video Remote Control Profile(AVRCP)";
                break;
            case "110F":
                result = "Video Conferencing Profile";
                break;
            case "1110":
                result = "Intercom Profile";
                break;
            case "1111":
                result = "Fax Profile";
                break;
            case "1112":
                result = "Headset Audio Gateway Profile";
                break;
            case "111E":
                result = "Heads-Free Profile(HFP)";
                break;
            case "111F":
                result = "Hands-Free Audio Gateway Profile(HFP)";
                break;
            case "1124":
                result = "Human Interface Device Profile(HID)";
                break;
            case "1800":
                result = "Generic Access Service";
                break;
            case "1801":
                result = "Generic Attribute Profile";
                break;
            case "1808":
                result = "Glucose Service";
                break;
            case "1809":
                result = "Health Thermometer Service";
                break;
            case "180A":
                result = "Device Information Service";
                break;
            case "180D":
                result = "Heart Rate Service";
                break;
            case "180F":
                result = "Battery Service";
                break;
            case "1810":
                result = "Blood Pressure Service";
                break;
            case "1811":
                result = "Alert Notification Service";
                break;
            case "1812":
                result = "Human Interface Device (HID) Service";
                break;
            case "1814":
                result = "Running Speed and Cadence Service";
                break;
            case "1816":
                result = "Cycling Speed and Cadence Service";
                break;
            case "181A":
                result = "Environmental Sensing Service";
                break;
            case "1820":
                result = "Internet Protocol Support Service";
                break;
            case "1826":
                result = "Fitness Machine Service";
                break;
            case "2A00":
                result = "Device Name";
                break;
            case "2A01":
                result = "Appearance";
                break;
            case "2A04":
                result = "Peripheral Preferred Connection Parameters";
                break;
            case "2A05":
                result = "RSSI Characteristic";
                break;
            case "2A19":
                result = "Battery Level";
                break;
            case "2A1C":
                result = "Temperature Measurement";
                break;
            case "2A23":
                result = "System ID";
                break;
            case "2A24":
                result = "Model Number String";
                break;
            case "2A25":
                result = "Serial Number String";
                break;
            case "2A26":
                result = "Firmware Revision String";
                break;
            case "2A27":
                result = "Hardware Revision String";
                break;
            case "2A28":
                result = "Software Revision String";
                break;
            case "2A29":
                result = "Manufacturer Name String";
                break;
            case "2A37":
                result = "Heart Rate Measurement";
                break;
            case "2A5B":
                result = "Cycling Speed and Cadence Measurement";
                break;
            case "2A5C":
                result = "Running Speed and Cadence Measurement";
                break;
            default:
                // The default embeds the full UUID text, so different unknown and non-base UUIDs
                // stay distinguishable in output.
                result = "Unknown UUID(" + uuid + ")";
                break;
        }
        return result;
    }

    /**
     * 从UUID(128bit) 中提取 16bit的值
     *
     * @param uuid uuid
     * @return 16bit uuid
     */
    public static String read16BitUUID(UUID uuid) {
        // Null gives an empty string rather than an exception.
        if (uuid == null) {
            return "";
        }
        String uuidStr = uuid.toString();
        // Limit 2 splits only at the first dash: a UUID's text yields the 8-digit first group and
        // the remaining 27 characters, which are then compared with the base suffix.
        String[] array = uuidStr.split("-", 2);
        if (array.length != 2) {
            return uuid.toString();
        }
        if (!array[1].equalsIgnoreCase(BASE_UUID_SUFFIX)) {
            return uuid.toString();
        }
        String firstStr = array[0];
        if (firstStr.length() != 8) {
            return uuid.toString();
        }
        // Keeps only the last four digits of the first group and uppercases them; the first four
        // are not checked. Example: 0000180f-0000-1000-8000-00805f9b34fb gives "0x180F", and
        // 1234180f with the same tail also gives "0x180F".
        return formatString("0x%s", firstStr.substring(4).toUpperCase(Locale.getDefault()));
    }

    /**
     * 从UUID(128bit) 中提取 32bit的值
     *
     * @param uuid uuid
     * @return 32bit uuid
     */
    public static String read32BitUUID(UUID uuid) {
        if (uuid == null) {
            return "";
        }
        String uuidStr = uuid.toString();
        String[] array = uuidStr.split("-", 2);
        if (array.length != 2) {
            return uuid.toString();
        }
        if (!array[1].equalsIgnoreCase(BASE_UUID_SUFFIX)) {
            return uuid.toString();
        }
        String firstStr = array[0];
        if (firstStr.length() != 8) {
            return uuid.toString();
        }
        // Returns the whole first group unchanged, in the lowercase UUID.toString produces, unlike
        // the uppercased 16-bit form; e.g. 0000180f-… gives "0x0000180f".
        return formatString("0x%s", firstStr);
    }

    /**
     * 128bit UUID 字符串转 UUID
     *
     * @param uuidString uuid
     * @return UUID
     */
    public static UUID to128BitUUID(String uuidString) {
        // Text that UUID.fromString cannot parse makes it throw IllegalArgumentException.
        return UUID.fromString(uuidString);
    }

    /**
     * 16bit UUID 转 128bit UUID
     *
     * @param uuidString uuid
     * @return UUID
     */
    public static UUID to16BitUUID(String uuidString) {
        // Null or empty becomes "0000", so the result is the Base UUID with a zero short value.
        if (uuidString == null || uuidString.isEmpty()) {
            uuidString = "0000";
        }
        // The input is placed after four zeros without checks: "180F" gives
        // 0000180F-0000-1000-8000-00805F9B34FB, and non-hex input makes UUID.fromString throw
        // IllegalArgumentException.
        return UUID.fromString(formatString("0000%s-0000-1000-8000-00805F9B34FB", uuidString));
    }

    /**
     * 32bit UUID 转 128bit UUID
     *
     * @param uuidString uuid
     * @return UUID
     */
    public static UUID to32BitUUID(String uuidString) {
        if (uuidString == null || uuidString.isEmpty()) {
            uuidString = "00000000";
        }
        // Same scheme with the input filling the whole first group, e.g. "0000180F" gives
        // 0000180F-0000-1000-8000-00805F9B34FB.
        return UUID.fromString(formatString("%s-0000-1000-8000-00805F9B34FB", uuidString));
    }

    /**
     * 将16bit、32bit、128bit 的uuid转换成符合规范的uuid,
     *
     * @param uuidStr uuid
     * @return UUID
     */
    public static ParcelUuid toUUID(String uuidStr) {
        UUID resultUUID;
        // Length alone decides: 4 characters are read as 16-bit, 8 as 32-bit, and any other
        // length, such as a 36-character full UUID, goes to UUID.fromString, which throws on
        // malformed text. A null string throws NullPointerException here.
        switch (uuidStr.length()) {
            case 4:
                resultUUID = to16BitUUID(uuidStr);
                break;
            case 8:
                resultUUID = to32BitUUID(uuidStr);
                break;
            default:
                resultUUID = to128BitUUID(uuidStr);
                break;
        }
        // ParcelUuid wraps the result for Android APIs that take that type.
        return new ParcelUuid(resultUUID);
    }
}
