// Part of the cloud stand-in (stubs/cloud): the plain HTTP and server-sent-event endpoints.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class TextEndpoints {
  /** The feature ids of the SDK (FeatureIds). */
  static final String[] FEATURES = {"feature_realtime", "feature_talk_translate", "feature_interrupt_chat",
      "feature_text_translate", "feature_subtitle_translate", "feature_simultaneous_interpretation",
      "feature_vision_chat", "feature_multi_turn_chat", "feature_ai_summary", "feature_text_to_image",
      "feature_travel_info_extraction", "feature_meeting_record", "feature_call_record",
      "feature_speaker_separate", "feature_custom_audio"};

  private final CloudStandIn cloud;
  final Map<String, Set<String>> plans = new ConcurrentHashMap<>();

  TextEndpoints(CloudStandIn cloud) {
    this.cloud = cloud;
    cloud.route("/tis/device/get/tc/feature", this::features);
    cloud.route("/starburst/ai/tts", this::tts);
    cloud.route("/tis/ai/device/llm/stream", this::llm);
    cloud.route("/tis/ai/device/podcast/stream", this::podcast);
  }

  /** A podcast of the input text: one round a sentence, two speakers taking turns, each with its audio. */
  private MockResponse podcast(RecordedRequest request, JsonObject body) {
    if (cloud.authorize(request) == null) return unauthorized();
    String input = CloudStandIn.str(body, "input_text");
    StringBuilder events = new StringBuilder();
    if (input.trim().isEmpty()) {
      appendEvent(events, "error", CloudStandIn.error(400, "input_text is empty").toString());
      return new MockResponse().setHeader("Content-Type", "text/event-stream").setHeader("Connection", "close")
          .setBody(events.toString());
    }
    String taskId = java.util.UUID.randomUUID().toString();
    appendEvent(events, "EventType_ConnectionStarted", "{}");
    JsonObject started = new JsonObject();
    started.addProperty("task_id", taskId);
    appendEvent(events, "EventType_SessionStarted", started.toString());
    String[] sentences = input.trim().split("(?<=[.!?。！？])\\s*");
    for (int round = 0; round < sentences.length; round++) {
      JsonObject start = new JsonObject();
      start.addProperty("round_id", round);
      start.addProperty("speaker", round % 2 == 0 ? "host_a" : "host_b");
      start.addProperty("text", sentences[round]);
      appendEvent(events, "EventType_PodcastRoundStart", start.toString());
      appendEvent(events, "EventType_PodcastRoundResponse",
          Base64.getEncoder().encodeToString(Audio.toneFor(sentences[round], Audio.SAMPLE_RATE)));
      JsonObject end = new JsonObject();
      end.addProperty("round_id", round);
      end.addProperty("is_error", false);
      appendEvent(events, "EventType_PodcastRoundEnd", end.toString());
    }
    JsonObject meta = new JsonObject();
    meta.addProperty("audio_url", cloud.url() + "/podcast/" + taskId + ".pcm");
    JsonObject finished = new JsonObject();
    finished.add("meta_info", meta);
    appendEvent(events, "EventType_PodcastEnd", finished.toString());
    appendEvent(events, "EventType_SessionFinished", "{}");
    appendEvent(events, "EventType_ConnectionFinished", "{}");
    return new MockResponse().setHeader("Content-Type", "text/event-stream").setHeader("Connection", "close")
        .setBody(events.toString());
  }

  private static void appendEvent(StringBuilder events, String type, String data) {
    events.append("event: ").append(type).append("\ndata: ").append(data).append("\n\n");
  }

  static MockResponse unauthorized() {
    return CloudStandIn.json(401, CloudStandIn.error(401, "unauthorized"));
  }

  /** The product's plan: every feature, enabled when the plan names it (all without a plan). */
  private MockResponse features(RecordedRequest request, JsonObject body) {
    CloudStandIn.Session session = cloud.authorize(request);
    if (session == null) return unauthorized();
    Set<String> plan = plans.get(session.productKey);
    JsonObject answer = new JsonObject();
    answer.addProperty("tcID", "plan-" + session.productKey);
    answer.addProperty("tcName", plan == null ? "full" : "custom");
    JsonArray list = new JsonArray();
    for (String feature : FEATURES) {
      JsonObject item = new JsonObject();
      item.addProperty("featureID", feature);
      item.addProperty("enable", plan == null || plan.contains(feature));
      item.addProperty("description", feature.substring("feature_".length()).replace('_', ' '));
      item.add("languageList", new JsonArray());
      list.add(item);
    }
    answer.add("featureList", list);
    return CloudStandIn.json(200, answer);
  }

  /** Whole speech synthesis: the request's text as a tone, base64 in "data". */
  private MockResponse tts(RecordedRequest request, JsonObject body) {
    if (cloud.authorize(request) == null) return unauthorized();
    JsonObject inner = JsonParser.parseString(body.get("RequestJson").getAsString()).getAsJsonObject();
    String text = inner.getAsJsonObject("request").get("text").getAsString();
    int rate = inner.getAsJsonObject("audio").has("rate") ? inner.getAsJsonObject("audio").get("rate").getAsInt() : 16000;
    if (text.trim().isEmpty()) return CloudStandIn.json(200, CloudStandIn.error(3010, "text is empty"));
    byte[] pcm = Audio.toneFor(text, rate);
    JsonObject answer = new JsonObject();
    answer.addProperty("code", 3000);
    answer.addProperty("message", "Success");
    answer.addProperty("reqid", inner.getAsJsonObject("request").get("reqid").getAsString());
    answer.addProperty("data", Base64.getEncoder().encodeToString(pcm));
    JsonObject addition = new JsonObject();
    addition.addProperty("duration", String.valueOf(pcm.length / 2 * 1000 / rate));
    answer.add("addition", addition);
    return CloudStandIn.json(200, answer);
  }

  /** LLM text jobs, answered as server-sent events: the answer in pieces, the last complete. */
  private MockResponse llm(RecordedRequest request, JsonObject body) {
    if (cloud.authorize(request) == null) return unauthorized();
    String text = CloudStandIn.str(body, "text");
    String scene = CloudStandIn.str(body, "scene");
    if (text.trim().isEmpty()) {
      return CloudStandIn.json(400, CloudStandIn.error(400, "text is empty"));
    }
    String answer;
    switch (scene) {
      case "summary":
        answer = summary(text);
        break;
      case "translate":
        JsonObject param = body.has("translateParam") ? body.getAsJsonObject("translateParam") : new JsonObject();
        String target = CloudStandIn.str(param, "targetLanguage");
        // No translation is made: the text comes back unchanged behind the target language in
        // brackets, unlike a real translation, which rewrites it in that language.
        answer = "[" + target + "] " + text;
        break;
      case "travel_info_extraction":
        answer = travelInfo(text);
        break;
      default:
        return CloudStandIn.json(400, CloudStandIn.error(400, "unknown scene " + scene));
    }
    List<String> pieces = new ArrayList<>();
    int step = Math.max(1, (answer.length() + 2) / 3);
    for (int i = 0; i < answer.length(); i += step) pieces.add(answer.substring(i, Math.min(answer.length(), i + step)));
    StringBuilder events = new StringBuilder();
    String requestId = java.util.UUID.randomUUID().toString();
    for (int i = 0; i < pieces.size(); i++) {
      JsonObject event = new JsonObject();
      event.addProperty("code", 200);
      event.addProperty("msg", "ok");
      event.addProperty("requestId", requestId);
      event.addProperty("contextId", requestId);
      event.addProperty("llmResponse", pieces.get(i));
      event.addProperty("complete", i == pieces.size() - 1);
      // The token counts are character counts of the input and of each piece, not the tokenizer
      // counts that a real model reports.
      event.addProperty("inputToken", text.length());
      event.addProperty("outputToken", pieces.get(i).length());
      events.append("data: ").append(event).append("\n\n");
    }
    return new MockResponse().setHeader("Content-Type", "text/event-stream").setHeader("Connection", "close")
        .setBody(events.toString());
  }

  /** The first sentence and the length of the text. */
  static String summary(String text) {
    String first = text.split("(?<=[.!?。！？])\\s*")[0].trim();
    return "Summary of " + text.trim().split("\\s+").length + " words: " + first;
  }

  /** Times, dates and capitalised places named in the text, as JSON. */
  static String travelInfo(String text) {
    Set<String> times = new LinkedHashSet<>();
    Matcher time = Pattern.compile("\\b\\d{1,2}:\\d{2}\\b").matcher(text);
    while (time.find()) times.add(time.group());
    Set<String> dates = new LinkedHashSet<>();
    Matcher date = Pattern.compile("\\b\\d{4}-\\d{2}-\\d{2}\\b").matcher(text);
    while (date.find()) dates.add(date.group());
    Set<String> places = new LinkedHashSet<>();
    Matcher place = Pattern.compile("(?:to|from|in|at)\\s+([A-Z][a-zA-Z]+)").matcher(text);
    while (place.find()) places.add(place.group(1));
    JsonObject info = new JsonObject();
    info.add("times", toArray(times));
    info.add("dates", toArray(dates));
    info.add("places", toArray(places));
    return info.toString();
  }

  private static JsonArray toArray(Set<String> values) {
    JsonArray array = new JsonArray();
    values.forEach(array::add);
    return array;
  }
}
