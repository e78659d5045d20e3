/*
 * Turns two maps into JSON objects when run and submits them with the tag and the extra JSON as a
 * type-0 EventData. It then prints a debug line and writes the event's JSON to EventLogger.
 */
package app.apm;

import android.util.Log;

import config.ConfigManager;

import debuglog.EventLogger;

import dispatch.Dispatcher;

import event.EventData;

import java.util.Map;

import logging.LogFormatter;

import org.json.JSONObject;

public final class MapEventTask implements Runnable{

   public MapEventTask(String tag, Map head, Map params, JSONObject extra){
      this.name=tag;
      this.extra=head;
      this.params=params;
      this.json=extra;
   }

   @Override
   public void run(){
      JSONObject headerJson,paramsJson,extraJson;
      // Conversion happens at run time, so map changes made after construction are included; field
      // extra holds the head map and field json holds the extra JSON.
      headerJson=new JSONObject(this.extra);
      paramsJson=new JSONObject((Map) this.params);
      extraJson=this.json;
      EventData curr_event=new EventData(this.name, 0, null, headerJson, paramsJson, extraJson);
      Dispatcher.getPipeline().submit(curr_event);
      // Only in debug mode, printing the tag together with ConfigManager's service switch for that
      // tag.
      if(ApmContext.debug){
         Log.d("ApmInsight",LogFormatter.format(new String[]{"Receive:EventData " + this.name + " simple:" + ConfigManager.current.getServiceSwitch(this.name)}));
      }
      JSONObject eventJson=curr_event.toJson();
      // Logging is skipped when toJson returns null.
      if(eventJson!=null){
         EventLogger.instance.log(eventJson.toString());
      }
   }

   public final String name;
   public final Map extra;
   public final Object params;
   public final JSONObject json;
}
