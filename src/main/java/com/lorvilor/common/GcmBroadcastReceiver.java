package com.lorvilor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvilor.geolight.Terms;

/**
 * Receives the server's activation push: stores the user id and hash key, dismisses
 * ActivateScreen and opens Terms.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String userId = intent.getStringExtra("userid");
		String hashKey = intent.getStringExtra("hashkey");
		// A push missing either extra is ignored: nothing is stored, dismissed or opened.
		if (userId != null && hashKey != null) {
			AppPreference pref = AppPreference.getInstance(context);
			pref.saveUserId(userId);
			pref.saveHashKey(hashKey);
			context.sendBroadcast(new Intent(ActivateScreen.ACTION_DISMISS_SCREEN));
			Intent terms = new Intent(context, Terms.class);
			// A receiver's context is not an activity, so starting one from it needs NEW_TASK.
			terms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(terms);
		}
	}
}
