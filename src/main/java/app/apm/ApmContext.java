/*
 * Holds process-wide APM state in static fields: the shared report header and its mirror, common
 * request params, process identity and launch timing. The header and params getters refresh user
 * and device ids from userProvider on each call, and the process lookups cache their first usable
 * answer.
 */
package app.apm;

import android.app.Application;
import android.text.TextUtils;

import com.apm.insight.MonitorCrash;
import com.bytedance.apm.net.DefaultHttpServiceImpl;
import com.bytedance.services.apm.api.IHttpService;

import crash.report.NpthUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import process.ProcessUtils;

import userinfo.AppInfoProvider;

public final class ApmContext{

   public static Application app;
   
   public static String host;
   public static boolean debug;
   public static JSONObject header;
   public static JSONObject headerCopy;
   public static HashMap commonParams;
   public static MonitorCrash crashMonitor;
   public static AppInfoProvider userProvider;
   public static IHttpService httpService;
   
   public static boolean mainProcess;
   public static boolean enableStart;
   public static long firstLaunchTime;
   public static long resumeTime;
   public static long pauseTime;
   public static long startTime;
   public static boolean enableLog;
   
   public static volatile int processType;
   public static String processName;
   
   public static EventInfo apmConfig;
   public static String appKey;
   public static String channel;
   public static String versionName;
   public static boolean enabled;
   public static String tag;
   public static boolean crashEnabled;

   public static boolean initialized;
   

   static{
      // Defaults set once at class load; firstLaunchTime starts at -1, which getFirstLaunchTime
      // treats as unset.
      crashEnabled=true;
      enabled=true;
      processType=-1;
      userProvider=new NpthUtils();
      initialized=false;
      firstLaunchTime=-1l;
      commonParams=new HashMap<String, String>();
      headerCopy=new JSONObject();
      tag="";
      header=new JSONObject();
      httpService=new DefaultHttpServiceImpl();
   }

   /**
    * Only a true result is cached. A name with a colon, such as "pkg:push", returns false;
    * otherwise the name must equal the package name. A false result is worked out again on the
    * next call.
    */
   public static boolean isMainProcess(){
      if(mainProcess){
         return true;
      }
      String processName=getProcessName();
      if(processName!=null&&processName.contains(":")){
         return mainProcess=false;
      }
      return mainProcess=(processName!=null&&app!=null&&processName.equals(app.getPackageName()));
   }

	/**
	 * Writes to header first, then to headerCopy; if header.put throws, headerCopy is left
	 * unchanged and the error is dropped.
	 */
	public static void putHeader(String key, String value){
      if(header!=null){
         try{
            header.put(key,value);
            if(headerCopy!=null){
               headerCopy.put(key,value);
            }
         }catch(JSONException e){
         }
      }
	}
	
	public static String getProcessName(){
		// Looked up again on each call while the cached name is null or empty.
		if(TextUtils.isEmpty(processName)){
         processName=ProcessUtils.getProcessName(); 
		}
      return processName;
	}

   public static boolean isDebugMode(){
      return debug;
   }
   
   public static String getAid(){
      // Yields "" when header is null or has no non-empty aid.
      return header == null || TextUtils.isEmpty(header.optString("aid")) ?"":header.optString("aid");
   }
	
   public static JSONObject getHeader(){
      if(header!=null){
         try{
            // Overwrites user_id and device_id in the shared header on every call and returns that
            // same object; a provider failure stops the refresh part-way and is only printed.
            header.put("user_id",userProvider.getUserId());
            header.put("device_id",userProvider.getDid());
         }catch(Throwable e){
            e.printStackTrace();
         }
      }
      return header;
	}

   public static Map<String,String> getCommonParams(){
      synchronized (ApmContext.class){
			if(commonParams!=null){
            // The same ids are refreshed under the class lock, but the user id is stored under uid
            // here rather than user_id; the live map is returned.
            commonParams.put("device_id",userProvider.getDid());
            commonParams.put("uid",userProvider.getUserId());
				return commonParams;
			}
         return null;
		}
	}
   
   public static long getFirstLaunchTime(){
      // The first call stamps the current time, and later calls return that stored value.
      if(firstLaunchTime==-1){
         firstLaunchTime=System.currentTimeMillis();
      }
      return firstLaunchTime;
   }
}
