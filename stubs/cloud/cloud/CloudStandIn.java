// Stand-in for the speech SDK's cloud service (which can't be had here): one small server on
// 127.0.0.1, built on okhttp's MockWebServer, that speaks each endpoint of NetworkConstants as the
// SDK sends and parses it. Every answer is computed from its request; nothing is canned.
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * Sign-in follows the SDK's own signatures. A product has a secret (for the phone, its appKey);
 * a device's secret is derived from it ({@link #deviceSecret}), so the earbuds' stand-in, which
 * shares the product secret, signs with the same key the cloud checks.
 */
public final class CloudStandIn implements Closeable {
  public static final long TOKEN_TTL_MS = 2 * 60 * 60 * 1000L;
  final Gson gson = new Gson();
  final Map<String, String> productSecrets = new ConcurrentHashMap<>();
  final Map<String, Session> tokens = new ConcurrentHashMap<>();
  private final MockWebServer server = new MockWebServer();
  private final Map<String, Handler> routes = new ConcurrentHashMap<>();
  private final TextEndpoints text;
  private final FileEndpoints files;
  /** The tracing service's reports. */
  public final TraceEndpoints trace;

  /** One signed-in device. */
  static final class Session {
    final String appId;
    final String productKey;
    final String deviceName;
    final long expireTime;

    Session(String appId, String productKey, String deviceName, long expireTime) {
      this.appId = appId;
      this.productKey = productKey;
      this.deviceName = deviceName;
      this.expireTime = expireTime;
    }
  }

  /** Open server-side WebSockets, cancelled at close so that the server can shut down. */
  static final class Sockets {
    private final java.util.List<WebSocket> open = new java.util.concurrent.CopyOnWriteArrayList<>();

    MockResponse upgrade(WebSocketListener listener) {
      return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
        @Override
        public void onOpen(WebSocket socket, Response response) {
          open.add(socket);
          listener.onOpen(socket, response);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
          listener.onMessage(socket, text);
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
          listener.onMessage(socket, bytes);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
          listener.onClosing(socket, code, reason);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
          open.remove(socket);
          listener.onClosed(socket, code, reason);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
          open.remove(socket);
          listener.onFailure(socket, t, response);
        }
      });
    }

    void cancelAll() {
      open.forEach(socket -> socket.close(1001, "server shutting down"));
    }
  }

  final Sockets sockets = new Sockets();

  interface Handler {
    MockResponse handle(RecordedRequest request, JsonObject body) throws Exception;
  }

  public CloudStandIn() {
    route("/tis/device/register", (request, body) -> register(body));
    route("/tis/device/token/get", (request, body) -> token(body));
    text = new TextEndpoints(this);
    new SpeechSockets(this);
    new TaskEndpoints(this);
    new FeedEndpoints(this);
    new ChatSockets(this);
    files = new FileEndpoints(this);
    trace = new TraceEndpoints(this);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        Handler handler = routes.get(path);
        if (handler == null) return json(404, error(404, "no such endpoint: " + path));
        try {
          String text = request.getBody().clone().readUtf8();
          JsonObject body = text.isEmpty() || !text.trim().startsWith("{")
              ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
          return handler.handle(request, body);
        } catch (Exception e) {
          return json(500, error(500, String.valueOf(e)));
        }
      }
    });
  }

  /** Adds a product (for the phone: appId and appKey) whose devices may sign in. */
  public CloudStandIn product(String productKey, String productSecret) {
    productSecrets.put(productKey, productSecret);
    return this;
  }

  /** Gives a product a plan: only the features named are enabled. */
  public CloudStandIn plan(String productKey, java.util.Set<String> enabledFeatures) {
    text.plans.put(productKey, enabledFeatures);
    return this;
  }

  void route(String path, Handler handler) {
    routes.put(path, handler);
  }

  public CloudStandIn start() throws IOException {
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    try {
      files.start();
    } catch (Exception e) {
      throw new IOException("upload host: " + e, e);
    }
    return this;
  }

  /** The address the SDK's customDomain setting takes, as http://127.0.0.1:port. */
  public String url() {
    return "http://127.0.0.1:" + server.getPort();
  }

  public MockWebServer server() {
    return server;
  }

  @Override
  public void close() throws IOException {
    sockets.cancelAll();
    server.shutdown();
    files.close();
  }

  /** A device's secret: derived from its product's secret and its name. */
  public static String deviceSecret(String productSecret, String deviceName) {
    return hmac("HmacSHA256", productSecret, "device:" + deviceName);
  }

  public static String hmac(String algorithm, String key, String content) {
    try {
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static JsonObject error(int code, String msg) {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("msg", msg);
    return error;
  }

  static MockResponse json(int status, Object body) {
    return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
        .setBody(body instanceof String ? (String) body : new Gson().toJson(body));
  }

  /** A string field of a request, "" when absent or null. */
  static String str(JsonObject body, String key) {
    return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
  }

  private MockResponse register(JsonObject body) {
    String productKey = str(body, "productKey");
    String deviceName = str(body, "deviceName");
    String secret = productSecrets.get(productKey);
    String expected = secret == null ? null
        : hmac("HmacSHA1", secret, "deviceName" + deviceName + "productKey" + productKey + "random" + str(body, "random"));
    if (expected == null || !expected.equals(str(body, "sign"))) {
      return json(200, error(403, "register sign mismatch"));
    }
    JsonObject answer = new JsonObject();
    answer.addProperty("productKey", productKey);
    answer.addProperty("deviceName", deviceName);
    answer.addProperty("deviceSecret", deviceSecret(secret, deviceName));
    return json(200, answer);
  }

  private MockResponse token(JsonObject body) {
    String productKey = str(body, "productKey");
    String deviceName = str(body, "deviceName");
    String secret = productSecrets.get(productKey);
    String content = "clientId" + productKey + "." + deviceName + "deviceName" + deviceName + "productKey" + productKey
        + "timestamp" + str(body, "timestamp");
    String algorithm = "hmacsha1".equalsIgnoreCase(str(body, "signMethod")) ? "HmacSHA1" : "HmacSHA256";
    if (secret == null || !hmac(algorithm, deviceSecret(secret, deviceName), content).equals(str(body, "sign"))) {
      return json(401, error(401, "token sign mismatch"));
    }
    String token = UUID.randomUUID().toString();
    String appId = str(body, "appid").isEmpty() ? productKey : str(body, "appid");
    long expireTime = System.currentTimeMillis() + TOKEN_TTL_MS;
    tokens.put(token, new Session(appId, productKey, deviceName, expireTime));
    JsonObject answer = new JsonObject();
    answer.addProperty("token", token);
    answer.addProperty("expireTime", expireTime);
    answer.addProperty("appId", appId);
    return json(200, answer);
  }

  /**
   * The signed-in device of a request: its token must be live and its business sign
   * HMAC-SHA256(deviceSecret, "appId=..&token=..&productKey=..&deviceName=..&timestamp=..").
   */
  Session authorize(RecordedRequest request) {
    Session session = tokens.get(String.valueOf(request.getHeader("token")));
    if (session == null || session.expireTime < System.currentTimeMillis()) return null;
    String secret = productSecrets.get(session.productKey);
    String content = "appId=" + request.getHeader("appId") + "&token=" + request.getHeader("token") + "&productKey="
        + session.productKey + "&deviceName=" + session.deviceName + "&timestamp=" + request.getHeader("timestamp");
    String sign = hmac("HmacSHA256", deviceSecret(secret, session.deviceName), content);
    return sign.equals(request.getHeader("sign")) ? session : null;
  }
}
