package jobs;

import static org.junit.Assert.assertEquals;
import static testing.DartSide.args;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

/** File transcription and text summary tasks with progress polling, from the plugin's channel to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
  @Test
  public void fileTranscriptionUploadsTheFileAndPollsUntilItsText() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      byte[] pcm = DartSide.speech(2);
      // Builds a 44-byte WAV header: RIFF size 36 plus the data length, a 16-byte PCM fmt chunk,
      // one channel, 16000 Hz, byte rate 16000 * 1 * 2 = 32000, block align 2, 16 bits, then the
      // data chunk.
      ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
      wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
          .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes())
          .putInt(pcm.length).put(pcm);
      File file = new File(dart.activity.get().getCacheDir(), "meeting.wav");
      Files.write(file.toPath(), wav.array());
      Object[] created = dart.call("createFileAsrTask", args("path", file.getPath(), "needSummary", true, "format", "wav", "codec", "wav"));
      String taskId = (String) ((Map<?, ?>) created[1]).get("taskId");
      // Polling starts only at this call; processing is reported before success.
      dart.call("addQueryTaskId", args("taskId", taskId));
      dart.awaitSdkEvent("fileTask.processing");
      Map<String, Object> success = dart.awaitEvent(dart.sdkEvents, "fileTask.success", e -> true, 15000);
      Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) success.get("data")).get("result");
      assertEquals("heard 2 parts: 0.60 s, 0.60 s", result.get("text"));
      // The first piece must end at 2400.
      assertEquals(2400L, ((Number) ((Map<?, ?>) ((java.util.List<?>) result.get("pieces")).get(0)).get("endTime")).longValue());
    }
  }

  @Test
  public void textSummaryTaskAnswersTheSummaryAndUnknownTasksFail() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      Object[] created = dart.call("createTextSummaryTask", args("text", "We met at ten. Budget was approved."));
      String taskId = (String) ((Map<?, ?>) created[1]).get("taskId");
      dart.call("addQueryTaskId", args("taskId", taskId));
      Map<String, Object> success = dart.awaitEvent(dart.sdkEvents, "fileTask.success", e -> true, 15000);
      Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) success.get("data")).get("result");
      // "We met at ten. Budget was approved." has 7 words, and the summary keeps only its first
      // sentence.
      assertEquals("Summary of 7 words: We met at ten.", result.get("summary"));
      dart.call("addQueryTaskId", args("taskId", "no-such-task"));
      Map<String, Object> failure = dart.awaitSdkEvent("fileTask.failure");
      // An unknown id fails with code 4004, and the message names the id.
      assertEquals("Error code: 4004, msg: no such task: no-such-task", failure.get("message"));
    }
  }
}
