package com.lorvilor.common;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lorvilor.geolight.GeoradiusService;

/**
 * Receives both platform fixes (onLocationChanged) and raw NMEA sentences; both paths report to
 * the same listener, so it can get updates from either source.
 */
public class NmeaParser implements LocationListener, GpsStatus.NmeaListener {
	private static final String TAG = NmeaParser.class.getSimpleName();

	private static final String GPRMC_PREFIX = "$GPRMC";
	private static final String GPGGA_PREFIX = "$GPGGA";
	private static final String GPGSV_PREFIX = "$GPGSV";
	private static final String GPGSA_PREFIX = "$GPGSA";

	private static final String GNGSA_PREFIX = "$GNGSA";
	private static final String QZGSV_PREFIX = "$QZGSV";
	private static final String QZGSA_PREFIX = "$QZGSA";
	private static final String PGLOR_PREFIX = "$PGLOR";
	
	private static final int LOCATION_UPDATE_DISTANCE = 0;
	public static final int LOCATION_UPDATE_DELAY = 3000;
	/**
	 * Starts true, so the first GGA sentence goes down the "currently fixed" branch and leaves
	 * latitude and longitude unset until a GSA, GSV or RMC sentence or a later regained fix sets
	 * them.
	 */
	private boolean gpsFix = true;
	private int satellitesInView = 0;
	private float hdop = 0;
	private double latitude = 0.00;
	private double longitude = 0.00;

	private NmeaEventListener listener;
	

	private LocationManager locationManager;

	/**
	 * Count of satellites from the last onStatusChanged pass; sent with platform fixes, while NMEA
	 * fixes send satellitesInView instead.
	 */
	int satellites = 0;

	public NmeaParser(GeoradiusService service, NmeaEventListener mEventListener) {
		this.listener = mEventListener;
		this.locationManager  = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
	}
	// From Android N on, NMEA sentences reach only an OnNmeaMessageListener.
	private final OnNmeaMessageListener nmeaMessageListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
			? (message, timestamp) -> onNmeaReceived(timestamp, message) : null;
	public void start() {
		// A distance of 0 means updates are limited only by the 3000 ms delay, not by movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_DELAY, LOCATION_UPDATE_DISTANCE, this);
		if (nmeaMessageListener != null) locationManager.addNmeaListener(nmeaMessageListener);
		else locationManager.addNmeaListener(this);
	}
	public void stop() {  
		locationManager.removeUpdates(this);
		if (nmeaMessageListener != null) locationManager.removeNmeaListener(nmeaMessageListener);
		else locationManager.removeNmeaListener(this);

	}

	public void setNmeaEventListener(NmeaEventListener listener) {		
		this.listener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Location speed is metres per second; 3.6 turns it into km/h, truncated, e.g. 5.5 m/s
		// gives 19.
		int speed = (int)(3.6 * location.getSpeed());
		if(null!=listener) listener.onLocationUpdate(location.getLatitude(), location.getLongitude(), speed, satellites+"");
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		try {
			// Any failure here, including a missing permission, is swallowed and leaves satellites
			// at whatever count it had reached.
			GpsStatus status2 = locationManager.getGpsStatus(null);
			status2.getTimeToFirstFix();
			int satellitesFix = 0;
			satellites = 0;
			for (GpsSatellite satellite : locationManager.getGpsStatus(null)
					.getSatellites()) {
				if (satellite.usedInFix()) {
					satellitesFix++;
				}
				satellites++;
			}
		} catch (Exception e) {

		}

	}
	@Override
	@SuppressWarnings("deprecation")
	public void onNmeaReceived(long timestamp, String nmea) {
		if (nmea == null) {
			Log.e(TAG, "NULL NMEA received: " + nmea);
		} else {
			// Splitting on commas and '*' puts the checksum in the last token, so field indexes
			// match the NMEA field numbers. A sentence with too few fields makes the parsers below
			// throw ArrayIndexOutOfBoundsException.
			String[] tokens = nmea.split("[,\\*]");
			if (tokens[0].equals(GPGGA_PREFIX)) {
				parseGPGGA(tokens);
			} else if (tokens[0].equals(GPGSA_PREFIX)) {
				parseGPGSA(tokens);
			} else if (tokens[0].equals(GPGSV_PREFIX)) {
				parseGPGSV(tokens);
			} else if (tokens[0].equals(GPRMC_PREFIX)) {
				parseGPRMC(tokens);
			} else {
				// Other sentence types are recognised but ignored
				if (tokens[0].equals(GNGSA_PREFIX)) {
				} else if (tokens[0].equals(PGLOR_PREFIX)) {
				}  else if (tokens[0].equals(QZGSV_PREFIX)) {
				} else if (tokens[0].equals(QZGSA_PREFIX)) {
				}
			}
		}
	}

	/*
	 * Sample NMEA sentences $GPGGA,VALIDFIX,LAT,N,LONG,E,2,16,0.6,49.759,M,-7.200,M,,*4D
	 * Field 0: $GPGGA Field 1: UTC time Field 2: Latitude
	 * Field 3: N or S Field 4: Longitude (e.g. 17443.702650 is
	 * 174 degrees 43' 27.75880" Field 5: E or W Field 6: Fix quality
	 * (1 or 2 = valid fix) Field 7: Number of satellites in view
	 * Field 8: Horizontal dilution (1.0 = ideal) Field 9: Altitude in
	 * meters Field 10: M - meters Field 11: Height of geoid above local ellp
	 * Field 12: M - meters
	 */
	private void parseGPGGA(String tokens[]) {
		// Only fix quality 1 or 2 counts as a fix; 0 and the other values are treated as no fix.
		boolean fix = tokens[6].equals("1") || tokens[6].equals("2");
		// Position, satellite count and HDOP are copied only on the step from no fix to fix. While
		// the fix holds, only the count and HDOP are refreshed.
		if (!gpsFix) {
			// Not currently fixed
			if (!fix)
				return; // Still No fix
			latitude = parseLatitude(tokens[2], tokens[3]);
			longitude = parseLongitude(tokens[4], tokens[5]);
			if (tokens[7].isEmpty()) {
				satellitesInView = 0;
			} else {
				satellitesInView = Integer.parseInt(tokens[7]);
			}
			if (tokens[8].isEmpty())
				hdop = 0;
			else
				hdop = Float.parseFloat(tokens[8]);
		} else {
			if (fix) {
				// Currently fixed
				if (!tokens[7].isEmpty()) {
					int sats = Integer.parseInt(tokens[7]);
					if (sats != satellitesInView) {
						satellitesInView = sats;
					}
				}
				if (!tokens[8].isEmpty()) {
					float hdop2 = Float.parseFloat(tokens[8]);
					if (hdop2 != hdop) {
						hdop = hdop2;
					}
				}
				double latitude2 = parseLatitude(tokens[2], tokens[3]);
				double longitude2 = parseLongitude(tokens[4], tokens[5]);
				if (latitude2 != latitude) {
				}
			}
		}
		// Updated last so the branch above compares the new sentence with the previous fix state.
		gpsFix = fix;
	}

	/*
	 * Sample NMEA Sentences with fix $GPGSA,A,3,26,02,05,18,12,05,,,,,,,3.1,1.6,2.6*3D
	 * $GPGSA,A,3,26,02,05,18,12,05,,,,,,,3.1,1.6,2.6*3D Field 0: $GPGSA Field 1:
	 * Mode (M = Manual, forced to operate in 2D or 3D, A = Automatic, 3D/2D)
	 * Field 2: Fix (1 = No fix, 2 = 2D Fix, 3 = 3D Fix) Field 3: PRNs of
	 * Satellites Used Field 4: PRNs of Satellites Used Field 5: PRNs of
	 * Satellites Used Field 6: PRNs of Satellites Used Field 7: PRNs of
	 * Satellites Used Field 8: PRNs of Satellites Used Field 9: PRNs of
	 * Satellites Used Field 10: PRNs of Satellites Used Field 11: PRNs of
	 * Satellites Used Field 12: PRNs of Satellites Used Field 13: PRNs of
	 * Satellites Used Field 14: PRNs of Satellites Used Field 15: PDOP Field 16:
	 * HDOP Field 17: VDOP
	 */
	private void parseGPGSA(String tokens[]) {
		// GSA and GSV only refresh values while the last GGA reported a fix.
		if (!gpsFix)
			return;
		// HDOP is field 16, after the twelve PRN slots in fields 3 to 14 and PDOP in field 15.
		if (!tokens[16].isEmpty()) {
			float hdop2 = Float.parseFloat(tokens[16]);
			if (hdop2 != hdop) {
				hdop = hdop2;
			}
		}
	}

	/*
	 * Sample NMEA sentences $GPGSV,2,1,08,01,59,290,49,02,33,217,44,03,,,23,08,18,059,42*75
	 * Note often have two tokens of data Field 0: $GPGSV Field 1: Number of
	 * Messages (2) Field 2: Current Message (1) Field 3: Number of Satellites
	 * Visible (08) Field 4: Satellite ID (01) Field 5: Elevation in degrees (59)
	 * Field 6: Azimuth in degrees (290) Field 7: SNR in db (49) Field 8: Satellite ID (02)
	 * Field 9: Elevation in degrees (33) Field 10: Azimuth in degrees (217)
	 * Field 11: SNR in db (44)
	 * 
	 * Field 12: Satellite ID (03) Field 13: Elevation in degrees () Field 14: Azimuth
	 * in degrees () Field 15: SNR in db (23)
	 * 
	 * Field 16: Satellite ID (08) Field 17: Elevation in degrees (18) Field 18: Azimuth in degrees (059) Field
	 * 19: SNR in db (42)
	 */
	private void parseGPGSV(String tokens[]) {
		if (!gpsFix)
			return;
		// Field 3 is the total number of satellites visible, repeated in every part of a
		// multi-sentence GSV group.
		if (!tokens[3].isEmpty()) {
			int sats = Integer.parseInt(tokens[3]);
			if (sats != satellitesInView) {
				satellitesInView = sats;
			}
		}
	}

	/*
	 * GPRMC: $GPRMC,104229.518,V,,,,,0.00,186.04,300314,,,V*19
	 * $GPRMC,104245.518,V,5403.7648,N,00230.3927,W,0.10,282.74,300314,,,V*15
	 * 
	 * Field 0: RMC Recommended Minimum sentence C Field 1: UTC Time Field 2:
	 * Status A=active or V=Void. Field 3: Latitude Field 4: N or S Field 5:
	 * Longitude Field 6: E or W Field 7: Speed over the ground in knots Field
	 * 8: Track angle in degrees S Field 9: Date Field 10: Magnetic variation
	 * degrees (Easterly var. subtracts from true course) Field 11: E or W Field
	 * 12: Checksum
	 */
	private void parseGPRMC(String tokens[]) {
		// Without an active ('A') status, -1/-1 and a speed of 0 are still sent to the listener,
		// so a caller has to treat -1 as no position.
		double latitude2 = -1;
		double longitude2 = -1;
		double speedGps = 0.0;
		double trackAngle = 0.0;
		if (tokens[2].equals("A")) {
			latitude2 = parseLatitude(tokens[3], tokens[4]);
			longitude2 = parseLongitude(tokens[5], tokens[6]);
			// Speed and track are read only when the position changed. A repeated position is
			// reported with a speed of 0.
			if (latitude2 != latitude || longitude2 != longitude) {
				latitude = latitude2;
				longitude = longitude2;
				if (!tokens[7].isEmpty()) {
					double speedGpsKnots = Float.parseFloat(tokens[7]);
					// Knots to km/h: 1 knot is 1.852 km/h, e.g. 10 knots gives 18.52.
					speedGps = speedGpsKnots * 1.852;
				}
				if (!tokens[8].isEmpty()) {
					trackAngle = Float.parseFloat(tokens[8]);
				}
			}
		}
		if (listener != null) {
			listener.onLocationUpdate(latitude2, longitude2, speedGps, satellitesInView+"");
		}
	}

	/*
	 * 
	 * Format is: DDmm.mmmm - Where DD is Degrees, and mm.mmmm is minutes of
	 * arc
	 */

	private double parseLatitude(String token, String aspect) {
		Log.d("Driver app", "NmeaParser.parseLatitude()");
		// Two or fewer characters hold no minutes; 0 is returned, which matches a real equator
		// reading.
		if (token.length() <= 2) {
			Log.w(TAG, "No latitude to parse " + token);
			return 0;
		}
		int degrees = Integer.parseInt(token.substring(0, 2));
		double minutes = Double.parseDouble(token.substring(2));
		// DDmm.mmmm example: "5403.7648" gives 54 + 3.7648/60, about 54.06275.
		double latitude = degrees + minutes / 60;
		// Any hemisphere letter other than "N", including an empty one, gives a negative value.
		if (!aspect.equals("N")) {
			latitude = -latitude; // -1 * latitude (used to switch from northern
			// hemisphere to southern)
		}
		return latitude;
	}

	/*
	 * 
	 * Format is: DDDmm.mmmm - Where DDD is Degrees, and mm.mmmm is minutes of
	 * arc
	 */
	private double parseLongitude(String token, String aspect) {
		if (token.length() <= 3) {
			Log.w(TAG, "No longitude to parse " + token);
			return 0;
		}
		// Longitude has three degree digits: "00230.3927" gives 2 + 30.3927/60, about 2.50655, and
		// "W" makes it negative.
		int degrees = Integer.parseInt(token.substring(0, 3));
		double minutes = Double.parseDouble(token.substring(3));
		double longitude = degrees + minutes / 60;
		if (!aspect.equals("E")) {
			longitude = -longitude; // -1 * longitude (used to switch from east
			// from west)
		}
		return longitude;
	}
}
