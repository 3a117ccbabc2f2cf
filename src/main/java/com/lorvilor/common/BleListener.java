/*
 * Adapts the platform LE scan callback to IOnBleScanListener, handing each scan result on
 * unchanged; with a null listener results are dropped.
 */
package com.lorvilor.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BleListener  implements BluetoothAdapter.LeScanCallback{
	private IOnBleScanListener mBleScanListener ;
	public BleListener(IOnBleScanListener bleScanListener){
		mBleScanListener=bleScanListener;
	}
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
	  if(mBleScanListener !=null){
		  mBleScanListener.onLeScan(device,rssi,scanRecord);
	  }
	}
	 public interface IOnBleScanListener {
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
	}
}
