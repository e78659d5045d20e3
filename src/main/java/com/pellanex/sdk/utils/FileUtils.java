/*
 * Resolves the SDK's working folder, checks that a path names an existing regular file on usable
 * storage, and writes a byte array to a file after creating its parent folders.
 */
package com.pellanex.sdk.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 跟文件相关的工具类
 */
public final class FileUtils {

    /**
     * 获取sdk所使用的文件夹目录
     *
     * @return 返回SDK被授权的文件夹路径
     */
    public static String getSdkDirectory(Context context) {
        // A null context yields an empty string instead of a path.
        if (context == null) {
            return "";
        }
        String cacheAbsolutePath;
        // The app's external files folder is used only when storage is mounted and that folder is
        // available; otherwise the internal files folder is used. The SDK subfolder name is
        // appended, but the folder is not created here.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalFileDir = context.getExternalFilesDir(null);
            cacheAbsolutePath = externalFileDir == null ? context.getFilesDir().getAbsolutePath()
                    : externalFileDir.getAbsolutePath();
        } else {
            cacheAbsolutePath = context.getFilesDir().getAbsolutePath();
        }
        return cacheAbsolutePath + "/StarBurstSdk";
    }

    /**
     * 该文件是否可用，存在且不是个文件夹即可
     *
     * @param filePath 文件完整路径
     */
    public static boolean isFileAvailable(String filePath) {
        String error;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            // Existence is computed first, but a path under the external storage root still
            // returns false when that storage is not mounted; read-only mounting counts as usable.
            boolean result = file.exists() && file.isFile();
            if (filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                String status = Environment.getExternalStorageState();
                boolean isExternalStorageMounted = status.equals(Environment.MEDIA_MOUNTED) || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
                if (!isExternalStorageMounted) {
                    error = "外部存储未挂载: " + status;
                    LogUtils.debug("FileUtils", error);
                    return false;
                }
            }
            return result;
        }
        error = "文件路径为空";
        LogUtils.debug("FileUtils", error);
        return false;
    }

    /**
     * 将字节数组写入指定文件
     *
     * @param filePath 目标文件路径（必须包含文件名）
     * @param data     需要写入的字节数组
     * @throws IOException 文件操作异常（包括路径不存在、权限问题等）
     */
    public static void writeBytesToFile(String filePath, byte[] data) throws IOException {
        // 创建文件对象
        File file = new File(filePath);
        // A bare file name has no parent, so no folders are created for it.
        File parentDir = file.getParentFile();
        // 自动创建父目录结构
        if (parentDir != null && !parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                throw new IOException("Failed to create parent directories: "
                        + parentDir.getAbsolutePath());
            }
        }
        // 使用try-with-resources自动管理输出流
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(data);
            fos.flush();
        }
    }

}
