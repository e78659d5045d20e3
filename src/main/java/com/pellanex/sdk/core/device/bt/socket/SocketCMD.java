/*
 * Integer command codes, consecutive from 0 to 14, used as Message.what values that the
 * SocketClientManage looper handler switches on. Each name follows a socket-style call, and the
 * values must stay distinct because the handler dispatches on the value alone.
 */
package com.pellanex.sdk.core.device.bt.socket;

public class SocketCMD {

    /*以下是socket函数*/
    public static final int MSG_SCOKET_SCOKET = 0;
    public static final int MSG_SCOKET_BIND = 1;
    public static final int MSG_SCOKET_GETSOCKETOPT = 2;
    public static final int MSG_SCOKET_SETSOCKETOPT = 3;
    public static final int MSG_SCOKET_CONNECT = 4;
    public static final int MSG_SCOKET_RECV = 5;
    public static final int MSG_SCOKET_RECVFROM = 6;
    public static final int MSG_SCOKET_READ = 7;
    public static final int MSG_SCOKET_SEND = 8;
    public static final int MSG_SCOKET_SENDMSG = 9;
    public static final int MSG_SCOKET_WRITE = 10;
    public static final int MSG_SCOKET_SELECT = 11;
    public static final int MSG_SCOKET_FCNTL = 12;
    public static final int MSG_SCOKET_GETADDRINFO = 13;
    public static final int MSG_SCOKET_GETHOSTBYNAME = 14;
}
