/*
 * Shows a live diagnostics screen: battery percentage, internet state, cell signal, the strongest
 * Wi-Fi network, the strongest nearby BLE tag and its battery, and the latest GPS fix. A broadcast
 * receiver, a phone-state listener and a runnable repeated every 10 seconds fill the views while
 * the activity is resumed. Location and satellite data come through the bound GeoradiusService,
 * which calls this activity as an event listener between onStart and onStop. The submit button
 * builds one pipe-separated DIAGNOSTIC record from the shown values and the user's message, sends
 * it through the service, stores it with DbHelper and closes the screen.
 */
package com.lorvilor.geolight;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvilor.common.AppPreference;
import com.lorvilor.common.BleBatteryState;
import com.lorvilor.common.BleListener;
import com.lorvilor.common.DbHelper;
import com.lorvilor.common.NmeaEventListener;
import com.lorvilor.common.Utils;

import georadius.in.geotask.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Diagnostic extends Activity implements NmeaEventListener,
		View.OnClickListener, BleListener.IOnBleScanListener, BleBatteryState.IOnBleBatteryListener {
	private BluetoothAdapter mBluetoothAdapter;
	private WifiManager wifiManager;
	private Handler mHandler = new Handler();
	private TextView tvSattlite, tvlatitude, tvlongitude, tvBattery, tvInternet,
			tvSignal, tvWifi, tvTag;
	/**
	 * Stays "0" in the submitted record until the service delivers its first location update.
	 */
	private String mSatelite = "0";
	private BleListener mBleListener;
	private BleBatteryState mBleBatteryState;
	/**
	 * address, name, singal and mDevice together describe the currently chosen BLE tag; onLeScan
	 * writes them and the runnable and onBatteryChange read them.
	 */
	private String address;
	private String name;
	private int singal;
	private TelephonyManager telephonyManager;
	private BluetoothDevice mDevice;
	private EditText etUserMessage;
	private GeoradiusService mService;
	/**
	 * Both stay 0 until a location update arrives, so a report sent before any fix carries
	 * "Location-0.0,0.0".
	 */
	private double mLatitude = 0, mLongitude = 0;
	private LocationManager mLocationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnostic);

		// Must follow setContentView, because findViewById only finds views in the inflated
		// layout.
		init();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	}

	private void init() {
		tvSattlite = (TextView) findViewById(R.id.tv_setting_satellite);
		tvlatitude = (TextView) findViewById(R.id.tv_setting_latitude);
		tvlongitude = (TextView) findViewById(R.id.tv_setting_longitude);
		tvBattery = (TextView) findViewById(R.id.tv_setting_battery);
		tvInternet = (TextView) findViewById(R.id.tv_setting_internet);
		tvSignal = (TextView) findViewById(R.id.tv_setting_signal);
		tvWifi = (TextView) findViewById(R.id.tv_setting_wifi);
		tvTag = (TextView) findViewById(R.id.tv_setting_tag);
		etUserMessage = (EditText) findViewById(R.id.et_dianostic_issues);
		findViewById(R.id.btn_dianostic_submit).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try{
		Intent intent = new Intent(this, GeoradiusService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; mService is set later, in
		// onServiceConnected.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}catch (Exception e){}
	}


	@Override
	protected void onStop() {
		super.onStop();
		// The listener is removed before unbinding so the service stops calling back into a
		// stopped activity; an exception here, such as unbinding a connection that never bound, is
		// only printed.
		try {
			if (mService != null)
				mService.removeEventListener(this);
			unbindService(mConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// One receiver handles battery, connectivity and Wi-Fi scan broadcasts;
		// ACTION_BATTERY_CHANGED is sticky, so the battery view fills as soon as the receiver is
		// registered.
		IntentFilter battChangeFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		battChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		battChangeFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(batteryChangeReceiver, battChangeFilter);
		try {
			telephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs the runnable at once; it then reschedules itself every 10 seconds.
		mHandler.post(runnable);

	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(batteryChangeReceiver);
		try {
			telephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null token removes every pending callback, which ends the 10-second loop until the
		// next onResume.
		mHandler.removeCallbacksAndMessages(null);

		// LE scanning through BluetoothAdapter exists only from API 18, the same check the
		// runnable uses.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

				mBluetoothAdapter.stopLeScan(mBleListener);
			}

		}
	}

	// Every 10 seconds: rescan wifi and alternate BLE scanning with connecting to the strongest tag
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {

			if (wifiManager.isWifiEnabled()) {
				wifiManager.startScan();
			}

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// Created lazily inside the API check, so neither BLE helper exists on older
				// devices.
				if (mBleListener == null)
					mBleListener = new BleListener(Diagnostic.this);
				if (mBleBatteryState == null)
					mBleBatteryState = new BleBatteryState(Diagnostic.this);
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

					// One tick starts a scan and the next stops it, so each scan lasts about 10
					// seconds and a GATT connection to the chosen tag is attempted every 20
					// seconds.
					if (isScanning) {
						mBluetoothAdapter.stopLeScan(mBleListener);
						isScanning = false;

						// mDevice is never cleared, so the tag kept is the strongest seen across
						// all scans since the activity was created.
						if (mDevice != null) {

							mDevice.connectGatt(Diagnostic.this, false,
									mBleBatteryState.getGattCallback());
						}

					} else {
						mBluetoothAdapter.startLeScan(mBleListener);
						isScanning = true;

					}

					// Overwrites any battery text from onBatteryChange with the plain name and
					// address on each tick while Bluetooth is on.
					tvTag.setText((name == null ? "" : name) + " "
							+ (address == null ? "" : address));

				}

			}
			mHandler.postDelayed(this, 10000);

		}
	};

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// The first device reported becomes the baseline; the comparison below then finds equal
		// RSSI and changes nothing.
		if (address == null) {
			singal = rssi;
			address = device.getAddress();

			name = device.getName();
			mDevice = device;
		}

		// Keeps the device with the strongest (highest) RSSI seen so far, the first one found sets
		// the baseline. For example, -80 then -60 leaves the -60 device selected.
		if (singal < rssi) {
			singal = rssi;
			address = device.getAddress();

			name = device.getName();

			mDevice = device;
		}

	}

	/**
	 * Tracks which half of the scan/connect cycle the next runnable tick performs.
	 */
	private boolean isScanning = false;

	PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);

			int asu = signalStrength.getGsmSignalStrength();
			int dbm;
			// The GSM ASU value runs from 0 to 31, so the display spans -113 to -51 dBm; for
			// example 15 gives 2*15-113 = -83 dBm. An ASU of 99 means unknown and shows nothing.
			dbm = (2 * asu) - 113;

			tvSignal.setText(asu == 99 ? "" : dbm + " dBm");

		}
	};

	/**
	 * Only three actions are registered, so the last branch treats every other intent as a battery
	 * change.
	 */
	private final BroadcastReceiver batteryChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				checkInternet();
			} else if (intent.getAction().equals(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				List<ScanResult> wifiScanList = wifiManager.getScanResults();

				int strength = 0;
				String bssid = null;
				// The first result seeds the baseline and later ones replace it only with a
				// strictly higher level; for -70, -55, -55 the first -55 network wins. With an
				// empty list bssid stays null.
				for (int i = 0; i < wifiScanList.size(); i++) {
					if (bssid == null) {
						bssid = wifiScanList.get(i).SSID + " "
								+ wifiScanList.get(i).BSSID;
						strength = wifiScanList.get(i).level;
					}
					if (wifiScanList.get(i).level > strength) {
						strength = wifiScanList.get(i).level;
						bssid = wifiScanList.get(i).SSID + " "
								+ wifiScanList.get(i).BSSID;
					}

				}

				tvWifi.setText(bssid);

			} else {
				int currLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
						-1);
				int maxLevel = intent
						.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// Level divided by scale as a percentage; for example level 45 with scale 100
				// gives 45, and level 1 with scale 3 gives round(33.3) = 33.
				int percentage = (int) Math.round((100.0 * currLevel) / maxLevel);

				tvBattery.setText(percentage + "");
			}

		}
	};

	@Override
	public void onProviderChange() {
	}

	@Override
	public void onReciveData(int fare, double distance, long waitingTime,
			int speed) {

	}

	@Override
	public void onTimeUpdate(String timer) {

	}

	/**
	 * Cast to the service's local binder, so this only works for GeoradiusService running in the
	 * same process.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder binderObj) {
			GeoradiusService.MyLocalBinder binder = (GeoradiusService.MyLocalBinder) binderObj;
			mService = binder.getService();
			mService.addEventListener(Diagnostic.this);
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	@Override
	public void onLocationUpdate(double tempLat, double tempLong, double speed,
			String satellites) {
		mLatitude = tempLat;
		mLongitude = tempLong;
		mSatelite = satellites;

		// post runs the view updates on the UI thread, since the callback may arrive from another
		// thread; the fields set above keep the unrounded values for the report.
		tvlatitude.post(new Runnable() {

			@Override
			public void run() {
				// Rounds to six decimals; for example 12.34567891 becomes 12345678.91, rounds to
				// 12345679, and shows as 12.345679.
				double roundOff = Math.round(tempLat * 1000000.0) / 1000000.0;
				tvlatitude.setText(roundOff + "");
				roundOff = Math.round(tempLong * 1000000.0) / 1000000.0;
				tvlongitude.setText(roundOff + "");
				tvSattlite.setText(satellites);
			}
		});

	}

	private void checkInternet() {
		// Also called on each connectivity broadcast, so the label and its colour follow network
		// changes while the activity is resumed.
		if (Utils.isNetworkAvail(this)) {
			tvInternet.setText("Active");
			tvInternet.setTextColor(Color.GREEN);
		} else {
			tvInternet.setText("InActive");
			tvInternet.setTextColor(Color.RED);

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dianostic_submit:

			SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			String datetime = mFormat.format(date);

			// Uses the raw doubles from the last update, not the rounded values shown on screen.
			String location = "Location-" + mLatitude + "," + mLongitude;
			String satelite = "Sattelite-" + mSatelite;
			// Signal and battery are read back from their views, so they are empty if no broadcast
			// or signal update has arrived yet.
			String signal = "Signal-" + tvSignal.getText().toString();
			String battery = "Battery-" + tvBattery.getText().toString();
			String privacy = "Privacy-"
					+ (AppPreference.getInstance(this).isPrivacyEnabled() ? "Enabled"
							: "Disabled");
			String gps = "GPS-"
					+ (mLocationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "Enabled"
							: "Disabled");
			String proximity = "Proximity-"
					+ (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() ? "Enabled" : "Disabled");
			String internet = "Internet-"
					+ (Utils.isNetworkAvail(this) ? "Enabled" : "Disabled");
			String wifi = "Wifi-"
					+ (tvWifi.getText().toString().length() > 0 ? tvWifi
							.getText().toString() : "");
			String tag = "TAG-"
					+ (tvTag.getText().toString().length() > 0 ? tvTag.getText()
							.toString() : "");
			String message = "Message-" + etUserMessage.getText().toString().replaceAll("[|~]", " ");

			// The record is pipe-separated and ends with '~', so a '|' or '~' typed in the message
			// is replaced by a space.
			String data = "DIAGNOSTIC" + "|" + AppPreference.getInstance(this).getUserId() + "|"
					+ AppPreference.getInstance(this).getHashKey() + "|" + datetime
					+ "|" + location + "|" + satelite
					+ "|" + signal + "|" + battery
					+ "|" + privacy + "|" + gps
					+ "|" + proximity + "|"
					+ internet + "|" + wifi + "|"
					+ tag + "|" + message + "~";

			// Sent at once through the bound service; pressed before onServiceConnected, the record
			// stored below goes out with the other stored rows.
			if (mService != null)
				mService.sendDiagnostic(datetime, data);

			// The record is stored whether or not the service sent it.
			DbHelper helper = new DbHelper(this);

			helper.saveTrack(data, datetime, 1, "DIAGNOSTIC");
			helper.close();

			Toast.makeText(this, "Thank you for your feedback!",
					Toast.LENGTH_SHORT).show();

			// Closing here triggers onPause and onStop, which stop the scans and unbind the
			// service.
			finish();
			break;
		}

	}

	@Override
	public void onBatteryChange(final int level) {
		// Posted to the UI thread because the GATT callback may run on another thread; the text
		// lasts only until the next runnable tick rewrites tvTag.
		tvTag.post(new Runnable() {

			@Override
			public void run() {
				tvTag.setText((address == null ? "" : address) + " " + level
						+ "% " + (name == null ? "" : name));

			}
		});

	}
}
