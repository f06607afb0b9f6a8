/*
 * Builds framed printer commands and decides the next operation from decoded status. Print
 * parameters and the last status map are held through setters and read later by
 * getOperationFromStatus and createJobEnvironmentCommand, so the setters must run before those
 * calls. createCommand is the shared frame builder that AccessManager requests also use, and
 * DeviceConnection.receive checks replies with the same layout and checksum.
 */
package jp.co.lorletia.tepraprint.sdk.core.command;

import java.util.HashMap;
import java.util.Map;

import jp.co.lorletia.tepraprint.sdk.TepraPrintBitmapBinarizer;

//プリンターコマンドの生成とステータスからのオペレーション判断
public class CommandFilter {

	/**
	 * The setters store the caller's maps themselves, so later changes to those maps are seen
	 * here.
	 */
	private Map<String, Integer> _printParameters = new HashMap<String, Integer>();
	private Map<String, Integer> _lwStatus = new HashMap<String, Integer>();

	//ジョブ環境コマンドのパラメータ順
	private static final String[] JOB_ENVIRONMENT_KEYS = { "ParameterKeyTapeWidth", "ParameterKeyDensity", "ParameterKeyTapeCut",
			"ParameterKeyHalfCut", "ParameterKeyPrintSpeed", "ParameterKeyPriorityPrintSetting",
			"ParameterKeyHalfCutContinuous", "ParameterKeyObjectType" };

	public void setPrintParameters(Map<String, Integer> printParameters) {
		_printParameters = printParameters;
	}

	public void setLwStatus(Map<String, Integer> lwStatus) {
		_lwStatus = lwStatus;
	}

	/**
	 * ステータスからアプリが次に行うオペレーションを判断する。
	 * テープ幅はsetLwStatus、setPrintParametersで保持した値と比べる。テープ幅が保持されていない場合は判断しない。
	 */
	public OperationMode getOperationFromStatus(DemandOperation demand, DevicePhase phase, PrintCoreStatus status,
			PrintCoreDeviceStatus deviceStatus, PrintCoreModelNumber modelNumber) {

		// 他の接続が予約している
		if (phase == DevicePhase.DevicePhaseOccupation) {
			// Cover open wins even while another connection holds the printer.
			if (deviceStatus == PrintCoreDeviceStatus.PrintCoreDeviceStatusCoverOpen) {
				return OperationMode.OperationModeCoverOpen;
			}
			return OperationMode.OperationModeOtherUsing;
		}

		// デバイスエラー
		if (deviceStatus != PrintCoreDeviceStatus.PrintCoreDeviceStatusNoError) {
			// While a print is running, any device error asks for a reprint instead of naming the
			// error.
			if (demand == DemandOperation.DemandOperationPrint
					&& (phase == DevicePhase.DevicePhasePrinting || phase == DevicePhase.DevicePhasePrintProcessing)) {
				return OperationMode.OperationModeReprint;
			}
			if (deviceStatus == PrintCoreDeviceStatus.PrintCoreDeviceStatusCoverOpen) {
				return OperationMode.OperationModeCoverOpen;
			}
			if (deviceStatus == PrintCoreDeviceStatus.PrintCoreDeviceStatusNoTape) {
				return OperationMode.OperationModeNoTape;
			}
			return OperationMode.OperationModeDeviceError;
		}

		if (phase == DevicePhase.DevicePhaseIdle) {
			if (status != PrintCoreStatus.PrintCoreStatusIdle) {
				return OperationMode.OperationModeBusy;
			}
			// A null status map or a missing TW entry skips the tape checks, as does a tape feed
			// demand.
			Integer tapeWidth = _lwStatus == null ? null : _lwStatus.get("TW");
			if (tapeWidth != null && demand != DemandOperation.DemandOperationTapeFeed) {
				if (tapeWidth == 0) {
					return OperationMode.OperationModeNoTape;
				}
				// Example: TW 4 with tape width parameter 4 gives None; a parameter of 6, or none
				// at all, gives a mismatch.
				if (demand == DemandOperation.DemandOperationPrint && !tapeWidth.equals(_printParameters.get("ParameterKeyTapeWidth"))) {
					return OperationMode.OperationModeTapeWidthMismatch;
				}
			}
		}
		return OperationMode.OperationModeNone;
	}

	/**
	 * ジョブ環境コマンドを作成する。
	 * @return コマンドの長さ
	 */
	public int createJobEnvironmentCommand(byte[] out) {
		byte[] data = new byte[JOB_ENVIRONMENT_KEYS.length];
		for (int i = 0; i < data.length; i++) {
			Integer value = _printParameters.get(JOB_ENVIRONMENT_KEYS[i]);
			// Missing parameters become 0 and values keep only their low byte, so 260 is sent as
			// 4.
			data[i] = (byte) (value == null ? 0 : value);
		}
		return createCommand(out, 'J', data);
	}

	/**
	 * ページ環境コマンドを作成する。
	 * @return コマンドの長さ
	 */
	public int createPageEnvironmentCommand(byte[] out, int width, int height, int margin, int commandLevel) {
		// Each value is two bytes, low byte first: width 160 becomes A0 00; values above 65535
		// lose their high bits.
		byte[] data = { (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8),
				(byte) margin, (byte) (margin >> 8), (byte) commandLevel };
		return createCommand(out, 'L', data);
	}

	/**
	 * コマンド 1B 7B n c d1..dk s 7D を作成する。n = k + 3、s = (c + d1 + ... + dk) & 0xFF
	 * @return コマンドの長さ
	 */
	public static int createCommand(byte[] out, int command, byte[] data) {
		// out must hold data.length + 6 bytes. Example: 'S' with no data gives 1B 7B 03 53 53 7D.
		int idx = 0;
		int sum = command;
		out[idx++] = 0x1B;
		out[idx++] = 0x7B;
		out[idx++] = (byte) (data.length + 3);
		out[idx++] = (byte) command;
		for (byte b : data) {
			out[idx++] = b;
			// Summing signed bytes leaves the same low byte as an unsigned sum, which matches the
			// check in DeviceConnection.receive.
			sum += b;
		}
		out[idx++] = (byte) sum;
		out[idx++] = 0x7D;
		return idx;
	}

	/**
	 * グレーデータ(1画素1バイト、255が白)を1ビットのラスタデータ(先頭の画素が上位ビット)に変換する。
	 * @param pixels 1行の画素数
	 * @param rows 行数
	 * @return 0:成功、-1:srcまたはdstが足りない
	 */
	public int convertBitmapToRaster(int pixels, int rows, byte[] src, byte[] dst) {
		// 160 pixels give 20 bytes per row; 161 pixels give 21, with the last byte padded with
		// zero bits.
		int rowBytes = (pixels + 7) / 8;
		if (src.length < pixels * rows || dst.length < rowBytes * rows) {
			return -1;
		}
		for (int row = 0; row < rows; row++) {
			for (int i = 0; i < rowBytes; i++) {
				dst[row * rowBytes + i] = 0;
			}
			for (int pixel = 0; pixel < pixels; pixel++) {
				if (TepraPrintBitmapBinarizer.isDot(src[row * pixels + pixel] & 0xFF)) {
					// Pixel 10 sets byte 1 with mask 0x80 >> 2 = 0x20.
					dst[row * rowBytes + pixel / 8] |= (byte) (0x80 >> (pixel % 8));
				}
			}
		}
		return 0;
	}
}
