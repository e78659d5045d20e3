// Part of the cloud stand-in (stubs/cloud): the earbuds' feed, its tags and their content pages.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class FeedEndpoints {
  /** Pages of items a tag holds. */
  static final int PAGES = 5;
  private final CloudStandIn cloud;

  FeedEndpoints(CloudStandIn cloud) {
    this.cloud = cloud;
    cloud.route("/tis/ai/interest/tag/get", this::tags);
    cloud.route("/tis/ai/interest/content/get", this::content);
  }

  /** {type} to the type's one tag, named after it. */
  private MockResponse tags(RecordedRequest request, JsonObject body) {
    if (cloud.authorize(request) == null) return TextEndpoints.unauthorized();
    String type = CloudStandIn.str(body, "type");
    if (type.isEmpty()) return CloudStandIn.json(200, CloudStandIn.error(400, "type is required"));
    JsonObject tag = new JsonObject();
    tag.addProperty("tagId", type + "-daily");
    tag.addProperty("tagName", "Daily " + type);
    tag.addProperty("contentTotalNum", PAGES * 10);
    tag.addProperty("date", java.time.LocalDate.now().toString());
    JsonArray tags = new JsonArray();
    tags.add(tag);
    JsonObject answer = new JsonObject();
    answer.addProperty("code", 200);
    answer.add("tags", tags);
    return CloudStandIn.json(200, answer);
  }

  /** {tagId, pageNum, pageSize} to that page of the tag's items; past the last page, none. */
  private MockResponse content(RecordedRequest request, JsonObject body) {
    if (cloud.authorize(request) == null) return TextEndpoints.unauthorized();
    String tagId = body.get("tagId").getAsString();
    int page = body.get("pageNum").getAsInt();
    int size = body.get("pageSize").getAsInt();
    JsonArray contents = new JsonArray();
    for (int i = 0; page <= PAGES && i < size; i++) {
      String id = tagId + "-" + page + "-" + i;
      JsonObject item = new JsonObject();
      item.addProperty("id", id);
      item.addProperty("index", (page - 1) * size + i);
      item.addProperty("title", "Item " + ((page - 1) * size + i + 1) + " of " + tagId);
      item.addProperty("content", "The text of item " + id + ".");
      item.addProperty("audioUrl", cloud.url() + "/feed/audio/" + id);
      // The item read out: its title's tone as 16 kHz PCM.
      byte[] pcm = Audio.toneFor(item.get("title").getAsString(), Audio.SAMPLE_RATE);
      cloud.route("/feed/audio/" + id, (r, b) -> new MockResponse().setHeader("Content-Type", "audio/pcm")
          .setBody(new okio.Buffer().write(pcm)));
      if (tagId.startsWith("wallpaper")) {
        // A wallpaper: a picture in the item's own colour.
        JsonObject picture = new JsonObject();
        picture.addProperty("width", 128);
        picture.addProperty("height", 96);
        picture.addProperty("prompt", id);
        cloud.route("/feed/image/" + id, (r, b) -> TaskEndpoints.image(picture, r));
        item.addProperty("imageUrl", cloud.url() + "/feed/image/" + id);
      }
      contents.add(item);
    }
    JsonObject group = new JsonObject();
    group.addProperty("tagId", tagId);
    group.addProperty("pageNum", page);
    group.addProperty("pageSize", size);
    group.addProperty("total", PAGES * size);
    group.add("contents", contents);
    JsonArray results = new JsonArray();
    results.add(group);
    JsonObject answer = new JsonObject();
    answer.addProperty("code", 200);
    answer.add("results", results);
    return CloudStandIn.json(200, answer);
  }
}
