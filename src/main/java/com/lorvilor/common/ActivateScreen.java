/*
 * Gates the app on activation: when a user id and hash key are both stored it forwards to
 * HomeScreen, otherwise it shows a form for mobile number and domain. On submit, validate() checks
 * the input and sets mDomainUrl, RegisterGcm fetches a device token, and RequestServer sends the
 * activation request whose reply arrives in onServerResponse. mProgressDialog is shared by
 * showHideDialog, the dismiss receiver and onDestroy, which close it from different paths.
 */
package com.lorvilor.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lorvilor.geolight.HomeScreen;

import georadius.in.geotask.R;

public class ActivateScreen extends Activity implements View.OnClickListener,
		RequestServer.IOnApiResponse {

	// EditText for entering user mobile number
	private EditText etMobileNumber;
	// EditText for Node of app
	private EditText etDomain;

	// Dialog for showing progress
	private ProgressDialog mProgressDialog;
	// Domain url entered by user
	private String mDomainUrl;

	public final static String ACTION_DISMISS_SCREEN = "dismiss";
	/**
	 * Registered only in the form branch of onCreate; a "dismiss" broadcast closes the progress
	 * dialog and finishes this screen.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {

			}
			finish();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getting instance of application preference class
		AppPreference pref = AppPreference.getInstance(this);
		// checking user is already registered or Not
		if (pref.getUserId() != null && pref.getHashKey() != null) {
			Intent intenthome = new Intent(ActivateScreen.this, HomeScreen.class);
			// CLEAR_TOP removes any activities above an existing HomeScreen in the task, and the
			// finish() below keeps this screen off the back stack.
			intenthome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intenthome);
			finish();

		} else {
			setContentView(R.layout.activate_screen);
			addwidgets();
			registerReceiver(receiver, new IntentFilter(ACTION_DISMISS_SCREEN));
		}

	}

	/**
	 * Instantiation of the all the widgets
	 */
	private void addwidgets() {
		etMobileNumber = (EditText) findViewById(R.id.activate_et_user_number);
		etDomain = (EditText) findViewById(R.id.et_activate_domain);

		findViewById(R.id.activate_btn_submit).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		showHideDialog(false);
		// On the already-registered path the receiver was never registered, so unregisterReceiver
		// throws; the catch absorbs it.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.activate_btn_submit) {
			if (validate()) {
				// The dialog opens before the token request; a null token closes it and shows the
				// internet error without contacting the server.
				new RegisterGcm(this) {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						showHideDialog(true);
					}

					@Override
					protected void onTokenReceive(String deviceToken) {
						if (deviceToken != null) {
							AppPreference.getInstance(ActivateScreen.this)
									.saveDeviceId(deviceToken);
							String url = mDomainUrl
									+ "app_driver_result.php?action=activateapp"
									+ "&mobile="
									+ etMobileNumber.getText().toString()
									+ "&app_id="
									+ deviceToken
									+ "&app_type=0";
							RequestServer request = new RequestServer(
									RequestServer.LoginType.ACTIVATE_NUMBER,
									ActivateScreen.this);
							request.setResponseListener(ActivateScreen.this);
							request.execute(url);
						} else {
							showHideDialog(false);
							Utils.showToast(getApplicationContext(), getString(R.string.internet_error));
						}
					}
				}.execute();

			}
		}
	}

	/**
	 * Validation method to validate data entered in number
	 */
	private boolean validate() {
		String userNumber = etMobileNumber.getText().toString();

		mDomainUrl = "http://" + etDomain.getText().toString();

		if (!mDomainUrl.endsWith("/")) {
			mDomainUrl = mDomainUrl + "/";
		}
		AppPreference.getInstance(ActivateScreen.this).saveDomain(mDomainUrl);
		AppPreference.getInstance(this).reloadPreferences();

		if (userNumber.equals("")) {
			Utils.showToast(this, Config.enterMN);
		} else {
			// Exactly ten digits: "98765 43210" fails on length 11.
			if (userNumber.length() == 10 && userNumber.matches("[0-9]+")
					&& Utils.isNumeric(userNumber)) {

				if (TextUtils.isEmpty(etDomain.getText().toString())) {
					Utils.showToast(this, Config.fillDomainError);
				} else {
					if (!Utils.isNetworkAvail(this)) {
						Utils.showToast(this, getResources().getString(R.string.internet_error));
					}else{
						return true;
					}
				}
			} else {
				Utils.showToast(this, Config.numberNotValid);
			}

		}
		return false;
	}

	// Handles the server response of the activation request
	@Override
	public void onServerResponse(String result) {
		if (result != null) {
			// "0" saves the number and reports success but leaves the dialog open for the dismiss
			// receiver or onDestroy to close; "1", any other text and null close it and show an
			// error.
			if (result.equals("0")) {
				AppPreference.getInstance(this).saveMobile(
						etMobileNumber.getText().toString());
				Utils.showToast(this, Config.driverRS);
			} else if (result.equals("1")) {
				showHideDialog(false);
				Utils.showToast(this, Config.registernotvalid);

			} else {
				showHideDialog(false);
				Utils.showToast(this, Config.registerAgain);
			}
		} else {
			showHideDialog(false);
			Utils.showToast(this, Config.registerAgain);
		}

	}

	/**
	 * This method showing hiding loading dialog
	 * 
	 * @param type
	 */

	private void showHideDialog(boolean type) {
		try {
			if (type) {
				// Any exception from showing or dismissing the dialog is ignored.
				mProgressDialog = ProgressDialog.show(this, "", "Logging in Please wait...");

			} else {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		} catch (Exception e) {

		}

	}

}
