/*
 * Shows the terms from a string resource in a WebView with JavaScript enabled and routes the user
 * on Accept or Cancel. Cancel clears stored preferences and returns to activation; Accept requires
 * the checkbox, then goes home when both a user id and hash key are stored, otherwise to
 * activation.
 */
package com.lorvilor.geolight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.lorvilor.common.ActivateScreen;
import com.lorvilor.common.AppPreference;

import georadius.in.geotask.R;

public class Terms extends Activity implements View.OnClickListener {
	private CheckBox cbBox;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		cbBox = (CheckBox) findViewById(R.id.cb_accept);
		WebView wvTerms = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = wvTerms.getSettings();
		webSettings.setJavaScriptEnabled(true);
		String data = getResources().getString(R.string.termsconditions);
		// The HTML comes from the resource and is loaded as UTF-8 with an empty base URL and
		// history URL.
		wvTerms.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
		
		findViewById(R.id.btn_terms_accept).setOnClickListener(this);
		findViewById(R.id.btn_terms_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_terms_cancel:
			// Preferences are cleared before returning, so activation starts without stored data.
			AppPreference.getInstance(this).clearsavePref();
			Intent intent = new Intent(this, ActivateScreen.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_terms_accept:
			// With the box unchecked a toast is shown and break skips finish, so the user stays
			// here.
			if (!cbBox.isChecked()) {
				Toast.makeText(this, "Please accept terms and conditions", Toast.LENGTH_SHORT).show();
				break;
			}
			
			AppPreference pref = AppPreference.getInstance(this);
			// Either value missing sends the user back to activation.
			if (pref.getUserId() == null || pref.getHashKey() == null) {
				Intent intentactivate = new Intent(this, ActivateScreen.class);
				intentactivate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentactivate);
			} else {
				Intent intenthome = new Intent(this, HomeScreen.class);
				intenthome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intenthome);
			}
			
			finish();

			break;
		default:
			break;
		}
	}

}
