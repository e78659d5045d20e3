/*
 * Sends speech synthesis, LLM text jobs and the feature-plan query through DartSide's default
 * channel after signing in. Plain synthesis answers with a JSON string of base64 PCM that is also
 * played, and ShadowAudioTrack counts the bytes written. The streamed, LLM and podcast-like jobs
 * answer through SDK events. llmText waits for a job's complete result event, then joins the
 * llmResponse pieces of every result event of that job in order.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.DartSide.args;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import testing.DartSide;

/** Speech synthesis, LLM text jobs and the feature plan, from the plugin's channel to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TextJobsTest {
  @Test
  public void textToSpeechAnswersAudioThatFollowsTheTextAndPlaysIt() throws Exception {
    try (DartSide dart = new DartSide()) {
      List<Integer> played = Collections.synchronizedList(new ArrayList<>());
      // Each write to an AudioTrack adds its length, so the sum is the total played.
      ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.length));
      dart.signIn();
      Object[] reply = dart.call("textToSpeech", args("text", "hello world", "voiceType", "v1", "encoding", "pcm"));
      assertEquals("success", reply[0]);
      JsonObject answer = JsonParser.parseString((String) reply[1]).getAsJsonObject();
      // The reply's result is a JSON string whose data field is base64-encoded PCM.
      byte[] pcm = Base64.getDecoder().decode(answer.get("data").getAsString());
      // Integer arithmetic gives 16000*880=14080000, /1000=14080, *2=28160 bytes.
      assertEquals(16000 * 880 / 1000 * 2, pcm.length);
      DartSide.pump(5000, () -> played.stream().mapToInt(Integer::intValue).sum() >= pcm.length);
      // After pump reaches the length, an exact match shows nothing more than the answer was
      // played.
      assertEquals(pcm.length, played.stream().mapToInt(Integer::intValue).sum());
    }
  }

  @Test
  public void streamedSpeechSynthesisSendsTheAudioInChunks() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      dart.call("textToSpeechByStream", args("text", "good evening", "voiceType", "v1", "encoding", "pcm"));
      assertNotNull(dart.awaitSdkEvent("textToSpeechStream.completed"));
      int bytes = 0;
      synchronized (dart.sdkEvents) {
        for (Map<String, Object> event : dart.sdkEvents) {
          if ("textToSpeechStream.audioChunk".equals(event.get("type"))) bytes += ((byte[]) event.get("bytes")).length;
        }
      }
      // The chunks add up to 16000*960/1000*2 = 30720 bytes.
      assertEquals(16000 * 960 / 1000 * 2, bytes);
    }
  }

  @Test
  public void llmJobsAnswerFromTheTextSent() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      dart.call("summaryByTextWithSplit", args("text", "The train leaves at noon. It is late."));
      // The text has 8 words, and the summary repeats its first sentence.
      assertEquals("Summary of 8 words: The train leaves at noon.", llmText(dart, "summary"));
      assertNotNull(dart.awaitSdkEvent("summary.close"));
      dart.call("translateByTextWithSplit", args("text", "good morning", "from", "en-US", "to", "zh-CN"));
      assertEquals("[zh-CN] good morning", llmText(dart, "translate"));
      // The method name is sent spelled as shown.
      dart.call("extracTraveInfoByText", args("text", "Fly to Paris on 2026-12-20 at 09:30"));
      assertEquals("{\"times\":[\"09:30\"],\"dates\":[\"2026-12-20\"],\"places\":[\"Paris\"]}", llmText(dart, "travelInfo"));
      // Empty text ends in summary.error with code 1004.
      dart.call("summaryByTextWithSplit", args("text", ""));
      Map<String, Object> error = dart.awaitSdkEvent("summary.error");
      assertEquals(1004, error.get("code"));
      assertEquals("success", dart.call("cancelSplitRequest", null)[0]);
    }
  }

  /** The pieces of the job's answer, joined once the complete one has come. */
  private static String llmText(DartSide dart, String prefix) {
    // The return value is ignored. If no complete result comes within 15000 ms, whatever pieces
    // arrived are still joined.
    dart.awaitEvent(dart.sdkEvents, prefix + ".result", e -> Boolean.TRUE.equals(((Map<?, ?>) e.get("data")).get("complete")), 15000);
    StringBuilder text = new StringBuilder();
    synchronized (dart.sdkEvents) {
      for (Map<String, Object> event : dart.sdkEvents) {
        // Every result event of the job counts, the complete one included, in arrival order.
        if ((prefix + ".result").equals(event.get("type"))) text.append(((Map<?, ?>) event.get("data")).get("llmResponse"));
      }
    }
    return text.toString();
  }

  @Test
  public void theFeatureListFollowsTheProductPlan() throws Exception {
    try (DartSide dart = new DartSide()) {
      // The plan for APP_ID enables only feature_ai_summary, and must be set before signIn.
      dart.cloud.plan(DartSide.APP_ID, new HashSet<>(Collections.singletonList("feature_ai_summary")));
      dart.signIn();
      Map<?, ?> reply = (Map<?, ?>) dart.call("getTcFeatureList", null)[1];
      // The brand in the reply is "plan-" followed by the app id.
      assertEquals("plan-" + DartSide.APP_ID, reply.get("deviceBrand"));
      List<?> features = (List<?>) reply.get("tcFeatureConfigs");
      // The list holds more than 10 configs even though only one feature is enabled.
      assertTrue(features.size() > 10);
      assertEquals(true, dart.call("isTcFeatureEnabled", args("feature", "feature_ai_summary"))[1]);
      assertEquals(false, dart.call("isTcFeatureEnabled", args("feature", "feature_text_to_image"))[1]);
    }
  }
}
