/*
 * Opens a TCP socket to the printer info's host and port, with 3-second connect and read timeouts,
 * and installs its streams as the transport; an empty host fails at once.
 */
package jp.co.lorletia.tepraprint.sdk.android.androidcore;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import jp.co.lorletia.tepraprint.sdk.TepraPrintLogger;

//TCP Port9100での接続
public class DeviceConnectionPort9100TCP extends DeviceConnection {

	private final String TAG = getClass().getSimpleName();
	private static final int DEFAULT_PORT = 9100;
	private static final int TIMEOUT = 3000;

	public DeviceConnectionPort9100TCP(Map<String, String> printerInfo){
		super(printerInfo);
	}

	@Override
	public synchronized boolean open(){
		if(isOpen()){
			return true;
		}
		String host = printerInfo.get("host");
		if(TextUtils.isEmpty(host)){
			return false;
		}
		int port = DEFAULT_PORT;
		try {
			// A missing port makes parseInt throw as well, so both missing and non-numeric values
			// fall back to 9100.
			port = Integer.parseInt(printerInfo.get("port"));
		} catch (NumberFormatException e) {
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			setTransport(socket, socket.getInputStream(), socket.getOutputStream());
		} catch (IOException e) {
			TepraPrintLogger.w(TAG, "open error: " + host + ":" + port, e);
			try {
				// The unconnected socket is closed here because no transport holds it yet.
				socket.close();
			} catch (IOException e2) {
			}
			return false;
		}
		return true;
	}
}
