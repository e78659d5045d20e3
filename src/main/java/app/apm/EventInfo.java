/*
 * Mutable record of an event's tag, type, message, path, source, params, extra, retry count and
 * priority.
 */
package app.apm;

import java.util.HashMap;

import org.json.JSONObject;

public final class EventInfo{

   public String tag;
   public int type;
   public String message;
   public String path;
   public String source;
   public HashMap params;
   public JSONObject extra;
   public int retryCount;
   public int priority;
}
