/*
 * Tests the Panic countdown with two stored emergency numbers and GPS enabled. Stopping it early
 * is expected to finish the screen and to send and store nothing. Letting it run out is expected
 * to take the next GPS fix, text a maps link at that position and store one ALERT record. fix
 * simulates one fix stamped with the current time and drains the main looper so the listener runs.
 */
package com.lorvilor.geolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.lorvilor.Host;
import com.lorvilor.common.AppPreference;

import georadius.in.geotask.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class PanicTest {
	private Application app;
	private LocationManager locationManager;
	private ShadowSmsManager sms;

	@Before
	public void setUp() throws Exception {
		Host.activate();
		app = RuntimeEnvironment.getApplication();
		AppPreference pref = AppPreference.getInstance(app);
		pref.saveFirstNumber("+919876543210");
		pref.saveSecondNumber("919123456780");
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sms = shadowOf(SmsManager.getDefault());
	}

	private void fix() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(28.5);
		location.setLongitude(77.1);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stopBeforeZeroSendsNothing() {
		Panic panic = Robolectric.buildActivity(Panic.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		panic.findViewById(R.id.btn_panic_stop).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		fix();
		assertTrue(panic.isFinishing());
		assertNull(sms.getLastSentTextMessageParams());
		assertTrue(Host.records("ALERT").isEmpty());
	}

	@Test
	public void atZeroOneFixTextsBothNumbersAndStoresTheAlert() {
		Panic panic = Robolectric.buildActivity(Panic.class).setup().get();
		// Still open after eight seconds and finishing by nine, so the countdown is expected to
		// end between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(false, panic.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(panic.isFinishing());
		fix();
		// Only the last sent text can be read, so just the second number is checked; it was saved
		// without a plus and is expected to be sent with one.
		assertEquals("+919123456780", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(sms.getLastSentTextMessageParams().getText().endsWith("?q=28.5,77.1"));
		assertEquals(1, Host.records("ALERT").size());
		// A second fix after clearing is expected to send nothing, so one fix, not every fix,
		// triggers the texts.
		sms.clearLastSentTextMessageParams();
		fix();
		assertNull(sms.getLastSentTextMessageParams());
	}
}
