/*
 * Immutable position and speed sample; all three values are set once in the constructor.
 */
package com.lorvilor.pojo;

public class GpsData {
	public final double latitude;
	public final double longitude;
	public final double speed;

	public GpsData(double latitude, double longitude, double speed) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
	}
}
