/*
 * Queues either a log record or an event on the dispatcher pipeline, chosen by which constructor
 * built the task.
 */
package app.apm;

import dispatch.Dispatcher;

import event.EventData;
import event.LogData;

import org.json.JSONObject;

import pipeline.DataPipeline;

public final class ReportTask implements Runnable{

   public ReportTask(String name, String message, JSONObject data){
    // Mode 1 keeps the message String in data and the JSON in json.
    this.mode = 1;
      this.name=name;
      this.data=message;
      this.json=data;
   }

   public ReportTask(String name, JSONObject data, JSONObject extra){
      // Mode 0 puts the second JSON into data, so run can cast it back to JSONObject.
      this.mode = 0;
      this.name=name;
      this.json=data;
      this.data=extra;
   }

   @Override
   public void run(){
      // Any nonzero mode takes the log branch, and that LogData always gets a null extra.
      if(this.mode != 0){
         DataPipeline pipeline=Dispatcher.getPipeline();
         LogData logData=new LogData();
         logData.name=this.name;
         logData.message=(String) this.data;
         logData.data=this.json;
         logData.extra=null;
         pipeline.submit(logData);
      }else{
         Dispatcher.getPipeline().submit(
            new EventData(this.name, 0, this.json, null, null, (JSONObject) this.data)
         );
      }
   }

   public final int mode;
   public final String name;
   public final JSONObject json;
   public final Object data;
}
