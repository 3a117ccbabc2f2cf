/*
 * Exercises GeoradiusService through Robolectric shadows. Each test gets a service from
 * Host.activate, feeds it GPS fixes, system broadcasts or BLE and Wi-Fi scan results, and reads
 * the stored records by type through Host.records. Further tests check alerts on Bluetooth and GPS
 * changes, that onDestroy drops location and scan listeners and stops the socket client, and that
 * a started trip survives into the service Host.routeService returns unless privacy is on.
 */
package com.lorvilor.geolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvilor.Host;
import com.lorvilor.common.AppPreference;
import com.lorvilor.common.DbHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoradiusServiceTest {
	private Application app;
	private GeoradiusService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		service = Host.activate();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Receivers run on the main looper, so without this idle they would not have run by the
		// time the caller checks records.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyFourthFixGivesATrackRecordOnlyAtSpeed() {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Four fixes at 2 m/s, then three at 0.5 m/s; only one TRACK record is expected, from the
		// fourth fast fix (i = 3, so latitude 28.5 + 3/1000 = 28.503), and none from the slow
		// ones.
		float[] metresPerSecond = { 2, 2, 2, 2, 0.5f, 0.5f, 0.5f };
		for (int i = 0; i < metresPerSecond.length; i++) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(28.5 + i / 1000.0);
			location.setLongitude(77.1);
			location.setSpeed(metresPerSecond[i]);
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locationManager).simulateLocation(location);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		assertEquals(1, Host.records("TRACK").size());
		assertTrue(Host.records("TRACK").get(0).startsWith("TRACK|101|5f2b9c1e|28.503|77.1|"));
		assertTrue(Host.records("TRACK").get(0).endsWith("|7|0|~"));
	}

	@Test
	public void lowBatteryGivesOneAlertUntilItRecovers() {
		// Level 9 of scale 100 is 9 percent. Three such broadcasts are expected to give one
		// ALERT_BATTERY record; a 50 percent reading in between re-arms the alert, so the next low
		// one adds a second.
		Intent low = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 9)
				.putExtra(BatteryManager.EXTRA_SCALE, 100);
		send(low);
		send(low);
		send(low);
		assertEquals(1, Host.records("ALERT_BATTERY").size());
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		send(low);
		assertEquals(2, Host.records("ALERT_BATTERY").size());
	}

	/**
	 * Fills just the fields that appear in the expected WIFI record: BSSID, level and frequency.
	 */
	private ScanResult accessPoint(String bssid) {
		ScanResult result = new ScanResult();
		result.BSSID = bssid;
		result.level = -60;
		result.frequency = 2412;
		return result;
	}

	@Test
	public void wifiScanStoresARecordOnlyForKnownAddresses() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(accessPoint("66:55:44:33:22:11")));
		send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertTrue(Host.records("WIFI").isEmpty());

		// Of the five access points scanned, only the two saved addresses are expected in the
		// record, in scan order, each as address,level,frequency and joined by "/".
		ContentValues known = new ContentValues();
		known.put("address", "00:1A:2B:3C:4D:5E");
		new DbHelper(app).saveBleAddress(known);
		known.put("address", "00:1A:2B:3C:4D:5F");
		new DbHelper(app).saveBleAddress(known);
		shadowOf(wifi).setScanResults(Arrays.asList(accessPoint("66:55:44:33:22:11"), accessPoint("00:1A:2B:3C:4D:5E"),
				accessPoint("66:55:44:33:22:12"), accessPoint("00:1A:2B:3C:4D:5F"), accessPoint("66:55:44:33:22:13")));
		send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertTrue(Host.records("WIFI").get(0).endsWith("|0|00:1A:2B:3C:4D:5E,-60,2412/00:1A:2B:3C:4D:5F,-60,2412~"));
	}

	@Test
	public void bleScanStoresARecordOnlyForKnownTags() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		ContentValues known = new ContentValues();
		known.put("address", "C4:7C:8D:6A:21:0F");
		new DbHelper(app).saveBleAddress(known);
		// The LE callback is fetched only after this call. After the second call the test expects
		// exactly one BLE record, for the saved tag only, with its scan bytes 2 and 1 written as
		// "0201".
		service.enableDisableBle(true);
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		scan.onLeScan(adapter.getRemoteDevice("D1:22:33:44:55:66"), -60, new byte[] { 2, 1 });
		scan.onLeScan(adapter.getRemoteDevice("C4:7C:8D:6A:21:0F"), -70, new byte[] { 2, 1 });
		service.enableDisableBle(true);
		assertEquals(1, Host.records("BLE").size());
		assertTrue(Host.records("BLE").get(0).endsWith("|0|C4:7C:8D:6A:21:0F,-70,0201~"));
	}

	@Test
	public void bluetoothAndGpsChangesGiveAlerts() {
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF));
		// Bluetooth off is expected to give a PROXIMITY record ending in 0; GPS going off and then
		// on gives GPS records ending in 0 and then 1, each after the looper runs.
		assertTrue(Host.records("PROXIMITY").get(0).endsWith("|0~"));
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.records("GPS").get(0).endsWith("|0~"));
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.records("GPS").toString().contains("|1~"));
	}

	@Test
	public void destroyStopsGpsBleScanAndSocket() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		service.enableDisableBle(true);
		Field field = GeoradiusService.class.getDeclaredField("client");
		field.setAccessible(true);
		Client client = (Client) field.get(service);
		// Waiting until the client runs ensures that the final isRunning check shows onDestroy
		// stopping it, not a client that never started.
		assertTrue(Host.await(client::isRunning));
		service.onDestroy();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertFalse(client.isRunning());
	}

	@Test
	public void runningTripIsRestoredAfterARestart() {
		service.startTrip("Site visit");
		// The service Host.routeService returns after startTrip is expected to report the trip and
		// its name; once privacy is saved, the next one is expected to have no trip.
		GeoradiusService restarted = Host.routeService();
		assertTrue(restarted.isTripStarted());
		assertEquals("Site visit", restarted.getCheckinName());

		AppPreference.getInstance(app).savePrivacy(true);
		assertFalse(Host.routeService().isTripStarted());
	}
}
