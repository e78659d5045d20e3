/*
 * Starts a podcast job from a JSON content string after signing in and waits for the session to
 * finish. It then reads the recorded SDK events in order, while holding the list's lock, to
 * collect each round's text and the total bytes of round audio.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static testing.DartSide.args;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class PodcastJobTest {
  @Test
  public void aPodcastIsMadeRoundByRoundFromTheText() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      // The content argument is itself a JSON string whose input_text holds the text to voice.
      dart.call("startPodcast", args("content", "{\"input_text\": \"Hello there. How are you?\"}"));
      assertNotNull(dart.awaitSdkEvent("podcast.sessionFinished"));
      List<Object> texts = new ArrayList<>();
      int audio = 0;
      synchronized (dart.sdkEvents) {
        for (Map<String, Object> event : dart.sdkEvents) {
          // Each roundStart event contributes the text of its round, in event order.
          if ("podcast.roundStart".equals(event.get("type"))) texts.add(((Map<?, ?>) event.get("data")).get("text"));
          // The audio bytes sit under the event's "bytes" key, not in its data map.
          if ("podcast.roundAudioData".equals(event.get("type"))) audio += ((byte[]) event.get("bytes")).length;
        }
      }
      // The two sentences become two rounds, one sentence each.
      assertEquals(List.of("Hello there.", "How are you?"), texts);
      // The expression is integer arithmetic evaluated left to right: 2*16000=32000, *12=384000,
      // *80=30720000, /1000=30720, *2=61440 bytes.
      assertEquals(2 * 16000 * 12 * 80 / 1000 * 2, audio);
      assertNotNull(dart.awaitSdkEvent("podcast.end"));
      // An empty input_text ends in a podcast.error event.
      dart.call("startPodcast", args("content", "{\"input_text\": \"\"}"));
      assertNotNull(dart.awaitSdkEvent("podcast.error"));
    }
  }
}
