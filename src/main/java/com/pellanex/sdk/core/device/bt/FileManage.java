/*
 * Runs file exchange with a Bluetooth device as a state machine. Outgoing files are announced,
 * checked against the device's storage, cut into blocks and frames, paced onto the link and
 * confirmed by length and check value. Files announced by the device are written under the SDK's
 * upload folder. handleFileMsg receives every device reply and moves mFileTransmissionState from 0
 * through 1, 2 and 3 to 4, with 5 while an ack is checked and 6 once the end request is sent.
 * Frame sending, resends and the inactivity timeout run as messages on the one looper thread that
 * init starts, and fileFinish returns all shared state to idle.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import c5.c_2;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.callback.IFileSendProgressCallback;
import com.pellanex.sdk.core.device.bt.domain.FileInfo;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleFileInfo;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.ntp.NtpTimeSync;

import e6.d_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The one instance from getInstance holds all transfer state, so only one transfer runs at a time,
 * and sendFileToDevice refuses to start unless the state is 0.
 */
public class FileManage {

    private static FileManage instance;
    /**
     * Evaluated once, when the class loads, from the SDK path. Incoming files are saved by
     * appending their name straight to this string, and no separator is added here.
     */
    private static String deviceUpLoadPath = AiAgentSdk.getInstance().getSdkPath() + "alibtsdk/device";

    private String TAG = "FileManage";
    // 0 idle, 1 flash requested, 2 config sent, 3 transfer activated, 4 sending, 5 resend check, 6 send over
    private int mFileTransmissionState = 0;
    private IBtMsgCallback mIBtMsgCallback;
    private BleDeviceInfo mBleDeviceInfo;
    /**
     * Holds the outgoing file with its whole contents, or the incoming file info from command type
     * 0; both directions share this field.
     */
    private BleFileInfo mBleFileInfo;
    private IFileSendProgressCallback mIFileSendProgressCallback;
    /**
     * Created on FileMsgLooperThread, so every post to it runs on that thread, one message at a
     * time in order.
     */
    private Handler mFileMsgHandler;
    /**
     * Last path given to sendFileToDevice, possibly followed by "&&&" and a target name.
     */
    private String mFilePath;
    private FileMsgLooperThread fileMsgLooperThread;
    /**
     * Staged frames keyed by page. readlySendFileData2 only ever stores page 0, so when
     * continueSendFile advances file_send_page to 1 the lookup misses and the handler builds the
     * next block instead.
     */
    private HashMap<Integer, ArrayList<byte[]>> fileMap = new HashMap<>();
    /**
     * Frames handed to the send loop in MSG_CHECK_SENDFILEMSG. They come from fileMap, from
     * sendFileNoSplit or from resend picks, and the list is cleared after each loop.
     */
    private ArrayList<byte[]> fileList = new ArrayList<>();
    /**
     * Set from the moment frames are queued until the send loop ends. continueSendFile waits on
     * it, and both MSG_RESEND and the empty-page branch of MSG_SEND_FILEMAPMSG back off while it
     * is set.
     */
    private boolean fileTransfering = false;
    /**
     * Multiplier on the MTU minus 3 when a block is sized; readlySendFileData2 shows a worked
     * size.
     */
    private int GROUP_SIZE = 88;
    /**
     * Index into fileMap of the page being sent. continueSendFile increments it, and it is reset
     * to 0 whenever a new block is built.
     */
    private int file_send_page = 0;

    /**
     * What codes handled by the Handler on FileMsgLooperThread.
     */
    private final int MSG_CHECK_SENDFILEMSG = 103;
    private final int MSG_SEND_FILEMAPMSG = 104;
    private final int MSG_CHECK_FILE_TIMEOUT = 108;
    private final int MSG_RESEND = 109;
    private final int MSG_GET_SENDLENTH = 110;

    /**
     * Taken from BleMsgManager in init and changed by setMsgMtu. Frame content length and the
     * single-frame tests use this copy, while block sizing reads BleMsgManager's MTU directly.
     */
    private int msgMtu = 0;
    /**
     * Spacing for the pacing schedule in the send loop, in milliseconds because it is passed to
     * Thread.sleep. It is read once at the start of each loop.
     */
    private int msgTimeInterval = 4;

    /**
     * Message ids whose block the device confirmed with command type 3. MSG_RESEND ignores a later
     * ack for any id in here.
     */
    private HashMap<Integer, Integer> sendOverPage = new HashMap<>();
    /**
     * Counts blocks built by the handler's empty-page branch; fileFinish resets it.
     */
    private int sendBlockNum = 0;
    /**
     * Byte offset the device has confirmed, and the start of every new block. Command types 1, 3
     * and 7 set it, and fileFinish sets it back to 0.
     */
    private int receiverLen = 0;
    /**
     * Result of d_2.p over bytes 0 up to the end of the current block. A background thread fills
     * it, and command type 3 sets it back to null once it has compared it.
     */
    private byte[] sendCrc;
    /**
     * Message id shared by all frames of the current block, matched against the ids in acks.
     */
    private int sendFileMsgId = 0;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static FileManage getInstance() {
        if (instance == null) {
            instance = new FileManage();
        }
        return instance;
    }

    /**
     * Must run before any transfer. It stores the callback that puts frames on the link, takes the
     * MTU once and starts the looper thread only on the first call. mFileMsgHandler is created
     * inside that thread's run, so it stays null until the thread has started.
     */
    public void init(IBtMsgCallback mIBtMsgCallback) {
        this.mIBtMsgCallback = mIBtMsgCallback;
        msgMtu = BleMsgManager.getInstance().getMsgMtu();
        if (fileMsgLooperThread == null) {
            fileMsgLooperThread = new FileMsgLooperThread();
            fileMsgLooperThread.start();
        }
    }

    /**
     * Removes a tree depth first: it deletes the children, recursing into subfolders, before the
     * folder itself. A file that cannot be deleted is logged and the walk goes on, and the
     * folder's own delete then fails and is logged as well.
     */
    private void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFolder(file);
            } else if (!file.delete()) {
                c_2.d(3, TAG, "无法删除文件 " + file.getAbsolutePath());
            }
        }

        if (!folder.delete()) {
            c_2.d(3, TAG, "无法删除目录 " + folder.getAbsolutePath());
        }
    }

    /**
     * Sums file lengths recursively. A plain file gives its own length, and null or a path that is
     * neither file nor folder gives 0. A folder holding a.txt of 10 bytes and sub/b.txt of 5 bytes
     * gives 15.
     */
    private long getFolderSize(File folder) {
        long size = 0;
        if (folder != null && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    size += getFolderSize(file);
                }
            }
        } else if (folder != null && folder.isFile()) {
            size = folder.length();
        }
        return size;
    }

    /**
     * A folder goes to deleteFolder and returns without reaching the final log call. For a path
     * that does not exist, msg stays empty and the empty message is logged.
     */
    public void delectFile(String delectFilePath) {
        String msg = "";
        File file = new File(delectFilePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                deleteFolder(file);
                return;
            }
            if (file.delete()) {
                msg = "文件已成功删除";
            } else {
                msg = "无法删除文件";
            }
        }
        c_2.d(3, TAG, msg);
    }

    /**
     * Acts only in state 1, after the device's command type 241 reply has filled bleDeviceInfo
     * with storage and memory. It reads the whole file named before any "&&&" into mBleFileInfo
     * and moves to state 2. When the file exceeds msgMtu it builds the first block ahead, then
     * sends the config request, or ends the transfer when storage is too small.
     */
    public void sendFileConfigData(BleDeviceInfo bleDeviceInfo) {
        c_2.f(TAG, "sendFileToDevice--fileTransmissionState--" + mFileTransmissionState);
        if (mFileTransmissionState == 1) {
            BleFileInfo bleFileInfo = null;
            File file = null;
            byte[] bytes = null;
            int fileSize;
            String fileName = "";
            String fileAllName;
            String filePath = mFilePath;
            try {
                // path and optional target name are joined by "&&&"
                String[] filePathArr = filePath.split("&&&");

                String sentPath = filePathArr[0];
                String sentName;
                // For "a.mp3&&&music/song" the target name is "music/song". Without the separator,
                // the name is derived from the file below.
                if (filePathArr.length == 2) {
                    sentName = filePathArr[1];
                } else {
                    sentName = "";
                }
                file = new File(sentPath);
                // Truncated to int; this size sets both the content buffer and the 4-byte size
                // field sent below.
                fileSize = (int) file.length();
                fileAllName = file.getName();
                bleFileInfo = new BleFileInfo();
                bleFileInfo.setFileSize(fileSize);
                int fileType;
                String fileTypeStr = d_2.v(file);
                c_2.d(3, "BleDataTool", "fileTypeMap---" + fileTypeStr);
                // The extension from d_2.v is matched case-insensitively. MP4 and WAV share 1, JPG
                // and PNG share 16, and any other extension becomes 255.
                switch (fileTypeStr.toUpperCase()) {
                    case "MP3":
                        fileType = 0;
                        break;
                    case "MP4":
                    case "WAV":
                        fileType = 1;
                        break;
                    case "JPG":
                    case "PNG":
                        fileType = 16;
                        break;
                    case "TXT":
                        fileType = 32;
                        break;

                    default:
                        fileType = 255;
                        break;

                }

                // Stored as a single byte; every value chosen above fits.
                bleFileInfo.setFileType(ByteTools.int2Bytes(fileType, 1)[0]);
                // Without a target name, a typed file drops everything from its first dot, so
                // "song.v2.mp3" becomes "song", while a type-255 file keeps its full name. A file
                // named ".mp3" yields an empty name, which the request later sends as the single
                // byte 255.
                if (TextUtils.isEmpty(sentName)) {
                    if (fileType == 255) {
                        fileName = fileAllName;
                    } else {
                        String[] strings = fileAllName.split("\\.");
                        fileName = strings[0];
                    }
                } else {
                    fileName = sentName;
                }
                bleFileInfo.setFileName(fileName);
                // The whole file is held in memory. This one array is later sliced into blocks and
                // used for check values and resume checks.
                bytes = new byte[fileSize];
                FileInputStream inputStream = new FileInputStream(file);
                inputStream.read(bytes);
                inputStream.close();
                bleFileInfo.setFlieContents(bytes);
                bleFileInfo.setCRC(d_2.o(bytes));
            } catch (FileNotFoundException e) {
                c_2.f("BleDataTool", "FileNotFoundException---" + e.getMessage());
                e.printStackTrace();
                bleFileInfo = null;
            } catch (IOException e) {
                c_2.f("BleDataTool", "IOException---" + e.getMessage());
                e.printStackTrace();
                bleFileInfo = null;
            }
            mBleFileInfo = bleFileInfo;
            if (mBleFileInfo == null) {
                c_2.f(TAG, "FileInfo is null");
                if (mIFileSendProgressCallback != null) {
                    mIFileSendProgressCallback.onProgressChange(-1);
                    mIFileSendProgressCallback.onFileSendStateChange(4);
                }
                return;
            }
            mFileTransmissionState = 2;

            StringBuffer stringBuffer = new StringBuffer("");
            // Opens the request with a zero byte; the payload below is appended after it.
            stringBuffer.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(0, 1)));

            mBleDeviceInfo = bleDeviceInfo;

            // Builds the first block's frames now, from receiverLen, so they are ready when
            // command type 243 arrives. Files no longer than msgMtu are skipped here. When msgMtu
            // equals the file size, sendFileData posts MSG_SEND_FILEMAPMSG, whose missing-page
            // branch then builds the block.
            if (msgMtu < mBleFileInfo.getFileSize()) {
                readlySendFileData2();
            }

            StringBuffer payload = new StringBuffer("");
            // Adds a second zero byte, so the request body is 00 00. It is followed by a 4-byte
            // little-endian size, the stored CRC string, the type byte, and the name bytes or a
            // single 255 when the name is empty.
            payload.append("00");
            c_2.d(3, TAG, "bleFileInfo--" + mBleFileInfo.toString());
            // Storage must be strictly larger than the file; equal sizes take the error branch.
            if (mBleFileInfo != null && mBleDeviceInfo.getDeviceStoryage() > mBleFileInfo.getFileSize()) {
                c_2.d(3, "BleDataTool", "sendBleData--getFileConfig-" + fileName);
                payload.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(mBleFileInfo.getFileSize(), 4)));
                payload.append(mBleFileInfo.getCRC());
                payload.append(ByteTools.byteToHex(mBleFileInfo.getFileType()));
                payload.append(ByteTools.byteArrToHex(TextUtils.isEmpty(fileName) ? ByteTools.int2Bytes(255, 1) : fileName.getBytes()));
                stringBuffer.append(payload.toString());
                // Sent without encryption under message type 66, as every request sent from this
                // class is.
                BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(stringBuffer.toString()));
            } else {
                c_2.f(TAG, "sendFileConfigData--analysisFile Error--设备空间不足--");
                // State 4 is set first because sendFileOver only acts in that state. It sends the
                // end request with 0 and moves to state 6, and the callback then gets -3 and state
                // 4.
                mFileTransmissionState = 4;
                sendFileOver(0);
                if (mIFileSendProgressCallback != null) {
                    mIFileSendProgressCallback.onProgressChange(-3);
                    mIFileSendProgressCallback.onFileSendStateChange(4);
                }
            }
        }
    }

    /**
     * Takes effect at the start of the next send loop.
     */
    public void setMsgTimeInterval(int msgTimeInterval) {
        this.msgTimeInterval = msgTimeInterval;
    }

    /**
     * Starts a transfer only when idle. filePath may carry a target name after "&&&", which
     * getBleFlash and sendFileConfigData each split out.
     */
    public void sendFileToDevice(String filePath) {
        c_2.f(TAG, "sendFileToDevice--fileTransmissionState--" + mFileTransmissionState);
        if (mFileTransmissionState != 0) {
            return;
        }
        this.mFilePath = filePath;
        getBleFlash();
    }

    /**
     * Only regular files are renamed. The outcome of each case is logged, not returned.
     */
    public void fileRename(String oldPath, String newPath) {
        String msg = "";
        File file = new File(oldPath);
        if (file.exists()) {
            if (!file.isDirectory()) {
                File newFile = new File(newPath);
                if (file.renameTo(newFile)) {
                    msg = "文件重命名成功！";
                } else {
                    msg = "文件重命名失败！";
                }
            } else {
                msg = "该路径指向一个目录而非文件！";
            }
        } else {
            msg = "要重命名的文件不存在！";
        }
        c_2.d(3, TAG, msg);
    }

    /**
     * Lists direct children only, each with its recursive size from getFolderSize. A missing path
     * or a plain file yields an empty list.
     */
    public ArrayList<FileInfo> getDirList(String directoryPath) {
        System.out.println("getDirList：" + directoryPath);
        File dir = new File(directoryPath);
        ArrayList<FileInfo> mList = new ArrayList<>();
        if (dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                long fileSize = getFolderSize(file);
                mList.add(new FileInfo(file.getName(), fileSize, file.getAbsolutePath(), file.lastModified()));
            }
        } else {
            System.out.println("文件夹不存在或者不是一个目录！");
        }
        return mList;
    }

    /**
     * Receives every file-channel reply from the device and dispatches on the payload's data type.
     * Types 241, 1, 243, 3, 7, 5 and 4 steer the outgoing transfer, while 0 and 2 carry a file
     * coming from the device. Fields sit at fixed offsets, and multi-byte integers are
     * little-endian.
     */
    public void handleFileMsg(BleDeviceInfo bleDeviceInfo, BleData bleData) {
        BlePayload blePayload = bleData.getBlePayload();
        int cmdType = blePayload.getDataType();
        BleHeader bleHeader = bleData.getHeader();
        c_2.d(3, TAG, "receiver--data--CMD_FILE--" + ByteTools.byteArrToHex(ByteTools.int2Bytes(cmdType, 1)));
        if (cmdType == 241) {
            c_2.d(3, TAG, "bleDeviceInfo--" + bleDeviceInfo);
            // Storage comes from bytes 1 to 4. Memory comes from bytes 5 to 8 only when the
            // payload is longer than 8 bytes; otherwise the earlier memory value is kept. Memory
            // later caps the block size.
            if (bleDeviceInfo != null) {
                c_2.d(3, TAG, "");
                byte[] bytes = new byte[4];
                System.arraycopy(blePayload.getDatas(), 1, bytes, 0, bytes.length);
                bleDeviceInfo.setDeviceStoryage(ByteTools.little_bytesToInt(bytes));

                if(blePayload.getDatas().length>8) {
                    bytes = new byte[4];
                    System.arraycopy(blePayload.getDatas(), 5, bytes, 0, bytes.length);
                    bleDeviceInfo.setDeviceMemory(ByteTools.little_bytesToInt(bytes));
                }
                c_2.d(3, TAG, "" + bleDeviceInfo.getDeviceStoryage());
                c_2.d(3, TAG, "" + bleDeviceInfo.getDeviceMemory());
                // Goes on only if the state is still 1.
                sendFileConfigData(bleDeviceInfo);
            }
        } else if (cmdType == 0) {
            // The device announces a file: type at byte 1, size at bytes 2 to 5, check value at
            // bytes 6 and 7, and a UTF-8 name from byte 8 to the end.
            byte[] datas = blePayload.getDatas();
            BleFileInfo bleFileInfo = new BleFileInfo();
            int fileType = ByteTools.byte2Int(datas[1]);
            String fileTypeStr = null;
            // Type 0 maps to an empty extension and any unlisted type to null. In both cases
            // command type 2 saves the file without an extension.
            switch (fileType) {
                case 0:
                    fileTypeStr = "";
                    break;
                case 1:
                    fileTypeStr = ".WAV";
                    break;
                case 16:
                    fileTypeStr = ".JPG";
                    break;
                case 32:
                    fileTypeStr = ".TXT";
                    break;
            }
            bleFileInfo.setFileTypeStr(fileTypeStr);
            byte[] bytes = new byte[4];
            System.arraycopy(datas, 2, bytes, 0, bytes.length);
            bleFileInfo.setFileSize(ByteTools.little_bytesToInt(bytes));

            bytes = new byte[2];
            System.arraycopy(datas, 6, bytes, 0, bytes.length);
            bleFileInfo.setCRC(ByteTools.byteArrToHex(bytes));

            bytes = new byte[datas.length - 0x8];
            System.arraycopy(datas, 8, bytes, 0, bytes.length);
            bleFileInfo.setFileName(ByteTools.getString(bytes, "UTF8"));
            mBleFileInfo = bleFileInfo;
            c_2.d(3, TAG, "" + mBleFileInfo.toString());
            StringBuffer payload = new StringBuffer("");
            payload.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(mBleFileInfo.getFileSize(), 4)));
            // The reply repeats the announced size as 4 little-endian bytes under the device's
            // message id.
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(66, bleHeader.getMsgId(), ByteTools.hexToByteArr(payload.toString()));
        } else if (cmdType == 1) {
            byte[] datas = blePayload.getDatas();
            // Reply to the config request. When byte 1 is 0, it says how much of this file the
            // device already holds. That offset is kept only if the total at bytes 6 to 9 equals
            // this file's size and the check value at bytes 10 and 11 matches d_2.p over the first
            // crcLen bytes; otherwise sending restarts at 0. For example, 4096 bytes held of a
            // matching 50000-byte file gives receiverLen 4096.
            if (datas[1] == 0x00) {

                byte[] bytes = new byte[4];
                System.arraycopy(datas, 2, bytes, 0, bytes.length);
                int crcLen = ByteTools.little_bytesToInt(bytes);
                if (crcLen > 0) {
                    bytes = new byte[4];
                    System.arraycopy(datas, 6, bytes, 0, bytes.length);
                    int hadOver = ByteTools.little_bytesToInt(bytes);
                    c_2.d(3, TAG, "" + hadOver);
                    if (hadOver == mBleFileInfo.getFileSize()) {
                        bytes = new byte[2];
                        System.arraycopy(datas, 10, bytes, 0, bytes.length);
                        byte[] crcBytes = new byte[crcLen];
                        System.arraycopy(mBleFileInfo.getFlieContents(), 0, crcBytes, 0, crcBytes.length);
                        byte[] crc_check_bytes = d_2.p(crcBytes);
                        String recCrc = ByteTools.byteArrToHex(bytes);
                        String sendCrc = ByteTools.byteArrToHex(crc_check_bytes);
                        c_2.f(TAG, "" + recCrc + "/" + sendCrc);
                        if (recCrc.equals(sendCrc)) {
                            receiverLen = crcLen;
                        } else {
                            receiverLen = 0;
                        }
                    } else {
                        receiverLen = 0;
                    }
                } else {
                    receiverLen = 0;
                }

                // Activation follows in every case of this branch. When byte 1 is not 0, the else
                // below only logs and the state stays at 2.
                doActivateDataTransfer(0);
                c_2.d(3, TAG, "" + receiverLen);
            } else {
                c_2.d(3, TAG, "" + ByteTools.byteToHex(datas[1]));
            }
        } else if (cmdType == 242) {
            c_2.d(3, TAG, "");
            // Answered with an empty payload under the device's message id.
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(66, bleHeader.getMsgId(), ByteTools.hexToByteArr(""));
        } else if (cmdType == 243) {
            // Only a 0 at byte 1 calls sendFileData, which also needs state 3.
            int hadOver = ByteTools.byte2Int(blePayload.getDatas()[1]);
            c_2.d(3, TAG, "" + hadOver);
            if (hadOver == 0) {
                sendFileData();
            }
        } else if (cmdType == 3) {

            // The device reports how many bytes it holds at bytes 1 to 4 and, from byte 5, a check
            // value over them. The local receiverLen shadows the field, which changes only when
            // the values match.
            mFileMsgHandler.removeMessages(MSG_GET_SENDLENTH);
            byte[] bytes = new byte[4];
            System.arraycopy(blePayload.getDatas(), 1, bytes, 0, bytes.length);
            int receiverLen = ByteTools.little_bytesToInt(bytes);
            c_2.d(3, TAG, "receiver--data--" + "已接收数据\u2ed3度--" + receiverLen);
            // Marks the current block's id as confirmed, so MSG_RESEND ignores a late ack for it.
            sendOverPage.put(sendFileMsgId, 1);

            // A payload without the check value advances from the stored offset, not the reported
            // one.
            if (blePayload.getDatas().length < 7) {
                continueSendFile(this.receiverLen);
                c_2.d(3, TAG, "Datas().length<7--");
                return;
            }
            bytes = new byte[2];
            System.arraycopy(blePayload.getDatas(), 5, bytes, 0, bytes.length);
            String recCrc = ByteTools.byteArrToHex(bytes);
            // the CRC of the sent range is computed on a background thread
            while (sendCrc == null && mFileTransmissionState != 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    c_2.d(3, TAG, e.getMessage());
                }
                c_2.d(3, TAG, "wait sendCrc");
            }
            // fileFinish sets state 0, which ends the wait above without a value, and the handler
            // then returns.
            if(mFileTransmissionState==0){
                return;
            }
            String sendCr="";
            if (sendCrc != null) {
                sendCr = ByteTools.byteArrToHex(sendCrc);
            }
            // Cleared so the next block's report waits for its own fresh value.
            sendCrc = null;
            c_2.f(TAG, "" + recCrc + "/" + sendCr);
            // On a match, the reported length becomes the new offset and the next block follows.
            // On a mismatch, sendReLocation asks the device to step back.
            if (recCrc.equals(sendCr)) {
                this.receiverLen = receiverLen;
                continueSendFile(receiverLen);
            } else {
                sendReLocation(receiverLen);
            }
        } else if (cmdType == 2) {
            c_2.f(TAG, "receiver--data--" + "文件传输已完成--");
            // The incoming contents are the payload after its first byte. They are written under
            // the name and extension from the earlier command type 0, and without that info
            // nothing is saved.
            byte[] bytes = new byte[blePayload.getDatas().length - 1];
            System.arraycopy(blePayload.getDatas(), 1, bytes, 0, bytes.length);
            if (mBleFileInfo != null) {
                String fileTypeStr = mBleFileInfo.getFileTypeStr();
                String nameTemp = mBleFileInfo.getFileName() + (TextUtils.isEmpty(fileTypeStr) ? "" : fileTypeStr);
                // The name is appended directly to deviceUpLoadPath; isInUploadPath accepts that
                // form as well as paths inside the folder.
                String savePath = deviceUpLoadPath + nameTemp;
                File file = new File(deviceUpLoadPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                try {
                    if (!isInUploadPath(savePath)) {
                        c_2.d(3, "BleDataTool", "saveFile fail--" + savePath);
                    } else {
                        FileOutputStream fos = new FileOutputStream(savePath);
                        fos.write(bytes, 0, bytes.length);
                        c_2.d(3, "BleDataTool", "saveFile success--" + savePath);
                    }
                } catch (FileNotFoundException e) {
                    c_2.d(3, "BleDataTool", "saveFile fail--" + e.getMessage());
                    // Write failures are rethrown as RuntimeException to whoever called
                    // handleFileMsg.
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    c_2.d(3, "BleDataTool", "saveFile fail--" + e.getMessage());
                    throw new RuntimeException(e);
                }
            }

        } else if (cmdType == 4) {
            // fileFinish(100) reports progress 100 and state 4 only when the transfer was neither
            // idle nor already in state 6, then resets everything. The reply payload is 05 00.
            fileFinish(100);
            c_2.f(TAG, "--结束文件传输----");
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(66, bleHeader.getMsgId(), ByteTools.hexToByteArr("0500"));
            mBleFileInfo = null;
        } else if (cmdType == 5) {
            // This normally arrives after sendFileOver has set state 6, so fileFinish resets
            // without a callback. The callback then gets 100 and state 3 below, after
            // continueSendMsg is called on BleMsgManager.
            fileFinish(100);
            c_2.f(TAG, "文件传输已完成--恢复加密模式--");
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(66, bleHeader.getMsgId(), ByteTools.hexToByteArr(""));
            BleMsgManager.getInstance().continueSendMsg();
            if (mIFileSendProgressCallback != null) {
                mIFileSendProgressCallback.onProgressChange(100);
                mIFileSendProgressCallback.onFileSendStateChange(3);
            }
        } else if (cmdType == 9) {
            byte[] bytes = new byte[4];
            System.arraycopy(blePayload.getDatas(), 1, bytes, 0, bytes.length);
            int receiverLen = ByteTools.little_bytesToInt(bytes);
            c_2.d(3, TAG, "receiver--data--" + "已接收数据\u2ed3度--" + receiverLen);

            bytes = new byte[2];
            System.arraycopy(blePayload.getDatas(), 5, bytes, 0, bytes.length);
            byte[] crcBytes = new byte[receiverLen];
            System.arraycopy(mBleFileInfo.getFlieContents(), 0, crcBytes, 0, crcBytes.length);
            d_2.p(crcBytes);

        } else if (cmdType == 7) {
            // Reply to a relocation. A 0 at byte 1 accepts the length at bytes 2 to 5 as the new
            // offset and resumes; any other value repeats the relocation from that length.
            int hadOver = ByteTools.byte2Int(blePayload.getDatas()[1]);
            byte[] bytes = new byte[4];
            System.arraycopy(blePayload.getDatas(), 2, bytes, 0, bytes.length);
            int crcLen = ByteTools.little_bytesToInt(bytes);
            if (hadOver == 0) {
                receiverLen = crcLen;
                continueSendFile(receiverLen);
            } else {
                sendReLocation(crcLen);
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. For base
     * /x/alibtsdk/device it accepts a target inside the folder, such as /x/alibtsdk/device/a.txt,
     * or a name added straight onto the base with no later separator, such as
     * /x/alibtsdk/devicea.txt. It rejects /x/alibtsdk/device2/a.txt because a separator follows.
     */
    private boolean isInUploadPath(String savePath) throws IOException {
        String base = new File(deviceUpLoadPath).getCanonicalPath();
        String target = new File(savePath).getCanonicalPath();
        if (target.startsWith(base + File.separator)) {
            return true;
        }
        return target.length() > base.length() && target.startsWith(base)
                && target.indexOf(File.separatorChar, base.length()) < 0;
    }

    /**
     * Asks the device to step back one block. len is the reported length minus the block size,
     * clamped to 0, and the request carries sub-command 6, len as 4 little-endian bytes, and d_2.p
     * over the first len bytes. With a 9998-byte block, a report of 15000 gives len 5002 and a
     * report of 5000 gives 0.
     */
    private void sendReLocation(int hadOverLen) {
        // Uses the same block formula as readlySendFileData2, so the step back matches one block.
        int blockSize = Math.min(((BleMsgManager.getInstance().getMsgMtu() - 3) * GROUP_SIZE), BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory()) - 2;
        int len = hadOverLen - blockSize;
        if (len < 0) {
            len = 0;
        }
        byte[] bytesR = new byte[len];
        System.arraycopy(mBleFileInfo.getFlieContents(), 0, bytesR, 0, bytesR.length);
        bytesR = d_2.p(bytesR);
        StringBuffer payload = new StringBuffer("");
        payload.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(0x6, 1)));
        payload.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(len, 4)));
        payload.append(ByteTools.byteArrToHex(bytesR));
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(payload.toString()));
    }

    /**
     * Opens a transfer: it reports progress 0 and state 1, sets state 1 and sends F0. A target
     * name with a slash adds 02 and its folder part with a leading slash, so "a.mp3&&&music/song"
     * sends "/music". Without "&&&" only 00 is added, and with "&&&" but no slash 02 00 is added.
     * The state isn't checked here; sendFileToDevice does that.
     */
    public void getBleFlash() {
        if (mIFileSendProgressCallback != null) {
            mIFileSendProgressCallback.onProgressChange(0);
            mIFileSendProgressCallback.onFileSendStateChange(1);
        }
        mFileTransmissionState = 1;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(0xf0, 1)));
        String name;
        String ssss = "00";
        if (mFilePath.contains("&&&")) {
            stringBuffer.append("02");
            name = mFilePath.split("&&&")[1];
            int index = name.lastIndexOf("/");
            if (index >= 0) {
                name = name.substring(0, index);
                String sP = "/" + name;
                c_2.d(3, TAG, "sendP---" + sP);
                ssss = ByteTools.byteArrToHex(sP.getBytes());
            }
        }
        stringBuffer.append(ssss);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(stringBuffer.toString()));
    }

    /**
     * Runs on command type 243, only in state 3 with device info present, and moves to state 4. A
     * file shorter than msgMtu goes as one frame of byte 02 plus the whole content, with sendCrc
     * computed at once. A larger file posts MSG_SEND_FILEMAPMSG, which sends the frames staged by
     * sendFileConfigData.
     */
    public void sendFileData() {
        c_2.d(3, TAG, "sendFileData----" + mFileTransmissionState);
        if (mFileTransmissionState != 3 || mBleDeviceInfo == null) {
            return;
        }
        mFileTransmissionState = 4;

        if (mIFileSendProgressCallback != null) {
            mIFileSendProgressCallback.onFileSendStateChange(2);
        }
        int appBlock = ((msgMtu - 8) * 256) - 3;
        int blockSize = Math.min(appBlock, mBleDeviceInfo.getDeviceMemory());
        c_2.d(3, TAG, "sendFileData--appBlock--" + appBlock + "--DeviceMemory--" + mBleDeviceInfo.getDeviceMemory());
        c_2.d(3, TAG, "sendFileData--blockSize--" + blockSize + "--FileSize--" + mBleFileInfo.getFileSize());
        if (msgMtu > mBleFileInfo.getFileSize()) {
            c_2.d(3, TAG, "sendFileData----不需要分包发送");
            byte[] bytesAll = new byte[]{};
            byte[] bytesSub_Cmd = new byte[]{0x02};
            bytesAll = ByteTools.addBytes(bytesAll, mBleFileInfo.getFlieContents());
            bytesAll = ByteTools.addBytes(bytesSub_Cmd, bytesAll);
            sendFileNoSplit(bytesAll);
            sendCrc = d_2.p(mBleFileInfo.getFlieContents());
            return;
        }

        mFileMsgHandler.removeMessages(MSG_SEND_FILEMAPMSG);
        mFileMsgHandler.sendEmptyMessage(MSG_SEND_FILEMAPMSG);
    }

    /**
     * Wraps one payload in a frame made of the d_2.w prefix for a new message id, the byte 66 and
     * the payload. It queues that frame alone for the send loop and does nothing outside state 4.
     */
    public void sendFileNoSplit(byte[] bytes) {
        c_2.d(3, TAG, "sendFileNoSplit--无需分包--");
        if (mFileTransmissionState != 4) {
            return;
        }
        StringBuffer stringBuffer = d_2.w(BleMsgManager.getInstance().addMsgId(), false);
        stringBuffer.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(66, 1)));
        stringBuffer.append(ByteTools.byteArrToHex(bytes));
        c_2.d(3, TAG, "sendFileNoSplit--无需分包--send--" + stringBuffer.toString());
        fileList.add(ByteTools.hexToByteArr(stringBuffer.toString()));
        mFileMsgHandler.removeMessages(MSG_CHECK_SENDFILEMSG);
        mFileMsgHandler.sendEmptyMessage(MSG_CHECK_SENDFILEMSG);
    }

    /**
     * Builds one block's frames from receiverLen and stores them as page 0 of fileMap. The block
     * is the smaller of (MTU - 3) * GROUP_SIZE and device memory, minus 2, cut short at the end of
     * the file, and each frame carries msgMtu - 8 content bytes. With an MTU of 247 and memory
     * 10000, the block is min(21472, 10000) - 2 = 9998 bytes, sent as 41 frames of 239 bytes and a
     * last frame of 199, 42 in all.
     */
    private void readlySendFileData2() {
        if (mBleFileInfo == null || mBleFileInfo.getFlieContents() == null) {
            c_2.d(3, TAG, "mBleFileInfo is null");
            return;
        }
        byte[] contents = mBleFileInfo.getFlieContents();
        Log.d(TAG, "sendFileData----content--" + contents.length);
        int blockSize = Math.min(((BleMsgManager.getInstance().getMsgMtu() - 3) * GROUP_SIZE), BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory()) - 2;

        byte[] bytes = new byte[blockSize];
        if ((receiverLen + blockSize) > contents.length) {
            bytes = new byte[contents.length - receiverLen];
        }
        // End offset of this block; the thread below captures it so sendCrc covers bytes 0 up to
        // sendlenth.
        int sendlenth = receiverLen + bytes.length;
        System.arraycopy(contents, receiverLen, bytes, 0, bytes.length);
        // CRC over everything sent so far, checked when the device reports its received length
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] crcBytes = new byte[sendlenth];
                System.arraycopy(mBleFileInfo.getFlieContents(), 0, crcBytes, 0, crcBytes.length);
                sendCrc = d_2.p(crcBytes);
                c_2.d(3, TAG, "" + sendCrc);
            }
        }).start();

        byte[] bytesAll = new byte[]{};

        bytesAll = ByteTools.addBytes(bytesAll, bytes);
        c_2.d(3, TAG, "sendFileData---" + bytesAll.length + "--receiverLen--" + receiverLen);
        int hadLen = msgMtu - 6 - 2;
        int needPages = (bytesAll.length / hadLen);
        needPages = bytesAll.length % hadLen == 0 ? needPages : (needPages + 1);
        Log.d(TAG, "--frameTotal--" + needPages);
        ArrayList<byte[]> arrayList = new ArrayList<>();
        // One message id covers every frame of the block. It is kept in sendFileMsgId so that acks
        // and command type 3 can be matched to this block.
        int msgId = BleMsgManager.getInstance().addMsgId();
        sendFileMsgId = msgId;
        StringBuffer stringBuffer = d_2.w(msgId, true);
        int lastLen = 0;
        for (int i = 0; i < needPages; i++) {
            StringBuffer stringBuffer1 = new StringBuffer("");
            stringBuffer1.append(stringBuffer.toString());
            // After the prefix, each frame carries the index of the last frame and its own index,
            // one byte each, then its slice of content.
            stringBuffer1.append(ByteTools.byteArrToHex(ByteTools.int2Bytes(needPages-1,1)));
            stringBuffer1.append(ByteTools.byteArrToHex(ByteTools.int2Bytes(i,1)));

            byte[] tempData = new byte[hadLen];
            // Only the final frame is shorter, and only when the block length isn't a multiple of
            // hadLen.
            if (bytesAll.length % hadLen != 0 && i == needPages - 1) {
                tempData = new byte[bytesAll.length % hadLen];
                Log.d(TAG, "dataBytes--" + tempData.length + "--pageAll.length % (mtu)==" + (bytesAll.length % hadLen));
            }
            System.arraycopy(bytesAll, lastLen, tempData, 0, tempData.length);
            lastLen += tempData.length;

            byte[] frame = ByteTools.hexToByteArr(stringBuffer1.toString());
            frame = ByteTools.addBytes(frame, tempData);
            arrayList.add(frame);
        }
        fileMap.put(0, arrayList);
        Log.d(TAG, "end--frame-bytes--");
    }

    /**
     * Called when the device confirms a block. It cancels the timeout and waits for the send loop
     * to finish. It reports progress as the confirmed share of the file, truncated to a whole
     * percent (9998 of 50000 gives 19), then moves to the next page and posts MSG_SEND_FILEMAPMSG.
     * Only page 0 is ever stored, so that page is missing and the handler builds a new block from
     * receiverLen.
     */
    public synchronized void continueSendFile(int nowRevice) {
        c_2.d(3, TAG, "continueSendFile----" + mFileTransmissionState + "--fileTransfering--" + fileTransfering);
        mFileMsgHandler.removeMessages(MSG_CHECK_FILE_TIMEOUT);
        while (fileTransfering) {
            try {
                Thread.sleep(100);
                c_2.d(3, TAG, "有数据正在发送--等待--");
            } catch (InterruptedException e) {
                c_2.d(3, TAG, "InterruptedException----" + e.getMessage());
            }
        }
        if (mIFileSendProgressCallback != null) {
            float sfD = (float) nowRevice / mBleFileInfo.getFileSize();
            int sf = (int) (sfD * 100);
            mIFileSendProgressCallback.onProgressChange(sf);
        }
        file_send_page++;
        mFileMsgHandler.removeMessages(MSG_SEND_FILEMAPMSG);
        mFileMsgHandler.sendEmptyMessage(MSG_SEND_FILEMAPMSG);
    }

    /**
     * The timeout is cancelled in every case. Only in state 4 does it move to state 6 and send
     * sub-command 04 with the given byte.
     */
    public void sendFileOver(int i) {
        mFileMsgHandler.removeMessages(MSG_CHECK_FILE_TIMEOUT);
        c_2.d(3, TAG, "sendFileOver----" + mFileTransmissionState);
        if (mFileTransmissionState != 4) {
            return;
        }
        mFileTransmissionState = 6;
        StringBuffer stringBuffer = new StringBuffer("");
        stringBuffer.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(0x04, 1)));
        stringBuffer.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(i, 1)));
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(stringBuffer.toString()));
    }

    /**
     * Acts only in state 2: it moves to state 3 and sends F2 with the given byte. Command type 243
     * from the device then leads to sendFileData.
     */
    public void doActivateDataTransfer(int i) {
        c_2.d(3, TAG, "doActivateDataTransfer----" + mFileTransmissionState);
        if (mFileTransmissionState != 2) {
            return;
        }
        mFileTransmissionState = 3;
        StringBuffer stringBuffer = new StringBuffer("");
        stringBuffer.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(0xf2, 1)));
        stringBuffer.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(i, 1)));
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(stringBuffer.toString()));
    }

    public void setIFileSendProgressCallback(IFileSendProgressCallback mIFileSendProgressCallback) {
        this.mIFileSendProgressCallback = mIFileSendProgressCallback;
    }

    /**
     * Resets the whole transfer to idle. Progress pg and state 4 go to the callback only for a
     * transfer that was running and hadn't reached state 6, so the timeout's -2 is reported while
     * a normal finish after state 6 is not. Pending send messages are dropped as well.
     */
    public void fileFinish(int pg) {
        c_2.f(TAG, "---fileFinish----" + mFileTransmissionState);
        if (mFileTransmissionState != 6 && mFileTransmissionState != 0 && mIFileSendProgressCallback != null) {
            mIFileSendProgressCallback.onProgressChange(pg);
            mIFileSendProgressCallback.onFileSendStateChange(4);
        }
        if (mFileMsgHandler != null) {
            mFileMsgHandler.removeMessages(MSG_SEND_FILEMAPMSG);
            mFileMsgHandler.removeMessages(MSG_CHECK_SENDFILEMSG);
        }
        mFileTransmissionState = 0;

        fileTransfering = false;
        file_send_page = 0;
        sendBlockNum = 0;
        receiverLen = 0;
        fileList.clear();
        fileMap.clear();
        sendOverPage.clear();
    }

    public int getMsgTimeInterval() {
        return msgTimeInterval;
    }

    /**
     * Sends sub-command 8 with a zero byte.
     */
    public void getSendProgress() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(8, 1)));
        stringBuffer.append("00");
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(stringBuffer.toString()));
    }
    public void clear(){
        mBleFileInfo = null;
    }

    public BleFileInfo getBleFileInfo() {
        return mBleFileInfo;
    }

    /**
     * True while frames are being sent or an ack is being checked, that is, in states 4 and 5.
     */
    public boolean isSendFile() {
        c_2.d(3, TAG, "mFileTransmissionState=" + mFileTransmissionState);
        return mFileTransmissionState == 4 || mFileTransmissionState == 5;
    }

    public void setMsgMtu(int msgMtu) {
        this.msgMtu = msgMtu;
    }

    /**
     * Posts the device's ack and its message id to the looper thread, where MSG_RESEND handles it
     * in turn with the send messages.
     */
    public void resendFile(ArrayList<String> list, BleFileDataAck bleFileDataAck, int msgId) {
        c_2.d(3, TAG, "resendFile----" + mFileTransmissionState + "fileTransfering---" + fileTransfering);
        Message message = new Message();
        message.obj = bleFileDataAck;
        message.arg1 = msgId;
        message.what = MSG_RESEND;
        mFileMsgHandler.sendMessage(message);
    }

    /**
     * Confirms an ack by putting "11" before the ack sequence bits. The first 8 characters are
     * packed into bits[1] and the next 8 into bits[0], so the sequence needs at least 14
     * characters. The reply goes as type 255, with the ack's command byte first.
     */
    public void sendAckAck(BleFileDataAck ack, int msgId) {
        StringBuffer payload = new StringBuffer();
        payload.append("11");
        payload.append(ack.getAckSeq());
        byte[] bits = new byte[2];
        bits[1] = ByteTools.bitToByte(payload.substring(0, 8));
        bits[0] = ByteTools.bitToByte(payload.substring(8, 16));

        byte[] bytes = ByteTools.addBytes(ByteTools.little_intToByte(ack.getAckCmdType(), 1), bits);
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(255, msgId, bytes);
    }

    /**
     * Hosts the Handler that runs all frame sending, block building, resends and timeouts one
     * message at a time. Looper.prepare comes before the Handler so that the Handler binds to this
     * thread.
     */
    public class FileMsgLooperThread extends Thread {

        private FileMsgLooperThread() {
        }

        @Override
        public void run() {
            Looper.prepare();
            mFileMsgHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Sends each queued frame through mIBtMsgCallback, re-reading the list
                        // size on each pass. Afterwards it arms an 8000 ms timeout, which the next
                        // confirmation or ack cancels.
                        case MSG_CHECK_SENDFILEMSG:
                            c_2.d(3, TAG, "MSG_CHECK_SENDFILEMSG---" + fileList.size());
                            mFileMsgHandler.removeMessages(MSG_CHECK_FILE_TIMEOUT);
                            if (fileList.size() > 0) {
                                fileTransfering = true;
                                long interval = msgTimeInterval;
                                long sleep_time = 0;
                                int gg = -1;
                                while (gg < fileList.size() - 1) {
                                    gg++;
                                    if (mIBtMsgCallback != null) {
                                        if (gg == fileList.size() - 1) {
                                            c_2.d(3, TAG, "MSG_CHECK_SENDFILEMSG---1---last");
                                        }
                                        mIBtMsgCallback.toSend(fileList.get(gg));
                                        if (gg == fileList.size() - 1) {
                                            c_2.d(3, TAG, "MSG_CHECK_SENDFILEMSG---2---last");
                                        }
                                    }
                                    // pace frames against a fixed schedule instead of a fixed sleep
                                    long start_time = NtpTimeSync.getAdjustedTime();
                                    // The first frame sets a deadline one interval ahead. Each
                                    // later frame sleeps until the running deadline, never less
                                    // than zero, then pushes the deadline one interval further.
                                    // With interval 4, frame 0 sent at 0 sleeps 4. If frame 1's
                                    // send ends at 5 it sleeps 0 against deadline 4, and frame 2
                                    // ending at 6 sleeps 2 to reach deadline 8, so slow sends are
                                    // caught up.
                                    if (sleep_time == 0) {
                                        sleep_time = start_time + interval;
                                        start_time = interval;
                                    } else {
                                        start_time = sleep_time - start_time;
                                        if (start_time < 0) {
                                            start_time = 0;
                                        }
                                        sleep_time += interval;
                                    }

                                    try {
                                        c_2.d(3, TAG, "sleep_time---" + start_time);
                                        Thread.sleep(start_time);
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                c_2.d(3, TAG, "MSG_CHECK_SENDFILEMSG---over---" + (gg + 1));

                            }
                            // Armed even when the list was empty; MSG_CHECK_FILE_TIMEOUT then ends
                            // the transfer with -2.
                            mFileMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_FILE_TIMEOUT, 8000);
                            fileList.clear();
                            fileTransfering = false;
                            break;
                        case MSG_SEND_FILEMAPMSG:
                            c_2.d(3, TAG, "MSG_SEND_FILEMAPMSG---" + fileMap.size() + "---file_send_page---" + file_send_page);
                            // A staged page is copied into the send queue but stays in fileMap, so
                            // MSG_RESEND can pick frames out of it.
                            if (fileMap.containsKey(file_send_page)) {

                                fileList.addAll(fileMap.get(file_send_page));
                                if (fileList.size() > 0) {
                                    fileTransfering = true;
                                    mFileMsgHandler.removeMessages(MSG_CHECK_SENDFILEMSG);
                                    mFileMsgHandler.sendEmptyMessage(MSG_CHECK_SENDFILEMSG);
                                }
                            } else {
                                // With no staged page, nothing is built while frames are still
                                // going out. Otherwise the next block starts at receiverLen, or
                                // the transfer ends when no bytes remain.
                                if (fileTransfering) {
                                    return;
                                }
                                sendBlockNum++;
                                c_2.d(3,TAG,"准备进入下一块数据发送---"+receiverLen);
                                if(mBleFileInfo.getFlieContents().length>receiverLen){
                                    file_send_page = 0;
                                    fileMap.clear();

                                    byte[] contents = mBleFileInfo.getFlieContents();
                                    Log.d(TAG, "sendFileData----content--" + contents.length);
                                    int blockSize = Math.min(((BleMsgManager.getInstance().getMsgMtu() - 3) * GROUP_SIZE), BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory()) - 2;

                                    byte[] bytes = new byte[blockSize];
                                    if ((receiverLen + blockSize) > contents.length) {
                                        bytes = new byte[contents.length - receiverLen];
                                    }
                                    // A remainder shorter than msgMtu goes as one frame with a
                                    // leading 02, like a small file in sendFileData, and sendCrc
                                    // is computed on a separate thread.
                                    if(msgMtu>bytes.length) {
                                        c_2.d(3, TAG, "sendFileData----不需要分包发送");
                                        System.arraycopy(contents, receiverLen, bytes, 0, bytes.length);
                                        byte[] bytesAll = new byte[]{};
                                        byte[] bytesSub_Cmd = new byte[]{0x02};

                                        bytesAll = ByteTools.addBytes(bytesAll, bytes);
                                        bytesAll = ByteTools.addBytes(bytesSub_Cmd, bytesAll);
                                        sendFileNoSplit(bytesAll);

                                        int sendlenth = receiverLen + bytes.length;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                byte[] crcBytes = new byte[sendlenth];
                                                System.arraycopy(mBleFileInfo.getFlieContents(), 0, crcBytes, 0, crcBytes.length);
                                                sendCrc = d_2.p(crcBytes);
                                                c_2.d(3, TAG, "" + sendCrc);
                                            }
                                        }).start();
                                        return;
                                    }else{
                                        // Builds page 0 and reposts, so the branch above sends it.
                                        readlySendFileData2();

                                        mFileMsgHandler.removeMessages(MSG_SEND_FILEMAPMSG);
                                        mFileMsgHandler.sendEmptyMessage(MSG_SEND_FILEMAPMSG);
                                    }


                                }else {
                                    // Every byte is confirmed, so sendFileOver moves to state 6.
                                    sendFileOver(0);
                                }

                            }
                            break;
                        // Fires 8 s after a send loop, or 10 s after an ack, when nothing has
                        // cancelled it in between.
                        case MSG_CHECK_FILE_TIMEOUT:
                            c_2.d(3, TAG, "---MSG_CHECK_FILE_TIMEOUT fileFinish---");
                            FileManage.getInstance().fileFinish(-2);
                            break;
                        // Handles a device ack for one block. Acks that arrive outside state 4,
                        // during a send loop, or for a block already confirmed by command type 3
                        // are dropped. State 5 marks the check, and the state returns to 4 on both
                        // outcomes.
                        case MSG_RESEND:
                            mFileMsgHandler.removeMessages(MSG_CHECK_FILE_TIMEOUT);
                            if (mFileTransmissionState != 4 || fileTransfering) {
                                return;
                            }
                            int msgId = msg.arg1;
                            if (sendOverPage.containsKey(msgId)) {
                                return;
                            }
                            mFileTransmissionState = 5;
                            BleFileDataAck bleFileDataAck = (BleFileDataAck) msg.obj;
                            ArrayList<String> fileAckFlag = bleFileDataAck.getAckFlag();
                            ArrayList<byte[]> sendAgain = new ArrayList<>();
                            ArrayList<byte[]> nowSend = fileMap.get(file_send_page);
                            // each '0' bit in the ack flags marks a frame the device is missing
                            for (int i = 0; i < fileAckFlag.size(); i++) {
                                String bleBit = fileAckFlag.get(i);
                                c_2.d(3, TAG, "resendFile---flagStr---" + bleBit + "" + i);
                                char[] chars = bleBit.toCharArray();
                                for (int j = 0; j < chars.length; j++) {
                                    if (Integer.parseInt("" + chars[j]) == 0) {
                                        // Character j of flag string i stands for frame i*8+j, so
                                        // flags ["11110111", "1"] resend frame 4. Indexes beyond
                                        // the staged page are ignored.
                                        int gg = i * 8 + j;
                                        if (nowSend != null && gg < nowSend.size()) {
                                            sendAgain.add(nowSend.get(gg));
                                        }
                                    }
                                }
                            }
                            // Missing frames are queued and sent. The send loop arms its own
                            // timeout, so this path returns before the 10-second one is set.
                            if (sendAgain.size() > 0) {
                                c_2.d(3, TAG, "resendFile---size---" + sendAgain.size());
                                fileTransfering = true;
                                mFileTransmissionState = 4;
                                fileList.addAll(sendAgain);
                                mFileMsgHandler.removeMessages(MSG_CHECK_SENDFILEMSG);
                                mFileMsgHandler.sendEmptyMessage(MSG_CHECK_SENDFILEMSG);
                                return;
                            } else {
                                c_2.d(3, TAG, "resendFile---无需重发---msgId--" + msgId + "--nowid--" + sendFileMsgId);
                                // With nothing missing, the ack is confirmed. For the current
                                // block, the staged page is then dropped and MSG_GET_SENDLENTH is
                                // posted for 3 s later.
                                sendAckAck(bleFileDataAck, msgId);
                                mFileTransmissionState = 4;
                                if (msgId == sendFileMsgId) {
                                    fileMap.remove(file_send_page);
                                    mFileMsgHandler.removeMessages(MSG_GET_SENDLENTH);
                                    mFileMsgHandler.sendEmptyMessageDelayed(MSG_GET_SENDLENTH, 3000);
                                }
                            }
                            mFileMsgHandler.removeMessages(MSG_CHECK_FILE_TIMEOUT);
                            mFileMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_FILE_TIMEOUT, 10000);
                            break;
                    }

                }
            };
            // Blocks here, handling messages for the life of the thread.
            Looper.loop();
        }
    }
}
