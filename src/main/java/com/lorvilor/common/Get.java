package com.lorvilor.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Requests the URL given at construction; the result is the response body, "" when the status is
 * not 200 and null when the request fails.
 */
public class Get extends AsyncTask<Void, Void, String> {
	private String mUrl;

	/**
	 * The context is not kept.
	 */
	public Get(Context context, String url) {
		mUrl = url;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Stays "" for any status but 200, so a refused request returns "" rather than null.
		String body = "";
		try {
			Log.d("Driver app", "Request::::" + mUrl);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(new HttpGet(mUrl));
			if (response.getStatusLine().getStatusCode() == 200) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line;
				while ((line = rd.readLine()) != null) {
					// readLine drops line breaks, so a multi-line body comes back joined with no
					// separator.
					body += line;
				}
				rd.close();
			}
			client.getConnectionManager().shutdown();
			return body;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached only through an exception, so null means the request itself failed.
		return null;
	}
}
