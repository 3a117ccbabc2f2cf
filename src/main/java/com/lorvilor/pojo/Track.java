/*
 * Row holder for one stored record with id, time, status, type and data; the test helper filters
 * these by type and reads their data. Time can only be set here, and status is read back as an int
 * through isInProgress.
 */
package com.lorvilor.pojo;

public class Track {
	private int _id;
	private String time;
	private int status;
	private String type;
	private String data;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Returns the status column: 1 while the record is being sent, else 0.
	 */
	public int isInProgress() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
