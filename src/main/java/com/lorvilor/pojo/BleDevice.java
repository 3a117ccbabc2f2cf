/*
 * Holds one Bluetooth LE scan result, its device address, signal strength as rssi and scan record
 * as text, with plain unchecked getters and setters.
 */
package com.lorvilor.pojo;

public class BleDevice {
	private String address;
	private int rssi;
	private String scanRecord;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public String getScanRecord() {
		return scanRecord;
	}

	public void setScanRecord(String scanRecord) {
		this.scanRecord = scanRecord;
	}
}
