// Part of the cloud stand-in (stubs/cloud): the voice chat, voice clone and GUI control WebSockets.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

final class ChatSockets {
  /** The agents (speakers) the cloud offers: id, name, type, role. */
  final List<String[]> speakers = new CopyOnWriteArrayList<>(Arrays.asList(
      new String[] {"agent-1", "Ruby", "official", "friend"}, new String[] {"agent-2", "Stone", "official", "teacher"}));
  /** Cloned voices, by speaker id: the length of the sample each was made from. */
  final List<String> clonedSpeakers = new CopyOnWriteArrayList<>();

  ChatSockets(CloudStandIn cloud) {
    cloud.route("/tis/ai/ws/audio/device/chat", (request, body) -> cloud.authorize(request) == null
        ? TextEndpoints.unauthorized() : cloud.sockets.upgrade(new ChatSession()));
    cloud.route("/tis/ai/ws/audio/device/voiceclone", (request, body) -> cloud.authorize(request) == null
        ? TextEndpoints.unauthorized() : cloud.sockets.upgrade(new CloneSession()));
    cloud.route("/starburst/ai/ws/gui/control", (request, body) -> cloud.authorize(request) == null
        ? TextEndpoints.unauthorized() : cloud.sockets.upgrade(new GuiSession()));
  }

  /**
   * GUI control: a plain stand-in for the agent that drives a phone's screen. Each start or next
   * answers one step (Action, Summary) counted from the instruction, and asks the user to confirm
   * when the instruction pays, buys or deletes. A reset clears the count.
   */
  static final class GuiSession extends WebSocketListener {
    private int step;

    @Override
    public void onMessage(WebSocket socket, String message) {
      JsonObject json = JsonParser.parseString(message).getAsJsonObject();
      String type = CloudStandIn.str(json, "type");
      JsonObject answer = new JsonObject();
      answer.addProperty("code", 200);
      if ("reset".equals(type)) {
        step = 0;
        answer.addProperty("Summary", "reset");
      } else {
        step = "start".equals(type) ? 1 : step + 1;
        String instruction = CloudStandIn.str(json, "instruction");
        answer.addProperty("Action", "step " + step + ": " + instruction);
        answer.addProperty("Summary", "Step " + step + " of \"" + instruction + "\"");
        answer.addProperty("NeedUserConfirm", instruction.matches("(?i).*\\b(pay|buy|delete)\\b.*"));
      }
      socket.send(answer.toString());
    }
  }

  /**
   * One voice chat connection. A round starts with start, multi_start or opening_remarks and ends
   * with stop; the audio (or text, or image) sent in between is answered with the recognised text,
   * a reply derived from it, emotion and intent tags, the reply's audio in 16-byte-header frames
   * (dialogId LE, index LE, 8 bytes) ending with a silent frame, and conversationFinish.
   */
  final class ChatSession extends WebSocketListener {
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private final StringBuilder text = new StringBuilder();
    private byte[] image;
    private JsonObject round = new JsonObject();
    private volatile boolean interrupted;

    @Override
    public void onMessage(WebSocket socket, String message) {
      JsonObject json = JsonParser.parseString(message).getAsJsonObject();
      String type = json.has("type") && !json.get("type").isJsonNull() ? json.get("type").getAsString() : "";
      int dialogId = json.has("dialogId") ? json.get("dialogId").getAsInt() : 0;
      switch (type) {
        case "start":
        case "multi_start":
          round = json;
          audio.reset();
          text.setLength(0);
          image = null;
          interrupted = false;
          break;
        case "opening_remarks":
          interrupted = false;
          String role = json.has("role") && !json.get("role").isJsonNull() ? json.get("role").getAsString() : "assistant";
          reply(socket, dialogId, null, "Hello, I am your " + role + ".");
          break;
        case "stop":
          if (image != null) {
            answerImage(socket, dialogId);
          } else {
            String heard = text.length() > 0 ? text.toString() : Audio.describe(audio.toByteArray(), Audio.SAMPLE_RATE);
            reply(socket, dialogId, heard, heard.isEmpty() ? "I heard nothing." : "You said: " + heard);
          }
          break;
        case "ext_chat":
          interrupted = false;
          String asked = CloudStandIn.str(json, "text");
          reply(socket, dialogId, null, "You said: " + asked);
          break;
        case "":
          interrupted = false;
          String sample = CloudStandIn.str(json, "sampleText");
          sendAudio(socket, dialogId, sample);
          break;
        case "interrupt":
          interrupted = true;
          break;
        case "speakerList":
          JsonObject answer = new JsonObject();
          answer.addProperty("code", 200);
          JsonArray list = new JsonArray();
          for (String[] speaker : speakers) {
            JsonObject item = new JsonObject();
            item.addProperty("id", speaker[0]);
            item.addProperty("name", speaker[1]);
            item.addProperty("type", speaker[2]);
            item.addProperty("role", speaker[3]);
            list.add(item);
          }
          for (String id : clonedSpeakers) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("name", id);
            item.addProperty("type", "clone");
            item.addProperty("role", "");
            list.add(item);
          }
          answer.add("speakerList", list);
          socket.send(answer.toString());
          break;
        default:
          break;
      }
    }

    @Override
    public void onMessage(WebSocket socket, ByteString bytes) {
      byte[] data = bytes.toByteArray();
      if (startsWith(data, "IMAGE")) {
        // Chat frames carry three fixed bytes after the tag; question-solving frames do not.
        int end = indexOf(data, "IMAGEEND".getBytes(StandardCharsets.US_ASCII));
        image = Arrays.copyOfRange(data, round.has("toolkitInfo") ? 5 : 8, end < 0 ? data.length : end);
      } else if (startsWith(data, "TEXT")) {
        text.append(new String(data, 8, data.length - 8, StandardCharsets.UTF_8));
      } else {
        audio.write(data, 0, data.length);
      }
    }

    private void answerImage(WebSocket socket, int dialogId) {
      JsonObject result = new JsonObject();
      JsonObject toolkit = round.has("toolkitInfo") ? round.getAsJsonObject("toolkitInfo") : new JsonObject();
      String scene = toolkit.has("scene") ? toolkit.get("scene").getAsString() : "chat";
      String question = text.length() > 0 ? text.toString()
          : CloudStandIn.str(toolkit, "userPrompt");
      String content = "An image of " + image.length + " bytes" + (question.isEmpty() ? "" : ", asked: " + question);
      JsonObject response = message(dialogId);
      response.addProperty("responseText", content);
      response.addProperty("conversationFinish", false);
      socket.send(response.toString());
      result.addProperty("content", content);
      result.addProperty("contentType", 0);
      result.addProperty("imageSize", image.length);
      result.addProperty("scene", scene);
      JsonArray questions = new JsonArray();
      JsonObject item = new JsonObject();
      item.addProperty("index", 1);
      item.addProperty("questionNo", "1");
      questions.add(item);
      result.add("questionList", questions);
      JsonObject message = new JsonObject();
      message.addProperty("code", 200);
      message.addProperty("dialogId", dialogId);
      message.add("imageChatResponse", result);
      message.addProperty("conversationFinish", true);
      socket.send(message.toString());
    }

    /** Recognised text (when given), the reply, its tags and its audio. */
    private void reply(WebSocket socket, int dialogId, String heard, String answer) {
      if (heard != null) {
        JsonObject asr = message(dialogId);
        asr.addProperty("textResult", heard);
        asr.addProperty("definite", true);
        asr.addProperty("definiteIndex", 0);
        socket.send(asr.toString());
      }
      JsonObject emotion = message(dialogId);
      emotion.addProperty("tagType", "emotion");
      emotion.addProperty("tagContent", answer.endsWith("nothing.") ? "sad" : "happy");
      socket.send(emotion.toString());
      JsonObject intent = message(dialogId);
      intent.addProperty("tagType", "intent");
      JsonObject content = new JsonObject();
      content.addProperty("query", heard == null ? answer : heard);
      content.addProperty("intent", "chat");
      content.addProperty("skill", "chat");
      content.addProperty("value", "");
      content.add("intents", new JsonArray());
      intent.addProperty("tagContent", content.toString());
      socket.send(intent.toString());
      JsonObject response = message(dialogId);
      response.addProperty("responseText", answer);
      response.addProperty("conversationFinish", false);
      response.addProperty("definiteIndex", 0);
      socket.send(response.toString());
      sendAudio(socket, dialogId, answer);
      response.addProperty("conversationFinish", true);
      socket.send(response.toString());
    }

    private void sendAudio(WebSocket socket, int dialogId, String spoken) {
      byte[] pcm = Audio.toneFor(spoken, Audio.SAMPLE_RATE);
      int index = 0;
      for (int at = 0; at < pcm.length && !interrupted; at += 3200) {
        socket.send(audioFrame(dialogId, index++, Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 3200))));
      }
      socket.send(audioFrame(dialogId, index, new byte[640]));
    }
  }

  private static JsonObject message(int dialogId) {
    JsonObject json = new JsonObject();
    json.addProperty("code", 200);
    json.addProperty("dialogId", dialogId);
    return json;
  }

  private static ByteString audioFrame(int dialogId, int index, byte[] pcm) {
    ByteBuffer frame = ByteBuffer.allocate(16 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
    frame.putInt(dialogId).putInt(index).putLong(0).put(pcm);
    return ByteString.of(frame.array());
  }

  private static boolean startsWith(byte[] data, String tag) {
    byte[] bytes = tag.getBytes(StandardCharsets.US_ASCII);
    return data.length >= bytes.length && Arrays.equals(Arrays.copyOf(data, bytes.length), bytes);
  }

  private static int indexOf(byte[] data, byte[] part) {
    outer:
    for (int i = data.length - part.length; i >= 0; i--) {
      for (int j = 0; j < part.length; j++) {
        if (data[i + j] != part[j]) continue outer;
      }
      return i;
    }
    return -1;
  }

  /**
   * One voice clone: start, the sample's PCM, finish; the cloud answers {code:200} and the client
   * queries: a sample with at least one second of voice becomes speaker "clone-<n>" (statusCode 2),
   * a shorter one fails (statusCode 3).
   */
  final class CloneSession extends WebSocketListener {
    private final ByteArrayOutputStream sample = new ByteArrayOutputStream();

    @Override
    public void onMessage(WebSocket socket, String message) {
      JsonObject json = JsonParser.parseString(message).getAsJsonObject();
      String type = CloudStandIn.str(json, "type");
      JsonObject answer = new JsonObject();
      answer.addProperty("code", 200);
      if ("finish".equals(type)) {
        socket.send(answer.toString());
      } else if ("query".equals(type)) {
        double[] levels = Audio.frameLevels(sample.toByteArray(), Audio.SAMPLE_RATE);
        long voiced = Arrays.stream(levels).filter(level -> level > 500).count();
        if (voiced * 30 >= 1000) {
          String id = "clone-" + (clonedSpeakers.size() + 1);
          clonedSpeakers.add(id);
          answer.addProperty("statusCode", 2);
          answer.addProperty("speakerId", id);
        } else {
          answer.addProperty("statusCode", 3);
          answer.addProperty("msg", "sample too short: " + voiced * 30 + " ms of voice");
        }
        socket.send(answer.toString());
      }
    }

    @Override
    public void onMessage(WebSocket socket, ByteString bytes) {
      sample.write(bytes.toByteArray(), 0, bytes.size());
    }
  }
}
