/*
 * Drives a label printer through one DeviceConnection: setPrinterInformation picks the transport
 * from the printer's service type and reads model data, and doPrint and doTapeFeed check their
 * parameters on the calling thread, then run the job on an AsyncTask. A print pass goes through
 * executePrint: status check, port access, open, reset, status-mode switch, job and page
 * environment commands, banded raster rows, a form feed per page, an end command, after-print
 * monitoring, and done() for teardown. Worker loops poll the volatile _cancelRequest and
 * _resumeRequest flags that cancelPrint and resumeOfPrint set. Delegate callbacks are queued on
 * one single-thread executor, so they arrive in the order they were issued. After a resumable
 * failure, doPrint retries from the copy and page that done() computed.
 */
package jp.co.lorletia.tepraprint.sdk.android.androidcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.lorletia.tepraprint.sdk.TepraPrint;
import jp.co.lorletia.tepraprint.sdk.TepraPrintBitmapBinarizer;
import jp.co.lorletia.tepraprint.sdk.TepraPrintCallback;
import jp.co.lorletia.tepraprint.sdk.TepraPrintDraw;
import jp.co.lorletia.tepraprint.sdk.TepraPrintLogger;
import jp.co.lorletia.tepraprint.sdk.TepraPrintObjectType;
import jp.co.lorletia.tepraprint.sdk.TepraPrintProductInformation;
import jp.co.lorletia.tepraprint.sdk.core.command.CommandFilter;
import jp.co.lorletia.tepraprint.sdk.core.command.DemandOperation;
import jp.co.lorletia.tepraprint.sdk.core.command.DevicePhase;
import jp.co.lorletia.tepraprint.sdk.core.command.OperationMode;
import jp.co.lorletia.tepraprint.sdk.core.command.PrintCoreDeviceStatus;
import jp.co.lorletia.tepraprint.sdk.core.command.PrintCoreErrorStatus;
import jp.co.lorletia.tepraprint.sdk.core.command.PrintCoreModelNumber;
import jp.co.lorletia.tepraprint.sdk.core.command.PrintCoreStatus;

//プリント制御
public class PrintController {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Most rows rasterized and sent per band in executePrint, and also the byte size of the buffer
	 * the job and page environment commands are written into; a 700-row page is sent as one band,
	 * a 2500-row page as bands of 1024, 1024 and 452.
	 */
	public final static int PRINT_CONTROLLER_BANDING_SIZE = 1024;

	//----- フィールドのプロパティ化 -----//
	AccessManager _accessManager;
	/**
	 * Set before setPrinterInformation on non-Bluetooth printers, which reads its Context for the
	 * Wi-Fi service; it is also the first argument of every delegate callback.
	 */
	TepraPrint tepraPrint; public TepraPrint getCaller(){ return tepraPrint; }
	public void setCaller(TepraPrint value){ tepraPrint = value; }
	TepraPrintCallback delegate; public TepraPrintCallback getDelegate(){ return delegate; }
	public void setDelegate(TepraPrintCallback value){ delegate = value; }
	/**
	 * Supplies page count, page sizes and drawing for print and preview; onPostExecute of doPrint
	 * sets it to null, so it must be set again before the next print or preview.
	 */
	TepraPrintDraw _drawCallback; public TepraPrintDraw getDrawCallback(){ return _drawCallback; }
	public void setDrawCallback(TepraPrintDraw value){ _drawCallback = value; }
	DeviceConnection _connection;
	DeviceConnection _connectionDatagram = null;
	/**
	 * Set on the calling thread in doPrint and cleared in onPostExecute; together with _feeding it
	 * makes a second doPrint or doTapeFeed return at once.
	 */
	private boolean _printing = false; public boolean isPrinting(){ return _printing; }
	private boolean _feeding = false;
	/**
	 * Written by cancelPrint on the caller's thread and read by the polling loops on the worker
	 * thread, which is why it is volatile.
	 */
	private volatile boolean _cancelRequest = false;
	/**
	 * Set by resumeOfPrint; each wait loop that consumes it sets it back to false, so one call
	 * resumes one wait.
	 */
	private volatile boolean _resumeRequest = false;
	/**
	 * Becomes true after the first suspension of a job; checkStatusForBeforePrint then reports
	 * DeviceErrorReprint when the printer still shows the same nonzero ER as at suspension.
	 */
	private boolean _resumeJob = false;
	/**
	 * Last print phase sent to the delegate, using the file's own values: 1 prepare, 2 data send,
	 * 3 print end, 4 done.
	 */
	private int _printJobPhase = 4;	// Done
	/**
	 * Read by cancelPrint: while a feed runs, a cancel is taken only while this is still 1
	 * (prepare).
	 */
	private int _feedJobPhase = 4;	// Done
	/**
	 * Fraction of the current page's bands already sent, from 0 to 1; set back to 0 at every page
	 * start and in done().
	 */
	private volatile float _jobProgress = 0;
	/**
	 * Taken from the product information's "Command Level"; it is passed to
	 * createPageEnvironmentCommand, and values 3 or 4 make getPageNumberOfPrinting count pages as
	 * the printer reports them. A value that does not parse keeps the previous one.
	 */
	private int _commandLevel = 1;
	/**
	 * When false, isResumeJobStatus always answers false, so every failure ends the job instead of
	 * suspending it.
	 */
	private boolean _resumeJobSupport = false;
	Map<String, String> _printerInfo = null;
	public Map<String, String> getPrinterInformation(){ return _printerInfo; }
	/**
	 * Does nothing when the new map describes the printer already set; which keys are compared
	 * depends on the transport. Otherwise it builds a new connection, takes that connection's
	 * access manager and printer map, stores the local Wi-Fi IP for non-Bluetooth transports, and
	 * refreshes command level, resume support and model number from the product information.
	 */
	public void setPrinterInformation(Map<String, String> value){
		// Every later test of type checks it for null, so a map without "type" always ends up as
		// the offline DeviceConnection.
		String type = value.get("type");

		//Check printerInfo
		if(_printerInfo != null) {
			if(type != null && type.toLowerCase().indexOf("_pdl-datastream._bluetooth.") != -1) {
				if (value.get("name").equals(_printerInfo.get("name")) &&
						value.get("Serial Number").equals(_printerInfo.get("Serial Number"))) {
					return;
				}
			} else if(type != null && type.toLowerCase().indexOf("_pdl-datastream._wifidirect.") != -1) {
				if (value.get("name").equals(_printerInfo.get("name")) &&
						value.get("host").equals(_printerInfo.get("host")) &&
						value.get("Serial Number").equals(_printerInfo.get("Serial Number"))) {
					return;
				}
			} else {
				if (value.get("name").equals(_printerInfo.get("name")) &&
						value.get("host").equals(_printerInfo.get("host")) &&
						value.get("domain").equals(_printerInfo.get("domain"))) {
					if(type != null && type.endsWith(_printerInfo.get("type"))) {
						return;
					}
				}
			}
		}

		// Decides only whether the Wi-Fi IP is read further down.
		boolean isBluetooth = false;
		// Used only in log lines.
		String address = value.get("Serial Number");	// MAC address
		// The transport is chosen by a case-insensitive substring of type; a type matching none of
		// the three becomes the offline DeviceConnection.
		if(type != null && type.toLowerCase().indexOf("_pdl-datastream._tcp.") != -1) {
			//TCP Port 9100
			TepraPrintLogger.d(TAG, "setPrinterInformation: TCP Port9100");
			_connection = new DeviceConnectionPort9100TCP(value);
		} else if(type != null && type.toLowerCase().indexOf("_pdl-datastream._bluetooth.") != -1) {
			//Bluetooth
			TepraPrintLogger.d(TAG, "setPrinterInformation: Bluetooth");
			_connection = new DeviceConnectionBluetooth(value);
			isBluetooth = true;
		} else if(type != null && type.toLowerCase().indexOf("_pdl-datastream._wifidirect.") != -1) {
			//Wi-Fi Direct
			TepraPrintLogger.d(TAG, "setPrinterInformation: Wi-Fi Direct");
			_connection = new DeviceConnectionWifiDirect(value);
			TepraPrintLogger.d(TAG, "setPrinterInformation: Wi-Fi Direct Group Owner IP="+value.get("host")+", MAC address="+address);
		}
		else{
			//Offline printer
			TepraPrintLogger.d(TAG, "setPrinterInformation: offline");
			_connection = new DeviceConnection(value);
		}
		// The access manager belongs to the new connection; clearing processing marks the new
		// printer as not busy.
		_accessManager = _connection.accessManager;
		_accessManager.processing = false;

		// From here on the connection's map is what the same-printer check at the top compares
		// against.
		_printerInfo = _connection.printerInfo;

		if(isBluetooth) {
			//Bluetooth
			TepraPrintLogger.d(TAG, "setPrinterInformation: MAC address="+address);
		}
		else {
			// The phone's own Wi-Fi IP, as the int from WifiInfo, is handed to the access manager;
			// this needs the caller set by setCaller.
			WifiManager myWifiManager = (WifiManager) tepraPrint.getContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = myWifiManager.getConnectionInfo();
			_accessManager.ipaddress = wifiinfo.getIpAddress();
			TepraPrintLogger.d(TAG, "setPrinterInformation: IP address=" + Formatter.formatIpAddress(wifiinfo.getIpAddress()));
		}

		// Check command level and resume job, model number
		String mdl = _printerInfo.get("usbmdl");
		Map<String, String> prinfo = new TepraPrintProductInformation().getInformation(mdl);
		if (prinfo != null && prinfo.size() != 0) {
			String commandLevel = prinfo.get("Command Level");
			if (commandLevel != null) {
				try {
					_commandLevel = Integer.parseInt(commandLevel);
				} catch (NumberFormatException e) {
				}
			}

			// Check resume job support.
			String resume = prinfo.get("Resume Job");
			// A missing "Resume Job" key keeps the previous setting, "YES" turns support on, and
			// any other value turns it off.
			if (resume != null) {
				if ("YES".equals(resume)) {
					_resumeJobSupport = true;
				} else {
					_resumeJobSupport = false;
				}
			}

			// Check model number
			String modelnumber = prinfo.get("Model Number");
			TepraPrintLogger.d(TAG, "setPrinterInformation: productModelNumber=" + modelnumber);
			if (modelnumber != null) {
				try {
					// An unreadable model number keeps its previous value, SR5900P's at start.
					// Model numbers with no enum value fall back to SR5900P wherever they are
					// used.
					_modelNumber = Integer.parseInt(modelnumber);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	/**
	 * The caller's own map: doPrint writes the checked and default values back into it, so the
	 * caller sees them afterwards.
	 */
	Map<String, Object> _printParam = null; //印刷用パラメータ
	/**
	 * 1-based page index in the current copy loop; with _copies it gives the page number for
	 * command levels other than 3 and 4.
	 */
	private int _pageNumber;	//印刷ページ
	/**
	 * 0-based index of the copy being sent; it starts at _resumeCopiesNumber on every pass.
	 */
	private int _copies; //現在の印刷枚数
	/**
	 * Pages the printer has reported as printed (PP) in the current pass, folded into
	 * _totalPrintingPage by checkPrintingPageForResume.
	 */
	private int _printingPage;		//印刷中のページ
	private int _copiesParam;	//印刷枚数
	/**
	 * Page and copy where the next pass starts; the first pass uses page 1 of copy 0.
	 */
	private int _resumePageNumber;	//再開ページ
	private int _resumeCopiesNumber;	//再開印刷枚数
	/**
	 * Pages printed across all passes of one job; it is the base for resume positions and page
	 * reporting.
	 */
	private int _totalPrintingPage;	//累積印刷ページ（印刷毎に印刷ページが出力されるため）
	/**
	 * Handed to the binarizer and to the per-band pause check in executePrint.
	 */
	private int _modelNumber = PrintCoreModelNumber.PrintCoreModelNumberSR5900P.getIntValue();
	/**
	 * Latest status map; it is replaced on every status read, and this class also writes the
	 * derived "Operation" value into it.
	 */
	Map<String, Integer> _LWStatus = null; //pinterstatus

	/**
	 * Maps status to an OperationMode, builds environment commands and packs raster rows; it holds
	 * the print parameters and tape status set before each pass.
	 */
	CommandFilter _commandFilter = new CommandFilter(); //GetOperation
	/**
	 * ER value recorded by waitForUserRequest when a job is suspended; it is compared in
	 * checkStatusForBeforePrint on the next pass.
	 */
	private int _lastSuspendJobStatusError;	// 最後に中止したジョブのステータス

	/**
	 * Milliseconds fetchPrinterStatus waits for a status during a job.
	 */
	private static final int STATUS_WAIT_TIMEOUT = 10000;
	/**
	 * Limit in milliseconds for both resetPrinterWait and idleWait.
	 */
	private static final int RESET_PRINTER_TIMEOUT = 10000;
	/**
	 * Milliseconds executePrint waits for a running fetchPrinterStatus to finish.
	 */
	private static final int WAIT_FOR_STATUS_PROCESS_TIMEOUT = 30000;

	/**
	 * True while fetchPrinterStatus runs; executePrint waits for it to clear, so a print pass does
	 * not start during a status fetch.
	 */
	boolean _statusFetching = false;
	/**
	 * Set once the printer reports Feeding or Printing; checkPrintingPageForResume does nothing
	 * while it is false.
	 */
	boolean _printStart = false;	// 印刷開始フラグ

	//固定バイトデータ
	private static final byte[] OPERATION_SEND_PRINT_END = { 0x1B, 0x7B, 0x03, 0x40, 0x40, 0x7D };
	/**
	 * Sent by doTapeFeed for any mode other than 0.
	 */
	private static final byte[] OPERATION_SEND_AND_CUT = { 0x1B, 0x7B, 0x04, 0x2B, 0x01, 0x2C, 0x7D };
	/**
	 * Sent by doTapeFeed for mode 0.
	 */
	private static final byte[] OPERATION_SEND = { 0x1B, 0x7B, 0x04, 0x2B, 0x00, 0x2B, 0x7D };

	//  PrintCore ステータス
	public static final String LabelWriterStatusKeyStatus = "ST";
	public static final String LabelWriterStatusKeyError = "ER";
	public static final String LabelWriterStatusKeyTapeWidth = "TW";
	public static final String LabelWriterStatusKeyTapeKind = "TR";
	public static final String LabelWriterStatusKeyErrorDetail = "EI";
	public static final String LabelWriterStatusKeyTapeOption = "TO";
	public static final String LabelWriterStatusKeyInkRibbon = "IR";
	public static final String LabelWriterStatusKeyRibbonRest = "RR";
	public static final String LabelWriterStatusKeyErrorDetail2 = "EJ";
	public static final String LabelWriterStatusKeyPrintPage = "PP";
	public static final String LabelWriterStatusKeyErrorRemain = "ER2";
	public static final String LabelWriterStatusKeyErrorDetailRemain = "EI2";
	public static final String LabelWriterStatusKeyErrorDetail2Remain = "EJ2";
	public static final String LabelWriterStatusKeyOperationStatus = "Operation";	// 現在プリンタで動作実行可能なオペレーション
	public static final String LabelWriterStatusKeyTapeColor = "TC";	// テープカラー
	public static final String LabelWriterStatusKeyRibbonColor = "RC";	// リボンカラー
	public static final String LabelWriterStatusKeyJobID = "JI";	// 最後に実行したテープ印刷ジョブ
	public static final String LabelWriterStatusKeyTapeSw = "TS";	// リミットSW
	public static final String LabelWriterStatusKeyT8Sw = "T8S";	// T8 自動ジャム
	public static final String LabelWriterStatusKeyT8Option = "T8O";	// T8オプション
	public static final String LabelWriterStatusKeyT8IsTape = "T8T";	// T8 有効データ有り テープ印刷 or T8印刷
	public static final String LabelWriterStatusKeyTape8bit = "T8B";	// 8bitカリッジ
	public static final String LabelWriterStatusKeyReceiveBuffer = "RB";		// 受信バッファに入っているデータサイズ
	public static final String LabelWriterStatusKeyWarning = "WA";			// 警告情報
	public static final String LabelWriterStatusKeyPrintingPage = "PPN";			// 印刷ページ数
	public static final String LabelWriterStatusKeyTapeWinder = "TWS";	// テープ巻取り
	public static final String LabelWriterStatusKeyBigroll = "BR";	// BIGロール対応
	public static final String LabelWriterStatusKeyBrTapeLength_mm = "BTLM";	// Original tape length left (mm)
	public static final String LabelWriterStatusKeyBrTapeLength_inch = "BTLI";	// Original tape length left (inch)
	public static final String LabelWriterStatusKeyBrTapeUsageLength_mm = "BTUL";	// Tape length for usage (mm)
	public static final String LabelWriterStatusKeyBrLabelTotal = "BLT";	// Total number of labels that can be printed from the tape cartridge.
	public static final String LabelWriterStatusKeyBrLabelCount = "BLC";	// Number of Available labels from the tape cartridge (inquired as BigRoll)
	public static final String LabelWriterStatusKeyBrTapeRGBA = "BTR";
	public static final String LabelWriterStatusKeyBrRibbonRGBA = "BRR";
	public static final String LabelWriterStatusKeyBrTapeWidth = "BTW";	// テープ幅（BIGロール）
	public static final String LabelWriterStatusKeyBrTapeKind = "BTK";	// テープ種別（Big Roll)
	public static final String LabelWriterStatusKeyBrPrintSpeed = "BPS";	// Available Speed for printing.
	public static final String LabelWriterStatusKeyBrOption = "BO";
	public static final String LabelWriterStatusKeyBrPrintDensity = "BPD";
	public static final String LabelWriterStatusKeyBrHcutDepth = "BHD";	// HCUT Dept.
	public static final String LabelWriterStatusKeyReserved3 = "RES3";	// Big Roll status(Reserved)
	public static final String LabelWriterStatusKeyBrSerialNumber = "BSN";	// Big Roll serial number

	/**
	 * Guards the pair _totalPrintingPage and _printingPage, so getPageNumberOfPrinting does not
	 * add them in the middle of checkPrintingPageForResume moving one into the other.
	 */
	private Object lock = new Object();

	/**
	 * Key under which doPrint stores the barcode bit mask; convertToIntegerMap passes it to the
	 * CommandFilter with the other parameters.
	 */
	private static final String CommandFilterParameterKeyObjectType = "ParameterKeyObjectType";

	/**
	 * Carries one phase value to the delegate on the executor thread.
	 */
	class ChangePrintJobPhaseTask implements Runnable{

		private int phase;

		public ChangePrintJobPhaseTask(int p){
			phase = p;
		}
		public void run(){
			delegate.onChangePrintOperationPhase(tepraPrint, phase);
		}
	}

	/**
	 * Records the phase at once on the calling thread, then queues the callback; the single-thread
	 * executor keeps callbacks in the order they were queued.
	 */
	private void notifyChangePrintJobPhase(int phase){
		_printJobPhase = phase;

		if(delegate != null){
			executorService.execute(new ChangePrintJobPhaseTask(phase));
		}
	}

	/**
	 * Carries the error and device status of a suspension to the delegate.
	 */
	class SuspendPrintJobTask implements Runnable{

		private int errorStatus;
		private int deviceStatus;

		public SuspendPrintJobTask(int e, int d){
			errorStatus = e;
			deviceStatus = d;
		}
		public void run(){
			delegate.onSuspendPrintOperation(tepraPrint, errorStatus, deviceStatus);
		}
	}

	/**
	 * Tells the delegate that the job is waiting for resumeOfPrint or cancelPrint.
	 */
	private void notifySuspendPrintJob(int errorStatus, int deviceStatus){
		if(delegate != null){
			executorService.execute(new SuspendPrintJobTask(errorStatus, deviceStatus));
		}
	}

	/**
	 * Carries the error and device status of an aborted print to the delegate.
	 */
	class AbortPrintJobTask implements Runnable{

		private int errorStatus;
		private int deviceStatus;

		public AbortPrintJobTask(int e, int d){
			errorStatus = e;
			deviceStatus = d;
		}
		public void run(){
			delegate.onAbortPrintOperation(tepraPrint, errorStatus, deviceStatus);
		}
	}

	/**
	 * Queues an abort callback; executePrint only calls it when its notify flag is set, so retried
	 * passes do not repeat it.
	 */
	private void notifyAbortPrintJob(int errorStatus, int deviceStatus){
		if(delegate != null){
			executorService.execute(new AbortPrintJobTask(errorStatus, deviceStatus));
		}
	}


	///----- フィールドのプロパティ化 -----///

	public PrintController(){
		// The executor is made here, so callbacks work as soon as the object exists; the empty
		// object-type set means no barcode bits until setObjectType is called.
		_printerInfo = null;
		_LWStatus = null;		
		executorService = Executors.newSingleThreadExecutor();
		_objectType = new HashSet<TepraPrintObjectType>();
	}

	/**
	 * Carries one feed phase value to the delegate.
	 */
	class ChangeTapeFeedJobPhaseTask implements Runnable{

		private int phase;

		public ChangeTapeFeedJobPhaseTask(int p){
			phase = p;
		}
		public void run(){
			delegate.onChangeTapeFeedOperationPhase(tepraPrint, phase);
		}
	}

	/**
	 * Records the feed phase, which cancelPrint reads, before queuing the callback.
	 */
	private void notifyChangeTapeFeedJobPhase(int phase){

		_feedJobPhase = phase;

		if(delegate != null){
			executorService.execute(new ChangeTapeFeedJobPhaseTask(phase));
		}
	}

	class AbortTapeFeedJobPhaseTask implements Runnable{

		private int errorStatus;
		private int deviceStatus;

		public AbortTapeFeedJobPhaseTask(int e, int d){
			errorStatus = e;
			deviceStatus = d;
		}
		public void run(){
			delegate.onAbortTapeFeedOperation(tepraPrint, errorStatus, deviceStatus);
		}
	}

	/**
	 * Queues an abort callback for a feed job.
	 */
	private void notifyAbortTapeFeedJob(int errorStatus, int deviceStatus){
		if(delegate != null){
			executorService.execute(new AbortTapeFeedJobPhaseTask(errorStatus, deviceStatus));
		}
	}

	/*
	 *
	 *印刷処理
	 *
	 * @param printParameter 印刷用パラメータ
	 *
	 */
	//印刷
	public void doPrint(final Map<String, Object> printParameter){

		// Returns without any callback when a print or feed is already running.
		if(_printing || _feeding){
			return;
		}

		// The flags are set before the task starts, so a second call from the calling thread stops
		// at the guard above.
		_printing = true;
		_accessManager.processing = true;
		_cancelRequest = false;
		_resumeRequest = false;
		_resumeJob = false;

		_printParam = printParameter;
		// -1 as a start value lets a missing or non-numeric copies entry fall to the default
		// below.
		_copiesParam = -1;
		// Any boxed number is accepted; Float and Double are cut toward zero, so 2.9 becomes 2.
		if(_printParam.containsKey("ParameterKeyCopies")){	//パラメータ

			Object value = _printParam.get("ParameterKeyCopies");

			if(value instanceof Integer){
				_copiesParam = (Integer)value;

			}
			else if(value instanceof Byte){
				_copiesParam = ((Byte)value).byteValue();

			}
			else if(value instanceof Long){
				_copiesParam = ((Long)value).intValue();

			}
			else if(value instanceof Short){
				_copiesParam = (Short)value;

			}
			else if(value instanceof Float){
				_copiesParam = ((Float)value).intValue();

			}
			else if(value instanceof Double){
				_copiesParam = ((Double)value).intValue();
			}
		}

		//印刷枚数に指定がない場合には初期値を設定
		if(_copiesParam <= 0 || _copiesParam > 99){
			_copiesParam = 1;
			_printParam.put("ParameterKeyCopies", 1);
		}

		// -100 lies outside the allowed range, so a missing density becomes 0.
		int density = -100;
		if(_printParam.containsKey("ParameterKeyDensity")){	//パラメータ
			Object value = _printParam.get("ParameterKeyDensity");

			if(value instanceof Integer){
				density = (Integer)value;

			}
			else if(value instanceof Byte){
				density = ((Byte)value).byteValue();

			}
			else if(value instanceof Long){
				density = ((Long)value).intValue();

			}
			else if(value instanceof Short){
				density = (Short)value;

			}
			else if(value instanceof Float){
				density = ((Float)value).intValue();

			}
			else if(value instanceof Double){
				density = ((Double)value).intValue();
			}
		}
		// Density must be -5 to 5: 7 becomes 0 and -3 is kept, always as an Integer.
		if(density < -5 || density > 5){
			_printParam.put("ParameterKeyDensity", 0);
		}
		else{
			_printParam.put("ParameterKeyDensity", density);
		}

		// Tape cut must be 0 to 2; anything else, or no entry, becomes 0.
		int tapecut = -1;
		if(_printParam.containsKey("ParameterKeyTapeCut")){	//パラメータ
			Object value = _printParam.get("ParameterKeyTapeCut");

			if(value instanceof Integer){
				tapecut = (Integer)value;

			}
			else if(value instanceof Byte){
				tapecut = ((Byte)value).byteValue();

			}
			else if(value instanceof Long){
				tapecut = ((Long)value).intValue();

			}
			else if(value instanceof Short){
				tapecut = (Short)value;

			}
			else if(value instanceof Float){
				tapecut = ((Float)value).intValue();

			}
			else if(value instanceof Double){
				tapecut = ((Double)value).intValue();
			}
		}
		if(tapecut < 0 || tapecut > 2){
			_printParam.put("ParameterKeyTapeCut", 0);
		}
		else{
			_printParam.put("ParameterKeyTapeCut", tapecut);
		}

		// Integer or Boolean; a value in range is left as given, so a Boolean stays a Boolean,
		// while a missing or out-of-range value is replaced by Boolean true.
		int halfcut = -1;
		if(_printParam.containsKey("ParameterKeyHalfCut")){	//パラメータ
			Object value = _printParam.get("ParameterKeyHalfCut");

			if(value instanceof Integer){
				halfcut = (Integer)value;

			}
			else if(value instanceof Boolean){
				halfcut = (Boolean)value ? 1 : 0;

			}
		}
		if(halfcut < 0 || halfcut > 1){
			_printParam.put("ParameterKeyHalfCut", true);
		}

		// Stored back as an Integer 0 to 2, so a Boolean true becomes 1; getImageData later casts
		// this entry to Integer and compares it with 1 to pick the low-speed binarizer table.
		int printspeed = -1;
		if(_printParam.containsKey("ParameterKeyPrintSpeed")){	//パラメータ
			Object value = _printParam.get("ParameterKeyPrintSpeed");

			if(value instanceof Integer){
				printspeed = (Integer)value;

			}
			else if(value instanceof Boolean){
				printspeed = (Boolean)value ? 1 : 0;

			}
		}
		if(printspeed >= 0 && printspeed <= 2){
			_printParam.put("ParameterKeyPrintSpeed", printspeed);
		}
		else{
			_printParam.put("ParameterKeyPrintSpeed", 0);
		}

		// Only an Integer counts; a missing, non-Integer or out-of-range value (outside 1 to 12)
		// becomes 5, and a valid one stays as given.
		int tapewidth = -1;
		if(_printParam.containsKey("ParameterKeyTapeWidth")){	//パラメータ
			Object value = _printParam.get("ParameterKeyTapeWidth");

			if(value instanceof Integer){
				tapewidth = (Integer)value;
			}
		}
		if(tapewidth < 1 || tapewidth > 12){
			_printParam.put("ParameterKeyTapeWidth", 5);
		}

		// Priority print: a missing or out-of-range value becomes false; a valid Integer or
		// Boolean stays.
		int priorityprint = -1;
		if(_printParam.containsKey("ParameterKeyPriorityPrintSetting")){	// 優先印刷
			Object value = _printParam.get("ParameterKeyPriorityPrintSetting");

			if(value instanceof Integer){
				priorityprint = (Integer)value;

			}
			else if(value instanceof Boolean){
				priorityprint = (Boolean)value ? 1 : 0;

			}
		}
		if(priorityprint < 0 || priorityprint > 1){
			_printParam.put("ParameterKeyPriorityPrintSetting", false);
		}

		// Same rule as priority print: a missing or out-of-range value becomes false.
		int halfcut2 = -1;
		if(_printParam.containsKey("ParameterKeyHalfCutContinuous")){	// ハーフカットオプション
			Object value = _printParam.get("ParameterKeyHalfCutContinuous");

			if(value instanceof Integer){
				halfcut2 = (Integer)value;

			}
			else if(value instanceof Boolean){
				halfcut2 = (Boolean)value ? 1 : 0;
			}
		}
		if(halfcut2 < 0 || halfcut2 > 1){
			_printParam.put("ParameterKeyHalfCutContinuous", false);
		}

		// Barcode1D sets bit 0x01 and Barcode2D sets bit 0x02, so both give 3 and neither gives 0.
		int objectType = 0x00;
		if(_objectType.contains(TepraPrintObjectType.Barcode1D)){
			objectType |= 0x01;
		}
		if(_objectType.contains(TepraPrintObjectType.Barcode2D)){
			objectType |= 0x02;
		}
		_printParam.put(CommandFilterParameterKeyObjectType, objectType);


		// doInBackground runs the retry loop on a worker thread; onPostExecute clears state on the
		// main thread after any return.
		AsyncTask<Object, Object, Object> printTask = new AsyncTask<Object, Object, Object>(){

			@Override
			protected Object doInBackground(Object... params) {

				// Fresh counters: _resumePageNumber 1 and _resumeCopiesNumber 0 make the first
				// executePrint start at page 1 of copy 0.
				_printing = true;
				_cancelRequest = false;
				_resumeRequest = false;
				_resumeJob = false;
				int connectStatus;
				int deviceStatus;
				_jobProgress = 0;
				_pageNumber = 0;
				_resumePageNumber = 1;
				_resumeCopiesNumber = 0;
				_totalPrintingPage = 0;
				_printingPage = 0;
				_printStart = false;
				boolean resume = false;

				// Each turn is one executePrint pass; only the first pass (resume false) may send
				// abort callbacks, so a failure on a resumed pass is not reported as an abort
				// again.
				while(true){
					connectStatus = executePrint(!resume);
					TepraPrintLogger.d("PrintController.doPrint", "connectionStatus: " + connectStatus);
					// Without a status map nothing more can be decided; the job ends and
					// onPostExecute still reports Done.
					if(_LWStatus == null){
						TepraPrintLogger.d("PrintController.doPrint", "Printer status is null.");
						return null;
					}

					// A missing ER counts as no error.
					deviceStatus = _LWStatus.containsKey(LabelWriterStatusKeyError) ? _LWStatus.get(LabelWriterStatusKeyError) : 0;
					TepraPrintLogger.d("PrintController.doPrint", "deviceStatus: " + deviceStatus);

					// A job ends cleanly only when both the pass result and ER are zero.
					if(deviceStatus == 0 && connectStatus == 0){
						//正常終了
						return null;
					}

					// On the first pass a non-resumable result ends the job. After one resume this
					// check is skipped, so every later failure waits for the user again.
					if(!resume && !isResumeJobStatus(connectStatus)){
						TepraPrintLogger.d("PrintController.doPrint", "isResumeJobStatus: false");
						return null;
					}
					_resumeJob = true;
					TepraPrintLogger.d("PrintController.doPrint", "isResumeJobStatus: true");

					// Blocks until resumeOfPrint (true) or cancelPrint (false); on resume the next
					// pass starts from the positions done() left.
					if(!waitForUserRequest(connectStatus)){
						TepraPrintLogger.d("PrintController.doPrint", "waitForUserRequest: false");
						return null;
					}
					TepraPrintLogger.d("PrintController.doPrint", "waitForUserRequest: true, _totalPrintingPage: " + _totalPrintingPage + ", _resumeCopiesNumber: " + _resumeCopiesNumber + ", _resumePageNumber: " + _resumePageNumber);
					// Only the per-pass page count is cleared; _totalPrintingPage and the resume
					// positions carry over to the next pass.
					_printingPage = 0;
					_printStart = false;
					resume = true;

				}
			}

			@Override
			protected void onPostExecute(Object result) {

				// Runs after every return from doInBackground; the draw callback is dropped here,
				// which is why it must be set again for the next job.
				_drawCallback = null;
				_printing = false;
				_accessManager.processing = false;
				notifyChangePrintJobPhase(4);	// Done
			}
		};

		printTask.execute(printParameter);

	}

	/**
	 * 手差しフィード、カットを行う。
	 * @param mode 0: フィード、それ以外: フィード後カット
	 */
	//手差しフィード、カット
	public void doTapeFeed(int mode){

		// Same guard as doPrint: a running print or feed makes this return silently.
		if(_printing || _feeding){
			return;
		}

		_feeding = true;
		_accessManager.processing = true;
		_cancelRequest = false;

		AsyncTask<Integer, Object, Object> feedTask = new AsyncTask<Integer, Object, Object>(){

			@Override
			protected Object doInBackground(Integer... params) {
				_feeding = true;
				_cancelRequest = false;

				// 0 sends OPERATION_SEND; any other value sends OPERATION_SEND_AND_CUT.
				int opMode = params[0];
				int deviceStatus = 0;

				// Prepare phase; only in this phase does cancelPrint accept a cancel for a feed.
				notifyChangeTapeFeedJobPhase(1);	// Prepare
				_connection.printProcessing = true;

				//ステータスチェック
				deviceStatus = checkStatusForBeforePrint(DemandOperation.DemandOperationTapeFeed);
				TepraPrintLogger.d("PrintController.doTapeFeed", "device status: " + deviceStatus);

				if(deviceStatus != 0){
					//エラー
					_feeding = false;
					_accessManager.processing = false;

					// With a readable ST the failure goes out as -5 with the operation value.
					// Without ST, -6 is reported as an OtherUsing error and any other value, such
					// as -1, as -6 with device status 0.
					if(_LWStatus != null && _LWStatus.get(LabelWriterStatusKeyStatus) != null){
						_connection.compulsionClose();
						notifyAbortTapeFeedJob(-5, deviceStatus);
					}
					else{
						_connection.compulsionClose();
						if(deviceStatus == -6){
							notifyAbortTapeFeedJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), -6);
						}
						else{
							notifyAbortTapeFeedJob(-6, 0);
						}
					}

					notifyChangeTapeFeedJobPhase(4);	// Done
					return null;
				}
				//手差し中断
				if(_accessManager.isCancelRequest(_cancelRequest, _LWStatus)){

					_connection.compulsionClose();
					notifyChangeTapeFeedJobPhase(4);
					_feeding = false;
					_accessManager.processing = false;
					return null;
				}

				//ポート開放
				if(_accessManager.requestAccess() != DeviceAccessStatus.DeviceAccessStatusConnectionSuccess){
					TepraPrintLogger.d("PrintController.doTapeFeed", "DeviceAccessStatusConnectionFailure");
					
					//他ユーザ使用時のステータス取得
					int st = 0;
					int er = 0;
					if(_LWStatus.containsKey(LabelWriterStatusKeyStatus)){
						st = _LWStatus.get(LabelWriterStatusKeyStatus);
					}
					if(_LWStatus.containsKey(LabelWriterStatusKeyError)){
						er = _LWStatus.get(LabelWriterStatusKeyError);
					}

					//  モデルの設定
					PrintCoreModelNumber mn = PrintCoreModelNumber.valueOf(_modelNumber) == null ? PrintCoreModelNumber.PrintCoreModelNumberSR5900P : PrintCoreModelNumber.valueOf(_modelNumber);

					//プリントオペレーション取得
					OperationMode opemode = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationTapeFeed, DevicePhase.DevicePhaseOccupation, PrintCoreStatus.valueOf(st), PrintCoreDeviceStatus.valueOf(er), mn);

					_LWStatus.put(LabelWriterStatusKeyOperationStatus, opemode.getValue());

					notifyAbortTapeFeedJob(0, opemode.getValue());
					_feeding = false;
					_accessManager.processing = false;
					_connection.compulsionClose();
					notifyChangeTapeFeedJobPhase(4);
					return null;
				}

				// An open failure is reported as -1, and access is released without any printer
				// reset.
				if(!_connection.open()){
					//オープン失敗
					TepraPrintLogger.d("PrintController.doTapeFeed", "Device Connection open error");
					notifyAbortTapeFeedJob(-1, deviceStatus);
					_connection.printProcessing = false;
					_accessManager.releaseAccess();
					notifyChangeTapeFeedJobPhase(4);
					_feeding = false;
					_accessManager.processing = false;
					return null;
				}

				//手差し中断
				if(_accessManager.isCancelRequest(_cancelRequest, _LWStatus)){
					closeDevice(deviceStatus);
					return null;
				}

				// Leaving phase 1 ends the window in which cancelPrint can stop a feed.
				notifyChangeTapeFeedJobPhase(2);	//印刷データ送信フェーズ

				//プリンタリセット
				resetPrinterWait();
				//ステイタス通知モード変更コマンドの送信
				if(!_accessManager.setRequestStatus()){
					TepraPrintLogger.d("PrintController.doTapeFeed", "Request status command error");
					//ポートクローズ
					notifyAbortTapeFeedJob(-6, deviceStatus);
					closeDevice(deviceStatus);
					return null;
				}

				//印刷中ステータス監視
				deviceStatus = checkStatusForPrinting(DevicePhase.DevicePhaseTapeFeeding);
				TepraPrintLogger.d("PrintController.doTapeFeed", "device status: " + deviceStatus);

				if(deviceStatus == 0){
					boolean result = false;

					//手差しフィード、カット送信
					if(opMode == 0){
						TepraPrintLogger.d("PrintController.doTapeFeed", "Execute tape feed");
						result = _connection.send(OPERATION_SEND, OPERATION_SEND.length);
					}
					else{
						TepraPrintLogger.d("PrintController.doTapeFeed", "Execute tape cut");
						result = _connection.send(OPERATION_SEND_AND_CUT, OPERATION_SEND_AND_CUT.length);
					}

					if(!result){
						//送信失敗
						TepraPrintLogger.d("PrintController.doTapeFeed", "send communication error error");
						//ポートクローズ
						notifyAbortTapeFeedJob(-6, deviceStatus);
						notifyChangeTapeFeedJobPhase(4);
						_feeding = false;
						_accessManager.processing = false;
						_connection.compulsionClose();
						return null;
					}

					//送り後のステータスチェック
					deviceStatus = checkStatusForAfterPrint(DevicePhase.DevicePhaseTapeFeeding);
					if(deviceStatus != 0){
						//ステイタスが取得できない場合、ERROR_CONNECTとする
						if(_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null){
							//印刷失敗 エラー番号設定
							notifyAbortTapeFeedJob(-6, 0);
							_feeding = false;
							_accessManager.processing = false;
							_connection.compulsionClose();
							notifyChangeTapeFeedJobPhase(4);
							return null;
						}
						TepraPrintLogger.d("PrintController.doTapeFeed", "checkStatusForAfterPrint error");
						//ポートクローズ
						notifyAbortTapeFeedJob(-5, deviceStatus);
					}

				}
				else{

					//ステイタスが取得できない場合、ERROR_CONNECTとする
					if(_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null){
						//送り失敗 エラー番号設定
						TepraPrintLogger.d("PrintController.doTapeFeed", "checkStatusForFeeding Communication error");
						notifyAbortTapeFeedJob(-6, 0);
						_feeding = false;
						_accessManager.processing = false;
						_connection.compulsionClose();
						notifyChangeTapeFeedJobPhase(4);
						return null;
					}

					TepraPrintLogger.d("PrintController.doTapeFeed", "checkStatusForFeeding error");
					//ポートクローズ
					notifyAbortTapeFeedJob(-5, deviceStatus);
				}

				// Normal end and -5 errors both finish here.
				closeDevice(deviceStatus);
				return null;
			}

			// Teardown in fixed order: reset, an optional idle wait, a status-mode reset (reported
			// as -6 when it fails), close, release access, Done phase, and only then clearing of
			// the busy flags, so a new job cannot start before the port is released.
			protected void closeDevice(int deviceStatus){

				//プリンタリセット
				resetPrinterWait();

				// A nonzero device status other than 35 also waits up to RESET_PRINTER_TIMEOUT for
				// ST to report idle.
				if(deviceStatus != 0 && deviceStatus != 35){
					idleWait(); //アイドルになるまで待つ
				}

				//プリンタ通知ステイタスリセット
				if(!_accessManager.resetRequestStatus()){
					TepraPrintLogger.d("PrintController.doTapeFeed", "Request status command error");
					//ポートクローズ
					notifyAbortTapeFeedJob(-6, deviceStatus);
				}

				_connection.printProcessing = false;
				_connection.close();

				_accessManager.releaseAccess();
				TepraPrintLogger.d("PrintController.doTapeFeed", "DeviceAccessStatusDisconnectionSuccess");

				notifyChangeTapeFeedJobPhase(4);

				_accessManager.processing = false;
				_feeding = false;
			}		
		};

		feedTask.execute(mode);
	}

	/**
	 * 印刷の進捗
	 * @return 0.0 - 1.0の範囲の値
	 */
	//印刷の進捗
	public float getProgressOfPrint(){
		// The value covers only the page being sent, not the whole job, because it goes back to 0
		// at every page.
		return _jobProgress;
	}

	/**
	 * 印刷中のページ番号を返す 0 の場合には印刷していない
	 * @return ページ番号
	 */
	//印刷中のページ番号 0の場合には印刷していない
	public int getPageNumberOfPrinting(){

		// Returns 0 whenever no print is running, including during a feed.
		if(_printing == false){
			return 0;
		}

		// Reads the draw callback, so it must still be set; it is cleared only after the job ends.
		int num = _drawCallback.getNumberOfPages();
		// Levels 3 and 4 count pages the printer has reported, plus one for the page in progress,
		// capped at copies × pages. With 3 pages, 2 copies, total 4 and printing 1 it gives min(6,
		// 6) = 6.
		if (_commandLevel == 3 || _commandLevel == 4) {
			int printPageNumber = 0;
			// Read as a pair under the lock so a transfer in checkPrintingPageForResume is not
			// seen half done.
			synchronized (lock) {
				printPageNumber = _totalPrintingPage + _printingPage;
			}

			if(num > 0){
				TepraPrintLogger.d(TAG, "getPageNumberOfPrinting(ProductCommandLevel3,4): return "
						+ (printPageNumber + 1 <= _copiesParam * num ? printPageNumber + 1 : _copiesParam * num)
						+ ", _printingPage=" + _printingPage + ", _copiesParam=" + _copiesParam + ", _totalPrintingPage=" + _totalPrintingPage);
				return (printPageNumber + 1 <= _copiesParam * num ? printPageNumber + 1: _copiesParam * num);
			}
			else{
				return 0;
			}
		} else {
			if(num > 0){
				TepraPrintLogger.d(TAG, "getPageNumberOfPrinting(Other): return " + (_pageNumber + _copies * num));
				// Other levels count from the send loop: page 2 of copy 1 with 3 pages gives 2 +
				// 1×3 = 5. After the loop ends executePrint sets page num and copy copies−1, which
				// gives copies × pages.
				return _pageNumber + _copies * num;
			}
			else{
				return 0;
			}
		}
	}


	/*
	 *印刷キャンセル
	 *再接続、切断、キャンセル待ち
	 */
	public void cancelPrint(){

		// A feed can be cancelled only in its prepare phase; a print can be cancelled at any time,
		// and the worker loops see the flag through isCancelRequest.
		if(_feeding == true){
			if(_feedJobPhase != 1){	// Prepare以外はキャンセル不可
				return;
			}
		}

		_cancelRequest = true;

	}

	/*
	 *印刷再開
	 */
	public void resumeOfPrint(){

		// Reads the draw callback, so it must be called while the job is still running.
		int num = _drawCallback.getNumberOfPages();
		if(num > 0){
			int ptns = num * _copiesParam; // 印刷する可能性のあるページ数
			
			// When every page has been counted, the resume point is moved back to the last page.
			// With 3 pages and 2 copies (6 in all) and a total of 7: total 5, copies done 5/3 = 1,
			// next page 5%3 + 1 = 3.
			if(_totalPrintingPage >= ptns){
				_totalPrintingPage = ptns - 1;
				TepraPrintLogger.d(TAG, "adjust _totalPrintingPage: " + _totalPrintingPage);
				_resumeCopiesNumber = _totalPrintingPage / num; // 印刷済み数
				_resumePageNumber = (_totalPrintingPage % num) + 1; // 次に印刷するページに設定
			}
		}
		// Picked up by whichever wait loop is running: waitForUserRequest or one of the access
		// loops in executePrint.
		_resumeRequest = true;

	}






	/**
	 * プリンタの状態を取得する。
	 * @return プリンタステータスの情報を格納したMapを返す。
	 */
	//プリンタステータス取得
	public Map<String, Integer> fetchPrinterStatus(){

		// Marks a fetch in progress, so executePrint waits up to WAIT_FOR_STATUS_PROCESS_TIMEOUT
		// before starting a pass.
		_statusFetching = true;

		// 現在印刷中は_LWStatusが設定されるのを待つ
		if(_printing || _feeding){
			long tm = System.currentTimeMillis();
			while(_LWStatus == null){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if(System.currentTimeMillis() - tm > STATUS_WAIT_TIMEOUT){
					break;
				}
			}
			_statusFetching = false;
			return _LWStatus;
		}
		else{

			// printerStatusAccess never returns null, but on an access failure its map has only
			// "Operation" (-6 or -16), so the ST/ER test skips classification and that map is
			// returned as is.
			_LWStatus = printerStatusAccess();
			if(_LWStatus != null && _LWStatus.containsKey(LabelWriterStatusKeyStatus) && _LWStatus.containsKey(LabelWriterStatusKeyError)){
				
				int st = _LWStatus.get(LabelWriterStatusKeyStatus);
				int er = _LWStatus.get(LabelWriterStatusKeyError);

				// プリンタ情報の取得
				String modelname = _connection.printerInfo.get("usbmdl");
				// Model data is read again here with the same rules as in setPrinterInformation,
				// so a status fetch also refreshes command level, resume support and model number.
				Map<String, String> prinfo = new TepraPrintProductInformation().getInformation(modelname);
				if(prinfo != null && prinfo.size() != 0){
					// Check Command Level.
					String commandLevel = prinfo.get("Command Level");
					if(commandLevel != null){
						try{
							_commandLevel = Integer.parseInt(commandLevel);
						}catch(NumberFormatException ex){
						}
					}

					// Check resume job support.
					String resume = prinfo.get("Resume Job");
					if(resume != null){
						if("YES".equals(resume)){
							_resumeJobSupport = true;
						}
						else{
							_resumeJobSupport = false;
						}
					}

					// Check model number
					String modelnumber = prinfo.get("Model Number");
					if (modelnumber != null) {
						try {
							_modelNumber = Integer.parseInt(modelnumber);
						} catch (NumberFormatException e) {
						}
					}
				}

				
				// モデル設定
				PrintCoreModelNumber mn = PrintCoreModelNumber.valueOf(_modelNumber) == null ? PrintCoreModelNumber.PrintCoreModelNumberSR5900P : PrintCoreModelNumber.valueOf(_modelNumber);
				
				//プリントオペレーション取得
				OperationMode opemode = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationTapeWidth, DevicePhase.DevicePhaseIdle, PrintCoreStatus.valueOf(st), PrintCoreDeviceStatus.valueOf(er), mn);
				_LWStatus.put(LabelWriterStatusKeyOperationStatus, opemode.getValue());
			}

			_statusFetching = false;
			return _LWStatus;
		}
	}

	public void setBatteryType(int type){
		_accessManager.setBatteryType(type);
	}

	public int getBatteryType(){
		return _accessManager.getBatteryType();
	}

	/**
	 * プリンタの情報を取得する。
	 * @return プリンタの情報を格納したMapを返す。
	 */
	public Map<String, String> getDeviceInformation(){
		return _accessManager.getDeviceInformation();
	}

	/**
	 * 接続時のステータスからエラーオペレーションを判断する。
	 * @param deviceStatus プリンタステータスの情報を格納したMapを設定する。 この値はfetchPrinterStatus()で取得したものを使用する。
	 * @return エラーが無ければ0を返し、エラーがあれば、どのエラーオペレーションなのか値を返す。
	 */
	//プリンタステータスからエラーステータス抽出
	public int getDeviceErrorFromStatus(Map<String, Integer> deviceStatus){
		// A null map or one without "Operation" gives 0.
		int result = 0;

		if(deviceStatus == null){
			return result;
		}

		if(deviceStatus.containsKey(LabelWriterStatusKeyOperationStatus) && deviceStatus.get(LabelWriterStatusKeyOperationStatus) != null){
			result = deviceStatus.get(LabelWriterStatusKeyOperationStatus);
		}
		// When the operation is Reprint, the raw ER value is returned instead, so callers get the
		// device error code in that case.
		if (result == OperationMode.OperationModeReprint.getValue() &&
				deviceStatus.containsKey(LabelWriterStatusKeyError) && 
				deviceStatus.get(LabelWriterStatusKeyError) != null)
			result = deviceStatus.get(LabelWriterStatusKeyError); 

		return result;
	}


	/**
	 * プレビュー用画像を取得する。画像サイズはテープ幅と印字結果から決まる。
	 * 引数 pageはプレビューするページ番号を指定するが、ゼロまたは負の値を設定すると 最初のページのプレビュー画像が戻り値となる。
	 * @return 指定するページ番号の画像、ただしページが無い場合 nullを返す。
	 */
	//プレビュー画像の取得
	public Bitmap getPreviewImage(){
		// -1 is below 1, so this returns the first page.
		return getPreviewImage(-1);
	}

	public Bitmap getPreviewImage(int page){

		int pages = _drawCallback.getNumberOfPages();

		if(pages < 1){
			return null;
		}

		// Any page number below 1 becomes 1.
		if(page < 1){
			page = 1;
		}

		// Only when the binarizer uses its default table: previews use the current model and the
		// normal-speed table, whatever speed the print parameters hold.
		if(TepraPrintBitmapBinarizer.useDefaultTable){
			// モデル設定
			TepraPrintBitmapBinarizer.setModelNumber(_modelNumber);
			TepraPrintBitmapBinarizer.isLowSpeed = false;
		}


		// beginJob and endJob bracket the page drawing just as in a print job.
		_drawCallback.beginJob();
		Bitmap result = createPreviewImageForPageNumber(page);
		_drawCallback.endJob();
		return result;
	}

	/**
	 * 全ページ分のプレビュー画像を取得する。 プレビュー画像のリストには、先頭が先頭ページに対応する。
	 * @return プレビュー画像のList。但し一ページも定義されていない場合 nullを返す。
	 */
	//全ページプレビュー画像の取得
	public List<Bitmap> getPreviewImages(){

		// Returns null when there are no pages; otherwise one entry per page in page order, and an
		// entry is null for a page that could not be drawn.
		int pages = _drawCallback.getNumberOfPages();

		if(pages < 1){
			return null;
		}

		List<Bitmap> images = new ArrayList<Bitmap>();

		if(TepraPrintBitmapBinarizer.useDefaultTable){
			// モデル設定
			TepraPrintBitmapBinarizer.setModelNumber(_modelNumber);
			TepraPrintBitmapBinarizer.isLowSpeed = false;
		}


		_drawCallback.beginJob();

		for(int cnt=1; cnt<=pages; cnt++){
			Bitmap img = createPreviewImageForPageNumber(cnt);
			images.add(img);
		}

		_drawCallback.endJob();

		return images;
	}

	/**
	 * Read by doPrint only when a print starts; a later change has no effect on a running job.
	 */
	Set<TepraPrintObjectType> _objectType;
	/**
	 * バーコードオブジェクト用モードの設定。 プリントする前に設定する。
	 * @param objectType バーコードオブジェクトのモード(TepraPrintObjectType)
	 */
	public void setObjectType(Set<TepraPrintObjectType> objectType){
		_objectType = objectType;
	}

	/*内部処理メソッド*/

	//指定されたページのプレビュー用画像を作成する。
	private Bitmap createPreviewImageForPageNumber(int pageNumber){

		// An exception from beginPage is logged and gives null without calling endPage.
		try{

			_drawCallback.beginPage(pageNumber);

		}
		catch(Exception e){

			TepraPrintLogger.w("PrintController.executePrint", "Print SDK error! Illegal form data." , e);
			return null;
		}

		//データサイズの算出
		int width = getImageWidthForPreview(pageNumber);
		// Despite the names, width holds the preview height and height holds the content width;
		// both must be positive.
		int height = getImageHeight(pageNumber);

		if(width <= 0 || height <= 0){
			return null;
		}

		// Bitmap作成
		Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bitmap);
		cv.drawColor(Color.TRANSPARENT);

		//コールバックでBitmapへ描画
		_drawCallback.drawContentForPreview(cv, pageNumber);

		_drawCallback.endPage();

		return bitmap;
	}

	//ステータスの取得 LWStatus取得
	private Map<String, Integer> printerStatusAccess(){

		// Never returns null. After a successful access the printer's map is returned, or
		// {Operation: -16} when reading failed; a refused access gives {Operation: -6} and any
		// other access failure {Operation: -16}.
		Map<String, Integer> lwstatus = null;

		DeviceAccessStatus accessStatus = _accessManager.requestAccessForStatus();
		if(accessStatus == DeviceAccessStatus.DeviceAccessStatusConnectionSuccess){

			lwstatus = _accessManager.getPrinterStatus();

			if(lwstatus == null){
				lwstatus = new HashMap<String, Integer>();
				lwstatus.put(LabelWriterStatusKeyOperationStatus, -16);	//接続エラー
			}

			// Status access is released only when it was granted.
			_accessManager.releaseAccessForStatus();
		}
		else{

			if(lwstatus == null){
				lwstatus = new HashMap<String, Integer>();
			}

			//接続状態を判断しエラー設定
			if(accessStatus == DeviceAccessStatus.DeviceAccessStatusConnectionFailure){
				//接続失敗エラー
				lwstatus.put(LabelWriterStatusKeyOperationStatus, -6);

			}
			else{
				//その他の接続エラー
				lwstatus.put(LabelWriterStatusKeyOperationStatus, -16);
			}
		}

		return lwstatus;

	}


	//プリンタのリセットを行う
	private void resetPrinter(){

		// The printer is reset only when status access is granted, and that access is released
		// again.
		if(_accessManager.requestAccessForStatus() == DeviceAccessStatus.DeviceAccessStatusConnectionSuccess){

			_accessManager.resetPrinter();

			_accessManager.releaseAccessForStatus();
		}
	}


	//印刷画像データの生成
	private int getImageWidth(int pageNumber){

		return _drawCallback.getContentHeightForPage(pageNumber);
	}

	private int getImageWidthForPreview(int pageNumber){
		return _drawCallback.getPreviewHeightForPage(pageNumber);
	}

	/**
	 * The content width is the number of raster rows per page and is what the bands are cut from.
	 */
	private int getImageHeight(int pageNumber){

		return _drawCallback.getContentWidthForPage(pageNumber);
	}

	private int getContentMargin(int pageNumber){
		return _drawCallback.getContentMarginForPage(pageNumber);
	}

	private byte[] getImageData(int pageNumber, int band, int bandSize){

		return getImageData(pageNumber, band, bandSize, null);
	}

	/**
	 * Draws one band of rows into an ARGB bitmap of content-height × bandSize and returns one
	 * grayscale byte per pixel, row after row. Returns null for a non-positive size. A supplied
	 * bitmap is copied and used as is, without a white fill and without calling drawContent.
	 */
	private byte[] getImageData(int pageNumber, int band, int bandSize, Bitmap bitmapData){

		// 1.Bitmap　データ設定
		int imageWidth = getImageWidth(pageNumber);
		if(imageWidth <= 0 || bandSize <= 0){
			// Invalid image size.
			return null;
		}

		Bitmap bitmap = null;
		if(bitmapData == null){
			bitmap = Bitmap.createBitmap(imageWidth, bandSize, Bitmap.Config.ARGB_8888);
		}
		else{
			bitmap = bitmapData.copy(Bitmap.Config.ARGB_8888, true);
			// For a supplied bitmap, its own width replaces the content height as the row length.
			imageWidth = bitmap.getWidth();
		}
		Canvas bc = new Canvas(bitmap);
		// Rotating by 90 degrees and then shifting sends a content point (x, y) to bitmap column
		// imageWidth − y, row x − band, so only content columns band to band + bandSize − 1 land
		// inside the bitmap.
		Matrix matrixS = new Matrix();
		matrixS.postRotate(90);
		matrixS.postTranslate(imageWidth, -band);
		bc.concat(matrixS);
		if(bitmapData == null){
			//バックグラウンドカラーをホワイトで塗りつぶし
			bc.drawColor(Color.WHITE);
		}


		if(TepraPrintBitmapBinarizer.useDefaultTable){
			// モデル設定
			TepraPrintBitmapBinarizer.setModelNumber(_modelNumber);
			// Relies on doPrint having stored an Integer here; speed 1 selects the low-speed
			// binarizer table.
			int pspeed = (Integer)_printParam.get("ParameterKeyPrintSpeed");
			TepraPrintBitmapBinarizer.isLowSpeed = pspeed == 1;
		}


		if(bitmapData == null){
			_drawCallback.drawContent(bc, pageNumber);
		}

		// 2.グレースケールImage取得
		byte[] grayByte = new byte[imageWidth*bandSize];

		int[] pixels = new int[imageWidth*bandSize];
		bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, bandSize);

		for (int i = 0; i < grayByte.length; i++) {
			int r = (pixels[i] >> 16) & 0xFF;
			int g = (pixels[i] >> 8) & 0xFF;
			int b = pixels[i] & 0xFF;
			grayByte[i] = (byte)(r * 0.299f + g * 0.587f + b * 0.114f);
		}

		return grayByte;
	}

	//印刷処理
	private int executePrint(boolean notify){
		int connectStatus = 0;
		int deviceStatus = 0;

		// Waits for fetchPrinterStatus to finish first, so both do not query the printer at the
		// same time.
		waitForStatusProcess();

		// Only Integer and Boolean parameters reach the filter, with Booleans as 1 or 0.
		Map<String, Integer> intDic = convertToIntegerMap(_printParam);
		_commandFilter.setPrintParameters(intDic);

		//印刷準備フェーズ
		notifyChangePrintJobPhase(1);
		_connection.printProcessing = true;

		_resumeRequest = false;

		// When true, a printer held by another user suspends the job until the user resumes or
		// cancels, instead of failing.
		boolean otherUsingWait = _printParam.containsKey("ParameterKeyOtherUsingWaitingRequired") ? (Boolean)_printParam.get("ParameterKeyOtherUsingWaitingRequired") : false;

		//ステータスチェック
		while(true){

			deviceStatus = checkStatusForBeforePrint(DemandOperation.DemandOperationPrint);
			_printingPage = 0;

			// Repeats only for -6 while waiting is enabled; any other result leaves the loop.
			if(deviceStatus != -6 || otherUsingWait == false){
				break;
			}

			//他ユーザ使用ステータス
			notifySuspendPrintJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), -6);

			//再開またはキャンセル待ち
			while(!_cancelRequest && !_resumeRequest){
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}

			if(_accessManager.isCancelRequest(_cancelRequest, _LWStatus)){
				_connection.compulsionClose();
				return 0;
			}

			_resumeRequest = false;

			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}

		}

		TepraPrintLogger.d("PrintController.executePrint", "device status: " + deviceStatus);

		if(deviceStatus != 0){
			//印刷失敗 エラー番号設定

			if(_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null){
				connectStatus = -6;
			}

			// A resumable failure returns without an abort callback, so doPrint suspends the job
			// instead.
			if(isResumeJobStatus(connectStatus)){
				_connection.compulsionClose();
				return connectStatus;
			}

			if(connectStatus == -6){		
				if(notify){
					notifyAbortPrintJob(-6, 0);
				}
				_connection.compulsionClose();
				return -6;
			}

			if(notify){
				//ステータスエラーの解消待ちを初回のみ通知
				notifyAbortPrintJob(-5, deviceStatus);
			}
			_connection.compulsionClose();
			return -5;
		}

		//印刷データループ前にチェック
		if(_accessManager.isCancelRequest(_cancelRequest, _LWStatus)){

			_connection.compulsionClose(); //印刷中断用クローズ

			return 0;

		}

		//ポート開放 他ユーザーポート確認
		if(otherUsingWait){

			// Cleared so a resume from an earlier wait cannot end this wait at once.
			_resumeRequest = false; 

			while(true){
				// With waiting enabled every refusal suspends, whatever operation the status
				// shows, until the user resumes or cancels.
				DeviceAccessStatus ret = _accessManager.requestAccess();

				if(ret == DeviceAccessStatus.DeviceAccessStatusConnectionSuccess){
					//接続成功
					break;
				}

				TepraPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusConnectionFailure");
				//他ユーザーポート確認時のステータス取得
				int st = 0;
				int er = 0;


				if(_LWStatus.containsKey(LabelWriterStatusKeyStatus)){
					st = _LWStatus.get(LabelWriterStatusKeyStatus);
				}
				if(_LWStatus.containsKey(LabelWriterStatusKeyError)){
					er = _LWStatus.get(LabelWriterStatusKeyError);
				}

				//  モデルの設定
				PrintCoreModelNumber mn = PrintCoreModelNumber.valueOf(_modelNumber) == null ? PrintCoreModelNumber.PrintCoreModelNumberSR5900P : PrintCoreModelNumber.valueOf(_modelNumber);

				//プリントオペレーション取得
				OperationMode opemode = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationPrint, DevicePhase.DevicePhaseOccupation, PrintCoreStatus.valueOf(st), PrintCoreDeviceStatus.valueOf(er), mn);
				_LWStatus.put(LabelWriterStatusKeyOperationStatus, opemode.getValue());

				//他ユーザ使用ステータス
				notifySuspendPrintJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), opemode.getValue());

				//再開またはキャンセル待ち
				while(!_cancelRequest && !_resumeRequest){
					//sleep
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}

				if(_accessManager.isCancelRequest(_cancelRequest, _LWStatus)){
					_connection.compulsionClose();
					return 0;
				}

				_resumeRequest = false;

				//sleep
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}
		}
		else{

			_resumeRequest = false;

			while(true){

				// Without waiting, the refusal is classified first; see the comment below for
				// which cases suspend.
				DeviceAccessStatus ret = _accessManager.requestAccess();

				if(ret == DeviceAccessStatus.DeviceAccessStatusConnectionSuccess){
					//接続成功
					break;
				}

				TepraPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusConnectionFailure");

				//他ユーザーポート確認時のステータス取得
				int st = 0;
				int er = 0;

				if(_LWStatus.containsKey(LabelWriterStatusKeyStatus)){
					st = _LWStatus.get(LabelWriterStatusKeyStatus);
				}
				if(_LWStatus.containsKey(LabelWriterStatusKeyError)){
					er = _LWStatus.get(LabelWriterStatusKeyError);
				}

				//  モデルの設定            
				PrintCoreModelNumber mn = PrintCoreModelNumber.valueOf(_modelNumber) == null ? PrintCoreModelNumber.PrintCoreModelNumberSR5900P : PrintCoreModelNumber.valueOf(_modelNumber);

				//プリントオペレーション取得
				OperationMode opemode = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationPrint, DevicePhase.DevicePhaseOccupation, PrintCoreStatus.valueOf(st), PrintCoreDeviceStatus.valueOf(er), mn);
				_LWStatus.put(LabelWriterStatusKeyOperationStatus, opemode.getValue());

				int operation = opemode.getValue();

				// Only another user and an open cover suspend the job and wait for resume or
				// cancel. Any other operation ends the job with code 0, passing that operation to
				// the delegate.
				if(operation != OperationMode.OperationModeOtherUsing.getValue() && operation != OperationMode.OperationModeCoverOpen.getValue()){
					if(notify){
						notifyAbortPrintJob(0, operation);
					}
					_connection.compulsionClose();
					return 0;
				}

				// 他ユーザ使用ステータス、カバーオープンステータス
				notifySuspendPrintJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), operation);

				//再開またはキャンセル待ち
				while(!_cancelRequest && !_resumeRequest){
					// sleep
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}

				if(_accessManager.isCancelRequest(_cancelRequest, _LWStatus)){
					_connection.compulsionClose();
					return 0;
				}

				_resumeRequest = false;

				//sleep
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}
		}

		// Open failure: reported as -1 on the first pass only, then closed by force; access is not
		// released here.
		if(!_connection.open()){
            //オープン失敗
            TepraPrintLogger.d("PrintController.executePrint", "Device Connection open error");
            
            if(notify){
                notifyAbortPrintJob(-1, deviceStatus);
            }
            
            _connection.compulsionClose(); //印刷中断用クローズ
            
            return -1;
        }
        
        
        // Enters data send phase before the reset, so delegates see phase 2 while the printer is
        // being prepared.
        notifyChangePrintJobPhase(2);	//印刷データ送信フェーズ
        TepraPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusConnectionSuccess");
        
        //プリンタリセット
        resetPrinterWait();

		int num = 0;
		boolean firstPrint = false;

		//ステイタス通知モード変更コマンドの送信
		if(!_accessManager.setRequestStatus()){
			//印刷失敗 エラー番号設定
			connectStatus = -6;
			TepraPrintLogger.d("PrintController.executePrint", "Request status command error");

			if(isResumeJobStatus(connectStatus) == false){
				if(notify){
					notifyAbortPrintJob(connectStatus, deviceStatus);
				}
			}
			done(connectStatus, deviceStatus);

			return connectStatus;
		}

		//印刷中ステータス監視
		deviceStatus = checkStatusForPrinting(DevicePhase.DevicePhasePrinting);
		if(deviceStatus != 0){

			if(_LWStatus != null && _LWStatus.get(LabelWriterStatusKeyStatus) != null){
				TepraPrintLogger.d("PrintController.executePrint", "checkStatusForPrinting error: " + deviceStatus);

				connectStatus = -5;

				if(isResumeJobStatus(connectStatus) == false){

					if(notify){
						notifyAbortPrintJob(connectStatus, deviceStatus);
					}
				}
			}
			else{
				connectStatus = -6;

				if(isResumeJobStatus(connectStatus) == false){

					//ステータス取得で通信エラーの場合
					if(notify){
						notifyAbortPrintJob(-6, 0);
					}
				}
			}

			//ポートクローズ処理
			done(connectStatus, deviceStatus);

			return connectStatus;
		}

		_printingPage = 0;

		//drawCallbackの開始
		_drawCallback.beginJob();

		//印刷ページ数
		num = _drawCallback.getNumberOfPages();
		// A job with no pages returns 0 without sending anything; done() still closes the port.
		if(num == 0){
			TepraPrintLogger.w("PrintController.executePrint", "pages=" + num);
			done(connectStatus, deviceStatus);
			return connectStatus;
		}


		// One job environment command per pass, built by the CommandFilter from the print
		// parameters set at the start of the pass.
		if(!sendJobEnvironmentCommand()){
			//印刷失敗 エラー番号設定
			TepraPrintLogger.d("PrintController.executePrint", "send(Environment) communication error error");
			connectStatus = -6;

			if(isResumeJobStatus(connectStatus) == false){
				if(notify){
					notifyAbortPrintJob(connectStatus, deviceStatus); 
				}
			}
			//ポートクローズ
			done(connectStatus, deviceStatus);
			return connectStatus;
		}

		//ステイタス通知モード変更コマンドの送信
		if(!_accessManager.setRequestStatus()){
			//印刷失敗 エラー番号設定
			connectStatus = -6;
			TepraPrintLogger.d("PrintController.executePrint", "Request status command error");

			if(isResumeJobStatus(connectStatus) == false){
				if(notify){
					notifyAbortPrintJob(connectStatus, deviceStatus);
				}
			}
			done(connectStatus, deviceStatus);

			return connectStatus;
		}

				// The copy loop starts at the copy done() left; inside it the page loop starts at
				// _resumePageNumber, which is set back to 1 after each copy, so only the first
				// resumed copy skips pages.
				_copies = _resumeCopiesNumber;
			while(_copies < _copiesParam){
				TepraPrintLogger.d("PrintController.executePrint", "Print loop copies: " + _copies);
				for(_pageNumber = _resumePageNumber; _pageNumber <= num; _pageNumber++){

					TepraPrintLogger.d("PrintController.executePrint", "Print loop page No. " + _pageNumber);

					// Progress is tracked per page.
					_jobProgress = 0.00f;

					try{

						_drawCallback.beginPage(_pageNumber);

					}
					catch(Exception e){

						TepraPrintLogger.w("PrintController.executePrint", "Print SDK error! Illegal form data.", e);
						done(connectStatus, deviceStatus);
						return connectStatus;
					}

					//バンディングループ

					//データサイズの算出
					int rowCount = PRINT_CONTROLLER_BANDING_SIZE;

					// width is the number of raster rows (content width) and height the pixels in
					// each row (content height).
					int width = getImageHeight(_pageNumber);
					int height = getImageWidth(_pageNumber);

					if(rowCount > width){

						//全データ行数分より小さい場合には、全データ領域を印刷
						rowCount = width;
					}

					if(width <= 0 || height <= 0){

						TepraPrintLogger.d("PrintController.executePrint", "Print SDK error! Illegal form data.");
						done(connectStatus, deviceStatus);
						return connectStatus;				
					}

					//ページ単位のコマンド送信
					int margin = getContentMargin(_pageNumber);
					// Page environment gets rows, pixels per row, margin and the command level.
					if(!sendPageEnvironmentCommand(width, height, margin)){
						//印刷失敗 エラー番号設定
						TepraPrintLogger.d("PrintController.executePrint", "send(Environment) communication error error");
						connectStatus = -6;
						if(isResumeJobStatus(connectStatus) == false){
							if(notify){
								notifyAbortPrintJob(connectStatus, deviceStatus);
							}
						}
						//ポートクローズ
						done(connectStatus, deviceStatus);
						return connectStatus;
					}

					// Fraction of the page per full band: a 2500-row page has step 1024/2500 ≈
					// 0.41, so progress goes 0.41, 0.82, then is capped at 1.0 after the 452-row
					// band.
					float step = (float)rowCount/width;     //プログレスバーの進捗度を計算するために幅を行数から%に変換する
					//バンドづつ印刷
					for(int band = 0; band < width; ){

						// The last band shrinks to the rows that are left.
						if((band + rowCount) > width){
							rowCount = width - band;
						}

						TepraPrintLogger.d("PrintController.executePrint", "banding loop row: " + band + ", rowCount: " + rowCount + ", width: " + width + ", step: " + Float.toString(step) + ", _jobProgress: " + Float.toString(_jobProgress));
						byte[] grayData = getImageData(_pageNumber, band, rowCount);
						if(grayData == null)
						{
							done(connectStatus, deviceStatus);
							return connectStatus;				
						}

						// Pixels per row packed 8 to a byte, rounded up: 100 pixels need 13 bytes,
						// so a 1024-row band needs 1024 × (8 + 13) = 21504 bytes.
						int ht = (height + 7) / 8;
						//データ生成
						int rasterBufferSize = rowCount * (8+ht);
						ByteBuffer rasterData = ByteBuffer.allocate(rasterBufferSize);

						byte[] src = new byte[height]; //取り出したグレイデータ
						byte[] dst = new byte[ht]; //バイナリの8分割
						for(int i = 0; i < rowCount; i++){

							// Row i of the band starts at offset height × i in the gray data,
							// since getImageData lays rows out with height pixels each.
							System.arraycopy(grayData, height*i, src, 0, src.length);

							int re = _commandFilter.convertBitmapToRaster(height, 1, src, dst);

							// A packing failure ends the pass with -4 and, on the first pass, an
							// abort callback, whatever the resume support.
							if(re != 0){
								connectStatus = -4;
								TepraPrintLogger.d("PrintController.executePrint", "banding loop rasterData bitmapToRaster error.");
								//印刷失敗 エラー番号設定
								if(notify){
									notifyAbortPrintJob(connectStatus, deviceStatus);
								}
								done(connectStatus, deviceStatus);
								return connectStatus;
							}

							// Each row is sent as an 8-byte header followed by its packed pixels.
							rasterData.put(makeRasterCommand(height));
							rasterData.put(dst);
						}

						//コマンド送信
						if(_connection.send(rasterData.array(), rasterData.position(), true)){

							firstPrint = true;

							// For the listed model numbers the worker pauses 500 ms after each
							// band before reading status.
							switch (_modelNumber) {
							case 5:
							case 7:
							case 1001:
							case 1101:
							case 1201:
							case 1400:
								try {
									Thread.sleep(500);
								} catch (Exception e) {
								}
								break;
							default:
								break;
							}

							//印刷処理中間時のステータスチェック
							deviceStatus = checkStatusForPrinting(DevicePhase.DevicePhasePrintProcessing);
							if(deviceStatus != 0){

								if(_LWStatus != null && _LWStatus.get(LabelWriterStatusKeyStatus) != null){
									TepraPrintLogger.d("PrintController.executePrint", "checkStatusForPrinting error: " + deviceStatus);
									//印刷失敗 エラー番号設定
									connectStatus = -5;

									if(isResumeJobStatus(connectStatus) == false){
										if(notify){
											notifyAbortPrintJob(connectStatus, deviceStatus); 
										}
									}
								}
								else{
									//印刷失敗 エラー番号設定
									connectStatus = -6;
									if(isResumeJobStatus(connectStatus) == false){
										if(notify){
											//ステータス取得で通信エラーの場合
											notifyAbortPrintJob(connectStatus, 0);
										}
									}
								}

								//ポートクローズ
								done(connectStatus, deviceStatus);
								return connectStatus;
							}

						}
						else{
							//印刷失敗 エラー番号設定
							connectStatus = -6;

							if(isResumeJobStatus(connectStatus) == false){
								TepraPrintLogger.d("PrintController.executePrint", "send(raster) communication error");
								if(notify){
									notifyAbortPrintJob(connectStatus, deviceStatus);
								}
							}

							done(connectStatus, deviceStatus);
							return connectStatus;
						}

						//プログレスバーの進捗状況を更新
						band += rowCount;
						_jobProgress = Math.min(_jobProgress + step, 1.00f);

						TepraPrintLogger.d("PrintController.executePrint", "_jobProgress=" + _jobProgress + ", step=" + step);

						//印刷中キャンセル
						if(_accessManager.isCancelRequest(_cancelRequest, _LWStatus)){
							break;
						}
					}

					if(deviceStatus != 0 || _accessManager.isCancelRequest(_cancelRequest, _LWStatus)){
						break;
					}

					// endPage is called only for pages whose bands were all sent.
					_drawCallback.endPage();

					//改ページコマンド
					TepraPrintLogger.d("PrintController.executePrint", "Form Feed");
					// One byte, 0x0C, sent after every finished page.
					byte[] ff = new byte[1];
					ff[0] = 0x0C;

					//コマンド送信
					if(!_connection.send(ff, ff.length)){

						//送信失敗
						connectStatus = -6;
						TepraPrintLogger.d("PrintController.executePrint", "send(FF) communication error error");
						if(isResumeJobStatus(connectStatus) == false){
							if(notify){
								//ポートクローズ
								notifyAbortPrintJob(-6, deviceStatus);
							}
						}
						done(connectStatus, deviceStatus);
						return connectStatus;
					}
				}

				// With a nonzero device status, Bluetooth connections report -5 and close; other
				// transports leave the copy loop and go on to the end steps.
				if(deviceStatus != 0){
					TepraPrintLogger.d("PrintController.executePrint", "cover error hook. CS=" + connectStatus + " / DS=" + deviceStatus);
					if(isBlueToothConnection()){
						if(notify){
							notifyAbortPrintJob(-5, deviceStatus);
						}
						//ポートクローズ
						done(connectStatus, deviceStatus);
						return connectStatus;
					}
					else{
						break;
					}
				}
				if(_accessManager.isCancelRequest(_cancelRequest, _LWStatus)){
					break;
				}
				// Later copies always start from page 1.
				_resumePageNumber = 1;
				_copies++;
			}

			// Set to the last copy and page so getPageNumberOfPrinting reports copies × pages for
			// levels other than 3 and 4.
			_copies = _copiesParam - 1;
			_pageNumber = num;

			// No band was sent (for example a cancel before the first band), so the end phase and
			// end command are skipped.
			if(!firstPrint){
				//ポートクローズ
				done(connectStatus, deviceStatus);
				return connectStatus;
			}

			TepraPrintLogger.d("PrintController.executePrint", "Print End check");
			//印刷終了フェーズ
			notifyChangePrintJobPhase(3);

			if(connectStatus == 0){

				// On cancel the end command is not sent, but the printer is still watched until it
				// stops.
				if(!_accessManager.isCancelRequest(_cancelRequest, _LWStatus)){

					//印刷終了コマンド
					if(!_connection.send(OPERATION_SEND_PRINT_END, OPERATION_SEND_PRINT_END.length)){

						//送信失敗
						connectStatus = -6;
						TepraPrintLogger.d("PrintController.executePrint", "send(Print End) communication error error");

						if(isResumeJobStatus(connectStatus) == false){
							if(notify){
								notifyAbortPrintJob(connectStatus, deviceStatus);
							}
						}

						done(connectStatus, deviceStatus);
						return connectStatus;
					}
				}

				//印刷終了時のステータスチェック
				deviceStatus = checkStatusForAfterPrint(DevicePhase.DevicePhasePrinting);
				// A nonzero result without ST becomes -6; with ST it is reported as -5 while
				// connectStatus stays 0, which makes done() reset the printer.
				if(deviceStatus != 0 && isResumeJobStatus(connectStatus) == false){

					if(_LWStatus != null && _LWStatus.get(LabelWriterStatusKeyStatus) != null){
						TepraPrintLogger.d("PrintController.executePrint", "checkStatusForAfterPrint error");

						//ポートクローズ
						if(notify){
							notifyAbortPrintJob(-5, deviceStatus);
						}
					}
					else{

						connectStatus = -6;
						if(isResumeJobStatus(connectStatus) == false){
							//ステータス取得で通信エラーの場合
							if(notify){
								notifyAbortPrintJob(connectStatus, 0);
							}                       
						}
					}
				}
			}

			done(connectStatus, deviceStatus);

			return connectStatus;
	}

	/**
	 * Common teardown for every pass that reached the data phase: endJob, resume bookkeeping, an
	 * optional reset, the status-mode reset, close, access release and progress reset.
	 */
	private void done(int connectStatus, int deviceStatus){

		_drawCallback.endJob();

		TepraPrintLogger.d("PrintController.executePrint", "Print Done. CS=" + connectStatus + " / DS=" + deviceStatus);

		//次印刷時の印刷中ページを保持（Bluetooth以外）

		if(!isBlueToothConnection()){
			// Bluetooth connections keep no resume position, so a resumed Bluetooth job restarts
			// from the positions left by earlier passes.
			checkPrintingPageForResume();
		}

		//デバイスエラーの場合にはプリンタをリセット
		if(deviceStatus != 0 && connectStatus == 0){

			//プリンタリセット
			resetPrinterWait();
			// For device statuses other than 35 the reset is followed by a wait for idle.
			if(deviceStatus != 35){
				idleWait(); //アイドルになるまで待つ
			}

		}

		//ポートクローズ
		if(connectStatus != -6){
			//プリンタ通知ステイタスリセット
			if(!_accessManager.resetRequestStatus()){
				//ポートクローズ
				TepraPrintLogger.d("PrintController.executePrint", "Request status command error");
				notifyAbortPrintJob(-6, deviceStatus);
			}
		}

		_connection.printProcessing = false;
		_connection.close();

		_accessManager.releaseAccess();

		// Progress is reset here, so getProgressOfPrint shows 0 between passes.
		_jobProgress = 0; //プログレスバーの値を初期化
		TepraPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusDisconnectionSuccess");
	}

	//　プリントオペレーションを生成
	private int checkStatusForBeforePrint(DemandOperation dotype){

		// Reads status through printerStatusAccess, which takes and releases status access on its
		// own.
		_LWStatus = printerStatusAccess();


		// -6, another user holding the printer, comes first: a refused status access gives it
		// without ST.
		if(_LWStatus != null && _LWStatus.containsKey(LabelWriterStatusKeyOperationStatus)){
			if(_LWStatus.get(LabelWriterStatusKeyOperationStatus) == -6){

				return -6;
			}
		}

		// -1 means no status could be read.
		if(_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null){

			return -1;
		}

		//ステータスからオペレーション変換用 パラメータ設定
		if(!_LWStatus.containsKey(LabelWriterStatusKeyTapeWidth)){
			_LWStatus.put(LabelWriterStatusKeyTapeWidth, 0);
		}

		if(!_LWStatus.containsKey(LabelWriterStatusKeyTapeKind)){
			_LWStatus.put(LabelWriterStatusKeyTapeKind, 0);
		}

		if(!_LWStatus.containsKey(LabelWriterStatusKeyInkRibbon)){
			_LWStatus.put(LabelWriterStatusKeyInkRibbon, 0);
		}

		if(!_LWStatus.containsKey(LabelWriterStatusKeyTapeOption)){
			_LWStatus.put(LabelWriterStatusKeyTapeOption, 0);
		}

		// Operationが無い場合は0を設定
		if(!_LWStatus.containsKey(LabelWriterStatusKeyOperationStatus)){
			_LWStatus.put(LabelWriterStatusKeyOperationStatus, 0);
		}

		int st = 0;
		int er = 0;

		if(_LWStatus.containsKey(LabelWriterStatusKeyStatus)){
			st = _LWStatus.get(LabelWriterStatusKeyStatus);
		}
		if(_LWStatus.containsKey(LabelWriterStatusKeyError)){
			er = _LWStatus.get(LabelWriterStatusKeyError);
		}

		// Only tape width, kind, ribbon and tape option go to the filter, where they are checked
		// against the print parameters.
		Map<String, Integer> lwstatus = new HashMap<String, Integer>();
		lwstatus.put(LabelWriterStatusKeyTapeWidth, _LWStatus.get(LabelWriterStatusKeyTapeWidth));
		lwstatus.put(LabelWriterStatusKeyTapeKind, _LWStatus.get(LabelWriterStatusKeyTapeKind));
		lwstatus.put(LabelWriterStatusKeyInkRibbon, _LWStatus.get(LabelWriterStatusKeyInkRibbon));
		lwstatus.put(LabelWriterStatusKeyTapeOption, _LWStatus.get(LabelWriterStatusKeyTapeOption));
		_commandFilter.setLwStatus(lwstatus);


		OperationMode opemode;

		// On a resumed print whose printer still shows the same nonzero ER recorded at suspension,
		// the result is DeviceErrorReprint instead of a fresh classification.
		if(_resumeJob == true && _lastSuspendJobStatusError == er && _lastSuspendJobStatusError != 0 && dotype == DemandOperation.DemandOperationPrint){
			opemode = OperationMode.OperationModeDeviceErrorReprint;
		}
		else{

			//  モデルの設定
			PrintCoreModelNumber modelnumber = PrintCoreModelNumber.valueOf(_modelNumber) == null ? PrintCoreModelNumber.PrintCoreModelNumberSR5900P : PrintCoreModelNumber.valueOf(_modelNumber);

			// Classified in the Idle phase with the requested demand; an unknown model number
			// falls back to SR5900P.
			opemode = _commandFilter.getOperationFromStatus(dotype,DevicePhase.DevicePhaseIdle, PrintCoreStatus.valueOf(st), PrintCoreDeviceStatus.valueOf(er), modelnumber);
		}

		_LWStatus.put(LabelWriterStatusKeyOperationStatus, opemode.getValue());

		return opemode.getValue();
	}

	// プリントオペレーションを生成 (印刷前のステータスチェックと異なり、印刷中のステータスを引数よりチェックすることができる。)
	private int checkStatusForPrinting(DevicePhase devicest){

		// PrintProcessing is classified as Printing but read through getPrinterStatusProcessing,
		// which is given the previous status map.
		DevicePhase ph = devicest;
		if(devicest == DevicePhase.DevicePhasePrintProcessing){
			ph = DevicePhase.DevicePhasePrinting;
			_LWStatus = _accessManager.getPrinterStatusProcessing(_LWStatus);

		}
		else{
			_LWStatus = _accessManager.getPrinterStatus();

		}

		// A missing map or ST gives -1.
		if(_LWStatus == null || _LWStatus.containsKey(LabelWriterStatusKeyStatus) == false) {  //ステータス未取得Nullが取得される場合有り
			return -1;
		}

		int st = 0;
		int er = 0;

		if(_LWStatus.containsKey(LabelWriterStatusKeyStatus)){
			st = _LWStatus.get(LabelWriterStatusKeyStatus);
		}
		if(_LWStatus.containsKey(LabelWriterStatusKeyError)){
			er = _LWStatus.get(LabelWriterStatusKeyError);
		}


		DemandOperation dotype = DemandOperation.DemandOperationPrint;
		if(ph == DevicePhase.DevicePhaseTapeFeeding){
			dotype = DemandOperation.DemandOperationTapeFeed;
		}

		// The printer's page count (PP) is recorded for the TapeFeeding and PrintProcessing phases
		// once the printer reports feeding or printing; that also marks that printing has started.
		if(devicest != DevicePhase.DevicePhasePrinting && (st == PrintCoreStatus.PrintCoreStatusFeeding.getIntValue() || st == PrintCoreStatus.PrintCoreStatusPrinting.getIntValue())){
			_printingPage = _LWStatus.get(LabelWriterStatusKeyPrintPage);
			_printStart = true;
		}

		TepraPrintLogger.d(TAG, "checkStatusForPrinting: ST:" + st + " ER:" + er + " _printingPage:" + _printingPage);

		// モデルの設定
		PrintCoreModelNumber mn = PrintCoreModelNumber.valueOf(_modelNumber) == null ? PrintCoreModelNumber.PrintCoreModelNumberSR5900P : PrintCoreModelNumber.valueOf(_modelNumber);

		// The result is stored under "Operation" so callers and isResumeJobStatus can read it.
		OperationMode opemode = _commandFilter.getOperationFromStatus(dotype, ph, PrintCoreStatus.valueOf(st), PrintCoreDeviceStatus.valueOf(er), mn);

		_LWStatus.put(LabelWriterStatusKeyOperationStatus, opemode.getValue());

		return opemode.getValue();
	}
	// 印刷中ステータスチェック
	private int checkStatusForAfterPrint(DevicePhase devicest){
		TepraPrintLogger.d(TAG, "checkStatusForAfterPrint: " + devicest.getIntValue());
		// cancelWait means the printer has been seen running, or was reset for a cancel; only then
		// can an idle status end the wait.
		boolean cancelWait = false;
		boolean _realCancel = false;

		//モード変更完了用のSleep
		try {
			// Gives the status-mode change 500 ms before the first read.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		//ステータス監視
		while(true){

			_LWStatus = _accessManager.getPrinterStatusForAfterPrint();
			// On the first cancel seen during a print the printer is reset and status mode set
			// again; if that fails the method returns -1.
			if(_printing && _accessManager.isCancelRequest(_cancelRequest, _LWStatus)){

				TepraPrintLogger.d(TAG, "checkStatusForAfterPrint: [[[CANCEL]]]");
				if(_realCancel == false){
					TepraPrintLogger.d(TAG, "checkStatusForAfterPrint: ResetPrinter");
					//印刷中断 プリンターをリセットし、ステータスモード変更コマンドを送信する。
					resetPrinterWait();
					_realCancel = true;

					if(!_accessManager.setRequestStatus()){
						//印刷失敗 エラー番号設定
						TepraPrintLogger.d(TAG, "Request status command error");
						return -1;
					}
					cancelWait = true;
				}
			}

			// A missing map or ST ends the wait with -1.
			if(_LWStatus == null || _LWStatus.containsKey(LabelWriterStatusKeyStatus) == false) {  
				return -1;
			}

			int st = 0;
			int er = 0;

			if(_LWStatus.containsKey(LabelWriterStatusKeyStatus)){
				st = _LWStatus.get(LabelWriterStatusKeyStatus);
			}

			if(cancelWait == false){
				if(_LWStatus.containsKey(LabelWriterStatusKeyError)){
					er = _LWStatus.get(LabelWriterStatusKeyError);
				}
			}
			else {
				// After a cancel reset, error is taken from ER2 instead of ER.
				if(_LWStatus.containsKey(LabelWriterStatusKeyErrorRemain)){
					er = _LWStatus.get(LabelWriterStatusKeyErrorRemain);
				}
			}

			TepraPrintLogger.d(TAG, "checkStatusForAfterPrint: ST:" + st + " ER:" + er + " Printing:" + _printingPage);

			// Seeing the printer feed or print arms the idle check below and marks printing as
			// started.
			if(st == PrintCoreStatus.PrintCoreStatusFeeding.getIntValue() || st == PrintCoreStatus.PrintCoreStatusPrinting.getIntValue()){
				cancelWait = true;
				_printStart = true;
			}
			TepraPrintLogger.d(TAG, "checkStatusForAfterPrint: _printing=" + _printing + ", _cancelRequest=" + _cancelRequest + ", cancelWait=" + cancelWait);
			if(cancelWait){
				_printingPage = _LWStatus.get(LabelWriterStatusKeyPrintPage);
				TepraPrintLogger.d(TAG, "checkStatusForAfterPrint: _printingPage=" + _printingPage);
				// Idle with no error means printing finished.
				if(st == PrintCoreStatus.PrintCoreStatusIdle.getIntValue() && er == PrintCoreDeviceStatus.PrintCoreDeviceStatusNoError.getIntValue()){
					TepraPrintLogger.d(TAG, "checkStatusForAfterPrint: return TepraPrintStatusError.NoError");
					return 0; //印刷終了
				}
				// 印刷キャンセルの場合、statusがIdleになれば抜ける。
				if(_cancelRequest && st == PrintCoreStatus.PrintCoreStatusIdle.getIntValue()){
					TepraPrintLogger.d(TAG, "checkStatusForAfterPrint: return TepraPrintStatusError.NoError");
					return 0; //印刷終了
				}
			}
			// An error ends the wait unless a cancel is pending; the operation is classified in
			// the given phase.
			if(er != PrintCoreDeviceStatus.PrintCoreDeviceStatusNoError.getIntValue() && _cancelRequest == false){

				DemandOperation dotype = DemandOperation.DemandOperationPrint;
				if(devicest == DevicePhase.DevicePhaseTapeFeeding){
					dotype = DemandOperation.DemandOperationTapeFeed;
				}

				//  モデルの設定
				PrintCoreModelNumber mn = PrintCoreModelNumber.valueOf(_modelNumber) == null ? PrintCoreModelNumber.PrintCoreModelNumberSR5900P : PrintCoreModelNumber.valueOf(_modelNumber);

				OperationMode opemode = _commandFilter.getOperationFromStatus(dotype,devicest, PrintCoreStatus.valueOf(st), PrintCoreDeviceStatus.valueOf(er), mn);

				_LWStatus.put(LabelWriterStatusKeyOperationStatus, opemode.getValue());
				TepraPrintLogger.d(TAG, "checkStatusForAfterPrint: return " + opemode.getValue());
				//テープ巻込エラーの場合、最終ページまで印刷が終了しているとみなす。
				if(er == PrintCoreDeviceStatus.PrintCoreDeviceStatusTapeEjectError.getIntValue()){
					if (_printing && _drawCallback != null) {
						int num = _drawCallback.getNumberOfPages();
						if(num > 0){  
							_printingPage = (num * _copiesParam) - 1; // 最終ページ
						}
					}
				}
				return opemode.getValue();
			}
			// Polls every 50 ms; the loop returns only on idle, an error or a failed status read.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Moves the printer's reported page count into the running total and derives where the next
	 * pass starts. With 3 pages and a total of 4: copies done 4/3 = 1, next page 4%3 + 1 = 2. With
	 * no pages the next pass starts at copy 0, page 1.
	 */
	private void checkPrintingPageForResume(){

		// Nothing was printed in this pass, so the resume positions stay as they were.
		if(_printStart == false){
			// 印刷したページ無し
			return;
		}
		// A fresh status read; when it has no PP, the count recorded during printing is used.
		Map<String, Integer> lwStatus = _accessManager.getPrinterStatus(); // 現在の印刷ページ取得
		if (lwStatus != null && lwStatus.containsKey(LabelWriterStatusKeyPrintPage)) 
		{  
			_printingPage = lwStatus.get(LabelWriterStatusKeyPrintPage);
			TepraPrintLogger.d(TAG, "checkPrintingPageForResume: _printingPage=" + _printingPage);
		}
		synchronized (lock) {
			_totalPrintingPage += _printingPage; // totalPrintingPageに累積
			_printingPage = 0;
		}

		int num = _drawCallback.getNumberOfPages();
		if(num > 0){                             
			_resumeCopiesNumber = _totalPrintingPage / num; // 印刷済み部数
			_resumePageNumber = (_totalPrintingPage % num) + 1; // 次に印刷するページを設定
		}
		else{
			_resumeCopiesNumber = 0;
			_resumePageNumber = 1;
		}

	}


	private void resetPrinterWait(){
		TepraPrintLogger.d(TAG, "resetPrinterWait...");
		// After the reset, getPortStatus is polled without pause until it reports true or
		// RESET_PRINTER_TIMEOUT runs out.
		_accessManager.resetPrinter();

		long tm = System.currentTimeMillis();

		while(_accessManager.getPortStatus() == false){

			if(System.currentTimeMillis() - tm > RESET_PRINTER_TIMEOUT){
				break;
			}
		}

		TepraPrintLogger.d(TAG, "resetPrinterWait done");
	}


	// ステータスのIdleを待つ
	private void idleWait(){

		TepraPrintLogger.d(TAG, "idleWait...");


		// Status mode must be on for the idle check below; if the command fails, the method
		// returns at once.
		if(!_accessManager.setRequestStatus()){
			TepraPrintLogger.d(TAG, "idleWait command error");
			return;
		}

		long tm = System.currentTimeMillis();
		while(true){
			// Polls every 200 ms until ST is idle or RESET_PRINTER_TIMEOUT has passed.
			Map<String, Integer> lwStatus = _accessManager.getPrinterStatus();

			if (lwStatus != null && lwStatus.containsKey(LabelWriterStatusKeyStatus) && 
					lwStatus.get(LabelWriterStatusKeyStatus) != null) {
				int st = lwStatus.get(LabelWriterStatusKeyStatus);
				if (st == PrintCoreStatus.PrintCoreStatusIdle.getIntValue()) {
					return;
				}
			}

			//sleep
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
			if(System.currentTimeMillis() - tm > RESET_PRINTER_TIMEOUT){
				break;
			}
		}

		TepraPrintLogger.d(TAG, "idleWait done");
	}

	private boolean waitForUserRequest(int connectionStatus){
		// An earlier resume is cleared so only a resume after this suspension counts.
		_resumeRequest = false;

		boolean result = false;

		// Records ER so the next pass's checkStatusForBeforePrint can tell whether the same error
		// is still present.
		int deviceStatus = _LWStatus.containsKey(LabelWriterStatusKeyError) ? _LWStatus.get(LabelWriterStatusKeyError) : 0;
		_lastSuspendJobStatusError = deviceStatus;
		TepraPrintLogger.d(TAG, "waitForUserRequest: StatusErrorTapeEnd error. Page : [" + _printingPage + "]");

		// The suspension callback carries the pass result as its error and ER as its device
		// status.
		notifySuspendPrintJob(connectionStatus, deviceStatus);

		while(_cancelRequest == false){
			if(_resumeRequest){
				break;
			}
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
		// A resume and a cancel arriving together count as a resume.
		if(_resumeRequest){
			result = true;
		}

		_resumeRequest = false;

		return result;
	}

	/**
	 * A pending cancel or missing resume support always gives false. Otherwise it is true when
	 * "Operation" equals Reprint or the pass result is -6. It needs _LWStatus to be non-null.
	 */
	private boolean isResumeJobStatus(int connectionStatus){
		boolean result = false;

		if(_cancelRequest){
			// 中断要求
			return result;
		}

		if (!_resumeJobSupport) {
			// Resume job not support.
			return result;
		}

		if(_LWStatus.containsKey(LabelWriterStatusKeyOperationStatus) && 
				_LWStatus.get(LabelWriterStatusKeyOperationStatus) != null &&
				_LWStatus.get(LabelWriterStatusKeyOperationStatus) == OperationMode.OperationModeReprint.getValue()){
			result = true;
		}

		if(connectionStatus == -6){
			// コネクションエラー
			result = true;
		}

		return result;
	}


	private void waitForStatusProcess(){

		long tm = System.currentTimeMillis();
		// Polls every 100 ms for up to WAIT_FOR_STATUS_PROCESS_TIMEOUT, then starts anyway.
		while(_statusFetching){

			if(System.currentTimeMillis() - tm > WAIT_FOR_STATUS_PROCESS_TIMEOUT){
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

			}
		}
	}

	private boolean sendJobEnvironmentCommand(){
		//バッファ初期化
		byte control[] = new byte[PRINT_CONTROLLER_BANDING_SIZE];

		// The filter writes the command into the buffer and returns its length; only that many
		// bytes are sent.
		int size = _commandFilter.createJobEnvironmentCommand(control);

		//コマンド送信
		return _connection.send(control, size);

	}

	private boolean sendPageEnvironmentCommand(int width, int height, int margin){
		//バッファ初期化
		byte control[] = new byte[PRINT_CONTROLLER_BANDING_SIZE];

		// Same buffer scheme as the job command, with the page's row count, pixels per row, margin
		// and command level.
		int size = _commandFilter.createPageEnvironmentCommand(control, width, height, margin, _commandLevel);

		//コマンド送信
		return _connection.send(control, size);

	}

	/**
	 * Builds the 8-byte header put before each raster row; the last two bytes carry the pixel
	 * count low byte first, so 300 gives 0x2C then 0x01.
	 */
	private byte[] makeRasterCommand(int pixelCount){
		int idx = 0;

		byte command[] = new byte[8];

		//ラスタコマンド生成
		command[idx++] = 0x1B;
		command[idx++] = 0x2E;
		command[idx++] = 0x00;
		command[idx++] = 0x00;
		command[idx++] = 0x00;
		command[idx++] = 0x01;
		command[idx++] = ((byte) (pixelCount & 0xFF));
		command[idx++] = ((byte) ((pixelCount >> 8) & 0xFF));

		return command;
	}

	/**
	 * Integers are copied and Booleans become 1 or 0; any other value type is left out of the
	 * result.
	 */
	private Map<String, Integer> convertToIntegerMap(Map<String, Object> dict){

		Map<String, Integer> resultdict = new HashMap<String, Integer>();
		for (Map.Entry<String, Object> entry : dict.entrySet()) {

			int i = 0;
			Object obj = entry.getValue();
			if(obj instanceof Integer){
				i = (Integer)obj;
			}
			else if(obj instanceof Boolean){
				i = (Boolean)obj ? 1 : 0;
			}
			else{
				continue;
			}
			resultdict.put(entry.getKey(), i);
		}

		return resultdict;
	}


	//Bluetooth接続判定
	private boolean isBlueToothConnection(){

		TepraPrintLogger.d("PrintController.isBlueToothConnection", "_connection = " + _connection.getClass().getSimpleName());
		TepraPrintLogger.d("PrintController.isBlueToothConnection", "_accessManager = " + _accessManager.getClass().getSimpleName());
		TepraPrintLogger.d("PrintController.isBlueToothConnection", "isBlueTooth = " + (_connection instanceof DeviceConnectionBluetooth));

		return (_connection instanceof DeviceConnectionBluetooth);
	}

	/**
	 * Single thread, so delegate callbacks run one at a time, in order, off the worker thread.
	 */
	ExecutorService executorService;

}
