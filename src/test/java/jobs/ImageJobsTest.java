/*
 * Runs the text-to-image jobs through DartSide's default channel after signing in, and checks the
 * SDK events they raise. A started task gives created, processing and success. An unknown task id
 * gives error, and a cancelled task gives canceled. data unwraps an event's "data" map.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static testing.DartSide.args;

import java.util.List;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

/** Text to image through the cloud stand-in: start, query, cancel. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
  private static Map<?, ?> data(Map<String, Object> event) {
    return (Map<?, ?>) event.get("data");
  }

  @Test
  public void textToImageAnswersTheImagesAskedFor() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      dart.call("startTextToImage", args("description", "a red fox", "count", 2, "width", 64, "height", 48));
      String taskId = (String) data(dart.awaitSdkEvent("textToImage.created")).get("taskId");
      assertNotNull(dart.awaitSdkEvent("textToImage.processing"));
      List<?> urls = (List<?>) data(dart.awaitSdkEvent("textToImage.success")).get("imageUrls");
      assertEquals(2, urls.size());
      // Downloads the second returned URL with OkHttp to check that it really serves an image of
      // the asked size.
      try (Response image = new OkHttpClient().newCall(new Request.Builder().url((String) urls.get(1)).build()).execute()) {
        java.nio.ByteBuffer png = java.nio.ByteBuffer.wrap(image.body().bytes());
        // The first four bytes must be the start of the PNG signature. Bytes 16 and 20 hold the
        // IHDR width and height, which must be 64 and 48 as asked.
        assertEquals(0x89504E47, png.getInt(0));
        assertEquals(64, png.getInt(16));
        assertEquals(48, png.getInt(20));
      }
      // Clearing the events makes the await below find the query's success, not the earlier one
      // from the start.
      dart.sdkEvents.clear();
      dart.call("queryByTaskId", args("taskId", taskId));
      // Querying by taskId gives back the same URL list as the finished task.
      assertEquals(urls, data(dart.awaitSdkEvent("textToImage.success")).get("imageUrls"));
    }
  }

  @Test
  public void anUnknownTaskFailsAndACanceledTaskEnds() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      dart.call("queryByTaskId", args("taskId", "no-such-task"));
      assertEquals("no-such-task", data(dart.awaitSdkEvent("textToImage.error")).get("taskId"));
      dart.call("startTextToImage", args("description", "a blue lake", "count", 1, "width", 32, "height", 32));
      String taskId = (String) data(dart.awaitSdkEvent("textToImage.created")).get("taskId");
      dart.call("cancelTextToImage", args("taskId", taskId));
      assertEquals(taskId, data(dart.awaitSdkEvent("textToImage.canceled")).get("taskId"));
    }
  }
}
