/*
 * Keeps tag, head, params and extra until run, then submits an EventData with type 0 and no
 * payload, passing head and params where EventReportTask passes nulls.
 */
package app.apm;

import dispatch.Dispatcher;

import event.EventData;

import org.json.JSONObject;

public final class JsonEventTask implements Runnable{

   public JsonEventTask(String tag, JSONObject head, JSONObject params, JSONObject extra){
      this.name=tag;
      this.header=head;
      this.params=params;
      this.extra=extra;
   }

   @Override
   public void run(){
      Dispatcher.getPipeline().submit(
         new EventData(this.name, 0, null, this.header, this.params, this.extra)
      );
   }

   public final String name;
   public final JSONObject header;
   public final JSONObject params;
   public final JSONObject extra;
}
