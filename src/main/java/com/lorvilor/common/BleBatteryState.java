/*
 * Reads a BLE device's battery level through a GATT callback: a connect triggers service
 * discovery, a disconnect closes the GATT, and discovery reads the battery level characteristic
 * when the battery service exists. Each successful read is decoded as a signed byte at offset 0
 * and passed to the listener. getbattery starts the same read on demand and returns whatever value
 * the characteristic already holds.
 */
package com.lorvilor.common;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

public class BleBatteryState {


	private IOnBleBatteryListener batteryListener;
	public BleBatteryState (IOnBleBatteryListener batteryListener){
		this.batteryListener=batteryListener;

	}

	BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			if (newState == BluetoothProfile.STATE_CONNECTED)
				gatt.discoverServices();
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				gatt.close();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			// A failed read is dropped without calling the listener.
			if (status != BluetoothGatt.GATT_SUCCESS)
				return;
			// SINT8 at offset 0: byte 0x64 gives 100, while a byte above 0x7F comes out negative,
			// 0xFF as -1.
			int value = characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_SINT8, 0);
			if(batteryListener!=null){
				batteryListener.onBatteryChange(value);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);

			UUID Battery_Service_UUID = UUID
					.fromString("0000180F-0000-1000-8000-00805f9b34fb");
			BluetoothGattService batteryService = gatt
					.getService(Battery_Service_UUID);
			// Without this service no read is issued and the listener is never called for this
			// connection.
			if (batteryService != null) {

				UUID Battery_Level_UUID = UUID
						.fromString("00002a19-0000-1000-8000-00805f9b34fb");
				BluetoothGattCharacteristic batteryLevel = batteryService
						.getCharacteristic(Battery_Level_UUID);

				gatt.readCharacteristic(batteryLevel);
			}

		}

	};

	public BluetoothGattCallback getGattCallback() {
		return mGattCallback;
	}

	public int getbattery(BluetoothGatt mBluetoothGatt) {
		// Returned unchanged when the service or characteristic is missing or no read has
		// completed yet.
		int value = 0;
		UUID Battery_Service_UUID = UUID
				.fromString("0000180F-0000-1000-8000-00805f9b34fb");
		UUID Battery_Level_UUID = UUID
				.fromString("00002a19-0000-1000-8000-00805f9b34fb");
		BluetoothGattService batteryService = mBluetoothGatt
				.getService(Battery_Service_UUID);
		if (batteryService != null) {
			BluetoothGattCharacteristic batteryLevel = batteryService
					.getCharacteristic(Battery_Level_UUID);
			if (batteryLevel != null) {
				// The read completes later in onCharacteristicRead, which reports the level to the
				// listener. This returns the level of the last completed read, or 0 before the first.
				mBluetoothGatt.readCharacteristic(batteryLevel);
				if (batteryLevel.getValue() != null)
					value = batteryLevel.getIntValue(
							BluetoothGattCharacteristic.FORMAT_SINT8, 0);
			}
		}
		return value;

	}
public interface IOnBleBatteryListener {
	public  void onBatteryChange(int value);

	}

}
