/*
 * Keeps tag, type, params and extra until run, then submits to the dispatcher's pipeline an
 * EventData built from them, with its two remaining arguments null.
 */
package app.apm;

import dispatch.Dispatcher;

import event.EventData;

import org.json.JSONObject;

public final class EventReportTask implements Runnable{

   public EventReportTask(String tag, int type, JSONObject params, JSONObject extra){
      this.name=tag;
      this.type=type;
      this.payload=params;
      this.extra=extra;
   }

   @Override
   public void run(){
      Dispatcher.getPipeline().submit(
         new EventData(this.name, this.type, this.payload, null, null, this.extra)
      );
   }

   public final String name;
   public final int type;
   public final JSONObject payload;
   public final JSONObject extra;
}
