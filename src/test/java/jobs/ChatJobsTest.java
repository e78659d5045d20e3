package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.DartSide.args;

import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

/** Voice chat by text, image questions and voice clone, from the plugin's channel to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
  /**
   * Without a speaker, getOpeningRemarks fails with code 1005. Once setVcSpeaker has run, a text
   * request gets a definite reply whose text echoes the request.
   */
  @Test
  public void voiceChatByTextAnswersWithTextAndTheReplysAudio() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      dart.call("getOpeningRemarks", args());
      assertEquals(1005, dart.awaitSdkEvent("voiceChat.error").get("code"));
      dart.call("setVcSpeaker", args("id", "agent-1", "name", "Ruby", "type", "official", "role", "friend"));
      dart.call("requestByText", args("text", "how are you"));
      Map<String, Object> response = dart.awaitEvent(dart.sdkEvents, "voiceChat.response", e -> Boolean.TRUE.equals(data(e).get("definite")), 15000);
      assertEquals("You said: how are you", data(response).get("text"));
      int bytes = 0;
      // Takes the event list's own lock while walking it, so the sum is taken over a list that is
      // not changed part way through.
      synchronized (dart.sdkEvents) {
        for (Map<String, Object> event : dart.sdkEvents) {
          if ("voiceChat.speech".equals(event.get("type"))) bytes += ((byte[]) event.get("bytes")).length;
        }
      }
      // Worked: 16000 * 21 = 336000, * 80 / 1000 = 26880, * 2 = 53760, plus 640 gives 54400 bytes,
      // summed over every voiceChat.speech event.
      assertEquals(16000 * 21 * 80 / 1000 * 2 + 640, bytes);
    }
  }

  @Test
  public void voiceChatFromTheMicrophoneOnceTheEarbudsSignedIn() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signInWithEarbuds();
      // call returns an array whose element 1 holds the result, here the speaker list; its second
      // entry must be Stone.
      java.util.List<?> speakers = (java.util.List<?>) dart.call("getVcSpeakerList", args())[1];
      assertEquals("Stone", ((Map<?, ?>) speakers.get(1)).get("name"));
      dart.call("setVcSpeaker", args("id", "agent-2", "name", "Stone", "type", "official", "role", "teacher"));
      DartSide.microphone(DartSide.speech(2));
      dart.call("startVoiceChat", args());
      Map<String, Object> response = dart.awaitEvent(dart.sdkEvents, "voiceChat.response", e -> Boolean.TRUE.equals(data(e).get("definite")), 15000);
      assertEquals("You said: heard 2 parts: 0.60 s, 0.60 s", data(response).get("text"));
      dart.call("stopVoiceChat", args());
      assertEquals("over", data(dart.awaitEvent(dart.sdkEvents, "voiceChat.stateChange", e -> "over".equals(data(e).get("state")), 5000)).get("state"));
    }
  }

  /**
   * An empty image is refused with -1004 before any answer. A 300-byte image then gets an answer
   * that names its size and the prompt.
   */
  @Test
  public void imageQuestionsAreAnsweredFromTheImageAndPrompt() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      dart.call("solveQuestion", args("image", new byte[0], "prompt", "2+2?"));
      assertEquals(-1004, dart.awaitSdkEvent("questionSolve.error").get("code"));
      dart.call("solveQuestion", args("image", new byte[300], "prompt", "2+2?"));
      Map<String, Object> text = dart.awaitEvent(dart.sdkEvents, "questionSolve.responseText", e -> !"".equals(data(e).get("text")), 15000);
      assertEquals("An image of 300 bytes, asked: 2+2?", data(text).get("text"));
      dart.awaitSdkEvent("questionSolve.completed");
      dart.call("recognizeImageByText", args("text", "what is it", "image", new byte[200]));
      // Accepts only a dialogId different from the earlier question's, so the image answer is
      // known to come from the new request.
      Map<String, Object> image = dart.awaitEvent(dart.sdkEvents, "voiceChat.imageResponse", e -> !data(e).get("dialogId").equals(data(text).get("dialogId")), 15000);
      assertEquals("An image of 200 bytes, asked: what is it", ((Map<?, ?>) data(image).get("result")).get("content"));
    }
  }

  /**
   * Starting a clone before getVoiceCloneText has been called fails with -1. With the text fetched
   * and three speech parts on the microphone, a start and stop yield speaker clone-1.
   */
  @Test
  public void voiceCloneTurnsARecordedSampleIntoASpeaker() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      dart.call("startVoiceClone", args());
      assertEquals(-1, dart.awaitSdkEvent("voiceClone.error").get("code"));
      // Clears the earlier error, so the awaits below only see events of the second attempt.
      dart.sdkEvents.clear();
      assertTrue(((String) dart.call("getVoiceCloneText", args())[1]).length() > 0);
      DartSide.microphone(DartSide.speech(3));
      dart.call("startVoiceClone", args());
      // The condition never holds, so the pump runs the full 3600 ms while the sample is recorded.
      DartSide.pump(3600, () -> false);
      dart.call("stopVoiceClone", args());
      Map<String, Object> success = dart.awaitSdkEvent("voiceClone.success");
      assertEquals("clone-1", ((Map<?, ?>) data(success).get("speaker")).get("id"));
    }
  }

  /**
   * Casts an event's data entry; the events checked here keep their fields under that key.
   */
  private static Map<?, ?> data(Map<String, Object> event) {
    return (Map<?, ?>) event.get("data");
  }
}
