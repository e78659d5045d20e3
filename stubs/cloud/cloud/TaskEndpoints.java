// Part of the cloud stand-in (stubs/cloud): text to image, and the images it serves.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

final class TaskEndpoints {
  /** How many queries a task answers "processing" (202) before it is done. */
  static final int PROCESSING_QUERIES = 2;
  private final CloudStandIn cloud;
  private final Map<String, JsonObject> imageTasks = new ConcurrentHashMap<>();
  private final Map<String, Integer> queries = new ConcurrentHashMap<>();

  TaskEndpoints(CloudStandIn cloud) {
    this.cloud = cloud;
    cloud.route("/starburst/ai/aigc/create/async", this::createImages);
    cloud.route("/starburst/ai/aigc/task/query", this::queryImages);
  }

  private MockResponse createImages(RecordedRequest request, JsonObject body) {
    if (cloud.authorize(request) == null) return TextEndpoints.unauthorized();
    String prompt = CloudStandIn.str(body, "prompt");
    if (prompt.trim().isEmpty()) return CloudStandIn.json(200, CloudStandIn.error(400, "prompt is empty"));
    String taskId = UUID.randomUUID().toString();
    imageTasks.put(taskId, body);
    queries.put(taskId, 0);
    JsonObject answer = new JsonObject();
    answer.addProperty("code", 200);
    answer.addProperty("msg", "ok");
    answer.addProperty("taskId", taskId);
    return CloudStandIn.json(200, answer);
  }

  /** Processing for the first queries, then the image URLs, one per image asked for. */
  private MockResponse queryImages(RecordedRequest request, JsonObject body) {
    if (cloud.authorize(request) == null) return TextEndpoints.unauthorized();
    String taskId = CloudStandIn.str(body, "taskId");
    JsonObject task = imageTasks.get(taskId);
    JsonObject answer = new JsonObject();
    answer.addProperty("taskId", taskId);
    if (task == null) {
      answer.addProperty("statusCode", 404);
      answer.addProperty("statusDesc", "no such task");
      return CloudStandIn.json(200, answer);
    }
    int count = task.has("count") ? task.get("count").getAsInt() : 1;
    answer.addProperty("prompt", task.get("prompt").getAsString());
    answer.addProperty("count", count);
    answer.addProperty("width", task.has("width") ? task.get("width").getAsInt() : 0);
    // A task is reported done only because it has been queried more than PROCESSING_QUERIES times,
    // not because any work finished, so the statuses a client sees depend only on how often it
    // asks.
    int asked = queries.merge(taskId, 1, Integer::sum);
    if (asked <= PROCESSING_QUERIES) {
      answer.addProperty("statusCode", 202);
      answer.addProperty("statusDesc", "processing");
      return CloudStandIn.json(200, answer);
    }
    JsonArray images = new JsonArray();
    for (int i = 0; i < count; i++) {
      String path = "/images/" + taskId + "/" + i + ".png";
      cloud.route(path, (r, b) -> image(task, r));
      images.add(cloud.url() + path);
    }
    answer.addProperty("statusCode", 200);
    answer.addProperty("statusDesc", "success");
    answer.add("imageList", images);
    return CloudStandIn.json(200, answer);
  }

  /** A PNG of the size asked for, in one colour taken from the prompt. */
  static MockResponse image(JsonObject task, RecordedRequest request) throws Exception {
    int width = Math.max(1, task.has("width") ? task.get("width").getAsInt() : 64);
    int height = Math.max(1, task.has("height") ? task.get("height").getAsInt() : 64);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    int colour = task.get("prompt").getAsString().hashCode() & 0xFFFFFF;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) image.setRGB(x, y, colour);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
  }
}
