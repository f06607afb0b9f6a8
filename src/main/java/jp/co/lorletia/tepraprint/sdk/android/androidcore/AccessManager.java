/*
 * Runs the framed request/reply protocol over one DeviceConnection. Each request builds a frame
 * with CommandFilter.createCommand, sends it and waits for the reply with the same command byte,
 * all under the connection's monitor so that callers cannot interleave. requestForStatus opens,
 * asks and closes again. requestAccess keeps the link and reserves the printer until releaseAccess
 * force-closes it. Replies start with the command byte, so data is read from index 1.
 */
package jp.co.lorletia.tepraprint.sdk.android.androidcore;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jp.co.lorletia.tepraprint.sdk.TepraPrintLogger;
import jp.co.lorletia.tepraprint.sdk.core.command.CommandFilter;
import jp.co.lorletia.tepraprint.sdk.core.command.OperationMode;

//プリンターへのアクセス管理 DeviceConnectionの上でプリンターとやり取りする
public class AccessManager {

	private final String TAG = getClass().getSimpleName();

	//ステータス応答のデータ順 (最後のバイトは他の接続が予約中なら1)
	private static final String[] STATUS_KEYS = {
			PrintController.LabelWriterStatusKeyStatus, PrintController.LabelWriterStatusKeyError,
			PrintController.LabelWriterStatusKeyTapeWidth, PrintController.LabelWriterStatusKeyTapeKind,
			PrintController.LabelWriterStatusKeyErrorDetail, PrintController.LabelWriterStatusKeyTapeOption,
			PrintController.LabelWriterStatusKeyInkRibbon, PrintController.LabelWriterStatusKeyRibbonRest,
			PrintController.LabelWriterStatusKeyErrorDetail2, PrintController.LabelWriterStatusKeyPrintPage,
			PrintController.LabelWriterStatusKeyErrorRemain, PrintController.LabelWriterStatusKeyErrorDetailRemain,
			PrintController.LabelWriterStatusKeyErrorDetail2Remain };

	DeviceConnection _connection;
	boolean processing = false;	// PrintControllerのジョブ実行中フラグ
	int ipaddress = 0;	// この端末のIPアドレス (WifiInfo.getIpAddress()の形式)

	AccessManager(DeviceConnection connection){
		_connection = connection;
	}

	public DeviceAccessStatus requestAccessForStatus(){
		return _connection.open() ? DeviceAccessStatus.DeviceAccessStatusConnectionSuccess : DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
	}

	public void releaseAccessForStatus(){
		_connection.close();
	}

	//接続してプリンターを予約する 他の接続が予約中の場合は失敗
	public DeviceAccessStatus requestAccess(){
		if(_connection.open()){
			// The four bytes of this device's address are sent lowest byte first.
			byte[] reply = request('A', (byte) ipaddress, (byte) (ipaddress >> 8), (byte) (ipaddress >> 16), (byte) (ipaddress >> 24));
			// Only a reply byte of 1 grants the reservation; a null, short or other reply fails,
			// and the connection opened above stays open.
			if(reply != null && reply.length > 1 && reply[1] == 1){
				return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
			}
		}
		return DeviceAccessStatus.DeviceAccessStatusConnectionFailure;
	}

	public void releaseAccess(){
		_connection.compulsionClose();
	}

	public Map<String, Integer> getPrinterStatus(){
		byte[] reply = request('S');
		if(reply == null || reply.length < STATUS_KEYS.length + 2){
			return null;
		}
		Map<String, Integer> status = new HashMap<String, Integer>();
		for(int i = 0; i < STATUS_KEYS.length; i++){
			// Masking gives 0 to 255 instead of negative values for bytes above 127.
			status.put(STATUS_KEYS[i], reply[i + 1] & 0xFF);
		}
		// The flag sets the operation status to the other-using value; without the flag that key
		// is absent.
		if(reply[STATUS_KEYS.length + 1] == 1){
			status.put(PrintController.LabelWriterStatusKeyOperationStatus, OperationMode.OperationModeOtherUsing.getValue());
		}
		return status;
	}

	//取得できない場合は前回のステータスを返す
	public Map<String, Integer> getPrinterStatusProcessing(Map<String, Integer> previous){
		// Used during jobs so that one missed reply keeps the last known status; with a null
		// previous status the result can still be null.
		Map<String, Integer> status = getPrinterStatus();
		return status != null ? status : previous;
	}

	public Map<String, Integer> getPrinterStatusForAfterPrint(){
		return getPrinterStatus();
	}

	//ステータス通知モード オン
	public boolean setRequestStatus(){
		return setNotification(1);
	}

	//ステータス通知モード オフ
	public boolean resetRequestStatus(){
		return setNotification(0);
	}

	private boolean setNotification(int mode){
		byte[] reply = request('N', (byte) mode);
		return reply != null && reply.length > 1 && reply[1] == mode;
	}

	public void resetPrinter(){
		byte[] reset = { 0x1B, 0x40 };
		_connection.send(reset, reset.length);
	}

	public boolean getPortStatus(){
		return _connection.isOpen();
	}

	public boolean isCancelRequest(boolean cancelRequest, Map<String, Integer> status){
		return cancelRequest;
	}

	/**
	 * プリンターのデバイス情報 (name、usbmdl、Serial Number) を取得する。
	 * 応答データはBonjourのTXTレコードと同じ形式 (長さ1バイト、key=value)。
	 * @return デバイス情報、取得できない場合はnull
	 */
	public Map<String, String> getDeviceInformation(){
		byte[] reply = requestForStatus('I');
		if(reply == null){
			return null;
		}
		Map<String, String> info = new HashMap<String, String>();
		// Example: after the command byte, the bytes 6 then name=A give length 6, entry name=A and
		// a step of 7 bytes. A length past the end is clipped, entries with no key before = are
		// skipped, and a repeated key keeps its last value.
		for(int i = 1; i < reply.length; ){
			int length = Math.min(reply[i] & 0xFF, reply.length - i - 1);
			String entry = new String(reply, i + 1, length, StandardCharsets.UTF_8);
			i += length + 1;
			int index = entry.indexOf('=');
			if(index > 0){
				info.put(entry.substring(0, index), entry.substring(index + 1));
			}
		}
		TepraPrintLogger.d(TAG, "getDeviceInformation: " + info);
		return info;
	}

	public void setBatteryType(int type){
		requestForStatus('B', (byte) type);
	}

	/**
	 * @return 電池の種類、取得できない場合は-1
	 */
	public int getBatteryType(){
		byte[] reply = requestForStatus('b');
		return reply != null && reply.length > 1 ? reply[1] : -1;
	}

	//ステータス用に接続してコマンドを送り、応答を受けて接続を戻す
	private byte[] requestForStatus(int command, byte... data){
		// The close() call below leaves the connection open while a job holds the port.
		if(requestAccessForStatus() != DeviceAccessStatus.DeviceAccessStatusConnectionSuccess){
			return null;
		}
		byte[] reply = request(command, data);
		releaseAccessForStatus();
		return reply;
	}

	private byte[] request(int command, byte... data){
		synchronized (_connection) {
			// Frame overhead is six bytes: two header bytes, length, command, checksum and end
			// byte.
			byte[] buffer = new byte[data.length + 6];
			int length = CommandFilter.createCommand(buffer, command, data);
			if(!_connection.send(buffer, length)){
				return null;
			}
			return _connection.receive(command);
		}
	}
}
