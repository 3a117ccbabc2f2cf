/*
 * Runs an HTTP GET off the UI thread and hands the outcome to a listener. doInBackground fetches
 * the URL given as the first parameter and passes the body to Parser when the type is
 * ACTIVATE_NUMBER, and onPostExecute delivers that result to the IOnApiResponse set through
 * setResponseListener.
 */
package com.lorvilor.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RequestServer extends AsyncTask<String, Void, String> {
	private Context mContext;
	private LoginType mType;
	private IOnApiResponse mListener;

	 
	public RequestServer(LoginType type, Context context) {
		mContext = context;
		mType = type;
	}

	@Override
	protected String doInBackground(String... params) {
		String retorno = "";
		HttpClient httpclient = new DefaultHttpClient();
		
		try {
			Log.d("Driver app", "Request::::" + params[0]);
			HttpGet httpGet = new HttpGet(params[0]);
			HttpResponse resposta = httpclient.execute(httpGet);

			StatusLine statusLine = resposta.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any status other than 200 leaves retorno empty, and that empty text still goes to
			// the parser.
			if (statusCode == 200) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(resposta.getEntity().getContent()));
				String linha = "";
				while ((linha = rd.readLine()) != null) {
					
					// readLine drops line breaks, so the lines are joined with nothing between
					// them.
					retorno += linha;
					
				}
				rd.close();
			}
			httpclient.getConnectionManager().shutdown();
			Log.d("Driver app", "Result::::" + retorno);

			switch (mType) {
			case ACTIVATE_NUMBER:
				return Parser.parseActivate(retorno,  mContext);
			case GPS_LOCATION:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			
		}
				
		// Reached for GPS_LOCATION and after any exception, so the listener then receives null.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// If no listener was set before the task finished, the result is dropped.
		if(mListener!=null)
		mListener.onServerResponse(result);
	}

	public void setResponseListener(IOnApiResponse listener){
		mListener = listener;
	}
	
	public interface IOnApiResponse{
		void onServerResponse(String response);
	}
	
	public enum LoginType {
		ACTIVATE_NUMBER, GPS_LOCATION
	}
}
