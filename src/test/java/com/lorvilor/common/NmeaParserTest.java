/*
 * Feeds NMEA sentences through the shadowed LocationManager to the parser the activated service
 * starts, and keeps each location fix its listener reports as one formatted line. Each sentence is
 * delivered and the main looper idled before the latest fix is read, so every check sees the
 * effect of all sentences sent so far. The tests cover RMC position and speed, the fallback for a
 * void fix, and when GSV and GGA sentences change the satellite count.
 */
package com.lorvilor.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.lorvilor.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {
	private final List<String> fixes = new ArrayList<>();
	private LocationManager locationManager;

	@Before
	public void setUp() throws Exception {
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// the service starts its NmeaParser and hands each fix on to its listeners
		Host.activate().addEventListener(new NmeaEventListener() {
			public void onLocationUpdate(double latitude, double longitude, double speed, String satellites) {
				// Five decimals for position and two for speed, so the asserts compare exact
				// strings.
				fixes.add(String.format("%.5f %.5f %.2f %s", latitude, longitude, speed, satellites));
			}

			public void onTimeUpdate(String time) {
			}

			public void onReciveData(int event, double coordinate, long time, int speed) {
			}

			public void onProviderChange() {
			}
		});
	}

	private String sentence(String nmea) {
		shadowOf(locationManager).simulateNmeaMessage(nmea, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the newest fix, or null if none has been reported; a sentence that gives no fix
		// returns the previous one again.
		return fixes.isEmpty() ? null : fixes.get(fixes.size() - 1);
	}

	@Test
	public void rmcGivesPositionAndKmPerHourOnlyWhenActive() {
		// 5403.7648 N is 54 degrees plus 3.7648 minutes, 54.06275; 00230.3927 W is -(2 +
		// 30.3927/60), -2.50655; 10.0 knots times 1.852 is 18.52 km/h.
		assertEquals("54.06275 -2.50655 18.52 0",
				sentence("$GPRMC,104245.518,A,5403.7648,N,00230.3927,W,10.0,282.74,300314,,,A*15"));
		// Status V, no fix, gives -1 for both coordinates and speed 0.
		assertEquals("-1.00000 -1.00000 0.00 0", sentence("$GPRMC,104229.518,V,,,,,0.00,186.04,300314,,,V*19"));
	}

	@Test
	public void satelliteCountChangesOnlyWhileFixed() {
		String rmc = "$GPRMC,104245.518,A,5403.7648,N,00230.3927,W,0.5,282.74,300314,,,A*15";
		// The first GSV reports 08 satellites in view, and the next RMC shows 8.
		sentence("$GPGSV,2,1,08,01,59,290,49,02,33,217,44,03,,,23,08,18,059,42*75");
		assertEquals("8", sentence(rmc).split(" ")[3]);
		// GGA fix quality 0 means no fix; after it neither its own 09 nor the next GSV's 12
		// replaces 8.
		sentence("$GPGGA,104246,5403.7648,N,00230.3927,W,0,09,0.9,49.7,M,-7.2,M,,*4D");
		sentence("$GPGSV,2,1,12,01,59,290,49,02,33,217,44,03,,,23,08,18,059,42*75");
		assertEquals("8", sentence(rmc).split(" ")[3]);
		// Fix quality 1 with 07 satellites in use, so the count becomes 7.
		sentence("$GPGGA,104247,5403.7648,N,00230.3927,W,1,07,0.9,49.7,M,-7.2,M,,*4D");
		assertEquals("7", sentence(rmc).split(" ")[3]);
	}
}
