/*
 * Splash screen that binds to the service and, once the connection is made, waits two seconds
 * before choosing where to go. With no stored user id it opens the activation screen, otherwise
 * the home screen with CLEAR_TOP, and it finishes itself either way.
 */
package com.lorvilor.geolight;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.lorvilor.common.ActivateScreen;
import com.lorvilor.common.AppPreference;

import georadius.in.geotask.R;

public class SplashScreen extends Activity {

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		try {
			Intent intent = new Intent(this, GeoradiusService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending delayed navigation so it cannot start a screen after this activity is
		// destroyed; the unbind pairs with the bind in onCreate.
		mHandler.removeCallbacksAndMessages(null);
		try {
			unbindService(mConnection);
		} catch (Exception e) {
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		private GeoradiusService mService;

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			GeoradiusService.MyLocalBinder binder = (GeoradiusService.MyLocalBinder) service;
			mService = binder.getService();
			// The timer is posted from the connection callback, so the 2000 ms delay counts from
			// when the service connects, not from onCreate.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (AppPreference.getInstance(SplashScreen.this)
							.getUserId() == null) {
						startActivity(new Intent(SplashScreen.this, ActivateScreen.class));
					} else {
						Intent intent = new Intent(SplashScreen.this, HomeScreen.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					finish();
				}
			}, 2000);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};
}
