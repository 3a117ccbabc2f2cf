/*
 * Mutable holder for one cached place: id, name, coordinates kept as strings, and a last-update
 * text. lastUpdate has a getter but no setter, so it stays null on any object filled through these
 * setters.
 */
package com.lorvilor.pojo;

public class Location {
	private String locationId;
	private String locationName;
	private String locLat;
	private String locLng;
	private String lastUpdate;

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getLocLat() {
		return locLat;
	}

	public void setLocLat(String locLat) {
		this.locLat = locLat;
	}

	public String getLocLng() {
		return locLng;
	}

	public void setLocLng(String locLng) {
		this.locLng = locLng;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}
}
