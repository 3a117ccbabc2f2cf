/*
 * Drives the Diagnostic activity under Robolectric. One test feeds three BLE results through the
 * shadow adapter's single LE scan callback and expects the tag with the strongest signal to be
 * shown. The other makes GeoradiusService unbindable and Bluetooth unsupported, and expects a
 * submit to still store a DIAGNOSTIC record marked Proximity-Disabled and to close the screen.
 */
package com.lorvilor.geolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.lorvilor.Host;

import georadius.in.geotask.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest {

	@Test
	public void showsTheStrongestBleTagOfAScan() throws Exception {
		Host.prepare();
		Host.routeService();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Diagnostic diagnostic = Robolectric.buildActivity(Diagnostic.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		// Signal values are negative, so -60 beats -70 and -80; the expected tag is the second to
		// arrive, not the first or the last.
		scan.onLeScan(adapter.getRemoteDevice("C4:7C:8D:6A:21:0F"), -80, new byte[0]);
		scan.onLeScan(adapter.getRemoteDevice("D1:22:33:44:55:66"), -60, new byte[0]);
		scan.onLeScan(adapter.getRemoteDevice("E1:22:33:44:55:66"), -70, new byte[0]);
		// Ten seconds of looper time let any delayed update of the label run before it is read;
		// the expected text keeps its leading space.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(" D1:22:33:44:55:66", ((TextView) diagnostic.findViewById(R.id.tv_setting_tag)).getText().toString());
	}

	@Test
	public void submitWithoutBoundServiceOrBluetoothStoresTheRecord() throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, GeoradiusService.class));
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Diagnostic diagnostic = Robolectric.buildActivity(Diagnostic.class).setup().get();
		diagnostic.findViewById(R.id.btn_dianostic_submit).performClick();
		assertTrue(Host.records("DIAGNOSTIC").get(0).contains("|Proximity-Disabled|"));
		assertTrue(diagnostic.isFinishing());
	}
}
