/*
 * Estimates how far the local clock is from an NTP server's clock and gives a corrected current
 * time. performSync sends a 48-byte client request over UDP port 123 to each listed server in turn
 * and stops at the first reply. It stores the result in the static timeOffset, which
 * getAdjustedTime adds to the system clock. runSyncTask runs this on the caller's thread, while
 * syncTime starts a new thread running a TimeSyncTask.
 */
package com.pellanex.sdk.core.ntp;

import sync.TimeSyncTask;

import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.utils.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

public class NtpTimeSync {
    private static final String TAG = "NtpTimeSync";
    private static final List<String> NTP_SERVERS = Arrays.asList("ntp.ntsc.ac.cn", "ntp.aliyun.com","ntp.tencent.com","ntp.sjtu.edu.cn", "cn.ntp.org.cn");

    /**
     * Shared static state that is written only by performSync and read by getAdjustedTime. It
     * starts at 0 and keeps its last value when every server fails.
     */
    private static long timeOffset = 0; // 本地时间与 NTP 时间的偏移量
    private static final int TIMEOUT = 500; // 超时时间（毫秒）

    public static void runSyncTask(){
        performSync();
    }

    public static long getAdjustedTime() {
        if (timeOffset == 0) {
            LogUtils.debug(TAG, "Time offset is 0. NTP sync might have failed. Using system time.");
        }
        return System.currentTimeMillis() + timeOffset;
    }


    private static void performSync() {
        // Servers are tried in list order, and the first reply ends the method through return. A
        // timeout or any other IOException, including a failed host lookup, is logged and the next
        // server is tried.
        for (String server : NTP_SERVERS) {
            BusinessLogger.info("Trying to connect to NTP server: ",server,TAG);
            DatagramSocket socket = null;
            try {
                InetAddress address = InetAddress.getByName(server);
                socket = new DatagramSocket();
                socket.setSoTimeout(TIMEOUT); // 设置套接字读取超时
                byte[] buffer = new byte[48];

                // 客户端发送请求，version=3, mode=3 (client)
                buffer[0] = 0x1B;
                DatagramPacket sendPacket = new DatagramPacket(buffer, buffer.length, address, 123);
                DatagramPacket receivePacket = new DatagramPacket(new byte[48], 48);

                long clientSendTime = System.currentTimeMillis();
                socket.send(sendPacket); // 发送请求
                socket.receive(receivePacket); // 接收响应，阻塞直到超时

                long clientReceiveTime = System.currentTimeMillis();

                // 解析 NTP 时间戳 (从 NTP 服务器返回的数据包)
                byte[] recvData = receivePacket.getData();
                // Transmit Timestamp (t3) 的整数秒部分 - 在NTP响应包的字节40-43
                long transmitTimestamp = ((long)(recvData[40] & 0xFF) << 24) |
                        ((long)(recvData[41] & 0xFF) << 16) |
                        ((long)(recvData[42] & 0xFF) << 8) |
                        ((long)(recvData[43] & 0xFF));
                // 减去 NTP 纪元 (1900年1月1日) 到 Unix 纪元 (1970年1月1日) 的偏移量，并转换为毫秒
                // 2208988800 是 NTP 纪元到 Unix 纪元的秒数差
                long ntpTime = (transmitTimestamp - 2208988800L) * 1000L;

                // NTP 算法计算时间偏移量: offset = ((t2 - t1) + (t3 - t4)) / 2
                // 这里简化为近似值
                long offset = ntpTime - clientSendTime;

                // 只有当偏移量超过10秒时才更新 timeOffset，否则设为0
                if (Math.abs(offset) < 10000) { // 10秒 = 10000毫秒
                    // For example, an ntpTime 12000 ms ahead of clientSendTime stores 12000, while
                    // 9500 or -9500 stores 0. ntpTime holds whole seconds only, because just bytes
                    // 40 to 43 are read.
                    timeOffset = 0;
                    LogUtils.debug(TAG, "Time offset is within 10 seconds. Setting offset to 0.");
                } else {
                    timeOffset = offset;
                }

                LogUtils.debug(TAG, "Successfully synced time with server: " + server + ". Time offset: " + timeOffset + " ms");
                return; // Successfully synced, exit method
            } catch (SocketTimeoutException e) {
                LogUtils.warn(TAG, "Connection to NTP server " + server + " timed out after " + TIMEOUT + " ms."); // 打印超时错误
            } catch (IOException e) {
                LogUtils.warn(TAG, "Failed to connect to NTP server: " + server + ". Error: " + e.getMessage());
            } finally {
                // Runs after a return as well as after a caught exception, so each attempt's
                // socket is closed before the next server is tried.
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }
    /**
     * 尝试与NTP服务器进行时间同步。
     * 这个方法会启动一个异步任务来执行同步，避免阻塞主线程。
     */
    public static void syncTime() {
        // Returns at once; the thread is not kept, so the caller cannot wait for or observe the
        // sync.
        new Thread(new TimeSyncTask()).start(); // 启动一个新线程来执行同步任务
    }
}
