/*
 * Lazily creates one shared ApmConfigHolder and reports whether network monitoring is on; the
 * first creation also registers a NoopJsonListener with ConfigCenter.
 */
package app.apm;

import com.bytedance.apm.insight.ApmInsightInitConfig;

import remoteconfig.ConfigCenter;

public final class ApmConfigHolder{
	
   public ApmConfigHolder(){
      initialized=false;
   }
   
   public static volatile ApmConfigHolder instance;
   public ApmInsightInitConfig config;
   public boolean initialized;

   public static ApmConfigHolder getInstance(){
		if(instance==null){
         synchronized (ConfigCenter.class){
				// Checked again inside the lock so that threads racing past the outer check create
				// and register only once; the listener is added before instance is published.
				if(instance==null){
					ApmConfigHolder holder=new ApmConfigHolder();
               ConfigCenter.getInstance().addListener(new NoopJsonListener());
					instance=holder;
				}
			}
      }
		return instance;
	}
	
   public boolean isNetMonitorEnabled(){
      // True only when the initialized flag is set and a config is present that enables network
      // monitoring.
      return this.initialized && this.config!=null && this.config.enableNetMonitor();
   }
}
