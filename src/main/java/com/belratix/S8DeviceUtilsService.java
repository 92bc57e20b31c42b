/*
 * Background service that forwards memory-pressure signals to Unity. StartService records the
 * Unity object name and starts the service, onCreate registers trim-memory callbacks, and
 * onDestroy unregisters them. The callback reads the static name on every event, so it targets
 * whatever name StartService set most recently.
 */
package com.belratix;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.unity3d.player.UnityPlayer;

public class S8DeviceUtilsService extends Service
{
   @Override
   public void onCreate()
   {
      registerComponentCallbacks(_callbacks = new ComponentCallbacks2()
		{
			@Override
			public void onTrimMemory(int level)
			{
				// Levels at or above TRIM_MEMORY_RUNNING_LOW are sent as their number. For
				// example, RUNNING_LOW is sent as "10" and BACKGROUND as "40", while
				// RUNNING_MODERATE (5) is ignored. A failing send is swallowed.
				if (level >= TRIM_MEMORY_RUNNING_LOW)
				{
					try
					{
						// Send mem warning to unity
						UnityPlayer.UnitySendMessage(_targetObjectName, "OnApplicationDidReceiveMemoryWarning",
								String.valueOf(level));
					}
					catch (Exception ex)
					{
					}
				}
			}

			@Override
			public void onConfigurationChanged(Configuration newConfig)
			{
			}

			@Override
			public void onLowMemory()
			{
			}
		});
   }

   // The callbacks are held by the application context, so they are removed when this service goes.
   private ComponentCallbacks2 _callbacks;

   @Override
   public void onDestroy()
   {
      unregisterComponentCallbacks(_callbacks);
   }

   private static String _targetObjectName;

   public static void StartService(Activity activity, String targetObjectName)
   {
      _targetObjectName = targetObjectName;
      Intent intent = new Intent(activity, S8DeviceUtilsService.class);
      try
      {
         // If starting the service throws, the failure is swallowed and no memory warnings are
         // forwarded.
         activity.startService(intent);
      }
      catch (Exception ex)
      {
      }
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      // The service is only started, never bound, so binding returns null.
      return null;
   }
}
