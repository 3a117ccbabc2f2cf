/*
 * Checks that latitude and longitude written through AppPreference survive a reset of its cached
 * instance: the second Host.prepare drops the instance, so the reads come from a new one over the
 * same stored preferences.
 */
package com.lorvilor.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lorvilor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferenceTest {

	@Test
	public void savedPositionIsReadBackAfterARestart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepare();
		AppPreference.getInstance(app).saveLat("28.5");
		AppPreference.getInstance(app).saveLong("77.1");
		Host.prepare();
		assertEquals("28.5", AppPreference.getInstance(app).getLat());
		assertEquals("77.1", AppPreference.getInstance(app).getLong());
	}
}
