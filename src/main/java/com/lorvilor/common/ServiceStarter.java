/*
 * Starts GeoradiusService when a broadcast arrives, unless the privacy setting in AppPreference is
 * on.
 */
package com.lorvilor.common;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorvilor.geolight.GeoradiusService;

	public class ServiceStarter extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  if(!AppPreference.getInstance(context).isPrivacyEnabled()){
		
			  // A connectivity change starts the service only when it is not already running;
			  // every other action starts it without checking.
			  if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ){
				  if (!isMyServiceRunning(GeoradiusService.class, context)) {
					  context.startService(new Intent(context, GeoradiusService.class));
			        }
			  } else {
				  
					context.startService(new Intent(context, GeoradiusService.class));
				  
			  }
		  }

	  }
	  /**
	   * Finds the service by comparing its full class name with each running service that
	   * ActivityManager reports, and returns false if none matches.
	   */
	  private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
		    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (serviceClass.getName().equals(service.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;
		}
	}
