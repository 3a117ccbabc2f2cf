package com.lorvilor.common;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers with GCM for Config.SENDER_ID in the background and hands the registration id, or null
 * when registering failed, to onTokenReceive on the UI thread.
 */
public abstract class RegisterGcm extends AsyncTask<Void, Void, String> {
	private Context mContext;

	public RegisterGcm(Context context) {
		mContext = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			return GoogleCloudMessaging.getInstance(mContext).register(Config.SENDER_ID);
		} catch (Exception e) {
			e.printStackTrace();
			// Null is passed on to onTokenReceive, so implementations must handle it.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String registrationId) {
		onTokenReceive(registrationId);
	}

	/**
	 * Called on the UI thread with the registration id, or null when registering threw.
	 */
	protected abstract void onTokenReceive(String deviceToken);
}
