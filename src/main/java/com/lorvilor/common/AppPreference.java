package com.lorvilor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;

/**
 * Process-wide cache over the default SharedPreferences. Each save sets the field and writes at
 * once with commit(), and getters return only the cached field.
 */
public class AppPreference {

	private SharedPreferences mPref;

	public static final String PREF_DOMAIN = "pref_domain";
	// Domain name of app
	private String mDomain;
	// hashkey of current user
	private String mHashkey;
	// userid of logged in user
	private String mUserId;
	// mobile number of logged in user
	private String mMobile;
	// device id of logged in user
	private String mDeviceId;
	// street nearest address of user current location
	private String mStreetPickUp;
	// all the fair table in string format
	private HashSet<String> mFareTableSet;
	// status of privacy
	private boolean mPrivacy;
	// user first number set by user
	private String mFirstNumber;
	// use max update address
	private long mLastUpdatedTime;
	// user second number set by user
	private String mSecondNumber;
	// apps permission string
	private String mAppPermission;
	// user device latitude value
	private String lat;
	// user device longitude value
	private String lng;

	public static final String PREF_LAST_UPDATED_TIME = "last_updated_time";

	// socket ip
	private String mSocketIp;
	// socket port
	private String mSocketPort;
	// user reporting time string
	private String mReportingTime;

	private static AppPreference mInstance;

	private static final String PREF_MOBILE = "mobile";
	private static final String PREF_hash = "hashkey";
	private static final String PREF_userId = "userid";
	private static final String PREF_deviceId = "deviceId";
	private static final String PREF_STREET_PICKUP = "streetPickUp";
	public static final String PREF_ISLOGIN = "isLogin";
	public static final String PREF_PRIVACY = "privacy";
	public static final String PREF_FIRST_NUMBER = "first_number";
	public static final String PREF_SECOND_NUMBER = "second_number";
	public static final String PREF_APP_PERMISSION = "app_permission";
	public static final String SAVE_LAT = "save_lat";
	public static final String SAVE_LONG = "save_lng";

	// used in socket connection
	public static final String PREF_SOCKET_IP = "socket_ip";
	public static final String PREF_SOCKET__PORT = "socket_port";
	public static final String PREF_REPORTING_TIME = "reporting_time";
	/**
	 * These are not final. GEOTASK_LIGHT is also read as the default permission in
	 * reloadPreferences.
	 */
	public static String GEOTASK_LIGHT = "GRGP";
	public static String GEOTASK_DRIVER = "GRDP";
	public static String GEOTASK_PRO = "GRTP";
	public static final String GCM_DEVICE_PREF = "gcm_device_pref";
	public static final String GCM_DEVICE_TOKEN = "gcm_device_token";
	public static final String PREF_LAST_TIMER = "last_timer";
	public static final String PREF_CHECKIN_NAME = "checkin_name";
	public static final String PREF_IS_TRIP_STARTED = "is_trip_started";
	public static final String PREF_LOCATION = "location";
	public static final String PREF_IS_BATTERY_ALERT = "is_battery_alert";
	private boolean isBatteryAlertSent;

	/**
	 * Instance of application preference class
	 * 
	 * @param context
	 * @return application preference
	 */

	public static AppPreference getInstance(Context context) {
		// Created on first use from the caller's context; later contexts are ignored.
		return mInstance == null ? mInstance = new AppPreference(context)
				: mInstance;
	}

	/**
	 * Constructor of app preference class
	 * 
	 * @param context
	 */
	private AppPreference(Context context) {
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		reloadPreferences();
	}

	/**
	 * Re-reads every stored key into the fields. Missing keys load as null or false, except app
	 * permission and last updated time, which have their own defaults. The fare table set is not
	 * touched here.
	 */
	public void reloadPreferences() {
		mMobile = mPref.getString(PREF_MOBILE, null);
		mHashkey = mPref.getString(PREF_hash, null);
		mUserId = mPref.getString(PREF_userId, null);
		mDeviceId = mPref.getString(PREF_deviceId, null);
		mStreetPickUp = mPref.getString(PREF_STREET_PICKUP, null);
		mDomain = mPref.getString(PREF_DOMAIN, null);
		mSocketIp = mPref.getString(PREF_SOCKET_IP, null);
		mSocketPort = mPref.getString(PREF_SOCKET__PORT, null);
		mReportingTime = mPref.getString(PREF_REPORTING_TIME, null);
		lat = mPref.getString(SAVE_LAT, null);
		lng = mPref.getString(SAVE_LONG, null);

		mPrivacy = mPref.getBoolean(PREF_PRIVACY, false);
		mFirstNumber = mPref.getString(PREF_FIRST_NUMBER, null);
		mSecondNumber = mPref.getString(PREF_SECOND_NUMBER, null);
		// With no stored value, permission falls back to GEOTASK_LIGHT.
		mAppPermission = mPref.getString(PREF_APP_PERMISSION, GEOTASK_LIGHT);
		// With no stored value, this reports the time of loading, so a fresh install reads as just
		// updated.
		mLastUpdatedTime = mPref.getLong(PREF_LAST_UPDATED_TIME,
				System.currentTimeMillis());

		isBatteryAlertSent = mPref.getBoolean(PREF_IS_BATTERY_ALERT, false);
	}

	/**
	 * This method save streetPickup variable
	 * 
	 */
	public void saveStreetPickUp(String streetickUP) {
		mStreetPickUp = streetickUP;
		mPref.edit().putString(PREF_STREET_PICKUP, streetickUP).commit();

	}

	/**
	 * This method get streetPickup variable
	 * 
	 */
	public String getStreetPickUp() {
		return mStreetPickUp;
	}

	/**
	 * This method get current location latitude
	 * 
	 */
	public String getLat() {
		return lat;
	}

	/**
	 * This method save current location latitude
	 * 
	 */
	public void saveLat(String lati) {
		this.lat = lati;
		// On Android, putString with null removes the key, so a later reload yields null.
		mPref.edit().putString(SAVE_LAT, lat).commit();
	}

	/**
	 * This method get current location longitude
	 * 
	 */
	public String getLong() {
		return lng;
	}

	/**
	 * This method save current location longitude
	 * 
	 */
	public void saveLong(String lngi) {
		this.lng = lngi;
		mPref.edit().putString(SAVE_LONG, lng).commit();
	}

	/**
	 * This method save socket ip variable
	 * 
	 */
	public void saveSocketIP(String socketIp) {
		mSocketIp = socketIp;
		mPref.edit().putString(PREF_SOCKET_IP, mSocketIp).commit();
	}

	/**
	 * This method get socket port variable
	 * 
	 */
	public String getSocketPort() {
		return mSocketPort;
	}

	/**
	 * This method save socket port variable
	 * 
	 */
	public void saveSocketPort(String socketPort) {
		mSocketPort = socketPort;
		mPref.edit().putString(PREF_SOCKET__PORT, mSocketPort).commit();
	}

	/**
	 * This method get socket ip variable
	 * 
	 */
	public String getSocketIP() {
		return mSocketIp;
	}

	/**
	 * This method save reporting time variable
	 * 
	 */
	public void saveReportingTime(String reportingTime) {
		mReportingTime = reportingTime;
		mPref.edit().putString(PREF_REPORTING_TIME, reportingTime).commit();

	}

	/**
	 * This method get reporting time variable
	 * 
	 */
	public String getReportingTime() {
		return mReportingTime;
	}

	/**
	 * This method save domain name
	 * 
	 * @param domain
	 */
	public void saveDomain(String domain) {
		mDomain = domain;
		mPref.edit().putString(PREF_DOMAIN, mDomain).commit();
	}

	/**
	 * This method returns domain name of app
	 * 
	 * @return domain
	 */
	public String getDomain() {
		return mDomain;
	}

	/**
	 * This method save hashkey
	 * 
	 * @param hashkey
	 */
	public void saveHashKey(String hashkey) {
		mHashkey = hashkey;
		mPref.edit().putString(PREF_hash, mHashkey).commit();

	}

	/**
	 * This method returns hashkey of app
	 * 
	 * @return hashkey
	 */
	public String getHashKey() {
		return mHashkey;
	}

	/**
	 * This method save userid of current user
	 * 
	 * @param userId
	 */
	public void saveUserId(String userId) {
		mUserId = userId;
		mPref.edit().putString(PREF_userId, mUserId).commit();
	}

	/**
	 * This method returns userId of app
	 * 
	 * @return userId
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * This method save device id of user
	 * 
	 * @param deviceId
	 */
	public void saveDeviceId(String deviceId) {
		mDeviceId = deviceId;
		mPref.edit().putString(PREF_deviceId, mDeviceId).commit();
	}

	/**
	 * This method returns device id
	 * 
	 * @return deviceId
	 */
	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * This method save mobile number of user
	 * 
	 * @param mobile
	 */
	public void saveMobile(String mobile) {
		mMobile = mobile;
		mPref.edit().putString(PREF_MOBILE, mobile).commit();
	}

	/**
	 * This method returns mobile number of user
	 * 
	 * @return mobile
	 */
	public String getMobile() {

		return mMobile;
	}

	/**
	 * This method clears all the saved information
	 */
	public void clearsavePref() {
		SharedPreferences.Editor e = mPref.edit();
		// This clears every key in the default preferences, including keys written by other
		// classes, not only those listed here.
		e.clear();
		e.commit();
		// Reloading resets the fields to the defaults above, so permission becomes GEOTASK_LIGHT
		// and last updated time becomes the moment of clearing.
		reloadPreferences();
	}

	/**
	 * This method returns fare table set
	 * 
	 * @return fare tbale set
	 */

	public HashSet<String> getmFareTableSet() {
		return mFareTableSet;
	}

	/**
	 * This method save fare table set
	 * 
	 * @param mFareTableSet
	 */

	public void SaveFareTableSet(HashSet<String> mFareTableSet) {
		// Held only in memory and by reference. It is never written to preferences, so a process
		// restart loses it, while clearsavePref leaves it in place.
		this.mFareTableSet = mFareTableSet;

	}

	/**
	 * This method save status of privacy either enabled or disabled
	 * 
	 * @param isEnabled
	 */
	public void savePrivacy(boolean isEnabled) {
		mPrivacy = isEnabled;
		mPref.edit().putBoolean(PREF_PRIVACY, mPrivacy).commit();

	}

	/**
	 * This method returns status whether privacy is enabled or disabled
	 * 
	 * @return mPrivacy
	 */
	public boolean isPrivacyEnabled() {
		return mPrivacy;
	}

	/**
	 * This method save first number of user
	 * 
	 * @param number
	 */

	public void saveFirstNumber(String number) {
		mFirstNumber = number;
		mPref.edit().putString(PREF_FIRST_NUMBER, number).commit();

	}

	/**
	 * This method returns first mobile number of user
	 * 
	 * @return mobile
	 */
	public String getFirstNumber() {
		return mFirstNumber;
	}

	/**
	 * This method save second mobile number of user
	 * 
	 * @param number
	 */
	public void saveSecondNumber(String number) {
		mSecondNumber = number;
		mPref.edit().putString(PREF_SECOND_NUMBER, number).commit();
	}

	/**
	 * This method returns second number of user
	 * 
	 * @return mobile
	 */
	public String getSecondNumber() {
		return mSecondNumber;
	}

	/**
	 * This method save permission of app which depicts what all features user
	 * can access
	 * 
	 * @param permission
	 */
	public void saveAppPermission(String permission) {
		mAppPermission = permission;
		mPref.edit().putString(PREF_APP_PERMISSION, permission).commit();
	}

	/**
	 * This method return app permission user
	 * 
	 * @return permission
	 */
	public String getAppPermission() {
		return mAppPermission;
	}

	/**
	 * This method save max update time of user
	 * 
	 * @param datetime
	 */
	public void saveLastUpdatedTime(long datetime) {
		// Time in milliseconds, the same unit as the System.currentTimeMillis default on load.
		mLastUpdatedTime = datetime;
		mPref.edit().putLong(PREF_LAST_UPDATED_TIME, datetime).commit();
	}

	/**
	 * This method return last update time of user
	 * 
	 * @return last update time
	 */
	public long getLastUpdatedTime() {
		return mLastUpdatedTime;
	}

	public void saveBatteryAlert(boolean isAlertSent) {
		this.isBatteryAlertSent = isAlertSent;
		mPref.edit().putBoolean(PREF_IS_BATTERY_ALERT, isBatteryAlertSent)
				.commit();
	}

	public boolean isBatteryAlertSent() {
		return isBatteryAlertSent;
	}

}
