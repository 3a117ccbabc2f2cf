/*
 * Callbacks an implementer gets for position and speed updates, time updates, coordinate events
 * and provider changes.
 */
package com.lorvilor.common;

public interface NmeaEventListener {
	public void onLocationUpdate(double latitude, double longitude, double speed, String satellites);
	public void onTimeUpdate(String time);
	public void onReciveData(int event, double coordinate, long time, int speed);
	public void onProviderChange();
}
