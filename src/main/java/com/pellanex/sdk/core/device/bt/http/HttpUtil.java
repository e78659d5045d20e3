/*
 * Runs HTTP requests and file downloads on new background threads and reports each outcome to a
 * caller-supplied Handler as a Message. CallHttp sends a request described by a HttpRequestBean
 * and packs the status code into a hex string, adding the body only for a 200. DoDownLoad saves a
 * URL's content under the download directory, optionally re-encoding it through BmpUtil, and
 * returns a hex acknowledgement in the message bundle. downloadFile writes to any given folder and
 * reports only through the listener. Progress from both download methods goes to the single static
 * listener set by setOnDownloadProgress, so concurrent downloads share it.
 */
package com.pellanex.sdk.core.device.bt.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    /**
     * Built once when the class loads, so AiAgentSdk must already hold its SDK path; the suffix is
     * appended directly, so that path needs its own trailing separator.
     */
    private static String downLoadPath = AiAgentSdk.getInstance().getSdkPath() + "alibtsdk/download/";

    /**
     * Returns at once; the worker thread posts one Message with what = handleWhat, obj = the hex
     * reply, arg1 = request id and arg2 = data type, whether the request succeeded or ended in one
     * of the caught exceptions.
     */
    public static void CallHttp(final int handleWhat, final HttpRequestBean requestBean, Handler imHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String value = "";
                int responseCode = -1;
                try {
                    URL url = new URL(requestBean.getUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setRequestMethod(requestBean.getMethod());
                    conn.setDoInput(true);
                    // GET and HEAD carry no request body, so the output stream is only opened for
                    // other methods.
                    boolean hasOutput = !"GET".equalsIgnoreCase(requestBean.getMethod())
                            && !"HEAD".equalsIgnoreCase(requestBean.getMethod());
                    conn.setDoOutput(hasOutput);
                    conn.setUseCaches(false);
                    // The head string is a JSON object whose keys become header names, e.g.
                    // {"Content-Type":"application/json"}; malformed JSON ends in a JSONException
                    // and code -1007.
                    if (!TextUtils.isEmpty(requestBean.getHead())) {
                        JSONObject jsonObject = new JSONObject(requestBean.getHead());
                        Iterator keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String header = (String) keys.next();
                            String headValue = jsonObject.getString(header);
                            conn.setRequestProperty(header, headValue);
                        }
                    }
                    conn.setReadTimeout(30 * 1000);
                    OutputStream outputStream = null;
                    if (hasOutput) {
                        outputStream = conn.getOutputStream();//将请求信息写入输出流
                        if (!TextUtils.isEmpty(requestBean.getBody())) {
                            outputStream.write(requestBean.getBody().getBytes());
                        }
                    }
                    // Read before getInputStream, which throws an IOException on error statuses;
                    // that path keeps this server code with an empty value, while a failure before
                    // this line leaves -1.
                    responseCode = conn.getResponseCode();
                    InputStream inputStream = conn.getInputStream();
                    value = readStreamToString(inputStream);

                    LogUtils.debug("HttpUtil", "请求返回" + "--value：" + value);
                    inputStream.close();
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (JSONException e) {
                    LogUtils.debugUnredacted("HttpUtil", "JSON解析失败--" + e.getMessage());
                    responseCode = -1007;
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    LogUtils.debugUnredacted("HttpUtil", "请求失败--MalformedURLException--" + e.getMessage());
                    responseCode = -1009;
                    e.printStackTrace();
                } catch (IOException e) {
                    LogUtils.debugUnredacted("HttpUtil", "请求失败--IOException--" + e.getMessage());
                    e.printStackTrace();
                }
                LogUtils.debug("HttpUtil", "responseCode" + "--" + responseCode);
                StringBuffer send = new StringBuffer();
                // The reply starts with the status code as 4 bytes in hex; only a 200 adds a
                // 2-byte body length and the body's hex, and every other code is followed by "00".
                // For a body "ok" the reply is the code, a length of 2, then the hex of those two
                // bytes.
                send.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(responseCode, 4)));
                String valueHex = "00";
                if (responseCode == 200) {
                    byte[] dataArr = value.getBytes();
                    send.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(dataArr.length, 2)));
                    valueHex = ByteTools.byteArrToHex(dataArr);
                }
                send.append(valueHex);
                LogUtils.debugUnredacted("HttpUtil", "请求结果--responseCode-" + responseCode + "--data--" + value);

                Message message2 = Message.obtain();
                message2.what = handleWhat;
                message2.obj = send.toString();
                message2.arg1 = requestBean.getId();
                message2.arg2 = requestBean.getDataType();
                imHandler.sendMessage(message2);
            }
        }).start();

    }

    /**
     * Posts one Message per call: what = handleWhat, arg1 = request id, arg2 = 3001 on success or
     * -3000 on IOException, obj = saved path + "&&&" + the bean's file path, and the hex
     * acknowledgement under bundle key "reqAck".
     */
    public static void DoDownLoad(final int handleWhat, final HttpRequestBean requestBean, Handler imHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File parent = new File(downLoadPath);
                if (!parent.exists()) {
                    boolean mkdir = parent.mkdirs();
                    LogUtils.debugUnredacted("HttpUtil", "文件创建" + (mkdir ? "成功" : "失败") + "-" + downLoadPath);
                }
                if (onDownloadProgress != null) {
                    onDownloadProgress.onProgressChange(0);
                }
                int namePoint = requestBean.getUrl().lastIndexOf("/");
                String filePath = requestBean.getFileName();
                // Without a file name, the last URL segment is used, e.g. ".../img/a.png" gives
                // "a.png".
                if (TextUtils.isEmpty(filePath)) {
                    filePath = requestBean.getUrl().substring(namePoint + 1, requestBean.getUrl().length());
                } else {
                    // For handleWhat 1004, every "bin" in the name becomes "jpg", so "bin_x.bin"
                    // is saved as "jpg_x.jpg"; the original name is reused after decoding.
                    if (filePath.endsWith("bin") && handleWhat == 1004) {
                        filePath = filePath.replace("bin", "jpg");
                    }
                }
                String downDir = downLoadPath;
                String filePathname = downLoadPath + filePath;
                // Downloads with handleWhat 1004 go to the js_download subfolder.
                if (handleWhat == 1004) {
                    //js 下载路径
                    downDir = downLoadPath + "js_download/";
                    filePathname = downDir + filePath;
                }
                File parentDown = new File(downDir);
                if (!parentDown.exists()) {
                    boolean mkdir = parentDown.mkdirs();
                    LogUtils.debugUnredacted("HttpUtil", "文件创建" + (mkdir ? "成功" : "失败") + "-" + downDir);
                }
                int result = 3001;
                try {
                    // Rejects names that resolve outside downDir, such as "../x", before any
                    // connection or file is opened.
                    checkInsideDir(downDir, filePathname);
                    URL url = new URL(requestBean.getUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    int lenth = conn.getContentLength();
                    LogUtils.debugUnredacted("HttpUtil", "---下载中---lenth--" + lenth);
                    FileOutputStream fos = new FileOutputStream(filePathname);
                    int count = 0;
                    byte[] buf = new byte[1024];
                    int len = 0;

                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        count += len;
                        // Percent of the Content-Length received so far, e.g. 512 of 2048 bytes
                        // gives 25; it is logged only on multiples of 10, but every chunk is sent
                        // to the listener.
                        int progress = (int) ((float) count / lenth * 100);
                        if (progress % 10 == 0) {
                            LogUtils.debugUnredacted("HttpUtil", "---下载进度---" + progress);
                        }
                        if (onDownloadProgress != null) {
                            onDownloadProgress.onProgressChange(progress);
                        }
                    }

                    LogUtils.debugUnredacted("HttpUtil", "---下载完成---" + filePathname);
                    is.close();
                    fos.close();
                    fos.flush();
                    // The downloaded file is decoded to a Bitmap and written again by BmpUtil
                    // under the bean's original file name. That name is checked separately because
                    // it differs from the saved name; an empty name points at downDir itself and
                    // fails the check.
                    if (handleWhat == 1004) {
                        File file = new File(filePathname);
                        FileInputStream fis = new FileInputStream(file);

                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        filePathname = downDir + requestBean.getFileName();
                        checkInsideDir(downDir, filePathname);
                        LogUtils.debugUnredacted("HttpUtil", "存储地址--" + filePathname);

                        BmpUtil.getInstance().saveRGB565(bitmap, filePathname);
                    }
                } catch (IOException e) {
                    result = -3000;
                    LogUtils.debugUnredacted("HttpUtil", "文件读取异常--" + e.getMessage());
                    e.printStackTrace();
                }
                StringBuffer send = new StringBuffer();
                // The acknowledgement begins with the data type as one byte. On success it carries
                // the URL's hex, a "00" separator and the saved path's hex; otherwise it carries
                // the 4-byte -3000 code and "00".
                send.append(ByteTools.byteArrToHex(ByteTools.int2Bytes(requestBean.getDataType(), 1)));
                if (result == 3001) {
                    send.append(ByteTools.byteArrToHex(requestBean.getUrl().getBytes()));
                    send.append("00");
                    send.append(ByteTools.byteArrToHex(filePathname.getBytes()));
                } else {
                    send.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(result, 4)));
                    send.append("00");
                }
                Message message2 = Message.obtain();
                message2.what = handleWhat;
                Bundle bundle = new Bundle();
                bundle.putString("reqAck", send.toString());
                message2.obj = filePathname + "&&&" + requestBean.getFilePath();
                message2.arg1 = requestBean.getId();
                message2.arg2 = result;
                message2.setData(bundle);
                imHandler.sendMessage(message2);
            }
        }).start();

    }


    //下载进度监听
    private static OnDownloadProgress onDownloadProgress;

    /**
     * Unlike DoDownLoad, this posts no message and does no directory check: savePath and fileName
     * are joined as given, so savePath needs a trailing separator. The listener sees 0 first,
     * values below 100 during the copy, then 100 once, or -1 if an IOException occurs.
     */
    public static void downloadFile(final String downlaodUrl, final String savePath, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (onDownloadProgress != null) {
                    onDownloadProgress.onProgressChange(0);
                }
                String sdCardDir = savePath;
                File parent = new File(savePath);
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                try {
                    URL url = new URL(downlaodUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    int lenth = conn.getContentLength();
                    LogUtils.debugUnredacted("HttpUtil", "---下载中---lenth--" + lenth);
                    FileOutputStream fos = new FileOutputStream(sdCardDir + fileName);
                    int count = 0;
                    byte[] buf = new byte[1024];
                    int len = 0;

                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        count += len;
                        int progress = (int) ((float) count / lenth * 100);
                        if (progress % 10 == 0) {
                            LogUtils.debugUnredacted("HttpUtil", "---下载进度---" + progress);
                        }
                        // Holding back 100 here keeps it for after the read loop, so listeners get
                        // it exactly once, when every byte has been written.
                        if (progress < 100 && onDownloadProgress != null) {
                            onDownloadProgress.onProgressChange(progress);
                        }
                    }
                    if (onDownloadProgress != null) {
                        onDownloadProgress.onProgressChange(100);
                    }
                    LogUtils.debugUnredacted("HttpUtil", "---下载完成---" + sdCardDir);
                    is.close();
                    fos.close();
                    fos.flush();
                } catch (IOException e) {
                    if (onDownloadProgress != null) {
                        onDownloadProgress.onProgressChange(-1);
                    }
                    LogUtils.debugUnredacted("HttpUtil", "文件读取异常--" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Compares canonical paths, which resolve "..", so a target counts as inside only if it lies
     * below dir. The trailing separator on the prefix stops a sibling such as "/x/download2/f"
     * from matching the base "/x/download".
     */
    private static void checkInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String target = new File(path).getCanonicalPath();
        if (!target.startsWith(prefix)) {
            throw new IOException("File path outside download directory: " + path);
        }
    }

    /**
     * Reads the stream to its end in 1 KB chunks, closes it, and decodes the bytes with the
     * platform default charset.
     */
    private static String readStreamToString(InputStream inS) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inS.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        String result = bos.toString();
        inS.close();
        bos.close();
        return result;
    }

    /**
     * Replaces the one static listener used by DoDownLoad and downloadFile; passing null stops
     * progress callbacks.
     */
    public static void setOnDownloadProgress(OnDownloadProgress downloadProgress) {
        onDownloadProgress = downloadProgress;
    }

    /**
     * Progress is a percentage; downloadFile also sends -1 on failure.
     */
    public interface OnDownloadProgress {
        void onProgressChange(int progress);
    }

}
