/*
 * Runs recognition and translation of microphone audio after signing in. DartSide.microphone
 * provides the audio, and stopRecoder ends the recording. finalText then waits for the final text
 * event. Recognition started before signIn ends in a speech.error event.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static testing.DartSide.args;

import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

/** Speech recognition and translation from the microphone, through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeechJobsTest {
  /**
   * Returns the first event of the given type whose data has definite or lastPackage set to true.
   * It waits up to 20000 ms and returns null if none comes.
   */
  private static Map<String, Object> finalText(DartSide dart, String type) {
    return dart.awaitEvent(dart.sdkEvents, type,
        e -> Boolean.TRUE.equals(((Map<?, ?>) e.get("data")).get("definite"))
            || Boolean.TRUE.equals(((Map<?, ?>) e.get("data")).get("lastPackage")), 20000);
  }

  @Test
  public void speechFromTheMicrophoneIsRecognised() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      // Three parts of speech are fed, and all three show up in the recognised text.
      DartSide.microphone(DartSide.speech(3));
      assertEquals("success", dart.call("startAsrByAudio", args("language", "zh-CN"))[0]);
      // An always-false condition makes pump run the full 4000 ms so the microphone audio is
      // consumed before stopRecoder.
      DartSide.pump(4000, () -> false);
      dart.call("stopRecoder", null);
      Map<String, Object> text = finalText(dart, "speech.recognizeText");
      assertNotNull(text);
      assertEquals("heard 3 parts: 0.60 s, 0.60 s, 0.60 s", ((Map<?, ?>) text.get("data")).get("textResult"));
    }
  }

  @Test
  public void speechIsTranslatedAndRecognitionBeforeSignInFails() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.init();
      // Only init has run, so recognition fails with speech.error.
      dart.call("startAsrByAudio", args("language", "zh-CN"));
      assertNotNull(dart.awaitSdkEvent("speech.error"));
      dart.signIn();
      DartSide.microphone(DartSide.speech(1));
      dart.call("startTranslateByAudio", args("from", "zh-CN", "to", "en-US"));
      DartSide.pump(1500, () -> false);
      dart.call("stopRecoder", null);
      Map<String, Object> translated = finalText(dart, "speech.translateText");
      assertNotNull(translated);
      // The translated text is the recognised text prefixed with the target language in brackets.
      assertEquals("[en-US] heard 1 part: 0.60 s",
          ((Map<?, ?>) ((Map<?, ?>) translated.get("data")).get("translateResult")).get("text"));
    }
  }
}
