// Stand-in for the tracing SDK (com.bytedance.apm.insight, not served by any registry): its
// settings. The report domain, which the app does not set, comes from the JVM setting
// apm.insight.domain (the run and the tests point it at the cloud stand-in).
package com.bytedance.apm.insight;

import app.network.NetworkClient;
import java.util.HashMap;
import java.util.Map;

public final class ApmInsightInitConfig {
  final String aid;
  final String token;
  final String channel;
  final boolean debug;
  final boolean logRecovery;
  final boolean localLog;
  final Map<String, Boolean> monitors;
  final IDynamicParams dynamicParams;
  final NetworkClient networkClient;
  final String reportDomain;

  private ApmInsightInitConfig(Builder b) {
    aid = b.aid;
    token = b.token;
    channel = b.channel;
    debug = b.debug;
    logRecovery = b.logRecovery;
    localLog = b.localLog;
    monitors = new HashMap<>(b.monitors);
    dynamicParams = b.dynamicParams;
    networkClient = b.networkClient;
    reportDomain = System.getProperty("apm.insight.domain");
  }

  public static final class Builder {
    private String aid;
    private String token;
    private String channel;
    private boolean debug;
    private boolean logRecovery;
    private boolean localLog;
    private final Map<String, Boolean> monitors = new HashMap<>();
    private IDynamicParams dynamicParams;
    private NetworkClient networkClient;

    public Builder aid(String aid) { this.aid = aid; return this; }
    public Builder token(String token) { this.token = token; return this; }
    public Builder channel(String channel) { this.channel = channel; return this; }
    public Builder debugMode(boolean debug) { this.debug = debug; return this; }
    public Builder startMonitor(boolean on) { monitors.put("start", on); return this; }
    public Builder netMonitor(boolean on) { monitors.put("net", on); return this; }
    public Builder pageMonitor(boolean on) { monitors.put("page", on); return this; }
    public Builder memoryMonitor(boolean on) { monitors.put("memory", on); return this; }
    public Builder fpsMonitor(boolean on) { monitors.put("fps", on); return this; }
    public Builder cpuMonitor(boolean on) { monitors.put("cpu", on); return this; }
    public Builder batteryMonitor(boolean on) { monitors.put("battery", on); return this; }
    public Builder enableLogRecovery(boolean on) { logRecovery = on; return this; }
    public Builder enableAPMPlusLocalLog(boolean on) { localLog = on; return this; }
    public Builder setDynamicParams(IDynamicParams params) { dynamicParams = params; return this; }
    public Builder setNetworkClient(NetworkClient client) { networkClient = client; return this; }

    public ApmInsightInitConfig build() {
      return new ApmInsightInitConfig(this);
    }
  }
}
