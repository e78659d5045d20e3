/*
 * Entry point for ECASE messages from the device: ParseCmdBtEcase reads the data type and hands
 * the payload bytes, or for the recording-to-image range the whole BleData, to the matching
 * manager. A short or malformed payload is logged rather than thrown to the caller.
 */
package com.pellanex.sdk.core.feed.bt;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.feed.deviceconfig.BluetoothConfigManager;
import com.pellanex.sdk.utils.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Dispatches what the device sends on the ECASE command (75) by data type:
 * <pre>
 * 0x30            device configuration frame          -> BluetoothConfigManager
 * 0x40 [fileType] request a feed file update          -> FeedManager
 * 0x42 [fileType][tagId length LE32][tagId][contentId length][contentId][split index]
 *                 request a piece of a feed item's audio -> AudioSplitSender
 * 0x50-0x5D       recording to text and text to image -> AsrToAigcBtDataManager
 * </pre>
 */
public final class FeedBleDataUtils {
    private static final String TAG = "FeedBleDataUtils";
    public static final int DATA_TYPE_DEVICE_CONFIG = 0x30;
    public static final int DATA_TYPE_FEED_UPDATE = 0x40;
    public static final int DATA_TYPE_AUDIO_REQUEST = 0x42;

    private FeedBleDataUtils() {
    }

    public static void ParseCmdBtEcase(BleData bleData) {
        byte[] data = bleData.getBlePayload().getDatas();
        int dataType = bleData.getBlePayload().getDataType();
        // This range test comes before the switch, so those types never reach the cases below and
        // their payload is not read here.
        if (dataType >= AsrToAigcBtDataManager.ECASE_ASR_RECORD_START
                && dataType <= AsrToAigcBtDataManager.ECASE_AIGC_GEN_CANCEL_RSP) {
            AsrToAigcBtDataManager.getInstance().handMsg(bleData);
            return;
        }
        try {
            switch (dataType) {
                case DATA_TYPE_DEVICE_CONFIG:
                    BluetoothConfigManager.getInstance().parseDevConfig(data);
                    break;
                case DATA_TYPE_FEED_UPDATE:
                    // data[0] is the data type byte, so the file type sits at index 1; the mask
                    // turns a byte such as 0x81 into 129 instead of -127.
                    FeedManager.getInstance().requestFeedUpdate(data[1] & 0xFF);
                    break;
                case DATA_TYPE_AUDIO_REQUEST:
                    parseAudioRequest(data);
                    break;
                default:
                    LogUtils.debug(TAG, "unhandled ECASE data type 0x" + Integer.toHexString(dataType));
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.warn(TAG, "bad ECASE message 0x" + Integer.toHexString(dataType), e);
        }
    }

    private static void parseAudioRequest(byte[] data) {
        byte fileType = data[1];
        // Example: tag length 3 at bytes 2 to 5, tag at 6 to 8, content id length 2 at byte 9, id
        // at 10 and 11, split index at byte 12.
        int tagLength = ByteTools.little_bytesToInt(Arrays.copyOfRange(data, 2, 6));
        // A negative or too large tag length makes this constructor throw, which ParseCmdBtEcase
        // catches.
        String tagId = new String(data, 6, tagLength, StandardCharsets.UTF_8);
        int at = 6 + tagLength;
        // The content id length is one unsigned byte, 0 to 255.
        int idLength = data[at++] & 0xFF;
        String contentId = new String(data, at, idLength, StandardCharsets.UTF_8);
        int splitIndex = data[at + idLength] & 0xFF;
        AudioSplitSender.getInstance().requestAudioData(fileType, tagId, contentId, splitIndex);
    }
}
