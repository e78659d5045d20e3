// Part of the cloud stand-in (stubs/cloud): the tracing service that the tracing SDK's stand-in
// (stubs/apm) reports to once the JVM setting apm.insight.domain names this server.
package cloud;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class TraceEndpoints {
  /** The events received, as sent. */
  public final List<JsonObject> events = new CopyOnWriteArrayList<>();
  /** The log uploads received, as "type: lines". */
  public final List<String> logs = new CopyOnWriteArrayList<>();

  TraceEndpoints(CloudStandIn cloud) {
    cloud.route("/apm/collect", (request, body) -> {
      if (!signed(request) || !body.has("service")) return CloudStandIn.json(400, CloudStandIn.error(400, "bad event"));
      events.add(body);
      return CloudStandIn.json(200, CloudStandIn.error(0, "ok"));
    });
    cloud.route("/apm/logs", (request, body) -> {
      String type = request.getRequestUrl().queryParameter("type");
      if (!signed(request) || type == null) return CloudStandIn.json(400, CloudStandIn.error(400, "bad upload"));
      logs.add(type + ": " + request.getBody().readUtf8());
      return CloudStandIn.json(200, CloudStandIn.error(0, "ok"));
    });
  }

  private static boolean signed(RecordedRequest request) {
    return request.getHeader("aid") != null && !request.getHeader("aid").isEmpty()
        && request.getHeader("token") != null && !request.getHeader("token").isEmpty();
  }
}
