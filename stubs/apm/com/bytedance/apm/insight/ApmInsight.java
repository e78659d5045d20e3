// Stand-in for the tracing SDK (com.bytedance.apm.insight, not served by any registry): keeps the
// configuration, reports events as JSON to <domain>/apm/collect and uploads logs to
// <domain>/apm/logs?type=..., through the configured network client, with the headers aid and
// token. The "alog" logs are VLog's lines; the "apmplus" logs are its own local log
// (files/apm/apmplus.log, kept when enableAPMPlusLocalLog is on) of what it reported.
package com.bytedance.apm.insight;

import android.content.Context;
import app.network.NetworkResponse;
import com.apm.insight.log.VLog;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApmInsight {
  private static final ApmInsight INSTANCE = new ApmInsight();
  private volatile ApmInsightInitConfig config;
  private File localLog;

  private ApmInsight() {
  }

  public static ApmInsight getInstance() {
    return INSTANCE;
  }

  public synchronized void init(Context context, ApmInsightInitConfig config) {
    this.config = config;
    File dir = new File(context.getFilesDir(), "apm");
    dir.mkdirs();
    localLog = config.localLog ? new File(dir, "apmplus.log") : null;
    local("init aid=" + config.aid + " channel=" + config.channel);
  }

  /** Sends one event; dropped (and logged) before init or without a domain. */
  public void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extra) {
    ApmInsightInitConfig c = config;
    try {
      JSONObject event = new JSONObject().put("service", serviceName).put("category", category)
          .put("metric", metric).put("extra", extra).put("time", System.currentTimeMillis());
      if (c != null && c.dynamicParams != null) {
        event.put("did", c.dynamicParams.getDid()).put("user_id", c.dynamicParams.getUserId());
      }
      boolean sent = post("/apm/collect", event.toString().getBytes(StandardCharsets.UTF_8));
      local("event " + serviceName + (sent ? " sent" : " not sent"));
    } catch (JSONException e) {
      local("event " + serviceName + " not sent: " + e);
    }
  }

  /** Uploads the lines of one log type written between startTime and endTime (0: no end). */
  public void uploadLogs(String type, long startTime, long endTime, IUploadCallback callback) {
    new Thread(() -> {
      File file = "apmplus".equals(type) ? localLog : VLog.logFile();
      List<String> lines;
      try {
        lines = file == null || !file.exists() ? Collections.emptyList()
            : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      } catch (IOException e) {
        callback.onFail(String.valueOf(e));
        return;
      }
      String picked = lines.stream().filter(line -> {
        long time = Long.parseLong(line.substring(0, line.indexOf(' ')));
        return time >= startTime && (endTime <= 0 || time <= endTime);
      }).collect(Collectors.joining("\n"));
      if (picked.isEmpty()) {
        callback.onFail("no " + type + " logs in range");
      } else if (post("/apm/logs?type=" + type, picked.getBytes(StandardCharsets.UTF_8))) {
        callback.onSuccess();
      } else {
        callback.onFail("upload refused");
      }
    }, "apm-upload").start();
  }

  private boolean post(String path, byte[] body) {
    ApmInsightInitConfig c = config;
    if (c == null || c.reportDomain == null || c.networkClient == null) return false;
    Map<String, String> headers = new HashMap<>();
    headers.put("aid", c.aid);
    headers.put("token", c.token);
    headers.put("Content-Type", "text/plain; charset=utf-8");
    try {
      NetworkResponse response = c.networkClient.post(c.reportDomain + path, body, headers);
      return response.getStatusCode() / 100 == 2;
    } catch (Exception e) {
      return false;
    }
  }

  private synchronized void local(String line) {
    if (localLog == null) return;
    try {
      Files.write(localLog.toPath(), Collections.singletonList(System.currentTimeMillis() + " I apm: " + line),
          StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      android.util.Log.w("ApmInsight", "local log: " + e);
    }
  }
}
