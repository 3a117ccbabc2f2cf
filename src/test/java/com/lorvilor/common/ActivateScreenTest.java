/*
 * Tests the activation screen against a local GeoServer built with ports given as 0, read back
 * through httpPort and socketPort, a stub driver list and a temporary record log. Each test fills
 * the mobile and domain fields and presses submit, then checks the toast, the stored preferences
 * and the saved BLE addresses, or sends the push broadcast directly. Host.prepare first drops the
 * cached AppPreference so settings from earlier tests do not carry over.
 */
package com.lorvilor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.lorvilor.Host;
import com.lorvilor.geolight.HomeScreen;
import com.lorvilor.geolight.Terms;

import geoserver.GeoServer;
import georadius.in.geotask.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivateScreenTest {
	private GeoServer server;
	private ActivateScreen screen;
	private AppPreference pref;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		server = new GeoServer(0, 0, new File("stubs/server/drivers.txt"), File.createTempFile("records", ".log"));
		server.start();
		// pref is fetched after the screen is built, so it reads the same preferences the screen
		// writes.
		screen = Robolectric.buildActivity(ActivateScreen.class).setup().get();
		pref = AppPreference.getInstance(screen);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private void submit(String mobile, String domain) {
		((EditText) screen.findViewById(R.id.activate_et_user_number)).setText(mobile);
		((EditText) screen.findViewById(R.id.et_activate_domain)).setText(domain);
		screen.findViewById(R.id.activate_btn_submit).performClick();
	}

	@Test
	public void eachMistakeShowsItsMessageAndSendsNothing() throws Exception {
		String domain = "127.0.0.1:" + server.httpPort();
		// Three cases, an empty mobile, nine digits and an empty domain, must each be rejected
		// with its own toast before any dialog is shown.
		String[][] cases = { { "", domain, Config.enterMN }, { "987654321", domain, Config.numberNotValid },
				{ "9876543210", "", Config.fillDomainError } };
		for (String[] c : cases) {
			submit(c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void registeredMobileStoresTheServersSettings() throws Exception {
		submit("9876543210", "127.0.0.1:" + server.httpPort());
		// The reply arrives from background work, so the main looper is run until the success
		// toast appears.
		assertTrue(Host.await(() -> Config.driverRS.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("9876543210", pref.getMobile());
		// The socket host is the host part of the entered domain, while the port is the server's
		// socket port rather than the HTTP port typed in.
		assertEquals("127.0.0.1", pref.getSocketIP());
		assertEquals(String.valueOf(server.socketPort()), pref.getSocketPort());
		assertEquals(String.valueOf(GeoServer.REPORTING_INTERVAL), pref.getReportingTime());
		assertEquals(AppPreference.GEOTASK_LIGHT, pref.getAppPermission());
		// Both addresses are expected in the local database once the server's reply has been
		// handled.
		assertTrue(new DbHelper(screen).isAddressExist("00:1A:2B:3C:4D:5E"));
		assertTrue(new DbHelper(screen).isAddressExist("C4:7C:8D:6A:21:0F"));
	}

	@Test
	public void unregisteredMobileIsRefused() throws Exception {
		submit("9000000000", "127.0.0.1:" + server.httpPort());
		// An unknown mobile gets the register-again toast and no mobile is saved.
		assertTrue(Host.await(() -> Config.registerAgain.equals(ShadowToast.getTextOfLatestToast())));
		assertNull(pref.getMobile());
		// Calling onServerResponse with "1" directly checks the message for that reply without
		// another request.
		screen.onServerResponse("1");
		assertEquals(Config.registernotvalid, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushStoresKeysDismissesActivationAndOpensTerms() {
		Application app = RuntimeEnvironment.getApplication();
		// Sends the GCM receive action to the app's own package with the two extras that
		// GcmBroadcastReceiver reads.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("userid", "101").putExtra("hashkey", "5f2b9c1e"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("101", pref.getUserId());
		assertEquals("5f2b9c1e", pref.getHashKey());
		// The dismiss broadcast sent by the receiver finishes the open activation screen.
		assertTrue(screen.isFinishing());
		assertEquals(Terms.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// once activated, the activation screen goes straight home
		assertTrue(Robolectric.buildActivity(ActivateScreen.class).setup().get().isFinishing());
		// The Terms intent was taken by the previous getNextStartedActivity, so this one is the
		// HomeScreen start from the new activation screen.
		assertEquals(HomeScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
