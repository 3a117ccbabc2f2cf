package com.lorvilor.geolight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.lorvilor.Host;

import georadius.in.geotask.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		scan.onLeScan(adapter.getRemoteDevice("C4:7C:8D:6A:21:0F"), -80, new byte[0]);
		scan.onLeScan(adapter.getRemoteDevice("D1:22:33:44:55:66"), -60, new byte[0]);
		scan.onLeScan(adapter.getRemoteDevice("E1:22:33:44:55:66"), -70, new byte[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(" D1:22:33:44:55:66", ((TextView) diagnostic.findViewById(R.id.tv_setting_tag)).getText().toString());
	}
}
