/*
 * Screen for starting and ending a named trip, and for picking or taking a photo to upload. It
 * binds to GeoradiusService in onStart, registers itself as an event listener once connected, and
 * mirrors the service's trip state in the task button's icon; onStop removes the listener and
 * unbinds. Unless privacy is enabled, the task button opens a name prompt when no trip is running
 * and a confirmation dialog when one is. The camera button launches a chooser, and the returned
 * content URI is resolved to a file path and handed to CameraInOut.
 */
package com.lorvilor.geolight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvilor.common.AppPreference;
import com.lorvilor.common.NmeaEventListener;
import com.lorvilor.common.Utils;

import georadius.in.geotask.R;

public class CheckInOut extends Activity implements NmeaEventListener,
		View.OnClickListener {
	private GeoradiusService mService;
	private TextView tvTimer;
	private ImageButton btnTask;
	/**
	 * Request code that links onActivityResult back to the chooser started in onClick.
	 */
	private static final int CAMERA_REQUEST = 121;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			GeoradiusService.MyLocalBinder binder = (GeoradiusService.MyLocalBinder) service;
			mService = binder.getService();
			// Registration and the icon update happen here because the service object and its trip
			// state are only known after connecting.
			mService.addEventListener(CheckInOut.this);
			btnTask.setImageResource(mService.isTripStarted() ? R.drawable.icon_check_out
					: R.drawable.icon_check_in);
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkinout);
		tvTimer = (TextView) findViewById(R.id.tv_checkinout_timer);
		btnTask = (ImageButton) findViewById(R.id.btn_checkinout_task);
		btnTask.setOnClickListener(this);
		findViewById(R.id.btn_checkinout_camera).setOnClickListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// The listener is removed before unbinding so the service stops calling onTimeUpdate
			// on this stopped screen.
			if (mService != null)
				mService.removeEventListener(this);
			unbindService(mConnection);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			Intent serviceIntent = new Intent(this, GeoradiusService.class);
			bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
		}
	}

	private void showAlertBox() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = ViewGroup.inflate(this, R.layout.layout_checkin_checkout,
				null);
		TextView tvCheckIn = (TextView) view.findViewById(R.id.tv_ck);
		tvCheckIn.setText(getString(R.string.enter_task_name));
		final EditText etName = (EditText) view
				.findViewById(R.id.et_checkin_name);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Blank or whitespace-only names are rejected with a toast; a valid name is passed
				// to startTrip untrimmed.
				int value = etName.getText().toString().trim().length();
				if (value > 0) {
					// mService is non-null here because onClick checks it before opening this
					// dialog.
					mService.startTrip(etName.getText().toString());
					btnTask.setImageResource(R.drawable.icon_check_out);
				} else
					Utils.showToast(CheckInOut.this,
							"Please enter task name");

			}
		});
		builder.setNegativeButton("Cancel", null);

		builder.setView(view);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showConfirBox() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm?");
		builder.setMessage(getString(R.string.are_you_sure_end));
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The icon switches back to check-in right after stopTrip returns.
				mService.stopTrip();
				btnTask.setImageResource(R.drawable.icon_check_in);
			}
		});
		builder.setNegativeButton("Cancel", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onProviderChange() {
	}

	@Override
	public void onLocationUpdate(double tempLat, double tempLong,
			double speed, String satellites) {
	}

	@Override
	public void onReciveData(int fare, double distance, long waitingTime,
			int speed) {
	}

	@Override
	public void onTimeUpdate(final String timer) {
		// Posting to the view runs the text update on the UI thread, whichever thread calls
		// onTimeUpdate.
		tvTimer.post(new Runnable() {
			public void run() {
				tvTimer.setText(timer);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_checkinout_task && mService != null) {
			// With privacy enabled, neither starting nor ending a trip is allowed, and a toast
			// explains why.
			if (!AppPreference.getInstance(this).isPrivacyEnabled()) {
				if (!mService.isTripStarted())
					showAlertBox();
				else
					showConfirBox();
			} else
				Utils.showToast(this, getString(R.string.disable_privacy));
		} else if (v.getId() == R.id.btn_checkinout_camera) {
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    String pickTitle = getString(R.string.select_or_take);
			    // The chooser lists gallery picking, and EXTRA_INITIAL_INTENTS adds the camera
			    // capture intent as an extra option beside it.
			    Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
			    chooserIntent.putExtra
			    (
			      Intent.EXTRA_INITIAL_INTENTS, 
			      new Intent[] { intent }
			    );

			startActivityForResult(chooserIntent, CAMERA_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for this request code that carries data is handled.
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing CameraInOut forward by clearing any
		// activities above it.
		if (resultCode == RESULT_OK && requestCode == CAMERA_REQUEST
				&& data != null) {
			try {
				String path = getRealPathFromURI(data.getData());
				Intent cameraIntent = new Intent(this, CameraInOut.class);
				cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				cameraIntent.putExtra(CameraInOut.EXTRA_BUNDLE_IMAGE_PATH, path);
				startActivity(cameraIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Reads the DATA column of the first row returned for the URI. When the resolver returns no
	 * cursor, the URI's own path is used instead. Any exception leaves the result null.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		String result = null;
		try {
			Cursor cursor = getContentResolver().query(contentURI, null, null,
					null, null);
			if (cursor == null) {
				result = contentURI.getPath();
			} else {
				cursor.moveToFirst();
				int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				result = cursor.getString(idx);
				cursor.close();
			}
		} catch (Exception e) {
		}
		return result;
	}
}
