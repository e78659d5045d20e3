/*
 * Config listener that ignores every result it receives; ApmConfigHolder registers one on first
 * creation.
 */
package app.apm;

import org.json.JSONObject;

import remoteconfig.ConfigListener;

public final class NoopJsonListener implements ConfigListener{
   public NoopJsonListener(){
      
   }

   @Override
   public void onResult(final JSONObject result){
   }
}
