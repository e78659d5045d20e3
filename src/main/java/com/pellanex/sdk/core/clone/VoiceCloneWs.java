/*
 * Runs one voice-clone session over a WebSocket and reports the outcome through an
 * IVoiceCloneCallback. start() asks the server to take 16 kHz PCM and convert it to mp3. data()
 * streams audio chunks and keeps a copy of them. finishSend() ends the upload and writes the copy
 * to a file. The server's next code-200 reply starts a query loop on a background looper thread,
 * and the loop runs until a terminal status arrives. The connection is lazy: send() queues a start
 * message, fetches auth info, then opens the socket, and onOpen flushes the queue; binary frames
 * from the server go to a playback helper.
 */
package com.pellanex.sdk.core.clone;

import app.link.SdkManager;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellanex.sdk.api.IVoiceCloneCallback;
import com.pellanex.sdk.business.BusinessLogger;
import com.pellanex.sdk.business.DebugLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.asr.TextCombiner;
import com.pellanex.sdk.core.auth.AliAgentImpl;
import com.pellanex.sdk.core.auth.AuthInfoManager;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.core.network.NetworkConstants;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.req.VcSpeaker;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.AudioPlaybackHelper;
import com.pellanex.sdk.utils.JsonUtils;
import com.pellanex.sdk.utils.SharedPrefsStore;
import com.pellanex.sdk.utils.LogUtils;
import com.pellanex.sdk.utils.StarburstConfigImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceCloneWs {
  private static final String TAG = "VoiceCloneWs";
  private AsrMsgLooperThread asrMsgLooperThread;
  private IVoiceCloneCallback iVoiceCloneCallback;

  /**
   * Both are handled by the looper thread's handler: MSG_QUERY runs query() and MSG_RECONNECT runs
   * initWs().
   */
  private final int MSG_QUERY = 101;
  private final int MSG_RECONNECT = 102;
  private Handler handler;
  private Context mContext;
  private AuthInfoRes myAuthInfoRes;
  private OkHttpClient client;

  private AudioPlaybackHelper player;
  /**
   * Sample text chosen by getCloneText(); start() refuses to run while it is empty, query() sends
   * it as sampleText, and each terminal reply resets it to "", so a new text must be fetched
   * before the next session.
   */
  private String cloneT;

  /**
   * Every chunk sent by data() since start() is appended here; saveFile() empties it only after a
   * successful write.
   */
  private byte[] cacheAudio;

  private String[] cloneText = new String[]{
    "我最喜欢的事情就是学习啦，我每天都会看书，学各种知识，希望变得更聪明",
    "我居然才知道！景山公园的门票居然只要两块钱，也太便宜了吧！而且爬到顶就能看到故宫",
    "对我来说，这道菜最好吃，因为放了很多醋，比较符合我的胃口，而且经济实惠",
    "你说的没错呀，我周末也去看了，这部电影可以称得上是5年内最好的动作片了",
    "哇。你今天的穿搭和平时很不一样，特别像一个明星！很适合你，以后要多走这种风格呀。",
  };

  /**
   * Filled only while no open socket exists: a start message empties it and goes first, and a
   * later message is appended only when the queue is already non-empty, so a message without a
   * queued start is dropped.
   */
  private final Queue<String> pendingMessages = new LinkedList<>(); // 未连接时缓存的消息队列
  private final Object mLock = new Object(); // 线程同步锁

  private boolean isOpen = false;
  WebSocket ws = null;
  private volatile boolean connecting = false;
  /**
   * Set by finishSend() so the next code-200 reply is taken as the finish acknowledgement rather
   * than read as a status.
   */
  private boolean isfinish = false;

  public boolean isStart() {
    return start;
  }

  private boolean start = false;
  private boolean interrupt = false;

  private static VoiceCloneWs instance;

  private VoiceCloneWs() {
    init();
  }

  private void connectWs() {

    if (mContext == null) {
      return;
    }

    LogUtils.debug(TAG, "connectWs");
    // Keeps send() from launching a second auth fetch while this one is pending; both callbacks
    // clear it.
    connecting = true;
    AuthInfoManager.getAuthInfo(mContext, new IAuthInfoGetCallback() {
      @Override
      public void onAuthInfoLoad(AuthInfoRes authInfoRes) {
        LogUtils.debug(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ");
        myAuthInfoRes = authInfoRes;

        // The direct initWs() call below replaces any scheduled reconnect.
        if (handler != null) {
          handler.removeMessages(MSG_RECONNECT);
        }
        initWs();
        connecting = false;
      }

      @Override
      public void onLoadFailed() {
        connecting = false;
        // Clearing start lets start() be called again after the auth failure.
        start = false;
        if (iVoiceCloneCallback != null) {
          iVoiceCloneCallback.onError(-1, "获取鉴权信息失败");
        }
      }
    });
  }

  /**
   * Returns the "type" field, or "" when the text does not parse or the field is absent (the
   * exception is swallowed), so send() treats such messages as non-start.
   */
  private String extractMessageType(String message) {

    try {

      JsonObject jsonObject =
          JsonUtils.parseJsonObject(JsonObject.class, message);
      LogUtils.debug(TAG, "extractMessageType--" + jsonObject.get("type").getAsString());
      return jsonObject.get("type").getAsString();
    } catch (Exception e) {

    }
    return "";

  }

  /**
   * Lazy singleton with no synchronization, so concurrent first calls could each build an
   * instance.
   */
  public static VoiceCloneWs getInstance() {
    if (instance == null) {
      instance = new VoiceCloneWs();
    }
    return instance;
  }

  private void initWs() {
    LogUtils.debug(TAG, "initWs  " + myAuthInfoRes);
    if (myAuthInfoRes == null) {
      return;
    }
    // Derives a client from the shared one and adds a 3-second ping, which keeps the idle socket
    // alive while the query loop waits between polls.
    OkHttpClient.Builder builder = OkHttpUtils.getInstance().getOkHttpClient().newBuilder();

    // Set the ping interval (every 3 seconds)
    builder.pingInterval(3, TimeUnit.SECONDS);

    client = builder.build();

    String targetUrl =
        NetworkConstants.getVoiceCloneWebSocketUrl();
    LogUtils.debug(TAG, "targetUrl ==> " + targetUrl);

    Request.Builder requess = new Request.Builder().url(targetUrl);
    // Auth headers come from the auth info fetched in connectWs(); the timestamp is read from a
    // static field on AliAgentImpl.
    requess
        .addHeader("appId", myAuthInfoRes.getAppId())
        .addHeader("token", myAuthInfoRes.getToken())
        .addHeader("productKey", myAuthInfoRes.getProductKey())
        .addHeader("deviceName", myAuthInfoRes.getDeviceName())
        .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
        .addHeader("sign", myAuthInfoRes.getBusinessSign())
        .addHeader("signMethod", "hmacsha256");

    StarburstConfigImpl.applyDebugHeaders(requess, "voice_clone");

    Request request = requess.build();

    ws = client.newWebSocket(request, new WebSocketListener() {

      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        LogUtils.debug(TAG, "Connected to the server");
        handler.removeMessages(MSG_RECONNECT);
        // Flushing and setting isOpen under the same lock that send() holds means no message can
        // be queued after the flush but before isOpen becomes true, so the queued start always
        // precedes later messages.
        synchronized (mLock) {
          while (!pendingMessages.isEmpty()) {
            String msg = pendingMessages.poll();
            boolean success = webSocket.send(msg);
            LogUtils.debug(TAG, "Send cached message: " + msg + " | " + success);
          }
          isOpen = true;
        }
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        BusinessLogger.log("Received message: ", text, TAG);

        try {
          JSONObject jsonObject = new JSONObject(text);

          // getInt throws when "code" is missing; that reply is only logged in the catch below.
          int code = jsonObject.getInt("code");

          if (code == 200) {
            // First 200 after finish: the first query is sent one second later.
            if (isfinish) {
              isfinish = false;
              if (handler != null) {
                handler.sendEmptyMessageDelayed(MSG_QUERY, 1000L);
              }
              return;
            }

            if (!jsonObject.has("statusCode")) {
              return;
            }
            int statusCode = jsonObject.getInt("statusCode");
            // Status 2 or 4 builds a speaker from "speakerId", stores it as JSON under
            // key_local_speaker and reports success; both happen only when a callback is set.
            if (statusCode == 2 || statusCode == 4) {
              if (iVoiceCloneCallback != null) {
                VcSpeaker vcSpeaker = new VcSpeaker();
                vcSpeaker.setName("我的复刻音");
                vcSpeaker.setId(jsonObject.getString("speakerId"));
                vcSpeaker.setType("clone");
                SharedPrefsStore.getInstance().putString("key_local_speaker",
                    new Gson().toJson(vcSpeaker));
                iVoiceCloneCallback.onSuccess(vcSpeaker);
              }
              cloneT = "";
            } else if (statusCode == 3) {
              if (iVoiceCloneCallback != null) {
                iVoiceCloneCallback.onError(0, "声音复刻失败");
              }
              cloneT = "";
            } else if (statusCode == 5) {
              if (iVoiceCloneCallback != null) {
                iVoiceCloneCallback.onError(0, "复刻次数已满");
              }
              cloneT = "";
            } else if (statusCode == 1) {
              handler.sendEmptyMessageDelayed(MSG_QUERY, 2 * 1000L);
            }
          } else {
            if (iVoiceCloneCallback != null) {
              iVoiceCloneCallback.onError(code, jsonObject.getString("msg"));
            }
            cloneT = "";
          }
          // Reached only for replies that carry a statusCode, or a non-200 code; the early returns
          // above leave the flag as it is.
          isfinish = false;

        } catch (JSONException e) {
          e.printStackTrace();
          LogUtils.debug(TAG, "Received JSONException " + e.getMessage());
        }
      }

      @Override
      public void onMessage(WebSocket webSocket, ByteString bytes){
        LogUtils.debug(TAG, "Received message: ByteString--");
        byte[] audio = bytes.toByteArray();
        AudioPlaybackHelper helper = player;
        // Queue the audio chunk and start playback if it is idle
        synchronized (helper) {
          if (helper.audioTrack == null) {
            helper.initPlayer();
          }
          helper.messageQueue.add(audio);
          if (!helper.isPlaying) {
            helper.isPlaying = true;
            helper.handler.sendEmptyMessage(101);
          }
        }

      }

      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
        LogUtils.debug(TAG, "onClosing..");
        // isOpen drops at once so data() stops sending and send() starts queueing, while ws stays
        // set until onClosed.
        isOpen = false;
      }

      @Override
      public void onClosed(WebSocket webSocket, int code, String reason) {
        BusinessLogger.log("Connection closed: ", reason, TAG);
        isOpen = false;
        // A null ws lets the next send() trigger a new connection.
        ws = null;
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (t != null) {
          LogUtils.debug(TAG, "Error connecting to the server: " + t);
          // The failure and response are handed to the auth manager so it can react to an
          // unauthorized reply.
          AuthInfoManager.handleUnauthorized(mContext, myAuthInfoRes, t, response);
        } else {
          LogUtils.debug(TAG, "Error connecting to the server: t = null");
        }
        isOpen = false;
        ws = null;
      }
    });
  }

  private void send(String msg) {
    synchronized (mLock) {
      LogUtils.debug(TAG, "websocket = " + ws + ", is open =" + isOpen);
      if (ws != null && isOpen) {
        boolean success = ws.send(msg);
        LogUtils.debug(TAG, "send state--" + success);
      } else {
        if ("start".equals(extractMessageType(msg))) {
          pendingMessages.clear();
          pendingMessages.offer(msg);
        } else if (!pendingMessages.isEmpty()) {

          pendingMessages.offer(msg);
        }

        // When a socket exists but is still opening, the queue simply waits for onOpen; a new
        // connection starts only when there is neither a socket nor a pending auth fetch.
        if (ws == null && !connecting) {
          connectWs();
        }
      }
    }
  }

  /**
   * Chunks are dropped unless the socket is open and a session is started, so audio sent before
   * onOpen is lost rather than queued.
   */
  public void data(byte[] data) {
    if (!isOpen) {
      return;
    }
    if (!start) {
      return;
    }
    DebugLogger.log(new StringBuilder("data--ws--"), data.length, TAG);
    ws.send(ByteString.of(data));
    cacheAudio = ByteTools.concatAll(cacheAudio, data);

  }

  public void finishSend() {
    Map<String, Object> param = new HashMap<>();
    param.put("type", "finish");
    String finishSendJson = new Gson().toJson(param);
    BusinessLogger.log("finishSendJson--", finishSendJson, TAG);
    send(finishSendJson);
    // Setting start to false makes data() ignore further audio; the saved file holds everything
    // sent since start().
    isfinish = true;
    start = false;
    saveFile(cacheAudio);
  }

  /**
   * Picks one of the five texts at random and remembers it for start() and query().
   */
  public String getCloneText() {
    Random random = new Random();
    int randomNum = random.nextInt(cloneText.length);
    cloneT = cloneText[randomNum];
    return cloneT;
  }

  /**
   * The looper thread is created only once, but each call builds and initializes a new playback
   * helper that replaces the previous one.
   */
  public void init() {
    mContext = SdkManager.getInstance().getContext();

    if (asrMsgLooperThread == null) {
      asrMsgLooperThread = new AsrMsgLooperThread();
      asrMsgLooperThread.start();
    }
    // 进行业务初始化

    AudioPlaybackHelper apl = new AudioPlaybackHelper();
    List<Integer> integerList = new ArrayList<>();
    apl.isPlaying = false;
    apl.messageQueue = new ConcurrentLinkedQueue<>();
    apl.initPlayer();

    player = apl;
  }

  public void query() {
    Map<String, Object> param = new HashMap<>();
    param.put("type", "query");
    param.put("sampleText", cloneT);
    String queryJson = new Gson().toJson(param);
    BusinessLogger.log("queryJson--", queryJson, TAG);
    send(queryJson);
  }

  /**
   * The file name comes from the NTP-adjusted clock at one-second resolution, e.g.
   * 2024-01-01_12-00-00.mp3, so two saves within one second target the same file. The method
   * returns the file path on success or the exception message on failure.
   */
  public String saveFile(byte[] bytes) {
    long currentTimeMillis = NtpTimeSync.getAdjustedTime();

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    // 创建一个 Date 对象，表示当前系统时间戳
    Date currentTime = new Date(currentTimeMillis);

    // 将 Date 对象格式化为指定格式的字符串
    String fileName = TextCombiner.combine(dateFormat.format(currentTime), ".mp3");

    SharedPrefsStore store = SharedPrefsStore.getInstance();
    // Resolve the SDK's private directory once, preferring external app storage
    if (TextUtils.isEmpty(store.privateDir)) {
      String rootPath;
      if (store.context == null) {
        rootPath = "";
      } else {
        File externalFilesDir;
        if (!Environment.getExternalStorageState().equals("mounted")
            || (externalFilesDir = store.context.getExternalFilesDir(null)) == null) {
          externalFilesDir = store.context.getFilesDir();
        }
        rootPath = externalFilesDir.getAbsolutePath();
      }
      store.privateDir = rootPath + "/starburstsdk/";
    }

    String logPath = store.privateDir + "device/vc/" + fileName;

    File file = new File(logPath);

    // 如果文件所在的路径不存在，先创建路径
    if (!file.exists()) {
      // Creates the device/vc/ directories under the private dir on first use.
      File parentFile = file.getParentFile();
      parentFile.mkdirs();
    }

    OutputStream os = null;
    try {
      if (!file.exists()) {
        file.createNewFile();
      }
      os = new FileOutputStream(logPath);
      os.write(bytes, 0, bytes.length);
      os.close();
      os.flush();
      cacheAudio = new byte[]{};
      return logPath;
    } catch (Exception ex) {
      LogUtils.debug(TAG, "saveLog--" + ex.getMessage());
      return ex.getMessage();
    }
  }

  public void setiVoiceCloneCallback(IVoiceCloneCallback iVoiceCloneCallback) {
    this.iVoiceCloneCallback = iVoiceCloneCallback;
  }

  /**
   * Ignored while a session runs and rejected without sample text. The cache is reset and start is
   * set before sending, so data() accepts audio as soon as the socket opens.
   */
  public void start() {

    if (start) {
      LogUtils.debug(TAG, "is starting");
      return;
    }

    if (TextUtils.isEmpty(cloneT)) {
      if (iVoiceCloneCallback != null) {
        iVoiceCloneCallback.onError(-1, "未获取复刻文字内容");
      }

      return;
    }

    cacheAudio = new byte[]{};
    start = true;
    Map<String, Object> param = new HashMap<>();
    param.put("type", "start");
    param.put("format", "pcm");
    param.put("convertToFormat", "mp3");
    param.put("sampleRate", 16000);

    String startJson = new Gson().toJson(param);
    BusinessLogger.log("startJson--", startJson, TAG);
    send(startJson);

  }

  /**
   * The handler is assigned only once this thread runs, so it can still be null just after init(),
   * which is why several callers check for null.
   */
  public class AsrMsgLooperThread extends Thread {
    private AsrMsgLooperThread() {}

    @Override
    public void run() {
      Looper.prepare();
      // The no-argument Handler binds to the looper prepared on this thread, so queries and
      // reconnects run here and not on the socket callback threads.
      handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          switch (msg.what) {
            case MSG_QUERY:
              LogUtils.debug(TAG, "MSG_QUERY--");
              query();
              break;
            case MSG_RECONNECT:
              LogUtils.debug(TAG, "MSG_RECONNECT--");
              initWs();
              break;
          }
        }
      };
      Looper.loop();
    }
  }
}
