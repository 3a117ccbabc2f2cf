/*
 * Stand-in for Google Cloud Messaging, a push service that can't be had here. register() makes a
 * new random registration id for this phone; no push ever arrives through it (see README for how
 * a run delivers the activation push).
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging sInstance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		// Unlike real GCM, no server call; returns immediately.
		return UUID.randomUUID().toString();
	}
}
