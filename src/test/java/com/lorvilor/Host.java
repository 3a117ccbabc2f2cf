package com.lorvilor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.lorvilor.common.AppPreference;
import com.lorvilor.common.DbHelper;
import com.lorvilor.geolight.GeoradiusService;
import com.lorvilor.pojo.Track;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the system's part that Robolectric leaves to its caller: grants the manifest's permissions,
 * drops the AppPreference kept from an earlier test, and routes binds to a real GeoradiusService.
 */
public class Host {

	public static void prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Clears AppPreference's static instance so the next getInstance builds a new one. Stored
		// values stay, as AppPreferenceTest relies on.
		Field instance = AppPreference.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Grants every permission the manifest requests, so permission checks pass.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/** The data of the stored records of one type, newest first. */
	public static List<String> records(String type) {
		List<String> data = new ArrayList<>();
		for (Track track : new DbHelper(RuntimeEnvironment.getApplication()).getAllTrack()) {
			if (track.getType().equals(type)) {
				data.add(track.getData());
			}
		}
		return data;
	}

	/** Runs the main looper until the condition holds, as background work posts its results. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds of 50 ms, about 15 seconds. The result is the condition's final
		// value.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Runs tasks posted to the main thread, such as onPostExecute and delivered
			// broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	/** Prepares an activated phone (user 101 of stubs/server/drivers.txt) and its routed service. */
	public static GeoradiusService activate() throws Exception {
		prepare();
		AppPreference pref = AppPreference.getInstance(RuntimeEnvironment.getApplication());
		pref.saveUserId("101");
		pref.saveHashKey("5f2b9c1e");
		return routeService();
	}

	public static GeoradiusService routeService() {
		Application app = RuntimeEnvironment.getApplication();
		// Only create runs, so onStartCommand is never called on this instance.
		ServiceController<GeoradiusService> controller = Robolectric.buildService(GeoradiusService.class).create();
		// Later bindService calls for GeoradiusService get this instance's binder, so clients talk
		// to the returned service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GeoradiusService.class),
				controller.get().onBind(null));
		return controller.get();
	}
}
