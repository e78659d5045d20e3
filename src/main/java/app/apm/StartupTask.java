/*
 * Runs a fresh LaunchReporter with the given delay, timeout and debug flag, setting its
 * application only when one was supplied. Any Exception raised during the report is swallowed, so
 * startup reporting fails silently.
 */
package app.apm;

import android.app.Application;

import launch.LaunchReporter;

public final class StartupTask implements Runnable{

   public StartupTask(Application app, long delayMs, long timeoutMs, boolean debugMode){
      this.app=app;
      this.delayMs=delayMs;
      this.timeoutMs=timeoutMs;
      this.debug=debugMode;
   }

   @Override
   public void run(){
      try{
         Object lock=LaunchReporter.lock;
         Application app=this.app;
         LaunchReporter reporter=new LaunchReporter();
         if(app!=null){
            reporter.application=app;
         }
         reporter.report(delayMs,timeoutMs,debug);
      }catch(Exception e){
      }
   }

   public final Application app;
   public final long delayMs;
   public final long timeoutMs;
   public final boolean debug;
}
