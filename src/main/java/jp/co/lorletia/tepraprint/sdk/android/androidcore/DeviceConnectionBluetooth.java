/*
 * Opens a Bluetooth RFCOMM socket to the device whose address is the printer info's Serial Number,
 * and installs the socket's streams as the transport.
 */
package jp.co.lorletia.tepraprint.sdk.android.androidcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import jp.co.lorletia.tepraprint.sdk.TepraPrintLogger;

//BluetoothのRFCOMM(SPP)での接続 Serial NumberはMACアドレス
public class DeviceConnectionBluetooth extends DeviceConnection {

	private final String TAG = getClass().getSimpleName();
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public DeviceConnectionBluetooth(Map<String, String> printerInfo){
		super(printerInfo);
	}

	@Override
	public synchronized boolean open(){
		// An installed link is reused; the method is synchronized so that two callers cannot both
		// connect.
		if(isOpen()){
			return true;
		}
		try {
			// A missing adapter or a malformed address throws a runtime exception, which is caught
			// and reported as false, like an IO failure.
			BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter()
					.getRemoteDevice(printerInfo.get("Serial Number"))
					.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			setTransport(socket, socket.getInputStream(), socket.getOutputStream());
		} catch (IOException | RuntimeException e) {
			TepraPrintLogger.w(TAG, "open error", e);
			return false;
		}
		return true;
	}
}
