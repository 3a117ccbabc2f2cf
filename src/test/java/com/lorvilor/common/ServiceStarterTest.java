/*
 * Tests the app's receivers that start GeoradiusService: each action is sent to the app's own
 * package, the main looper idled, and the next started service read back, or null when none was
 * started. Boot starts the service unless privacy is saved as on; a connectivity change starts it
 * only when the activity manager lists no running GeoradiusService.
 */
package com.lorvilor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lorvilor.Host;
import com.lorvilor.geolight.GeoradiusService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceStarterTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	private Intent startedBy(String action) {
		// setPackage limits the broadcast to this app, so only its own receivers get it.
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceUnlessPrivacyIsOn() {
		assertEquals(GeoradiusService.class.getName(),
				startedBy(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
		AppPreference.getInstance(app).savePrivacy(true);
		// With privacy saved as on, the boot broadcast starts nothing.
		assertNull(startedBy(Intent.ACTION_BOOT_COMPLETED));
	}

	@Test
	public void connectivityStartsTheServiceOnlyWhenNotRunning() {
		assertEquals(GeoradiusService.class.getName(),
				startedBy(ConnectivityManager.CONNECTIVITY_ACTION).getComponent().getClassName());
		// Makes the shadowed ActivityManager report GeoradiusService as running, which the
		// receiver checks before starting it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, GeoradiusService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		assertNull(startedBy(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
