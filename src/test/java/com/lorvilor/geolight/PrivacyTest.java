/*
 * Drives the Privacy screen over an active GeoradiusService. Turning the privacy switch on is
 * expected to store a PRIVACY record ending in 1, save the flag and stop a running trip. A number
 * typed into the second-number dialog is expected to be saved and shown. The run button opens
 * Diagnostic, whose submit stores a DIAGNOSTIC record carrying the typed message.
 */
package com.lorvilor.geolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvilor.Host;
import com.lorvilor.common.AppPreference;

import georadius.in.geotask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
	private Application app;
	private GeoradiusService service;
	private Privacy privacy;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		service = Host.activate();
		privacy = Robolectric.buildActivity(Privacy.class).setup().get();
		// Idling lets work posted while the screen was being created run before a test touches its
		// views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void privacySwitchSendsAlertSavesItAndStopsTheTrip() {
		service.startTrip("Site visit");
		((Switch) privacy.findViewById(R.id.sw_setting_privacy)).setChecked(true);
		assertTrue(Host.records("PRIVACY").get(0).endsWith("|1~"));
		assertTrue(AppPreference.getInstance(app).isPrivacyEnabled());
		assertFalse(service.isTripStarted());
	}

	@Test
	public void numberTypedInThePopupIsSavedAndShown() {
		privacy.findViewById(R.id.ll_privacy_second_no).performClick();
		// The latest dialog is the one the click just opened, since no other is shown in this
		// test.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.phone_number)).setText("919123456780");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("919123456780", AppPreference.getInstance(app).getSecondNumber());
		assertEquals("919123456780",
				((TextView) privacy.findViewById(R.id.tv_setting_second_number)).getText().toString());
	}

	@Test
	public void diagnosticSubmitStoresTheRecordWithTheMessage() {
		privacy.findViewById(R.id.btn_setting_run).performClick();
		assertEquals(Diagnostic.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Diagnostic diagnostic = Robolectric.buildActivity(Diagnostic.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) diagnostic.findViewById(R.id.et_dianostic_issues)).setText("Screen froze");
		diagnostic.findViewById(R.id.btn_dianostic_submit).performClick();
		String record = Host.records("DIAGNOSTIC").get(0);
		assertTrue(record.startsWith("DIAGNOSTIC|101|"));
		assertTrue(record.endsWith("|Message-Screen froze~"));
		// The same record string is expected among mInstantMap's values, so the submit hands it to
		// the service as well as storing it.
		assertTrue(service.mInstantMap.containsValue(record));
	}
}
