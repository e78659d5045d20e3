// Part of the cloud stand-in (stubs/cloud): the speech recognition WebSocket.
package cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.UUID;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

final class SpeechSockets {
  private final CloudStandIn cloud;

  SpeechSockets(CloudStandIn cloud) {
    this.cloud = cloud;
    cloud.route("/tis/ai/ws/audio/device/asr", (request, body) -> cloud.authorize(request) == null
        ? TextEndpoints.unauthorized() : new MockResponse().withWebSocketUpgrade(new AsrSession()));
  }

  /**
   * One recognition session: JSON {type: start|data|stop}; the audio (base64 PCM in "data") is
   * described as it grows (not definite), and finally on stop (definite). A translating session
   * adds translateResult.
   */
  static final class AsrSession extends WebSocketListener {
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private final String requestId = UUID.randomUUID().toString();
    private JsonObject start = new JsonObject();
    private int sequence;
    private int sampleRate = Audio.SAMPLE_RATE;
    private int reportedBytes;

    @Override
    public void onMessage(WebSocket socket, String text) {
      JsonObject message = JsonParser.parseString(text).getAsJsonObject();
      String type = message.has("type") ? message.get("type").getAsString() : "";
      switch (type) {
        case "start":
          start = message;
          if (message.has("sampleRate")) sampleRate = message.get("sampleRate").getAsInt();
          break;
        case "data":
          byte[] chunk = Base64.getMimeDecoder().decode(message.get("data").getAsString());
          audio.write(chunk, 0, chunk.length);
          if (audio.size() - reportedBytes >= sampleRate * 2) {
            reportedBytes = audio.size();
            send(socket, false);
          }
          break;
        case "stop":
          send(socket, true);
          break;
        default:
          JsonObject error = CloudStandIn.error(4000, "unknown message type " + type);
          socket.send(error.toString());
      }
    }

    private void send(WebSocket socket, boolean definite) {
      String text = Audio.describe(audio.toByteArray(), sampleRate);
      if (text.isEmpty() && !definite) return;
      JsonObject result = new JsonObject();
      result.addProperty("code", 200);
      result.addProperty("requestId", requestId);
      result.addProperty("sequence", sequence++);
      result.addProperty("textResult", text);
      result.addProperty("definite", definite);
      result.addProperty("definiteIndex", 0);
      result.addProperty("language", start.has("language") ? start.get("language").getAsString() : "");
      if (start.has("translate") && start.get("translate").getAsBoolean()) {
        JsonObject translation = new JsonObject();
        String target = start.has("targetLanguage") ? start.get("targetLanguage").getAsString() : "";
        translation.addProperty("text", "[" + target + "] " + text);
        translation.addProperty("definite", definite);
        translation.addProperty("definiteIndex", 0);
        result.add("translateResult", translation);
      }
      if (definite) result.addProperty("isLastPackage", true);
      socket.send(result.toString());
    }

    @Override
    public void onMessage(WebSocket socket, ByteString bytes) {
      audio.write(bytes.toByteArray(), 0, bytes.size());
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {}
  }
}
