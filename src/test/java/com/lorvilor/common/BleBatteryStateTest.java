package com.lorvilor.common;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleBatteryStateTest {

	@Test
	public void bleBatteryLevelReadIsReportedToTheListener() {
		int[] level = { -1 };
		BleBatteryState state = new BleBatteryState(value -> level[0] = value);
		BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(
				UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
		battery.setValue(new byte[] { 57 });
		state.getGattCallback().onCharacteristicRead(null, battery, 0);
		assertEquals(57, level[0]);
	}
}
