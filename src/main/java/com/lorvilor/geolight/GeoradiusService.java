/*
 * Runs in the background as an Android service that gathers location fixes from an NMEA parser,
 * nearby Wi-Fi and BLE devices, battery level and GPS or Bluetooth state changes. Each of these is
 * turned into a pipe-separated record ending in "~" and saved through DbHelper.saveTrack. Several
 * records are also put into mInstantMap and may start the socket Client. Trip state is kept in
 * shared preferences, so a restarted service resumes an ongoing trip in onCreate. Bound callers
 * get the service through MyLocalBinder and register NmeaEventListeners for location, elapsed-time
 * and provider callbacks.
 */
package com.lorvilor.geolight;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;

import com.lorvilor.common.AppPreference;
import com.lorvilor.common.BleListener;
import com.lorvilor.common.DbHelper;
import com.lorvilor.common.GpsAlert;
import com.lorvilor.common.NmeaEventListener;
import com.lorvilor.common.NmeaParser;
import com.lorvilor.common.Utils;
import com.lorvilor.pojo.BleDevice;

import georadius.in.geotask.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives fixes from NmeaParser as an NmeaEventListener and BLE advertisements as a BleListener
 * scan callback, and relays both to its own listeners or to stored records.
 */
public class GeoradiusService extends Service implements NmeaEventListener, BleListener.IOnBleScanListener {

	/**
	 * Handed to every binding client; getService returns this running instance, so callers share
	 * its state directly.
	 */
	private final IBinder myBinder = new MyLocalBinder();
	private LocationManager locationManager;

	private SharedPreferences mSP;

	private Timer timer;

	/**
	 * Last fix from onLocationUpdate; stays 0 until the first fix, so records built earlier carry
	 * 0,0 coordinates.
	 */
	private double latitude = 0;
	private double longitude = 0;

	/**
	 * Iterated by onLocationUpdate and the receiver, and also from the Timer's own thread in
	 * startTimer.
	 */
	private ArrayList<NmeaEventListener> listeners = new ArrayList<NmeaEventListener>();

	/**
	 * Set when a trip starts and reset by clearObjects; it is not restored from preferences in
	 * onCreate.
	 */
	private long timerStartTime;
	/**
	 * Base time for the elapsed-time notification, persisted as "last_timer" so a resumed trip
	 * keeps counting from its original start.
	 */
	private long timerCounter;
	private String checkinName = "";

	public boolean isTripStarted() {
		return isTripStarted;
	}

	/**
	 * Switched to GMT in onCreate, so every record datetime is GMT; the formatted string also
	 * serves as the mInstantMap key.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private boolean isTripStarted = false;

	/**
	 * Defaults to 20, then replaced by the stored preference in onCreate and by a
	 * REPORTING_TIME_UPDATE message from the server.
	 */
	private int reportingTime = 20;

	public static final int NOTIFICATION_ID = 10101;

	public static final int SCANNING_INTERVAL = 10;

	static final int GEORADIUS_STATE_DISABLED = 0;
	static final int GEORADIUS_STATE_ENABLED = 1;
	public static final String GEORADIUS_BLE = "BLE";
	public static final String GEORADIUS_WIFI = "WIFI";
	static final String GEORADIUS_TRACK = "TRACK";
	static final String GEORADIUS_TASK = "TASK";
	static final String GEORADIUS_PROXIMITY = "PROXIMITY";
	static final String GEORADIUS_GPS_ALERT = "GPS";
	static final String GEORADIUS_DIAGNOTSTIC_ALERT = "DIAGNOSTIC";
	static final String GEORADIUS_PRIVACY_ALERT = "PRIVACY";
	static final String GEORADIUS_PANIC_ALERT = "ALERT";
	static final String GEORADIUS_BATTERY_ALERT = "ALERT_BATTERY";
	static final String GEORADIUS_PICUTURE_UPLOAD = "PICTURE";

	/**
	 * Value of the state field in the TASK record written when a trip starts; GEORADIUS_END_TASK
	 * (0) marks the trip end.
	 */
	static final int GEORADIUS_CHECKIN_ALERT = 1;

	static final int GEORADIUS_END_TASK = 0;

	/**
	 * Speeds below this are reported as 0 in records, and track records are saved only at or above
	 * it.
	 */
	public static int NORMAL_SPEED = 3;

	/**
	 * Treats a fix older than 3000 ms as standing still: with the last fix at 10:00:00.000 and a
	 * call at 10:00:03.500 it returns 0. Because lastUpdate starts at 0, it also returns 0 before
	 * any fix arrives.
	 */
	public int getSpeed() {

		if ((System.currentTimeMillis() - lastUpdate) > 3000) {
			return 0;
		}
		return mSpeed;
	}

	/**
	 * Keyed by the GMT datetime to the second, so a second record put in the same second replaces
	 * the first.
	 */
	protected HashMap<String, String> mInstantMap = new HashMap<String, String>();
	private NmeaParser nmeaParser;
	private int TRACK_INTERVAL = 4;

	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;

	public String getCheckinName() {
		return checkinName;
	}

	public void setCheckinName(String checkinName) {
		this.checkinName = checkinName;
	}

	private BluetoothAdapter mBluetoothAdapter;
	private WifiManager wifiManager;

	/**
	 * Integer part of the speed from the latest fix; unlike getSpeed it is never checked for
	 * staleness.
	 */
	private int mSpeed;

	/**
	 * Tells enableDisableBle whether its next enabling call should stop and flush the scan or
	 * start a new one.
	 */
	private boolean isScanning;

	/**
	 * Created lazily by startSocket and set back to null when an OK arrives while privacy mode is
	 * on.
	 */
	private Client client;

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mSP = PreferenceManager.getDefaultSharedPreferences(this);

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// All record timestamps and mInstantMap keys depend on this GMT setting.
		mFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
		// The BLE scan API used by enableDisableBle needs API 18; below that, mBluetoothAdapter
		// stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager != null) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
		}

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// Receiver registration, privacy-mode setup and trip resumption happen only when a user id
		// is stored.
		if (AppPreference.getInstance(this).getUserId() != null) {

			IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			// With privacy off, this starts the foreground notification, NMEA parsing, the socket
			// and a BLE scan; with it on, it clears any saved trip.
			enableDisablePrivacyMode(AppPreference.getInstance(this).isPrivacyEnabled());
			
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

			filter.addAction(Intent.ACTION_BATTERY_CHANGED);

			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

			// Registered only inside this branch, which is why onDestroy wraps unregisterReceiver
			// in a try.
			registerReceiver(receiver, filter);

			// Resumes a trip interrupted by a restart: the elapsed timer continues from the stored
			// "last_timer", defaulting to now if it is missing.
			if (mSP.getBoolean("is_trip_started", false)) {

				timerCounter = mSP.getLong("last_timer",
						System.currentTimeMillis());

				setCheckinName(mSP.getString("checkin_name", ""));

				startForeground(NOTIFICATION_ID,
						displayNotification(getResources().getString(
								R.string.Trip_on_Going)));

				isTripStarted = true;
				startTimer();

			}

		}
		// A missing or non-numeric stored value leaves reportingTime at its previous value.
		try {
			reportingTime = Integer.parseInt(AppPreference.getInstance(this)
					.getReportingTime());
		} catch (Exception e) {
		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky start makes the system recreate the service after it is killed, and onCreate then
		// resumes any stored trip.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Tears down in a fixed order: foreground state, timer, receiver, parser, BLE scan, then
		// the socket.
		super.onDestroy();

		stopForeground(true);

		try {
			if (timer != null) {
				timer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {

		}

		if (nmeaParser != null) {
			nmeaParser.stop();
		}
		// Stops any running BLE scan without writing a record for devices already collected.
		enableDisableBle(false);
		if (client != null) {
			client.disconnect();
		}
	}

	public class MyLocalBinder extends Binder {
		public GeoradiusService getService() {
			return GeoradiusService.this;
		}
	}

	/**
	 * Forwards the fix to each listener before storing it, so a listener that calls getLatitude
	 * here still sees the previous fix. Exceptions are caught per listener, so one failing
	 * listener does not block the rest.
	 */
	@Override
	public void onLocationUpdate(double newLatitude, double newLongitude,
			double speed, String satellites) {

		mSpeed = (int) speed;

		for (NmeaEventListener eventListener : listeners) {
			if (eventListener != null) {
				try {
					eventListener.onLocationUpdate(newLatitude, newLongitude,
							speed, satellites);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		latitude = newLatitude;
		longitude = newLongitude;

		lastUpdate = System.currentTimeMillis();

		// Only every TRACK_INTERVAL-th fix is considered for a track record. count starts at 1,
		// is reset to 1 here and then incremented, so after the first record it reaches the
		// interval again every three fixes when TRACK_INTERVAL is 4.
		if (count == TRACK_INTERVAL) {

			// The fractional part is dropped, so a speed of 2.9 becomes 2 and no track record is
			// written.
			int avSpeed = (int) speed;

			if (avSpeed >= NORMAL_SPEED) {

				int tripState = 0;
				if (isTripStarted()) {
					tripState = 1;
				}

				String datetime = mFormat.format(System.currentTimeMillis());

				// Layout: TRACK|userId|hashKey|lat|lon|datetime|speed|tripState|checkinName~,
				// where tripState is 1 during a trip.
				String data = GEORADIUS_TRACK + "|"
						+ AppPreference.getInstance(this).getUserId() + "|"
						+ AppPreference.getInstance(this).getHashKey() + "|"
						+ latitude + "|" + longitude + "|" + datetime + "|"
						+ avSpeed + "|" + tripState + "|" + getCheckinName()
						+ "~";

				try {
					// A helper is opened and closed for each record; a failed save is only logged.
					DbHelper sqlData = new DbHelper(getApplication());
					sqlData.saveTrack(data, datetime, 1, "TRACK");
					sqlData.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			count = 1;
		}
		count++;

	}

	/**
	 * Starts at 1, so the first record comes on the third fix when TRACK_INTERVAL is 4.
	 */
	private int count = 1;

	@Override
	public void onProviderChange() {

	}

	@Override
	public void onTimeUpdate(String timer) {

	}

	/**
	 * Persists the trip flag, name and timer base before anything else, so a restart mid-call can
	 * resume it. It then switches the notification to the ongoing-trip text, starts the one-second
	 * timer and writes a TASK record with state 1.
	 */
	public void startTrip(String name) {

		clearObjects();
		mSP.edit().putBoolean("is_trip_started", true).commit();
		mSP.edit().putString("checkin_name", name).commit();

		timerCounter = System.currentTimeMillis();

		mSP.edit().putLong("last_timer", timerCounter)
				.commit();

		setCheckinName(name);

		timerStartTime = System.currentTimeMillis();

		startForeground(NOTIFICATION_ID,
				displayNotification(getResources().getString(
						R.string.Trip_on_Going)));

		isTripStarted = true;

		// Does nothing if a timer already exists, so calling startTrip twice does not start a
		// second ticking task.
		startTimer();
		DbHelper helper = new DbHelper(this);

		Date date = new Date(timerStartTime);
		String datetime = mFormat.format(date);

		int avgSpeed = 0;

		// Uses getSpeed, so a fix older than three seconds also gives 0.
		if (getSpeed() < NORMAL_SPEED) {
			avgSpeed = 0;
		} else {
			avgSpeed = getSpeed();
		}

		String data = GEORADIUS_TASK + "|"
				+ AppPreference.getInstance(this).getUserId() + "|"
				+ AppPreference.getInstance(this).getHashKey() + "|"
				+ getLatitude() + "|" + getLongitude() + "|" + datetime + "|"
				+ avgSpeed + "|" + GEORADIUS_CHECKIN_ALERT + "|" + getCheckinName()
				+ "~";

		helper.saveTrack(data, datetime, 1, GEORADIUS_TASK);

		helper.close();
		mInstantMap.put(datetime, data);
	}

	/**
	 * Writes the trip-end TASK record with state 0 and the current check-in name, and only then
	 * clears the name. The timer is cancelled and nulled because a cancelled Timer cannot be
	 * scheduled again, and startTimer creates a fresh one only when the field is null.
	 */
	public void stopTrip() {

		mSP.edit().putBoolean("is_trip_started", false).commit();

		clearObjects();

		if (timer != null) {
			timer.cancel();
		}

		timer = null;

		// Keeps the service in the foreground and replaces the trip timer text with the plain
		// running message.
		startForeground(NOTIFICATION_ID,
				displayNotification(getString(R.string.app_name)
						+ " is running"));

		String datetime = mFormat.format(new Date(System.currentTimeMillis()));

		int avgSpeed = 0;
		if (getSpeed() < NORMAL_SPEED) {
			avgSpeed = 0;
		} else {
			avgSpeed = getSpeed();
		}

		DbHelper helper = new DbHelper(this);
		String data = GEORADIUS_TASK + "|"
				+ AppPreference.getInstance(this).getUserId() + "|"
				+ AppPreference.getInstance(this).getHashKey() + "|"
				+ getLatitude() + "|" + getLongitude() + "|" + datetime + "|"
				+ avgSpeed + "|" + GEORADIUS_END_TASK + "|" + getCheckinName()
				+ "~";

		helper.saveTrack(data, datetime, 1, GEORADIUS_TASK);
		helper.close();
		setCheckinName("");
		mInstantMap.put(datetime, data);

	}

	/**
	 * Resets only in-memory trip fields; it neither stops the timer nor touches preferences.
	 */
	private void clearObjects() {
		isTripStarted = false;
		timerStartTime = 0;
		timerCounter = 0;

	}

	public void addEventListener(NmeaEventListener eventListener) {
		listeners.add(eventListener);
	}

	public void removeEventListener(NmeaEventListener eventListener) {
		listeners.remove(eventListener);
	}

	/**
	 * Builds the builder once and reuses it, changing only the text. It posts under
	 * NOTIFICATION_ID, so each call replaces the previous notification, and it returns the
	 * notification for startForeground. It is called every second from the timer thread during a
	 * trip.
	 */
	private Notification displayNotification(String messsage) {

		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getText(R.string.app_name));

			Intent notificationIntent = new Intent(this, HomeScreen.class);
			notificationIntent
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Tapping the notification opens HomeScreen, reusing an existing instance through
			// CLEAR_TOP.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			mBuilder.setContentIntent(pendingIntent);
		}

		mBuilder.setContentText(messsage);
		Notification notification = mBuilder.build();
		mNotificationManager.notify(NOTIFICATION_ID, notification);

		return notification;
	}

	/**
	 * Ticks every 1000 ms with no initial delay. Each tick formats now minus timerCounter through
	 * Utils.computeTime, joining its first three elements with ":", then updates the notification
	 * and calls onTimeUpdate on each listener. One try covers the whole loop, so an exception
	 * skips the remaining listeners for that tick.
	 */
	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					String[] time = Utils.computeTime(System
							.currentTimeMillis() - timerCounter);
					String timer = time[0] + ":" + time[1] + ":" + time[2];
					displayNotification(timer);

					try {
						for (NmeaEventListener eventListener : listeners) {
							if (eventListener != null) {
								eventListener.onTimeUpdate(timer);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0, 1000);
		}
	}

	private long lastUpdate = 0;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Synchronized and guarded by the null check, so at most one Client is created; it is
	 * constructed with the CONNECT|userId|hashKey~ greeting, a response callback and this service
	 * as context.
	 */
	private synchronized void startSocket() {
		if (client == null) {

			String userId = AppPreference.getInstance(this).getUserId();
			String hashKey = AppPreference.getInstance(this).getHashKey();

			final String connectMessage = "CONNECT|"
					+ userId
					+ "|"
					+ hashKey + "~";

			Log.d("Driver app", "mCOn::::CONNECT|" + userId);

			client = new Client(connectMessage, new Client.OnMessageReceived() {

				@Override
				public void messageReceived(String message) {

					String respData = message.trim();

					// An OK while privacy mode is on drops the connection and nulls client, so the
					// next sendAlert or sendDiagnostic starts a new one.
					if (respData.startsWith("OK")) {

						if (AppPreference.getInstance(GeoradiusService.this)
								.isPrivacyEnabled() && client != null) {

							client.disconnect();
							client = null;
						}

					} else if (respData
							.startsWith("CONNECTED")) {
						// connection acknowledged, nothing to do

					} else if (respData
							.startsWith("REPORTING_TIME_UPDATE|")) {

						// The last element of the split response is taken as the new reporting
						// time.
						String[] sBidData = Utils.SplitRespponse(respData);

						String commandId = sBidData[(sBidData.length - 1)];

						System.out.println("commandid::::" + commandId);

						try {
							// A non-numeric value leaves the interval and client unchanged, but
							// the raw string is still saved to preferences below.
							reportingTime = Integer.parseInt(commandId);
							client.setReportingTime(reportingTime);
						} catch (Exception e) {
						}
						AppPreference.getInstance(GeoradiusService.this)
								.saveReportingTime(commandId);

					}
				}
			}, this);

		}

	}

	/**
	 * Called from onCreate with the stored setting and available to bound callers.
	 */
	public void enableDisablePrivacyMode(boolean isEnabled) {

		// Privacy mode stops the trip, timer, notification, NMEA parsing and BLE scanning, and clears
		// the saved trip so a restart does not resume it. It does not write the trip-end record that
		// stopTrip writes.
		if (isEnabled) {

			isTripStarted = false;
			mSP.edit().putBoolean("is_trip_started", false).commit();

			checkinName = "";
			timerStartTime = 0;
			timerCounter = 0;

			if (timer != null) {
				timer.cancel();
			}
			timer = null;

			stopForeground(true);
			mNotificationManager.cancel(NOTIFICATION_ID);

			if (nmeaParser != null) {
				nmeaParser.stop();
			}
			// Nulled so the next disable call creates and starts a fresh parser.
			nmeaParser = null;

			enableDisableBle(false);

		} else {

			// Disabling privacy is not idempotent for BLE: if a scan is already running, the
			// enableDisableBle(true) call below stops it and writes its record.
			startForeground(
					NOTIFICATION_ID,
					displayNotification(getString(R.string.app_name)
							+ " is running"));

			if (nmeaParser == null) {
				nmeaParser = new NmeaParser(this, this);
				nmeaParser.start();
			}

			startSocket();

			enableDisableBle(true);
		}
	}

	/**
	 * Created on the first enableDisableBle call and passed to both startLeScan and stopLeScan.
	 */
	private BleListener mBleListener;
	/**
	 * Devices seen in the current scan, keyed by address; it holds only addresses DbHelper knows
	 * and is cleared when each scan starts.
	 */
	private HashMap<String, BleDevice> mBluetoothDevices = new HashMap<String, BleDevice>();
	/**
	 * Dispatches on the action: Wi-Fi scan results, location provider change, battery change,
	 * Bluetooth state change, and any other action, which here can only be a connectivity change.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

				String userId = AppPreference.getInstance(getApplication())
						.getUserId();
				String hashKey = AppPreference.getInstance(getApplication())
						.getHashKey();

				int avgSpeed;
				// Reads mSpeed directly, so a stale fix keeps its last speed here, unlike
				// getSpeed.
				if (mSpeed < NORMAL_SPEED) {
					avgSpeed = 0;
				} else {
					avgSpeed = mSpeed;
				}
				
				String datetime = mFormat.format(new Date());
				
				String data = GEORADIUS_WIFI + "|" + userId + "|" + hashKey
						+ "|" + getLatitude() + "|" + getLongitude() + "|"
						+ datetime + "|" + avgSpeed + "|";

				// Only BSSIDs for which DbHelper.isAddressExist is true go into the record, each
				// as bssid,level,frequency joined by "/". Two matches give a tail such as
				// b1,-60,2412/b2,-70,5180~. With no match nothing is saved, though the helper is
				// still closed.
				List<ScanResult> wifiScanList = wifiManager.getScanResults();
				DbHelper sqlData = new DbHelper(getApplication());

				boolean isAdded = false;
				// Iterating through list one by one.

				for (int i = 0; i < wifiScanList.size(); i++) {
					String bssid = wifiScanList.get(i).BSSID;
					if (sqlData.isAddressExist(bssid)) {
						if (isAdded) {
							data = data + "/";
						}
						isAdded = true;
						data = data + bssid + ","
								+ wifiScanList.get(i).level
								+ ","
								+ wifiScanList.get(i).frequency;
					}
				}
				data = data + "~";
				if (isAdded) {
					sqlData.saveTrack(data, datetime, 0, GeoradiusService.GEORADIUS_WIFI);
				}
				sqlData.close();

			} else if (intent.getAction().equals(
					LocationManager.PROVIDERS_CHANGED_ACTION)) {

				// With no bound listener the service handles the change itself: GPS on broadcasts
				// "dismiss", GPS off opens the GpsAlert screen. With listeners, each gets
				// onProviderChange instead.
				if (listeners.size() == 0) {
					boolean isGpsEnabled = locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER);

					if (isGpsEnabled) {
						Intent dismissIntent = new Intent(
								"dismiss");
						sendBroadcast(dismissIntent);
					} else {
						Intent newIntent = new Intent(GeoradiusService.this,
								GpsAlert.class);
						newIntent
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(newIntent);
					}

				} else {

					for (NmeaEventListener eventListener : listeners) {
						if (eventListener != null) {
							eventListener.onProviderChange();
						}
					}

				}

				// A GPS record with state 1 or 0 is written on every provider change, whichever
				// branch ran above; a failure is ignored.
				try {
					boolean isGpsEnabled = locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (isGpsEnabled) {
						sendAlert(GeoradiusService.GEORADIUS_GPS_ALERT, true);
					} else {
						sendAlert(GeoradiusService.GEORADIUS_GPS_ALERT, false);
					}
				} catch (Exception e) {

				}

			} else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

				// Both extras default to -1, and -1/-1 gives 100 percent, which counts as no
				// alert. Level 8 of scale 100 gives 8 and triggers the alert once.
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int percentage = (int) Math.round(((100.0 * level) / scale));
				// The alert fires only when the level is below 10 percent and the
				// "is_battery_alert" preference is false. Only a reading at or above 10 percent
				// saves the battery alert as false.
				if (percentage < 10 && !mSP.getBoolean("is_battery_alert", false)) {
					// NO alert fired
					String userId = AppPreference.getInstance(getApplication())
							.getUserId();
					String hashKey = AppPreference.getInstance(getApplication())
							.getHashKey();

					int avgSpeed;
					if (mSpeed < NORMAL_SPEED) {
						avgSpeed = 0;
					} else {
						avgSpeed = mSpeed;
					}
					String datetime = mFormat.format(new Date());
					// Unlike sendAlert records, this one has no state field after the speed.
					String data = GEORADIUS_BATTERY_ALERT + "|" + userId + "|" + hashKey
							+ "|" + getLatitude() + "|" + getLongitude() + "|"
							+ datetime + "|" + avgSpeed + "~";

					DbHelper sqlData = new DbHelper(getApplication());
					sqlData.saveTrack(data, datetime, 1, GEORADIUS_BATTERY_ALERT);
					sqlData.close();
					mInstantMap.put(datetime, data);
					AppPreference.getInstance(GeoradiusService.this).saveBatteryAlert(true);
				} else if (percentage >= 10) {
					AppPreference.getInstance(GeoradiusService.this).saveBatteryAlert(false);
				}
			} else if (intent.getAction().equals(
					BluetoothAdapter.ACTION_STATE_CHANGED)) {

				// Missing state defaults to -1, which matches neither branch.
				int blueState = intent
						.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				// STATE_OFF and STATE_ON give the alert; turning on and turning off are passed over.
				// STATE_ON restarts the BLE scan cycle.
				if (blueState == BluetoothAdapter.STATE_OFF) {
					sendAlert(GEORADIUS_PROXIMITY, false);
					enableDisableBle(false);
				} else if (blueState == BluetoothAdapter.STATE_ON) {
					sendAlert(GEORADIUS_PROXIMITY, true);
					enableDisableBle(true);
				}

			} else if (Utils.isNetworkAvail(GeoradiusService.this)) {

				// Reached for connectivity changes; the client is told only while some network is
				// available, and a lost network does nothing here.
				if (client != null) {
					client.networkChanged();
				}

			}
		}
	};

	/**
	 * Works only on API 18 and above. With enabling true and Bluetooth on, calls alternate: a call
	 * while scanning stops the scan and writes one BLE record for the devices collected, and the
	 * next call clears them and starts a new scan. Disabling always stops the scan and discards
	 * collected devices.
	 */
	@SuppressLint("NewApi")
	public synchronized void enableDisableBle(boolean isEnbale) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (mBleListener == null) {
				mBleListener = new BleListener(this);
			}
			if (isEnbale) {
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					if (isScanning) {

						mBluetoothAdapter.stopLeScan(mBleListener);
						isScanning = false;

						if (!mBluetoothDevices.isEmpty()) {
							
							String userId = AppPreference.getInstance(
									getApplication()).getUserId();
							String hashKey = AppPreference.getInstance(
									getApplication()).getHashKey();
							
							int avgSpeed;
							if (mSpeed < NORMAL_SPEED) {
								avgSpeed = 0;
							} else {
								avgSpeed = mSpeed;
							}
							
							String datetime = mFormat.format(new Date());
							
							String data = GEORADIUS_BLE + "|" + userId + "|" + hashKey + "|"
									+ getLatitude() + "|" + getLongitude()
									+ "|" + datetime + "|" + avgSpeed + "|";

							// Each device adds address,rssi,scanRecordHex, joined by "/", and the
							// last one closes the record with "~"; two devices give
							// a,-55,hex/b,-80,hex~.
							Iterator<String> iterator = mBluetoothDevices
									.keySet().iterator();
							while (iterator.hasNext()) {
								BleDevice device = mBluetoothDevices.get(iterator.next());
								
								data = data+device.getAddress()+","+device.getRssi()+","+device.getScanRecord();

								if(iterator.hasNext()){
								data = data+"/";
								}else{
									data = data+"~";
								}
							}
							
							DbHelper sqlData = new DbHelper(getApplication());
							sqlData.saveTrack(data, datetime, 0, GEORADIUS_BLE);
							sqlData.close();
						}

					} else {

						mBluetoothDevices.clear();
						mBluetoothAdapter.startLeScan(mBleListener);
						isScanning = true;

					}
				}
			} else {
				// Resetting the flag means the next enabling call starts a fresh scan rather than
				// flushing.
				isScanning = false;
				if (mBluetoothAdapter != null) {
					mBluetoothAdapter.stopLeScan(mBleListener);
				}
			}

		}
	}

	/**
	 * Results come back asynchronously through SCAN_RESULTS_AVAILABLE_ACTION in the receiver,
	 * which builds the WIFI record.
	 */
	public void startWifiScan() {
		if (wifiManager.isWifiEnabled()) {
			wifiManager.startScan();
		}
	}

	/**
	 * Prefers GPS, falling back to the network provider. Updates are requested every 1000 ms with
	 * no minimum distance, and the listener removes itself after the first non-null fix, so one
	 * call gives one alert.
	 */
	public void sendPanicAlert() {

		boolean isGpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		locationManager.requestLocationUpdates(
				isGpsEnabled ? LocationManager.GPS_PROVIDER
						: LocationManager.NETWORK_PROVIDER, 1000, 0, listener);
	}

	LocationListener listener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			// Texts up to two stored numbers with a map link built from this fix, adding a leading
			// "+" when missing; empty or null numbers are skipped.
			if (location != null) {

				String firstNo = AppPreference.getInstance(
						GeoradiusService.this).getFirstNumber();
				String SecondNo = AppPreference.getInstance(
						GeoradiusService.this).getSecondNumber();

				SmsManager smsManager = SmsManager.getDefault();

				String mapUrl = "https://www.google.com/maps?q="
						+ location.getLatitude() + "," + location.getLongitude();

				if (firstNo != null && firstNo.length() > 0) {

					if (!firstNo.startsWith("+")) {
						firstNo = "+" + firstNo;
					}
					smsManager.sendTextMessage(firstNo, null,
							"Panic sms alert\n" + mapUrl, null, null);
				}
				if (SecondNo != null && SecondNo.length() > 0) {
					if (!SecondNo.startsWith("+")) {
						SecondNo = "+" + SecondNo;
					}
					smsManager.sendTextMessage(SecondNo, null,
							"Panic sms alert\n" + mapUrl, null, null);
				}

				Date date = new Date();

				String datetime = mFormat.format(date);

				// The stored record uses the service's last NMEA fix and the raw mSpeed rather
				// than the fix delivered here, and its state field is always 1.
				String data = GEORADIUS_PANIC_ALERT
						+ "|"
						+ AppPreference.getInstance(GeoradiusService.this)
								.getUserId()
						+ "|"
						+ AppPreference.getInstance(GeoradiusService.this)
								.getHashKey() + "|" + getLatitude() + "|"
						+ getLongitude() + "|" + datetime + "|" + mSpeed + "|"
						+ 1 + "~";

				DbHelper dbHelper = new DbHelper(GeoradiusService.this);
				dbHelper.saveTrack(data, datetime, 1, GEORADIUS_PANIC_ALERT);
				dbHelper.close();

				mInstantMap.put(datetime, data);

				// While privacy mode is on the socket may have been dropped, so this opens one to
				// deliver the alert.
				if (AppPreference.getInstance(GeoradiusService.this)
						.isPrivacyEnabled()) {
					startSocket();
				}

				// Removing the listener here limits each sendPanicAlert call to a single alert.
				locationManager.removeUpdates(this);

			}
		}
	};

	@Override
	public void onReciveData(int fare, double distance, long waitingTime,
			int speed) {

	}

	/**
	 * Saves type|userId|hashKey|lat|lon|datetime|speed|state~ with state 1 for enabled and 0 for
	 * disabled. It adds the record to mInstantMap and starts a socket if none exists.
	 */
	public void sendAlert(String alertType, boolean isEnabled) {

		DbHelper helper = new DbHelper(this);

		Date date = new Date(System.currentTimeMillis());

		String datetime = mFormat.format(date);

		int state = (isEnabled) ? 1 : 0;

		String data = alertType
				+ "|"
				+ AppPreference.getInstance(this).getUserId()
				+ "|"
				+ AppPreference.getInstance(this).getHashKey()
				+ "|"
				+ getLatitude()
				+ "|"
				+ getLongitude()
				+ "|"
				+ datetime
				+ "|"
				+ mSpeed
				+ "|"
				+ state + "~";

		helper.saveTrack(data, datetime, 1, alertType);
		helper.close();

		mInstantMap.put(datetime, data);

		if (client == null) {
			startSocket();
		}

	}

	/**
	 * The caller supplies the finished record; it goes only into mInstantMap and is not saved
	 * through DbHelper.
	 */
	public void sendDiagnostic(String datetime, String data) {

		mInstantMap.put(datetime, data);

		if (client == null) {
			startSocket();
		}
	}

	/**
	 * Saved through DbHelper only; unlike sendAlert it neither fills mInstantMap nor starts a
	 * socket.
	 */
	public void sendImage(String base64data) {

		DbHelper helper = new DbHelper(this);

		Date date = new Date(System.currentTimeMillis());

		String datetime = mFormat.format(date);

		String data = GEORADIUS_PICUTURE_UPLOAD
				+ "|"
				+ AppPreference.getInstance(this).getUserId()
				+ "|"
				+ AppPreference.getInstance(this).getHashKey()
				+ "|"
				+ getLatitude()
				+ "|"
				+ getLongitude()
				+ "|"
				+ datetime
				+ "|"
				+ mSpeed
				+ "|"
				+ base64data + "~";

		helper.saveTrack(data, datetime, 1, GEORADIUS_PICUTURE_UPLOAD);
		helper.close();
	}

	/**
	 * Synchronized on the service like enableDisableBle, so a flush never runs while the map is
	 * being updated. A new address costs one DbHelper lookup and is kept only if known. A known
	 * address just has its RSSI and hex scan record replaced by the latest values, with exceptions
	 * ignored.
	 */
	@Override
	public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

		String address = device.getAddress();
		if (!mBluetoothDevices.containsKey(address)) {
			DbHelper sqlData = new DbHelper(getApplication());
			if (sqlData.isAddressExist(address)) {
				BleDevice bleDevice = new BleDevice();
				bleDevice.setAddress(address);
				bleDevice.setRssi(rssi);
				bleDevice.setScanRecord(Utils.bytesToHex(scanRecord));
				mBluetoothDevices.put(device.getAddress(), bleDevice);
			}
			sqlData.close();

		} else {
			try {
				BleDevice bledevice = mBluetoothDevices.get(address);
				bledevice.setAddress(address);
				bledevice.setRssi(rssi);
				bledevice.setScanRecord(Utils.bytesToHex(scanRecord));
				mBluetoothDevices.put(device.getAddress(), bledevice);
			} catch (Exception e) {

			}
		}
	}
}
