/*
 * Settings screen that keeps three switches in step with the stored privacy flag, the GPS provider
 * state and the Bluetooth adapter state, and lets the user edit two stored phone numbers. Switch
 * changes go through onCheckedChanged, which either persists the privacy flag and passes it to the
 * bound service, or asks the system to toggle GPS or Bluetooth. A broadcast receiver, registered
 * from onResume until onPause, re-reads the system state and updates the switches. The service is
 * bound from onStart to onStop, and mService is assigned in the connection callback.
 */
package com.lorvilor.geolight;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvilor.common.AppPreference;
import com.lorvilor.common.Utils;

import georadius.in.geotask.R;

public class Privacy extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private TextView tvFirstNumber, tvSecondNumber;
	private AppPreference mSP;
	private Switch mPrivacySwitch, mGpsSwitch, mProximitySwitch;
	private BluetoothAdapter mBluetoothAdapter;
	private LocationManager locationManager;
	protected GeoradiusService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);

		mSP = AppPreference.getInstance(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mPrivacySwitch = (Switch) findViewById(R.id.sw_setting_privacy);
		tvFirstNumber = (TextView) findViewById(R.id.tv_setting_first_number);
		tvSecondNumber = (TextView) findViewById(R.id.tv_setting_second_number);
		mGpsSwitch = (Switch) findViewById(R.id.sw_setting_gps);
		mProximitySwitch = (Switch) findViewById(R.id.sw_setting_proximity);

		// Initial states are set before the listeners are attached below, so these setChecked
		// calls do not fire onCheckedChanged.
		mPrivacySwitch.setChecked(mSP.isPrivacyEnabled());

		// getDefaultAdapter returns null on devices without Bluetooth; the switch then keeps its
		// layout default and the later branches check for null.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			mProximitySwitch.setChecked(mBluetoothAdapter.isEnabled());
		}
		tvFirstNumber.setText(mSP.getFirstNumber());
		tvSecondNumber.setText(mSP.getSecondNumber());

		mGpsSwitch.setChecked(locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER));

		mPrivacySwitch.setOnCheckedChangeListener(this);
		mProximitySwitch.setOnCheckedChangeListener(this);
		mGpsSwitch.setOnCheckedChangeListener(this);

		findViewById(R.id.ll_privacy_first_no).setOnClickListener(this);
		findViewById(R.id.ll_privacy_second_no).setOnClickListener(this);
		findViewById(R.id.btn_setting_run).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These two actions are exactly what the receiver handles: provider changes refresh the
		// GPS switch, Bluetooth state changes refresh the proximity switch.
		IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// The proximity branch of onCheckedChanged leaves the receiver unregistered, so this
			// call can throw IllegalArgumentException, which is caught and logged.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The binder is cast to the service's local binder type, so the service must run in this
	 * process; the reference is kept for the privacy switch handler.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			GeoradiusService.MyLocalBinder binder = (GeoradiusService.MyLocalBinder) service;
			mService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		try {
			Intent intent = new Intent(this, GeoradiusService.class);
			// BIND_AUTO_CREATE creates the service if it is not running; any exception is
			// swallowed and mService stays unset.
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Pairs with the bind in onStart; unbinding a connection that is not bound throws, and
			// that is caught and logged.
			unbindService(mConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.sw_setting_privacy:
			// The new value is sent as an alert, then persisted, then applied to the service's
			// privacy mode, in that order.
			mService.sendAlert("PRIVACY", isChecked);
			mSP.savePrivacy(isChecked);
			mService.enableDisablePrivacyMode(isChecked);
			break;

		case R.id.sw_setting_gps:
			// Unregister the receiver
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Broadcasts a GPS enable or disable request with an "enabled" extra; if sending
				// throws, the system location settings screen opens so the user can change it
				// there.
				Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
				intent.putExtra("enabled", isChecked);
				sendBroadcast(intent);
			} catch (Exception e) {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			
			// The receiver comes back with the same two actions so the switch can resync with the
			// provider's actual state.
			IntentFilter stateFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
			stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(receiver, stateFilter);
			
			break;
		case R.id.sw_setting_proximity:
			if (mBluetoothAdapter != null) {
				// The receiver is registered only around the enable or disable request and
				// unregistered right after; it is registered again at the next onResume.
				IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				registerReceiver(receiver, filter);
				if (isChecked) {
					mBluetoothAdapter.enable();
				} else {
					mBluetoothAdapter.disable();
				}
				
				try {
					unregisterReceiver(receiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Without an adapter the switch stays where the user moved it and only a toast is
				// shown.
				Utils.showToast(this, "Bluetooth not supported in this device");
			}
			break;
		}
	}

	/**
	 * Handles both registered actions and rewrites the matching switch from the current system
	 * state.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				// The listener is detached while setChecked runs so this programmatic update does
				// not re-enter onCheckedChanged and broadcast another GPS request.
				mGpsSwitch.setOnCheckedChangeListener(null);
				mGpsSwitch.setChecked(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
				mGpsSwitch.setOnCheckedChangeListener(Privacy.this);
			} else {
				// Any action other than a provider change is treated as a Bluetooth state change,
				// since the filters register only these two.
				if (mBluetoothAdapter != null) {
					mProximitySwitch.setOnCheckedChangeListener(null);
					mProximitySwitch.setChecked(mBluetoothAdapter.isEnabled());
					mProximitySwitch.setOnCheckedChangeListener(Privacy.this);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Both number rows open the same dialog; the flag picks which slot is written.
		if (v.getId() == R.id.ll_privacy_first_no) {
			showAlert(true);
		} else if (v.getId() == R.id.ll_privacy_second_no) {
			showAlert(false);
		} else if (v.getId() == R.id.btn_setting_run) {
			startActivity(new Intent(this, Diagnostic.class));
		}
	}

	/**
	 * Builds a dialog around the phone entry layout; Ok saves the typed text to the chosen slot
	 * and shows it, Cancel closes without saving.
	 */
	private void showAlert(final boolean isFirstNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Enter mobile number");
		View view = ViewGroup.inflate(this, R.layout.popup_add_number, null);
		final EditText etNumber = (EditText) view.findViewById(R.id.phone_number);
		builder.setView(view);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is not checked, so an empty entry is saved and shown as is.
				String number = etNumber.getText().toString();
				if (isFirstNo) {
					mSP.saveFirstNumber(number);
					tvFirstNumber.setText(number);
				} else {
					mSP.saveSecondNumber(number);
					tvSecondNumber.setText(number);
				}
			}
		});
		builder.setNegativeButton("Cancel", null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
