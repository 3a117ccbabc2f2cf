/*
 * Shows a non-cancelable dialog as soon as the activity is created, and keeps a receiver
 * registered from onCreate to onDestroy so the activity can be closed from outside. Either that
 * receiver or the Cancel button finishes the activity, and onDestroy then dismisses the dialog and
 * unregisters the receiver.
 */
package com.lorvilor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Tells the user that GPS is off and offers the location settings; closes on the "dismiss"
 * broadcast that the service sends when GPS comes on.
 */
public class GpsAlert extends Activity {
	private AlertDialog mDialog;

	/**
	 * Listens for ActivateScreen.ACTION_DISMISS_SCREEN, the same action that closes the activation
	 * screen.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(receiver, new IntentFilter(ActivateScreen.ACTION_DISMISS_SCREEN));
		// With setCancelable(false), back presses and outside taps do not close the dialog; only
		// its buttons or the broadcast end this screen.
		mDialog = new AlertDialog.Builder(this)
				.setTitle("GPS is off")
				.setMessage("Turn on GPS so that your location can be tracked.")
				.setCancelable(false)
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes on the click, but the activity stays open behind the
						// settings screen until Cancel or the broadcast finishes it.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog before the activity's window is destroyed so it is not left
		// attached to it.
		mDialog.dismiss();
		// Pairs with registerReceiver in onCreate; each created instance registers exactly once,
		// so it unregisters exactly once.
		unregisterReceiver(receiver);
	}
}
