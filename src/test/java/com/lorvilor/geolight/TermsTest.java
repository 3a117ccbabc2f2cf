/*
 * Tests the Terms screen. Accepting needs the box ticked and leads to HomeScreen only when both
 * user id and hash key are stored, otherwise to ActivateScreen. Cancelling clears the preferences
 * and opens ActivateScreen.
 */
package com.lorvilor.geolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.lorvilor.Host;
import com.lorvilor.common.ActivateScreen;
import com.lorvilor.common.AppPreference;

import georadius.in.geotask.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {
	private Application app;
	private AppPreference pref;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		pref = AppPreference.getInstance(app);
	}

	/**
	 * Builds a fresh Terms screen, sets the box and presses accept. The screen must finish exactly
	 * when the box was ticked, and a started activity is read only in that case; otherwise null is
	 * returned.
	 */
	private String accept(boolean checked) {
		Terms terms = Robolectric.buildActivity(Terms.class).setup().get();
		((CheckBox) terms.findViewById(R.id.cb_accept)).setChecked(checked);
		terms.findViewById(R.id.btn_terms_accept).performClick();
		assertEquals(checked, terms.isFinishing());
		return checked ? shadowOf(app).getNextStartedActivity().getComponent().getClassName() : null;
	}

	@Test
	public void acceptNeedsTheBoxAndOpensHomeOnlyWithStoredKeys() {
		pref.saveUserId("101");
		accept(false);
		assertEquals("Please accept terms and conditions", ShadowToast.getTextOfLatestToast());
		// A user id without a hash key still leads to activation; saving the key turns the same
		// step into HomeScreen.
		assertEquals(ActivateScreen.class.getName(), accept(true));
		pref.saveHashKey("5f2b9c1e");
		assertEquals(HomeScreen.class.getName(), accept(true));
	}

	@Test
	public void cancelClearsEveryPreferenceAndOpensActivation() {
		pref.saveUserId("101");
		pref.saveFirstNumber("919876543210");
		Terms terms = Robolectric.buildActivity(Terms.class).setup().get();
		terms.findViewById(R.id.btn_terms_cancel).performClick();
		assertNull(pref.getUserId());
		// The default shared preferences as a whole are expected to be empty, which covers the
		// first number saved above as well as the user id.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
		assertEquals(ActivateScreen.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
