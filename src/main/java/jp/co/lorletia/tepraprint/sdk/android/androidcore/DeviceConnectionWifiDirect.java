/*
 * Adds nothing to the TCP connection: it connects to the host and port given in the printer info.
 */
package jp.co.lorletia.tepraprint.sdk.android.androidcore;

import java.util.Map;

//Wi-Fi Directでの接続 プリンターはグループオーナーで、hostのポート9100で接続する
public class DeviceConnectionWifiDirect extends DeviceConnectionPort9100TCP {

	public DeviceConnectionWifiDirect(Map<String, String> printerInfo){
		super(printerInfo);
	}
}
