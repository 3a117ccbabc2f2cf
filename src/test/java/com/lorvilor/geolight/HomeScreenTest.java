/*
 * Opens HomeScreen under Robolectric with a stored user id and hash key, and a GeoServer on port
 * 80 serving the BLE tag list. The tests check three things. First, the screen starts
 * GeoradiusService, shows a running trip and starts Panic, CheckInOut and Privacy from its
 * entries. Second, GPS off opens GpsAlert, which finishes once GPS is back. Third, opening the
 * screen saves every tag the server lists; tearDown waits for that save before stopping the
 * server.
 */
package com.lorvilor.geolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;

import com.lorvilor.Host;
import com.lorvilor.common.AppPreference;
import com.lorvilor.common.DbHelper;
import com.lorvilor.common.GpsAlert;

import geoserver.GeoServer;
import georadius.in.geotask.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/** The BLE tags of stubs/server/drivers.txt. */
	private static final List<String> TAGS = Arrays.asList("C4:7C:8D:6A:21:0F", "D1:22:33:44:55:66");
	private Application app;
	private LocationManager locationManager;
	private GeoServer server;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		AppPreference.getInstance(app).saveUserId("101");
		AppPreference.getInstance(app).saveHashKey("5f2b9c1e");
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// HomeScreen asks updates.example (this machine, by src/test/resources/hosts) on port 80
		server = new GeoServer(80, 0, new File("stubs/server/drivers.txt"), File.createTempFile("records", ".log"));
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		// lets the home screen's tag update end before its server goes
		Host.await(this::tagsKnown);
		server.stop();
	}

	/**
	 * True only when every address in TAGS is stored; allMatch stops at the first one missing.
	 */
	private boolean tagsKnown() {
		DbHelper db = new DbHelper(app);
		return TAGS.stream().allMatch(db::isAddressExist);
	}

	/**
	 * getNextStartedActivity removes the start it returns, so successive calls check successive
	 * starts in order.
	 */
	private String next() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void startsTheServiceShowsTheTripAndOpensEachEntry() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The trip is started before the screen exists, so the ticked check-in box is expected to
		// come from the service's state as the screen opens.
		Host.routeService().startTrip("Site visit");
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GeoradiusService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(((CheckBox) home.findViewById(R.id.cb_home_checkin)).isChecked());
		home.findViewById(R.id.ll_panic).performClick();
		assertEquals(Panic.class.getName(), next());
		home.findViewById(R.id.ll_task).performClick();
		assertEquals(CheckInOut.class.getName(), next());
		home.findViewById(R.id.ll_settings).performClick();
		assertEquals(Privacy.class.getName(), next());
	}

	@Test
	public void gpsOffOpensGpsAlertWhichClosesWhenGpsComesOn() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.routeService();
		ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
		assertEquals(GpsAlert.class.getName(), next());
		// the alert covers the home screen, which stops and unbinds
		home.pause().stop();
		// Robolectric only records the start, so GpsAlert is built by hand; it must stay open
		// while GPS is off and finish once the provider is on and the looper has run.
		GpsAlert alert = Robolectric.buildActivity(GpsAlert.class).setup().get();
		assertFalse(alert.isFinishing());
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alert.isFinishing());
	}

	@Test
	public void openingLearnsEveryBleTagOfTheServer() throws Exception {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Host.routeService();
		// Checking first shows that the tags come from the screen's request, not from earlier
		// setup.
		assertFalse(tagsKnown());
		Robolectric.buildActivity(HomeScreen.class).setup();
		assertTrue(Host.await(this::tagsKnown));
	}
}
