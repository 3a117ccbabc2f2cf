/*
 * Static helpers with no state of their own: each works only from its arguments and the Context
 * passed in. They cover GPS and network checks, a short toast, number and duration formatting,
 * splitting pipe-separated replies, hex encoding and bitmap scaling.
 */
package com.lorvilor.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class Utils {

	/**
	 * Returns whether the GPS provider is on; when it is off, the GpsAlert screen is opened.
	 */
	public static boolean isGPSEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean isEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isEnabled) {
			Intent intent = new Intent(context, GpsAlert.class);
			// NEW_TASK is needed because the context may not be an activity; CLEAR_TOP clears any
			// screens above an existing GpsAlert in that task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		return isEnabled;
	}

	/**
	 * Accepts only what Long.parseLong accepts, an optional sign and digits within long range; "",
	 * "12.5", a 20-digit number and null all give false.
	 */
	public static boolean isNumeric(String value) {
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNetworkAvail(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Splits a duration in milliseconds into hours, minutes and seconds, two digits each.
	 */
	public static String[] computeTime(long timeInMillis) {
		// Leftover milliseconds are dropped; 3725999 ms is 3725 s, giving "01", "02", "05". Hours
		// do not wrap, so 100 hours gives "100".
		long seconds = timeInMillis / 1000;
		return new String[] { String.format("%02d", seconds / 3600),
				String.format("%02d", seconds / 60 % 60),
				String.format("%02d", seconds % 60) };
	}

	public static String[] SplitRespponse(String response) {
		// The pipe is escaped because split takes a regex; trailing empty fields are dropped, so
		// "a|b||" gives two items.
		return response.split("\\|");
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			// Two uppercase hex digits per byte, a negative byte such as -1 printing as FF, so the
			// result is twice the array's length.
			builder.append(String.format("%02X", b));
		}
		return builder.toString();
	}

	/**
	 * Scales the bitmap so that its longer side is maxSize, keeping the aspect ratio.
	 */
	public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		// Landscape (ratio above 1) fixes the width at maxSize, otherwise the height; 800x400 with
		// maxSize 500 gives ratio 2 and 500x250. Smaller images are scaled up.
		float ratio = (float) image.getWidth() / image.getHeight();
		int width = maxSize;
		int height = maxSize;
		if (ratio > 1) {
			height = Math.round(maxSize / ratio);
		} else {
			width = Math.round(maxSize * ratio);
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}
}
