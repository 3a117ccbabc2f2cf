/*
 * Drives the check-in screen with an activated phone and a routed GeoradiusService. A task
 * check-in or check-out goes through the task button and its dialog and is read back as TASK
 * records in the local database; a picture goes through the camera button, then CameraInOut with a
 * real PNG file, and is read back as a PICTURE record. With privacy on, the task must be refused
 * before any dialog, and pressing update before the picture has been decoded must leave
 * CameraInOut open.
 */
package com.lorvilor.geolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvilor.Host;
import com.lorvilor.common.AppPreference;

import georadius.in.geotask.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckInOutTest {
	private Application app;
	private GeoradiusService service;
	private CheckInOut screen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		service = Host.activate();
		screen = Robolectric.buildActivity(CheckInOut.class).setup().get();
		// Lets the posts from creating the screen and binding the service run before a test
		// presses any button.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the task dialog, types the name when one is given and confirms; null leaves the field
	 * untouched, as used for check-out.
	 */
	private void pressTask(String name) {
		screen.findViewById(R.id.btn_checkinout_task).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (name != null) {
			((EditText) dialog.findViewById(R.id.et_checkin_name)).setText(name);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checkInStoresTaskAndRunsTimerThenCheckOutEndsIt() throws Exception {
		// A name of only a space counts as empty: the toast shows and no record is stored.
		pressTask(" ");
		assertEquals("Please enter task name", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.records("TASK").isEmpty());

		pressTask("Site visit");
		// Records come newest first; the check-in record ends with status 1, the task name and a
		// tilde.
		assertTrue(Host.records("TASK").get(0).endsWith("|1|Site visit~"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Checking in posts exactly one notification.
		assertEquals(1, shadowOf(notifications).size());
		TextView timer = (TextView) screen.findViewById(R.id.tv_checkinout_timer);
		// Waits until the timer text reads under ten seconds from 00:00:00, which shows the
		// running timer has updated it.
		assertTrue(Host.await(() -> timer.getText().toString().matches("00:00:0\\d")));

		pressTask(null);
		// Check-out ends the trip in the service and adds a second record with status 0.
		assertFalse(service.isTripStarted());
		assertEquals(2, Host.records("TASK").size());
		assertTrue(Host.records("TASK").toString().contains("|0|Site visit~"));
	}

	@Test
	public void privacyOnRefusesTheTask() {
		AppPreference.getInstance(app).savePrivacy(true);
		screen.findViewById(R.id.btn_checkinout_task).performClick();
		assertEquals(app.getString(R.string.disable_privacy), ShadowToast.getTextOfLatestToast());
		// The refusal happens before any dialog is created.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pictureIsChosenShownAndStored() throws Exception {
		screen.findViewById(R.id.btn_checkinout_camera).performClick();
		// The camera button opens a chooser rather than one specific app.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

		File file = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// An 800x400 image scaled so its longer side is 500 comes out 500 wide, as asserted
			// below.
			Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		CameraInOut camera = Robolectric.buildActivity(CameraInOut.class,
				new Intent(app, CameraInOut.class).putExtra(CameraInOut.EXTRA_BUNDLE_IMAGE_PATH, file.getPath()))
				.setup().get();
		ImageView image = (ImageView) camera.findViewById(R.id.iv_camera_image);
		// Decoding runs in the background, so the test polls until the image is set.
		assertTrue(Host.await(() -> image.getDrawable() != null));
		assertEquals(500, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		camera.findViewById(R.id.btn_camera_update).performClick();
		// Update stores the picture as a PICTURE record, also written in the background.
		assertTrue(Host.await(() -> !Host.records("PICTURE").isEmpty()));
	}

	@Test
	public void updateBeforeThePictureIsDecodedKeepsTheScreen() {
		// Replaces the AsyncTask executor with one that never runs its tasks, so the picture is
		// never decoded.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		CameraInOut camera = Robolectric.buildActivity(CameraInOut.class,
				new Intent(app, CameraInOut.class).putExtra(CameraInOut.EXTRA_BUNDLE_IMAGE_PATH, "/picture.png"))
				.setup().get();
		camera.findViewById(R.id.btn_camera_update).performClick();
		// With no decoded picture, update must not finish the screen.
		assertFalse(camera.isFinishing());
	}
}
