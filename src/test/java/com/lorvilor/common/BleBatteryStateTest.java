/*
 * Tests BleBatteryState's GATT callback in two ways: a read callback called directly with a
 * one-byte battery value, and a shadowed GATT connection whose service discovery finds a battery
 * service. The first checks that the listener receives the byte's value; the second checks that
 * the level asked for before any read has completed is 0.
 */
package com.lorvilor.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleBatteryStateTest {
	/**
	 * The standard 16-bit Battery Level characteristic, expanded into the Bluetooth base UUID.
	 */
	private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	@Test
	public void bleBatteryLevelReadIsReportedToTheListener() {
		// A one-element array lets the lambda write the level; -1 stays if the listener is never
		// called.
		int[] level = { -1 };
		BleBatteryState state = new BleBatteryState(value -> level[0] = value);
		BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ, 0);
		battery.setValue(new byte[] { 57 });
		// Status 0 is GATT_SUCCESS; the gatt argument is null, so this read path must not need it.
		state.getGattCallback().onCharacteristicRead(null, battery, 0);
		assertEquals(57, level[0]);
	}

	@Test
	public void batteryLevelAskedBeforeAnyReadIsZero() {
		BluetoothGatt gatt = ShadowBluetoothGatt
				.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:6A:21:0F"));
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, 0));
		shadowOf(gatt).addDiscoverableService(service);
		// A null listener is passed, so this path must not call it before a value has been read.
		BleBatteryState state = new BleBatteryState(null);
		shadowOf(gatt).setGattCallback(state.getGattCallback());
		gatt.discoverServices();
		// No characteristic value has arrived yet, so the level is still its initial 0.
		assertEquals(0, state.getbattery(gatt));
	}
}
