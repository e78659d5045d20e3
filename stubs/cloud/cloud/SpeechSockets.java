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
        ? TextEndpoints.unauthorized() : cloud.sockets.upgrade(new AsrSession()));
    for (String path : new String[] {"/starburst/ai/tts/bidirection", "/starburst/ai/tts/bidirection/v2"}) {
      cloud.route(path, (request, body) -> cloud.authorize(request) == null
          ? TextEndpoints.unauthorized() : cloud.sockets.upgrade(new TtsSession()));
    }
  }

  /**
   * Streamed speech synthesis in the binary event protocol (big-endian): a client frame is a
   * 4-byte header, the event, the session id (events from 100 on) and a JSON payload; the server
   * answers 1 StartConnection with 50, 100 StartSession with 150, gathers the text of the 200
   * TaskRequests, and on 102 FinishSession sends the text's tone as 352 audio frames and 152; 2
   * FinishConnection gets 52.
   */
  static final class TtsSession extends WebSocketListener {
    private final StringBuilder text = new StringBuilder();
    private int sampleRate = Audio.SAMPLE_RATE;

    @Override
    public void onMessage(WebSocket socket, ByteString bytes) {
      java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(bytes.toByteArray());
      in.position((in.get(0) & 0x0F) * 4);
      int event = in.getInt();
      String sessionId = event >= 100 ? readString(in) : "";
      JsonObject payload = JsonParser.parseString(readString(in)).getAsJsonObject();
      switch (event) {
        case 1:
          socket.send(frame(0x9, 50, null, "connection-1", "{}".getBytes()));
          break;
        case 100:
          JsonObject params = payload.has("req_params") ? payload.getAsJsonObject("req_params") : new JsonObject();
          if (params.has("audio_params") && params.getAsJsonObject("audio_params").has("sample_rate")) {
            sampleRate = params.getAsJsonObject("audio_params").get("sample_rate").getAsInt();
          }
          socket.send(frame(0x9, 150, sessionId, null, "{}".getBytes()));
          break;
        case 200:
          JsonObject task = payload.getAsJsonObject("req_params");
          if (task != null && task.has("text")) text.append(task.get("text").getAsString());
          break;
        case 102:
          if (text.toString().trim().isEmpty()) {
            socket.send(frame(0x9, 153, sessionId, null, "{\"code\":45000001,\"message\":\"text is empty\"}".getBytes()));
            break;
          }
          byte[] pcm = Audio.toneFor(text.toString(), sampleRate);
          for (int at = 0; at < pcm.length; at += 3200) {
            socket.send(frame(0xB, 352, sessionId, null, java.util.Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 3200))));
          }
          socket.send(frame(0x9, 152, sessionId, null, "{}".getBytes()));
          break;
        case 2:
          socket.send(frame(0x9, 52, null, "connection-1", "{}".getBytes()));
          socket.close(1000, "finished");
          break;
        default:
          break;
      }
    }

    private static String readString(java.nio.ByteBuffer in) {
      byte[] value = new byte[in.getInt()];
      in.get(value);
      return new String(value, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static ByteString frame(int msgType, int event, String sessionId, String connectId, byte[] payload) {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      java.nio.ByteBuffer head = java.nio.ByteBuffer.allocate(8);
      head.put((byte) 0x11).put((byte) (msgType << 4 | 4)).put((byte) 0x10).put((byte) 0).putInt(event);
      out.write(head.array(), 0, 8);
      for (String id : new String[] {sessionId, connectId}) {
        if (id != null) {
          byte[] value = id.getBytes(java.nio.charset.StandardCharsets.UTF_8);
          out.write(java.nio.ByteBuffer.allocate(4).putInt(value.length).array(), 0, 4);
          out.write(value, 0, value.length);
        }
      }
      out.write(java.nio.ByteBuffer.allocate(4).putInt(payload.length).array(), 0, 4);
      out.write(payload, 0, payload.length);
      return ByteString.of(out.toByteArray());
    }
  }

  /**
   * One recognition session: JSON {type: start|data|stop}; the audio (base64 PCM in "data") is
   * described as it grows (not definite), when an utterance ends in endWindowSize ms of silence
   * (definite), and finally on stop (definite, last package). A translating session
   * adds translateResult, and with tts the translation's audio (ttsResult) when definite.
   */
  static final class AsrSession extends WebSocketListener {
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private final String requestId = UUID.randomUUID().toString();
    private JsonObject start = new JsonObject();
    private int sequence;
    private int sampleRate = Audio.SAMPLE_RATE;
    private int reportedBytes;
    private int spokenBytes;

    @Override
    public void onMessage(WebSocket socket, String text) {
      JsonObject message = JsonParser.parseString(text).getAsJsonObject();
      String type = CloudStandIn.str(message, "type");
      switch (type) {
        case "start":
          start = message;
          if (message.has("sampleRate")) sampleRate = message.get("sampleRate").getAsInt();
          break;
        case "data":
          byte[] chunk = Base64.getMimeDecoder().decode(message.get("data").getAsString());
          audio.write(chunk, 0, chunk.length);
          if (utteranceEnded()) {
            reportedBytes = spokenBytes = audio.size();
            send(socket, true, false);
          } else if (audio.size() - reportedBytes >= sampleRate * 2) {
            reportedBytes = audio.size();
            send(socket, false, false);
          }
          break;
        case "stop":
          send(socket, true, true);
          break;
        default:
          JsonObject error = CloudStandIn.error(4000, "unknown message type " + type);
          socket.send(error.toString());
      }
    }

    /** Voice since the last definite result, then at least endWindowSize ms of silence. */
    private boolean utteranceEnded() {
      double[] levels = Audio.frameLevels(audio.toByteArray(), sampleRate);
      int window = (start.has("endWindowSize") ? start.get("endWindowSize").getAsInt() : 900) / 30;
      int from = spokenBytes / (sampleRate * 30 / 1000 * 2);
      int lastVoiced = -1;
      for (int i = from; i < levels.length; i++) if (levels[i] > 500) lastVoiced = i;
      return lastVoiced >= 0 && levels.length - 1 - lastVoiced >= window;
    }

    private void send(WebSocket socket, boolean definite, boolean last) {
      String text = Audio.describe(audio.toByteArray(), sampleRate);
      if (text.isEmpty() && !definite) return;
      JsonObject result = new JsonObject();
      result.addProperty("code", 200);
      result.addProperty("requestId", requestId);
      result.addProperty("sequence", sequence++);
      result.addProperty("textResult", text);
      result.addProperty("definite", definite);
      result.addProperty("definiteIndex", 0);
      result.addProperty("language", CloudStandIn.str(start, "language"));
      if (start.has("translate") && start.get("translate").getAsBoolean()) {
        JsonObject translation = new JsonObject();
        String target = CloudStandIn.str(start, "targetLanguage");
        // Nothing is translated here: the translation is the recognised text unchanged behind the
        // target language in brackets, unlike a real translating recognizer, which returns text in
        // the target language.
        translation.addProperty("text", "[" + target + "] " + text);
        translation.addProperty("definite", definite);
        translation.addProperty("definiteIndex", 0);
        result.add("translateResult", translation);
        if (definite && start.has("tts") && start.get("tts").getAsBoolean()) {
          // The translation spoken: its tone as 16 kHz PCM.
          JsonObject tts = new JsonObject();
          tts.addProperty("streamPiece", Base64.getEncoder().encodeToString(Audio.toneFor(translation.get("text").getAsString(), Audio.SAMPLE_RATE)));
          tts.addProperty("index", 0);
          tts.addProperty("translateIndex", 0);
          result.add("ttsResult", tts);
        }
      }
      if (last) result.addProperty("isLastPackage", true);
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
