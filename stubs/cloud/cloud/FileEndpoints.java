// Part of the cloud stand-in (stubs/cloud): file transcription and text summary tasks, the upload
// sign, and the https upload host. That host is a second server on 127.0.0.1 whose certificate
// is the keystore named by javax.net.ssl.trustStore (app/pom.xml makes it and points the JVM at it).
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

final class FileEndpoints {
  private final CloudStandIn cloud;
  private final MockWebServer storage = new MockWebServer();
  private final String storageSecret = UUID.randomUUID().toString();
  /** Uploaded objects, by key. */
  final Map<String, byte[]> objects = new ConcurrentHashMap<>();
  private final Map<String, JsonObject> tasks = new ConcurrentHashMap<>();
  private final Map<String, Integer> queries = new ConcurrentHashMap<>();

  FileEndpoints(CloudStandIn cloud) {
    this.cloud = cloud;
    cloud.route("/starburst/ai/tos/sign", this::sign);
    cloud.route("/tis/ai/audio/device/asr/byfile/create", (request, body) -> create(request, body, false));
    cloud.route("/tis/ai/audio/device/asr/byfile/create/simple", (request, body) -> create(request, body, true));
    cloud.route("/tis/ai/audio/device/asr/byfile/query", this::query);
    cloud.route("/tis/ai/audio/device/asr/byfile/query/simple", this::query);
    storage.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        try {
          return upload(request);
        } catch (Exception e) {
          return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
      }
    });
  }

  void start() throws Exception {
    storage.useHttps(tls().getSocketFactory(), false);
    storage.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  /** TLS with the key pair of the keystore that the JVM trusts (javax.net.ssl.trustStore). */
  static SSLContext tls() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    return tls;
  }

  void close() throws IOException {
    storage.shutdown();
  }

  /** An upload policy for the device's folder, valid for expireMinute minutes, signed by the storage. */
  private MockResponse sign(RecordedRequest request, JsonObject body) {
    CloudStandIn.Session session = cloud.authorize(request);
    if (session == null) return TextEndpoints.unauthorized();
    String minutes = request.getRequestUrl().queryParameter("expireMinute");
    String path = "uploads/" + session.deviceName + "/";
    JsonObject policy = new JsonObject();
    policy.addProperty("expiration", Instant.now().plusSeconds(60L * Integer.parseInt(minutes == null ? "10" : minutes)).toString());
    policy.addProperty("keyPrefix", path);
    String encoded = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
    JsonObject answer = new JsonObject();
    answer.addProperty("path", path);
    answer.addProperty("host", "127.0.0.1:" + storage.getPort());
    answer.addProperty("policy", encoded);
    answer.addProperty("algorithm", "TOS4-HMAC-SHA256");
    answer.addProperty("credential", session.deviceName + "/tos/request");
    answer.addProperty("date", Instant.now().toString());
    answer.addProperty("signature", CloudStandIn.hmac("HmacSHA256", storageSecret, encoded));
    return CloudStandIn.json(200, answer);
  }

  /** A form upload: the policy's signature must match, it must not have expired, and the key must lie in its folder. */
  private MockResponse upload(RecordedRequest request) throws Exception {
    String contentType = String.valueOf(request.getHeader("Content-Type"));
    Map<String, String> fields = new ConcurrentHashMap<>();
    byte[] file = null;
    String fileField = null;
    try (MultipartReader reader = new MultipartReader(request.getBody(), contentType.substring(contentType.indexOf("boundary=") + 9))) {
      for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
        String disposition = String.valueOf(part.headers().get("Content-Disposition"));
        String name = disposition.replaceAll(".*?(?<!file)name=\"([^\"]*)\".*", "$1");
        if (disposition.contains("filename=")) {
          fileField = name;
          file = part.body().readByteArray();
        } else {
          fields.put(name, part.body().readUtf8());
        }
      }
    }
    String policy = fields.getOrDefault("policy", "");
    if (file == null || !CloudStandIn.hmac("HmacSHA256", storageSecret, policy).equals(fields.get("x-tos-signature"))) {
      return new MockResponse().setResponseCode(403).setBody("signature mismatch");
    }
    JsonObject decoded = com.google.gson.JsonParser.parseString(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
    String key = fields.getOrDefault("key", "");
    String prefix = decoded.get("keyPrefix").getAsString();
    if (Instant.parse(decoded.get("expiration").getAsString()).isBefore(Instant.now()) || !key.startsWith(prefix) || !prefix.equals(fileField)) {
      return new MockResponse().setResponseCode(403).setBody("policy refused");
    }
    objects.put(key, file);
    return new MockResponse().setResponseCode(204);
  }

  /** A task on an uploaded file (fileId) or on text. */
  private MockResponse create(RecordedRequest request, JsonObject body, boolean simple) {
    if (cloud.authorize(request) == null) return TextEndpoints.unauthorized();
    String fileId = body.has("fileId") ? body.get("fileId").getAsString() : null;
    if (fileId != null && !objects.containsKey(fileId)) {
      return CloudStandIn.json(200, CloudStandIn.error(404, "no such file: " + fileId));
    }
    String taskId = UUID.randomUUID().toString();
    body.addProperty("simple", simple);
    tasks.put(taskId, body);
    queries.put(taskId, 0);
    JsonObject answer = new JsonObject();
    answer.addProperty("code", 200);
    answer.addProperty("taskId", taskId);
    return CloudStandIn.json(200, answer);
  }

  /** Processing (2001) at the first query, then the text, its summary when asked for, and its pieces. */
  private MockResponse query(RecordedRequest request, JsonObject body) {
    if (cloud.authorize(request) == null) return TextEndpoints.unauthorized();
    String taskId = CloudStandIn.str(body, "taskId");
    JsonObject task = tasks.get(taskId);
    if (task == null) return CloudStandIn.json(200, CloudStandIn.error(4004, "no such task: " + taskId));
    JsonObject answer = new JsonObject();
    answer.addProperty("taskId", taskId);
    answer.addProperty("requestId", UUID.randomUUID().toString());
    if (queries.merge(taskId, 1, Integer::sum) == 1) {
      answer.addProperty("code", 2001);
      answer.addProperty("msg", "processing");
      return CloudStandIn.json(200, answer);
    }
    long durationMs = 0;
    String text;
    if (task.has("fileId")) {
      byte[] file = objects.get(task.get("fileId").getAsString());
      int rate = Audio.SAMPLE_RATE;
      byte[] pcm = file;
      if (file.length > 44 && new String(file, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
        rate = ByteBuffer.wrap(file, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        pcm = Arrays.copyOfRange(file, 44, file.length);
      }
      durationMs = pcm.length * 1000L / (2L * rate);
      text = Audio.describe(pcm, rate);
    } else {
      text = task.get("text").getAsString();
    }
    boolean summary = task.has("summary") && task.get("summary").getAsBoolean() && !task.get("simple").getAsBoolean();
    answer.addProperty("code", 200);
    answer.addProperty("msg", "success");
    answer.addProperty("text", text);
    answer.addProperty("summary", summary ? TextEndpoints.summary(text) : "");
    JsonArray pieces = new JsonArray();
    JsonObject piece = new JsonObject();
    piece.addProperty("text", text);
    piece.addProperty("start_time", 0);
    piece.addProperty("end_time", durationMs);
    JsonObject additions = new JsonObject();
    additions.addProperty("speaker", 0);
    piece.add("additions", additions);
    pieces.add(piece);
    answer.add("pieces", pieces);
    return CloudStandIn.json(200, answer);
  }
}
