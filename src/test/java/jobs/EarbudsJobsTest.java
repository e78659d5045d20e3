package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.DartSide.args;

import device.Earbuds;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

/** Jobs the earbuds drive once signed in: recording and translation, files, voice chat. */
@RunWith(RobolectricTestRunner.class)
public class EarbudsJobsTest {
  /**
   * A first start with buds.recordError set to 2 must fail with code 2. Once recordError is reset
   * to 0, the same start records, and the definite text reaches sdkEvents and is also shown on the
   * buds after setEnableTextSync.
   */
  @Test
  public void recordingOnTheEarbudsIsRecognisedAndShownOnThem() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.signInWithEarbuds();
      buds.sound = DartSide.speech(2);
      dart.call("setEnableTextSync", args("enabled", true));
      buds.recordError = 2;
      dart.call("startDeviceRecord", args("type", 1, "from", "zh-CN"));
      Map<String, Object> refused = dart.awaitEvent(dart.sdkEvents, "deviceRecord.error", e -> true, 10000);
      assertEquals(2, refused.get("code"));
      buds.recordError = 0;
      dart.call("startDeviceRecord", args("type", 1, "from", "zh-CN"));
      assertNotNull(dart.awaitEvent(dart.sdkEvents, "deviceRecord.stateChange", e -> true, 10000));
      // The condition never holds, so two seconds of the buds' sound are recorded before the stop.
      DartSide.pump(2000, () -> false);
      dart.call("stopDeviceRecorder", args("type", 1));
      Map<String, Object> text = dart.awaitEvent(dart.sdkEvents, "speech.recognizeText",
          e -> Boolean.TRUE.equals(((Map<?, ?>) e.get("data")).get("definite")), 15000);
      assertEquals("heard 2 parts: 0.60 s, 0.60 s", ((Map<?, ?>) text.get("data")).get("textResult"));
      // The text on the buds can appear after the sdk event, so the test waits up to 3000 ms for
      // it and then asserts, with the shown list as the message.
      DartSide.pump(3000, () -> buds.shown.contains("0:heard 2 parts: 0.60 s, 0.60 s"));
      assertTrue(buds.shown.toString(), buds.shown.contains("0:heard 2 parts: 0.60 s, 0.60 s"));
    }
  }

  /**
   * Translates from en-US to fr-FR. A stateChange with recordType 3 marks the job running, and
   * after the stop the translation, tagged [fr-FR], is shown with prefix 1.
   */
  @Test
  public void a2dpTranslationShowsTheTranslationOnTheEarbuds() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.signInWithEarbuds();
      buds.sound = DartSide.speech(1);
      dart.call("setEnableTextSync", args("enabled", true));
      dart.call("startA2DPTranslate", args("from", "en-US", "to", "fr-FR"));
      assertNotNull(dart.awaitEvent(dart.sdkEvents, "deviceRecord.stateChange", e -> Integer.valueOf(3).equals(((Map<?, ?>) e.get("data")).get("recordType")), 10000));
      DartSide.pump(1500, () -> false);
      dart.call("stopA2DPTranslate", null);
      String translated = "1:[fr-FR] heard 1 part: 0.60 s";
      DartSide.pump(15000, () -> buds.shown.contains(translated));
      assertTrue(buds.shown.toString(), buds.shown.contains(translated));
      // The recognized text is reported in the source language, en-US, not in the target language.
      assertEquals("en-US", ((Map<?, ?>) dart.awaitSdkEvent("speech.recognizeText").get("data")).get("language"));
      // State 2 marks the recording as ended after stopA2DPTranslate.
      assertNotNull(dart.awaitEvent(dart.sdkEvents, "deviceRecord.stateChange", e -> Integer.valueOf(2).equals(((Map<?, ?>) e.get("data")).get("state")), 10000));
    }
  }

  /**
   * As in the chat-by-text case, the first start fails with 1005 until a speaker is set. After
   * that, the buds' one speech part is heard as dialog 7 and answered.
   */
  @Test
  public void voiceChatFromTheEarbuds() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.signInWithEarbuds();
      buds.sound = DartSide.speech(1);
      dart.call("setEnableTextSync", args("enabled", true));
      dart.call("startDeviceVoiceChat", args());
      assertEquals(1005, dart.awaitSdkEvent("voiceChat.error").get("code"));
      dart.call("setVcSpeaker", args("id", "agent-1", "name", "Ruby", "type", "official", "role", "friend"));
      // Value 0 for 0x25 is set before the start and value 1 before the stop; the stop must then
      // send 74:6 to the buds.
      buds.configure(0x25, 0, 0);
      dart.call("startDeviceVoiceChat", args());
      Map<String, Object> asr = dart.awaitEvent(dart.sdkEvents, "voiceChat.asr", e -> true, 15000);
      assertNotNull(dart.sdkEvents.toString() + buds.received, asr);
      assertEquals("heard 1 part: 0.60 s", ((Map<?, ?>) asr.get("data")).get("text"));
      assertEquals(7, ((Map<?, ?>) asr.get("data")).get("dialogId"));
      // The reply is shown on the earbuds, and, as they have no A2DP, its audio goes to them over
      // the voice chat command, framed by TTS start (74/8) and end (74/10).
      DartSide.pump(15000, () -> buds.received.contains("74:10"));
      assertTrue(buds.shown.toString(), buds.shown.contains("2:You said: heard 1 part: 0.60 s"));
      assertTrue(buds.received.toString(), buds.received.indexOf("74:8") < buds.received.indexOf("74:10"));
      // More than 16000 bytes must have been played on channel 0, so the reply audio itself was
      // sent, not only its start and end frames.
      assertTrue(buds.played.toString(), buds.played.get(0).size() > 16000);
      buds.configure(0x25, 1, 0);
      dart.call("stopDeviceVoiceChat", args("reason", 7));
      DartSide.pump(5000, () -> buds.received.contains("74:6"));
      assertTrue(buds.received.toString(), buds.received.contains("74:6"));
    }
  }

  /**
   * Call translation, type 4, carries one speech part on buds.sound and two on buds.callSound. The
   * channel 2 text must be the two-part one, which shows that the two sounds stay on separate
   * channels.
   */
  @Test
  public void callTranslationSpeaksEachSidesTranslationBackToTheEarbuds() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.signInWithEarbuds();
      buds.sound = DartSide.speech(1);
      buds.callSound = DartSide.speech(2);
      dart.call("startDeviceRecord", args("type", 4, "translate", true, "tts", true, "from", "zh-CN", "to", "en-US"));
      // Each side is decoded from the earbuds' Opus, recognised on its own channel, and its
      // translation spoken back to the earbuds as Opus on that channel.
      Map<String, Object> right = dart.awaitEvent(dart.sdkEvents, "speech.translateText", e -> Integer.valueOf(2).equals(((Map<?, ?>) e.get("data")).get("channel"))
          && Boolean.TRUE.equals(((Map<?, ?>) ((Map<?, ?>) e.get("data")).get("translateResult")).get("definite")), 20000);
      assertTrue(right.toString(), ((String) ((Map<?, ?>) ((Map<?, ?>) right.get("data")).get("translateResult")).get("text")).startsWith("[en-US] heard 2 parts: "));
      // Waits until both channels have played audio and channel 2 has more than 16000 bytes.
      DartSide.pump(10000, () -> buds.played.containsKey(1) && buds.played.containsKey(2) && buds.played.get(2).size() > 16000);
      assertTrue(buds.played.keySet().toString(), buds.played.containsKey(1) && buds.played.get(2).size() > 16000);
      dart.call("stopDeviceRecorder", args("type", 4));
      assertNotNull(dart.awaitEvent(dart.sdkEvents, "deviceRecord.stateChange", e -> Integer.valueOf(2).equals(((Map<?, ?>) e.get("data")).get("state")), 10000));
    }
  }

  @Test
  public void speechToImageFromTheEarbuds() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.signInWithEarbuds();
      // Half a second of silence, then speech.
      buds.sound = java.util.Arrays.copyOf(new byte[16000], 16000 + 38400);
      System.arraycopy(DartSide.speech(1), 0, buds.sound, 16000, 38400);
      dart.call("setEnableTextSync", args("enabled", true));
      // The earbuds keep one 64 x 64 picture.
      buds.configure(0x42, 1, 0);
      buds.configure(0x43, 64, 0);
      buds.configure(0x44, 64, 0);
      // A picture of a text never recognised: 5, no text.
      buds.draw("no-such-request");
      DartSide.pump(10000, () -> buds.imageResult != -1);
      assertEquals(5, buds.imageResult);
      // -1 is the "no answer yet" value that the pumps wait on, so it is reset before asking
      // again.
      buds.imageResult = -1;
      buds.askForImage();
      DartSide.pump(20000, () -> buds.imageResult != -1);
      assertEquals(buds.received.toString(), 0, buds.imageResult);
      assertTrue(buds.shown.toString(), buds.shown.size() == 1 && buds.shown.get(0).startsWith("3:heard 1 part: "));
      // The converted picture must land at the feed path of type 8.
      java.io.File image = new java.io.File(com.pellanex.sdk.core.feed.FeedManager.getFeedPathByType(8, false, 0));
      assertTrue(image + " converted", image.length() > 0);
    }
  }

  @Test
  public void feedNewsWallpaperAndAudioReachTheEarbuds() throws Exception {
    try (DartSide dart = new DartSide()) {
      Earbuds buds = dart.signInWithEarbuds();
      // Setting 0x01 to 12 before asking for feed 1 gives the twelve news items checked below.
      buds.configure(0x01, 12, 0);
      buds.askForFeed(1);
      DartSide.pump(20000, () -> buds.files.containsKey(1));
      // Twelve news items in the feed file, longer than the earbuds' 1 KB pages.
      String news = new String(buds.files.get(1), java.nio.charset.StandardCharsets.UTF_8);
      assertTrue(news, news.contains("Item 12 of news-daily") && buds.files.get(1).length > 1024);
      buds.configure(0x01, 0, 0);
      // A wallpaper, converted to the earbuds' 64 x 48 screen (RGB565 and a 4-byte header).
      buds.configure(0x33, 64, 0);
      buds.configure(0x34, 48, 0);
      buds.askForFeed(4);
      DartSide.pump(20000, () -> buds.files.containsKey(4));
      // Worked: 64 * 48 = 3072 pixels, * 2 = 6144 bytes, plus the 4-byte header gives 6148.
      assertEquals(64 * 48 * 2 + 4, buds.files.get(4).length);
      // The first item read out: downloaded, encoded to Opus and sent in pieces.
      buds.askForAudio(1, "news-daily", "news-daily-1-0", 0);
      DartSide.pump(15000, () -> buds.audioPieces.containsKey("news-daily-1-0"));
      byte[] opus = buds.audioPieces.get("news-daily-1-0").get(0);
      short[] pcm = new short[320];
      // Decodes 80 bytes from the start of the first piece into one 320-sample frame at 16000 Hz
      // mono, which is 20 ms.
      new io.github.jaredmdobson.concentus.OpusDecoder(16000, 1).decode(opus, 0, 80, pcm, 0, 320, false);
      // A peak above 1000 shows that the piece holds sound rather than silence.
      assertTrue(java.util.Arrays.toString(pcm), java.util.stream.IntStream.range(0, 320).map(i -> Math.abs(pcm[i])).max().getAsInt() > 1000);
    }
  }
}
