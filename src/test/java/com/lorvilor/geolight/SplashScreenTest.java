/*
 * Tests where SplashScreen leads: with no stored user id it opens ActivateScreen, with one it
 * opens HomeScreen, and if it is destroyed before its delay it opens nothing.
 */
package com.lorvilor.geolight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvilor.Host;
import com.lorvilor.common.ActivateScreen;
import com.lorvilor.common.AppPreference;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	private String screenAfterSplash() {
		Host.routeService();
		Robolectric.buildActivity(SplashScreen.class).setup();
		// Nothing may have started at 1.9 seconds, but a start must exist by 2.1, so the delay is
		// expected to fall between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void leavingBeforeTheDelayOpensNothing() {
		Host.routeService();
		// Destroying at once and then running three seconds of looper time checks that the pending
		// start is dropped with the screen, not merely late.
		Robolectric.buildActivity(SplashScreen.class).setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void opensActivationWithoutUserId() {
		assertEquals(ActivateScreen.class.getName(), screenAfterSplash());
	}

	@Test
	public void opensHomeWhenUserIdStored() {
		AppPreference.getInstance(RuntimeEnvironment.getApplication()).saveUserId("7");
		assertEquals(HomeScreen.class.getName(), screenAfterSplash());
	}
}
