/*
 * Serves as the main menu, with buttons opening the panic countdown, the check-in/out screen and
 * the privacy settings. On creation it starts GeoradiusService so the service keeps running apart
 * from this screen's binding, then asks the server for BLE tag addresses updated since the last
 * stored time and saves each one through DbHelper. While bound between onStart and onStop it
 * listens to service events, only reacting to provider changes by rechecking GPS, and sets the
 * check-in box from the service's trip state.
 */
package com.lorvilor.geolight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;

import com.lorvilor.common.AppPreference;
import com.lorvilor.common.Config;
import com.lorvilor.common.DateTimeParser;
import com.lorvilor.common.DbHelper;
import com.lorvilor.common.Get;
import com.lorvilor.common.NmeaEventListener;
import com.lorvilor.common.Utils;
import com.lorvilor.common.XMLParser;

import georadius.in.geotask.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HomeScreen extends Activity implements NmeaEventListener,
		View.OnClickListener {

	private GeoradiusService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);
		findViewById(R.id.ll_panic).setOnClickListener(this);
		findViewById(R.id.ll_task).setOnClickListener(this);
		findViewById(R.id.ll_settings).setOnClickListener(this);

		// Starting the service, not just binding to it, keeps it alive after every activity
		// unbinds.
		startService(new Intent(this, GeoradiusService.class));
		checkForUpdate();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecks GPS each time the screen returns to the foreground.
		Utils.isGPSEnabled(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Exceptions are swallowed, including the one unbindService throws if the bind in onStart
		// failed.
		try {
			if (mService != null)
				mService.removeEventListener(this);
			unbindService(mConnection);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try{
		Intent intent = new Intent(this, GeoradiusService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}catch (Exception e){}
	}


	@Override
	public void onLocationUpdate(double latitude, double longitude,
			double speed, String satellites) {

	}

	@Override
	public void onReciveData(int fare, double distance, long waitingTime,
			int speed) {

	}

	@Override
	public void onProviderChange() {
		// Called by the service when a location provider changes, so the GPS check repeats without
		// waiting for onResume.
		Utils.isGPSEnabled(this);

	}

	@Override
	public void onTimeUpdate(String timer) {

	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_panic) {
			startActivity(new Intent(this, Panic.class));
		} else if (v.getId() == R.id.ll_settings) {
			startActivity(new Intent(this, Privacy.class));
		} else if (v.getId() == R.id.ll_task) {
			startActivity(new Intent(this, CheckInOut.class));
		}

	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder binderObj) {
			GeoradiusService.MyLocalBinder binder = (GeoradiusService.MyLocalBinder) binderObj;
			mService = binder.getService();
			mService.addEventListener(HomeScreen.this);
			CheckBox cbBox = (CheckBox) findViewById(R.id.cb_home_checkin);
			// The box mirrors the service's trip state each time the binding connects, which
			// happens again after every onStart.
			cbBox.setChecked(mService.isTripStarted());
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	private void checkForUpdate() {
		String id = AppPreference.getInstance(this).getUserId();
		String hashKey = AppPreference.getInstance(this).getHashKey();
		// The last update time is sent to the server so the query covers only changes since then.
		String dateTime = DateTimeParser.formatDateTime(AppPreference
				.getInstance(this).getLastUpdatedTime());

		new Get(this, Config.API_UPDATE_ADDRESESS(id, hashKey, dateTime)) {

			private ProgressDialog mDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Dialog errors are ignored so the request still goes ahead.
				try {
					mDialog = ProgressDialog.show(HomeScreen.this, "",
							getString(R.string.please_wait));
				} catch (Exception e) {
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				try {
					if (mDialog != null)
						mDialog.dismiss();
				} catch (Exception e) {
				}

				// Strips the XML declaration before the text is handed to XMLParser.
				String xmlwxml = result.replace(
						"<?xml version='1.0' encoding='UTF-8'?>", "");

				XMLParser parser = new XMLParser();

				Document doc = parser.getDomElement(xmlwxml);
				DbHelper dbHelper = new DbHelper(getApplication());

				ContentValues values = new ContentValues();

				NodeList ft = doc.getElementsByTagName("ble");

				// Each ble element becomes one row of name, macaddress and type BLE; one
				// ContentValues is reused and each put overwrites the previous tag's values. A
				// missing attribute yields an empty string under the DOM API.
				for (int k = 0; k < ft.getLength(); k++) {

					Element fte = (Element) ft.item(k);
					String name = fte.getAttribute("name");
					String address = fte.getAttribute("macaddress");

					values.put("name", name);
					values.put("address", address);
					values.put("type", "BLE");
					dbHelper.saveBleAddress(values);

				}

				dbHelper.close();
			}
		}.execute();

	}

}
