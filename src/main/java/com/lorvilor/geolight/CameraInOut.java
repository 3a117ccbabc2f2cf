/*
 * Shows an image from a file path and, on request, uploads it through the bound GeoradiusService.
 * The path comes from the intent extra on first launch and from the saved state after recreation.
 * A background task decodes it into mBitmap, shrinking wide images, and then displays it. The
 * activity binds to the service in onStart and unbinds in onStop, so mService is set only after
 * the connection arrives. The update button does nothing until both the bitmap and the service are
 * available.
 */
package com.lorvilor.geolight;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvilor.common.Utils;

import georadius.in.geotask.R;

import java.io.ByteArrayOutputStream;

public class CameraInOut extends Activity implements View.OnClickListener {
	public static final String EXTRA_BUNDLE_IMAGE_PATH = "path";
	private ImageView ivPicture;
	private String mPath;
	private Bitmap mBitmap;
	private GeoradiusService mService;

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			GeoradiusService.MyLocalBinder binder = (GeoradiusService.MyLocalBinder) service;
			mService = binder.getService();
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_camera_in_out);

		ivPicture = (ImageView) findViewById(R.id.iv_camera_image);

		// A null saved state means a fresh launch, so the path comes from the intent; otherwise
		// onSaveInstanceState stored it in the bundle under the same key.
		if (savedInstanceState == null)
			mPath = getIntent().getStringExtra(EXTRA_BUNDLE_IMAGE_PATH);
		else
			mPath = savedInstanceState.getString(EXTRA_BUNDLE_IMAGE_PATH);

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// With inJustDecodeBounds set, this first decode only fills outWidth without
				// allocating pixels, so the width check is cheap.
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mPath, bmOptions);
				// Images wider than 500 pixels are decoded in full and passed to
				// Utils.getResizedBitmap with 500; narrower ones are used exactly as decoded.
				if (bmOptions.outWidth > 500) {
					mBitmap = Utils.getResizedBitmap(
							BitmapFactory.decodeFile(mPath), 500);
				} else
					mBitmap = BitmapFactory.decodeFile(mPath);
				return null;

			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs on the UI thread after decoding; mBitmap is null here if BitmapFactory
				// could not decode the file.
				ivPicture.setImageBitmap(mBitmap);
			}
		}.execute();

		findViewById(R.id.btn_camera_cancel).setOnClickListener(this);
		findViewById(R.id.btn_camera_update).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_BUNDLE_IMAGE_PATH, mPath);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_camera_cancel)
			finish();
		else if (v.getId() == R.id.btn_camera_update && mBitmap != null && mService != null) {
			new AsyncTask<Void, Void, Void>() {
				String encodedImage;

				@Override
				protected Void doInBackground(Void... params) {

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The bitmap is re-encoded as JPEG at quality 100, and those bytes become the
					// Base64 text that sendImage receives.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					encodedImage = Base64.encodeToString(baos.toByteArray(),
							Base64.DEFAULT);
					mService.sendImage(encodedImage);
					int length = encodedImage.length();
					System.out.println("CameraInOut.onClick()" + length);

					// Logs the encoded text in 500-character slices, with the last slice ending at
					// length; for example, length 1200 gives slices 0-500, 500-1000 and 1000-1200.
					for (int i = 0; i < length; i += 500) {
						String part = "";
						if (i + 500 > length)
							part = encodedImage.subSequence(i, length)
									.toString();
						else
							part = encodedImage.subSequence(i, i + 500)
									.toString();
						System.out.println("CameraInOut.onClick() " + i + " "
								+ part);

					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					Toast.makeText(getApplication(),
							"Image uploading started", Toast.LENGTH_SHORT)
							.show();
					finish();
				}
			}.execute();
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Any exception from unbinding is ignored, so onStop itself never fails here.
			unbindService(mConnection);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			Intent serviceIntent = new Intent(this, GeoradiusService.class);
			// BIND_AUTO_CREATE creates the service if needed; mService is filled in later by
			// onServiceConnected, not by this call.
			bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
		}
	}
}
