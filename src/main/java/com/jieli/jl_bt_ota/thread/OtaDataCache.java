/*
 * Caches an OTA firmware image so it can be read in slices, either as an in-memory byte array or
 * through a RandomAccessFile. init prefers the configured file path: a file no larger than
 * BluetoothOTAManager.FILE_CACHE_DATA_LIMIT is loaded whole into firmwareData, and a larger one is
 * opened for per-request reads. Both the load and the open run on a single-thread executor. Only
 * when no file exists is the configured byte array used. readOtaData must follow a successful
 * init; it answers from the buffer synchronously or from the file on the executor, and release
 * clears all three fields.
 */
package com.jieli.jl_bt_ota.thread;

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.FileUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * OTA升级文件数据缓存类
 */
public class OtaDataCache {
    private final String tag = getClass().getSimpleName();
    /**
     * Created lazily in loadFirmwareFile and single-threaded, so the file load or open and every
     * later file read run one at a time in submission order.
     */
    private ExecutorService executor;
    /**
     * Set only in large-file mode; it stays null whenever the image was buffered or passed as
     * bytes.
     */
    private RandomAccessFile dataFile;
    /**
     * readOtaData checks this first, so a non-empty buffer always wins over dataFile.
     */
    private byte[] firmwareData;

    /**
     * 初始化ota文件信息
     * <p>1.优先使用ota文件路径</p>
     * <p>2.如果没有使用ota文件路径，则使用ota文件数据</p>
     *
     * @param configure 配置信息
     */
    public void init(BluetoothOTAConfigure configure, IActionCallback<Boolean> callback) {
        // A null configure reports error 4097 and leaves the cached state as it was.
        if (null == configure) { //参数检查
            CommonUtil.callbackError(tag, "init", callback,
                    OTAError.buildError(4097, "BluetoothOTAConfigure is null."));
            return;
        }

        String filePath = configure.getFirmwareFilePath();
        JL_Log.d(tag, "init", "ota file path : " + filePath);
        // A usable path takes precedence, so any configured byte array is ignored and the callback
        // arrives later from the executor thread.
        if (FileUtil.checkFileExist(filePath)) { //使用ota文件路径
            loadFirmwareFile(filePath, callback);
            return;
        }

        byte[] otaData = configure.getFirmwareFileData();
        if (otaData != null && otaData.length > 0) { //使用ota文件数据
            // The array is stored as given, without a copy, and success is reported synchronously
            // on the caller's thread.
            firmwareData = otaData;
            JL_Log.d(tag, "init", "ota data size : " + otaData.length);
            if (callback != null) {
                callback.onSuccess(true);
            }
            return;
        }
        //固件文件不可用
        CommonUtil.callbackError(tag, "init", callback, OTAError.buildError(20485));
    }

    /**
     * 读取升级文件数据
     *
     * @param offset   偏移
     * @param len      长度
     * @param callback 回调回调
     */
    public void readOtaData(int offset, int len, IActionCallback<byte[]> callback) {
        // Rejects negative arguments, or the case where no non-empty buffer exists and the file
        // mode is not ready (no file, or no live executor). After release all three are null, so
        // any read reports 4097.
        if (offset < 0 || len < 0 ||
                ((firmwareData == null || firmwareData.length <= 0)
                        && ((dataFile == null) || (executor == null || executor.isShutdown())))) {
            CommonUtil.callbackError(tag, "readOtaData", callback,
                    OTAError.buildError(4097,
                            CommonUtil.formatString("Can not read file data. offset = %d, len = %d.", offset, len)));
            return;
        }
        if (firmwareData != null && firmwareData.length > 0) {//Buffer模式
            // Comparing with length minus offset keeps the int check from overflowing. With a
            // 1000-byte buffer and offset 900, len 100 passes and len 101 fails. Offset 1001 with
            // len 0 fails (0 <= -1 is false), but offset 1000 with len 0 yields an empty array.
            if (len <= firmwareData.length - offset) {
                byte[] cur = new byte[len];
                System.arraycopy(firmwareData, offset, cur, 0, len);
                if (callback != null) {
                    callback.onSuccess(cur);
                }
            } else {
                CommonUtil.callbackError(tag, "readOtaData", callback,
                        OTAError.buildError(16388,
                                CommonUtil.formatString("Can not read file data by Buffer. offset = %d, len = %d, file data length = %d.",
                                        offset, len, firmwareData.length)));
            }
        } else {//Property模式，支持大文件
            // The callback fires later on the executor thread. Reads queued here run after the
            // open queued by init, because the executor has one thread.
            executor.execute(() -> readFileData(len, offset, callback));
        }
    }

    /**
     * 重置对象信息
     */
    public void release() {
        // shutdownNow interrupts the running task and drops queued reads, so their callbacks are
        // never invoked.
        if (null != executor && !executor.isShutdown()) {
            executor.shutdownNow();
            executor = null;
        }
        if (firmwareData != null) {
            firmwareData = null;
            System.gc();
        }
        if (dataFile != null) {
            try {
                dataFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Nulled in finally so that even a failed close leaves no stale handle, and
                // readOtaData then reports 4097.
                dataFile = null;
            }
        }
    }

    private void readFileData(int len, int offset, IActionCallback<byte[]> callback) {
        try {
            long fileLength = dataFile.length();
            // Uses long arithmetic against the current file length. For a 5000-byte file, offset
            // 4096 with len 1024 fails because 1024 > 904.
            if (offset > fileLength || len > fileLength - offset) {
                CommonUtil.callbackError(tag, "readOtaData", callback,
                        OTAError.buildError(16388,
                                CommonUtil.formatString("Can not read file data by RandomAccessFile. offset = %d, len = %d, file data length = %d.",
                                        offset, len, fileLength)));
                return;
            }
            byte[] result = new byte[len];
            dataFile.seek(offset);
            // One read call is made; any short count is reported as error 16388 rather than
            // retried.
            int readCount = dataFile.read(result);
            if (readCount != len) {
                CommonUtil.callbackError(tag, "readOtaData", callback,
                        OTAError.buildError(16388,
                                CommonUtil.formatString("Can not read file data by RandomAccessFile. offset = %d, len = %d, read data size = %d, file data length = %d.",
                                        offset, len, readCount, dataFile.length())));
                return;
            }
            if (callback != null) {
                // readCount equals len here, so the copy has the full requested length.
                callback.onSuccess(Arrays.copyOfRange(result, 0, readCount));
            }
        } catch (IOException e) {
            CommonUtil.callbackError(tag, "readOtaData", callback,
                    OTAError.buildError(20486, "Failed to read data. " + e.getMessage()));
        }
    }


    private void loadFirmwareFile(String filePath, IActionCallback<Boolean> callback) {
        File file = new File(filePath);
        // isFile also rejects a directory at the path, reporting 20484.
        if (!file.exists() || !file.isFile()) {
            CommonUtil.callbackError(tag, "readFile", callback, OTAError.buildError(20484));
            return;
        }
        // Re-created after release so the same cache object can be initialised again.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        // A file exactly at the limit is still buffered; only a strictly larger one uses
        // RandomAccessFile.
        if (file.length() <= BluetoothOTAManager.FILE_CACHE_DATA_LIMIT) {//使用Buffer缓存，会一次性将数据读取到内存中
            ReadFileThread readFileThread = new ReadFileThread(filePath, new IActionCallback<byte[]>() {
                @Override
                public void onSuccess(byte[] result) {
                    // Assigned before the success callback, so a read issued from that callback
                    // already sees the buffer.
                    firmwareData = result;
                    JL_Log.i(tag, "readFile", "onSuccess, length = " + (result == null ? 0 : result.length));
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                }

                @Override
                public void onError(BaseError error) {
                    CommonUtil.callbackError(tag, "readFile", callback, error);
                }
            });
            executor.execute(readFileThread);
        } else {//使用Property读取文件, 分包读取数据
            // Opening on the executor keeps the open ahead of any read submitted after init
            // succeeds.
            executor.execute(() -> openDataFile(file, callback));
        }
    }

    private void openDataFile(File file, IActionCallback<Boolean> callback) {
        try {
            // The handle stays open until release closes it.
            dataFile = new RandomAccessFile(file, "r");
            if (callback != null) {
                callback.onSuccess(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to open, not only IOException, maps to error 20484.
            CommonUtil.callbackError(tag, "readFile", callback, OTAError.buildError(20484));
        }
    }
}
