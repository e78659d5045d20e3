// Part of the cloud stand-in (stubs/cloud): the realtime video call's WebSocket. The SDK names
// its host in code (wss://speech.byted.org); the test JVM's hosts file maps that name to
// 127.0.0.1 and trusts this server's certificate (app/pom.xml), so it listens on port 443.
package cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A realtime dialog: session.create is answered with session.created; text the client commits
 * (its greeting) is spoken back; microphone audio is transcribed once a voiced part is followed by
 * 0.6 s of silence, and answered with text and 24 kHz audio naming what was heard and how many
 * video frames came with it.
 */
public final class RealtimeCall implements Closeable {
  private final MockWebServer server = new MockWebServer();
  private final CloudStandIn.Sockets sockets = new CloudStandIn.Sockets();

  public RealtimeCall start() throws Exception {
    server.useHttps(FileEndpoints.tls().getSocketFactory(), false);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        // Only the presence of both key headers is checked, so any non-empty values get the
        // socket, whereas a real authenticated service checks that the keys themselves are valid.
        if (isEmpty(request.getHeader("X-Api-App-Key")) || isEmpty(request.getHeader("X-Api-Access-Key"))) {
          return new MockResponse().setResponseCode(401);
        }
        return sockets.upgrade(new Dialog());
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 443);
    return this;
  }

  @Override
  public void close() throws IOException {
    sockets.cancelAll();
    server.shutdown();
  }

  private static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  static final class Dialog extends WebSocketListener {
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private final StringBuilder spoken = new StringBuilder();
    private int frames;
    private int silentMs;
    private boolean voiced;

    @Override
    public void onMessage(WebSocket socket, String message) {
      JsonObject event = JsonParser.parseString(message).getAsJsonObject();
      switch (event.get("type").getAsString()) {
        case "session.create":
          send(socket, "session.created", null, null);
          break;
        case "speech_text_buffer.append":
          spoken.append(event.get("text").getAsString());
          break;
        case "speech_text_buffer.commit":
          spoken.append(event.get("text").getAsString());
          answer(socket, spoken.toString());
          spoken.setLength(0);
          break;
        case "input_image_buffer.append":
          frames++;
          break;
        case "input_audio_buffer.append":
          listen(socket, Base64.getDecoder().decode(event.get("audio").getAsString()));
          break;
        default:
          break;
      }
    }

    private void listen(WebSocket socket, byte[] pcm) {
      java.nio.ShortBuffer samples = java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
      double sum = 0;
      for (int i = 0; i < samples.limit(); i++) sum += (double) samples.get(i) * samples.get(i);
      boolean loud = samples.limit() > 0 && Math.sqrt(sum / samples.limit()) > 500;
      if (loud && !voiced) {
        voiced = true;
        send(socket, "conversation.item.input_audio_transcription.started", null, null);
      }
      if (!voiced) return;
      heard.write(pcm, 0, pcm.length);
      silentMs = loud ? 0 : silentMs + pcm.length * 1000 / (2 * Audio.SAMPLE_RATE);
      if (silentMs >= 600) {
        String transcript = Audio.describe(heard.toByteArray(), Audio.SAMPLE_RATE);
        heard.reset();
        voiced = false;
        silentMs = 0;
        send(socket, "conversation.item.input_audio_transcription.completed", "transcript", transcript);
        answer(socket, "You said: " + transcript + "; " + frames + " video frames seen.");
      }
    }

    private void answer(WebSocket socket, String text) {
      send(socket, "response.output_text.delta", "delta", text);
      send(socket, "response.output_text.done", "text", text);
      send(socket, "response.output_audio.started", null, null);
      byte[] pcm = Audio.toneFor(text, 24000);
      for (int at = 0; at < pcm.length; at += 9600) {
        send(socket, "response.output_audio.delta", "delta",
            Base64.getEncoder().encodeToString(Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 9600))));
      }
      send(socket, "response.output_audio.done", null, null);
    }

    private static void send(WebSocket socket, String type, String key, String value) {
      JsonObject event = new JsonObject();
      event.addProperty("type", type);
      if (key != null) event.addProperty(key, value);
      socket.send(event.toString());
    }
  }
}
