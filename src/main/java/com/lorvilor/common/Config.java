/*
 * Holds the server base URLs, the literal texts the screens show to users, and the builder for the
 * address-update request URL.
 */
package com.lorvilor.common;

import java.net.URLEncoder;

public class Config {

	/**
	 * this class is constant class used to maintain all the constants
	 */
	public static final String STAGE_SERVER_URL = "http://203.0.113.10:45001";

	public static final String PRODUCTION_SERVER_URL = null;

	/**
	 * These strings are shown verbatim; ActivateScreen toasts enterMN, numberNotValid,
	 * fillDomainError, driverRS, registernotvalid and registerAgain.
	 */
	public static final String enterMN = "Enter Your Mobile Number";
	public static final String uploadingData = "Uploading data\nPlease wait...";
	public static final String sms = "Please Wait for Sms";
	public static final String driverRS = "Registration Successful";
	public static final String numberNotValid = "Mobile Number is not Valid";
	public static final String registernotvalid = "Not a Valid App Id..";
	public static final String registerAgain = "Number doesnot Exists Register Again..";
	public static final String fillDomainError = "Kindly fill your domain";
	/**
	 * ActivateScreen's progress dialog uses its own copy of this text, so editing it here does not
	 * change that dialog.
	 */
	public static final String LogingData = "Logging in Please wait...";
	public static final String loadingData = "Loading Data Please Wait..";
	public static final String notConnected = "Not connected to Internet";
	public static final String gettingLocation = "Getting Location from server \nPlease wait...";
	public static final String binAcc = "Bid ACCEPTED";
	public static final String biddec = "Bid DECLINED";
	public static final String bidNRes = "NO RESPONSE";
	public static final String bidResL = "response Later";
	public static final String bidStop = "Bid Stoped";
	public static final String bidNStop = "Bid not stoped";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String locationSet = "Location is set";
	public static final String locationNSet = "Location is not set";
	public static final String loadingHistory = "Loading Job History..\nPlease wait...";
	public static final String unauthorisedDevice = "Unauthaurised Device";
	public static final String xmlHead = "<?xml version='1.0' encoding='UTF-8'?>";


	/**
	 * id and hashKey are appended as given, a null becoming "null", while dateTime is URL-encoded,
	 * so a space turns into "+" and each colon into "%3A".
	 */
	public static String API_UPDATE_ADDRESESS(String id, String hashKey,String dateTime) {
		String ADDRESS_UPDATE = "http://updates.example/app_driver_result.php?action=ble_update";

		ADDRESS_UPDATE = ADDRESS_UPDATE + "&id=" + id;
		ADDRESS_UPDATE = ADDRESS_UPDATE + "&hash_key=" + hashKey + "&max_update_time=";
		try {
			ADDRESS_UPDATE = ADDRESS_UPDATE + URLEncoder.encode(dateTime, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ADDRESS_UPDATE;
	}


}
