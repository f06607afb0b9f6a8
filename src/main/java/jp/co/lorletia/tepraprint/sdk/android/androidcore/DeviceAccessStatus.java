/*
 * Two-valued result of opening or reserving a printer connection.
 */
package jp.co.lorletia.tepraprint.sdk.android.androidcore;

//プリンターへのアクセス結果
public enum DeviceAccessStatus {
	DeviceAccessStatusConnectionSuccess,
	DeviceAccessStatusConnectionFailure
}
