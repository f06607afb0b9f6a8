/*
 * Finds printers over network service discovery, Wi-Fi Direct and Bluetooth, and reports each one
 * to a registered callback as a map of strings keyed by the PRINTER_INFO_* names. startDiscover
 * acquires a shared Wi-Fi multicast lock and starts network discovery on a background task. When
 * that task ends, it starts a Wi-Fi Direct peer scan. If Bluetooth is selected, it reports bonded
 * printers and starts an adapter scan, whose results arrive through a broadcast receiver. A timer
 * restarts network discovery every eight seconds while no network printer has been reported, and
 * stopDiscover sets a stop flag, waits for a running restart and then tears down each transport.
 */
package jp.co.lorletia.tepraprint.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.lorletia.tepraprint.sdk.nsd.NsdManager;
import jp.co.lorletia.tepraprint.sdk.nsd.service.ServiceEvent;
import jp.co.lorletia.tepraprint.sdk.nsd.service.ServiceListener;

/**
 * NSD、Wi-Fi Direct及びBluetoothからのデバイス取得のサポートをするクラスです｡<br>
 */
public class TepraPrintDiscoverPrinter {

    /** クラス名 */
    private final String TAG = getClass().getSimpleName();

    // ------------------------------------------------------------------------
    // public定数
    // ------------------------------------------------------------------------
    public static final String PRINTER_INFO_NAME = "name";
    /**
     * Together with the name key above, these are the keys of every printer map passed to the
     * callback. Each map built in this class fills all ten keys. Unknown values are empty strings,
     * and the host is null when a service event carries no address.
     */
    public static final String PRINTER_INFO_PRODUCT = "product";
    public static final String PRINTER_INFO_USBMDL = "usbmdl";
    public static final String PRINTER_INFO_HOST = "host";
    public static final String PRINTER_INFO_PORT = "port";
    public static final String PRINTER_INFO_TYPE = "type";
    public static final String PRINTER_INFO_DOMAIN = "domain";
    public static final String PRINTER_INFO_SERIAL_NUMBER = "Serial Number";
    public static final String PRINTER_INFO_DEVICE_CLASS = "Device Class";
    public static final String PRINTER_INFO_DEVICE_STATUS = "Device Status";

    // ------------------------------------------------------------------------
    // private定数
    // ------------------------------------------------------------------------
    /** マルチキャストロック取得リトライ回数 */
    private static final int RETRY_COUNT = 3;

    /**
     * isSearchModelForBluetooth requires both values: the imaging major class and the full printer
     * device class. Only then is the device name compared with the model list. getBTDeviceClass
     * labels the second value PRINTER.
     */
    public static final int BLUETOOTHCLASS_DEVICE_MAJOR_IMAGING = BluetoothClass.Device.Major.IMAGING;
    public static final int BLUETOOTHCLASS_DEVICE_PRINTER = 0x0680;

    // ------------------------------------------------------------------------
    // メンバ変数
    // ------------------------------------------------------------------------
    
    private Context _context;
    
    /** 検索結果通知listener */
    private TepraPrintDiscoverPrinterCallback listener = null;
    /** 対応プロダクト情報 */
    private String[] _models;
    /** 接続タイプ */
    private EnumSet<TepraPrintDiscoverConnectionType> _connectionType;

    /** Wi-Fiマネージャー */
    private WifiManager wifi;
    /** マルチキャストロック */
    private static WifiManager.MulticastLock lock;
    /** Bonjourマネージャー */
    private NsdManager dns;
    /** デバイスタイプ */
    private String[] types;
    
	/**
	 * Default adapter; createAdapter sets it and stopDiscover clears it after cancelling any scan.
	 */
	private BluetoothAdapter btAdapter;
	/**
	 * MAC addresses of Wi-Fi Direct peers already reported to the callback. It is recreated for
	 * each Wi-Fi Direct scan, so a new scan reports every peer again. removePeersDevice only acts
	 * on addresses held here.
	 */
	private List<String> mListCache;
	/**
	 * Result of createAdapter, computed on the caller's thread and read later by the Bluetooth
	 * task.
	 */
	private boolean isBluetoothSupported;
	/**
	 * Every listener notification runs inside a block on this object. Reports from the timer
	 * thread, background tasks and the broadcast receiver therefore reach the callback one at a
	 * time.
	 */
	private Object lockObject = new Object();

    /** プリンタームデバイスか判断出来る */
    private TepraPrint tepraPrint;
    /** WiFi Dirctクラス */
    private TepraPrintDiscoverPrinterWifiDirect mWifiDirectManager;

    /**
     * The watchdog first fires 8 s after start and then every 8 s. stopDiscover waits at most 10 s
     * for a restart that is in progress.
     */
    private static final int TIMER_DELAY = 8000;
    private static final int TIMER_PERIOD = 8000;
    private static final int RESTART_TIMEOUT = 10000;
    private Timer timer;
    /**
     * Number of network printers reported since the last startDiscoverWifi; the watchdog restarts
     * discovery only while it is zero.
     */
    private int mNotifyCount;
    /**
     * Volatile because the timer thread and background tasks write these flags while stopDiscover
     * reads them on the caller's thread. mRestarting is true from the moment the watchdog begins a
     * restart until the restarted task finishes or sees the stop flag.
     */
    private volatile boolean mRestarting;
    private volatile boolean mStopDiscover;

    // ------------------------------------------------------------------------
    // コンストラクタ
    // ------------------------------------------------------------------------
    /**
     * デフォルトコンストラクタ
     */
    public TepraPrintDiscoverPrinter() {
        // Without an explicit list, the model filters use the default model list from the product
        // information class.
        _models = new TepraPrintProductInformation().getBonjourSupportModels();
        // By default, all transports are searched.
        _connectionType = EnumSet.of(TepraPrintDiscoverConnectionType.ConnectionTypeAll);
    }
    
    /**
     * コンストラクタ
     * @param types サービスタイプのリスト
     */
    public TepraPrintDiscoverPrinter(List<String> types) {
        // Delegating fills in the default models and connection type. A null or empty list leaves
        // types null, and then discovery registers no service listeners, so no network printer is
        // ever reported.
        this();
        if (types != null && types.size() > 0) {
            this.types =  types.toArray(new String[types.size()]);
        }
    };

    /**
     * コンストラクタ
     * @param types サービスタイプのリスト
     * @param models アプリ側で対応するプロダクト情報リスト
     * @param connectionType 接続タイプ
     */
    public TepraPrintDiscoverPrinter(List<String> types, List<String> models, EnumSet<TepraPrintDiscoverConnectionType> connectionType) {
        // This constructor does not delegate, so types stays null unless a non-empty list is
        // given.
        if (types != null && types.size() > 0) {
            this.types =  types.toArray(new String[types.size()]);
        }
        if (models != null && models.size() > 0) {
            _models = models.toArray(new String[models.size()]);
        } else {
            _models = new TepraPrintProductInformation().getBonjourSupportModels();
        }
        // Stored as given and must not be null, because startDiscover and startDiscoverWifi call
        // contains on it.
        _connectionType = connectionType;
    }
    
    // ------------------------------------------------------------------------
    // public関数
    // ------------------------------------------------------------------------
    /**
     * 検索結果通知Listenerを設定します。 
     * @param callback 検索結果通知Listener
     */
    public void setCallback(TepraPrintDiscoverPrinterCallback callback) {
        // Set this before startDiscover. stopDiscover sets the listener to null, so a reused
        // instance needs it set again before the next start.
        listener = callback;
    }

    /**
     * マルチキャストパケットの送受信を有効に設定します。<br>
     * 設定しない場合、Bonjourの検出が出来ない場合があります。
     * @param context アクティビティ
     */
    public void enableMulticastOnWifi(Context context) {
        // 既にLockしてる場合、重ねて取得しない
        if (context != null && lock == null) {
            // The lock field is static, so once any instance holds a lock this method does nothing
            // for every instance, and this instance's wifi field is not set either.
            wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                try {
                    lock = wifi.createMulticastLock("Print SDK");
                    // With reference counting, each acquire needs one matching release; this class
                    // acquires once per lock object and disableMulticastOnWifi releases once.
                    lock.setReferenceCounted(true);
                    lock.acquire();
                } catch (NullPointerException e) {
                    // The failure is only printed. startDiscoverWifi checks wifi and lock after
                    // each call to decide whether to continue.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * マルチキャストパケットの送受信の有効設定を解除します。<br>
     */
    public void disableMulticastOnWifi() {
        try {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            // Clearing the static field in finally means the next enable creates a fresh lock,
            // even when the release threw.
            lock = null;
        }
    }

	/**
	 * プリンター検索を開始します。<br>
	 * @param context アプリのコンテキスト
	 */
	public void startDiscover(Context context) {
		TepraPrintLogger.d(TAG, "startDiscover: starting...");

		// The context is kept for the Wi-Fi and Bluetooth tasks, for receiver registration, and
		// for unregistration in stopDiscover.
		_context = context;
        // Both flags are reset so an instance that was stopped can be started again.
        mRestarting = false;
        mStopDiscover = false;

		// Wi-Fi検索
		startDiscoverWifi(true);

        // Bluetoothの検索対象指定時
        boolean modeBluetooth =
                (_connectionType.contains(TepraPrintDiscoverConnectionType.ConnectionTypeAll)
                        || _connectionType.contains(TepraPrintDiscoverConnectionType.ConnectionTypeBluetooth));
        // Bluetooth does not depend on the Wi-Fi step above. Even when the multicast lock could
        // not be acquired and Wi-Fi discovery returned early, bonded and nearby Bluetooth printers
        // are still searched.
        if (modeBluetooth) {
            // Bluetoothの検索
            isBluetoothSupported = createAdapter();
            // The adapter is fetched on the caller's thread. The task waits one second before it
            // uses the adapter.
            new DiscoverBluetoothTask().execute();
        }

		TepraPrintLogger.d(TAG, "startDiscover: started");
	}

    /**
     * Wi-FiとWi-Fi Directの検索を行います。
     * @param monitoring 再検索監視タイマーとWi-Fi Direct検索を含む場合は{@code true}
     */
    private void startDiscoverWifi(boolean monitoring) {

        // マルチキャストを有効にする
        boolean enableMulticast = false;
        // Up to three attempts. Success needs both this instance's Wi-Fi manager and the shared
        // lock, so the loop stops at the first call that leaves both set.
        for (int i = 0; i < RETRY_COUNT; ++i) {
            enableMulticastOnWifi(_context);
            if (wifi != null && lock != null) {
                enableMulticast = true;
                TepraPrintLogger.d(TAG, "startDiscoverWifi: MulticastLock acquire success");
                break;
            }
        }
        if (!enableMulticast) {
            TepraPrintLogger.d(TAG, "startDiscoverWifi: MulticastLock acquire failure");
            // Without the lock, no network or Wi-Fi Direct discovery starts and no watchdog timer
            // is created.
            return;
        }

        boolean modeNetwork =
                (_connectionType.contains(TepraPrintDiscoverConnectionType.ConnectionTypeAll)
                || _connectionType.contains(TepraPrintDiscoverConnectionType.ConnectionTypeNetwork));
        if (modeNetwork) {
            // Reset so the watchdog counts only the printers reported after this start.
            mNotifyCount = 0;
            // The initial start (monitoring true) runs network discovery, then Wi-Fi Direct, and
            // creates the watchdog. A restart from the watchdog (false) reruns only network
            // discovery, so the existing timer keeps its schedule.
            if (monitoring) {
                TepraPrintLogger.d(TAG, "startDiscoverWifi: start discover Wi-Fi and Wi-Fi Direct");
                new DiscoverWifiTask().execute();
                // Any earlier timer is cancelled, so at most one watchdog runs per instance.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // The watchdog restarts Bonjour only while nothing has been reported since
                        // the last start. mNotifyCount is set to 0 in startDiscoverWifi and counts
                        // the printers that Bonjour has reported since.
                        if (!mStopDiscover && mNotifyCount == 0) {
                            mRestarting = true;
                            restartDiscoverWifi();
                        }
                    }
                };
                // Example: if nothing is resolved, the task restarts discovery at 8 s, 16 s, 24 s
                // and so on. Once one printer is reported, mNotifyCount is 1, so no further
                // restart runs.
                timer.schedule(task, TIMER_DELAY, TIMER_PERIOD);
            } else {
                // A stop that arrived while the watchdog was closing the old session ends the
                // restart here. Clearing mRestarting lets stopDiscover stop waiting.
                if (mStopDiscover) {
                    mRestarting = false;
                    return;
                }
                TepraPrintLogger.d(TAG, "startDiscoverWifi: start discover Bonjour");
                // This task clears mRestarting when its background work finishes.
                new DiscoverBonjourTask().execute();
            }
        }
    }

    /**
     * Runs on the timer thread. Closing the old session first also releases the multicast lock,
     * which startDiscoverWifi then acquires again before it opens the new session.
     */
    private void restartDiscoverWifi() {
        TepraPrintLogger.d(TAG, "restartDiscoverWifi: restarting...");

        closeNsdManager();

        // Checked after the close, so a stop that arrives during the close does not open a new
        // session.
        if (mStopDiscover) {
            mRestarting = false;
            return;
        }

        startDiscoverWifi(false);

        TepraPrintLogger.d(TAG, "restartDiscoverWifi: restarted");
    }

    /**
     * タスクを実行します。API11以上の場合はスレッドプールで実行します。
     * @param task タスク
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private <T> void executeAsyncTask(AsyncTask<T, ?, ?> task) {
        // On API 11 and later, the task runs on the thread pool and can run alongside other tasks
        // instead of waiting on the serial executor. Older releases only offer execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * タスクを実行します。API11以上の場合はスレッドプールで実行します。
     * @param task タスク
     * @param params パラメータ
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        // Same executor choice, passing params on to doInBackground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

	/**
	 * Wi-Fi Bonjour検索タスク
	 */
	public class DiscoverBonjourTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Runs on a background thread. It builds the Wi-Fi IPv4 address, creates a discovery
		 * manager bound to it if none exists, then adds the shared service listener for each
		 * configured type. An exception in the first part is only logged, and listeners are then
		 * added only if a manager already exists.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			// Bonjour検索
			try {
				WifiInfo wifiinfo = wifi.getConnectionInfo();
	            int intaddr = wifiinfo.getIpAddress();
	            // getIpAddress holds the first octet in its lowest byte, so the bytes are taken
	            // from least to most significant. For example, 0x0A01A8C0 gives 192.168.1.10.
	            byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
	            InetAddress addr = InetAddress.getByAddress(byteaddr);

                // Checked after the address lookup and before a manager is created, so a stop
                // during a restart opens no new session. Clearing mRestarting ends stopDiscover's
                // wait.
                if (mStopDiscover) {
                    mRestarting = false;
                    return null;
                }

				TepraPrintLogger.d("TepraPrintDiscoverPrinter", "start discover Wi-Fi: IP address=" + Formatter.formatIpAddress(intaddr));

				// An existing manager is reused. closeNsdManager sets the field to null, so each
				// restart creates a fresh manager.
				if (dns == null) {
					dns = new NsdManager(addr);
				}

				TepraPrintLogger.d("TepraPrintDiscoverPrinter", "start discover Wi-Fi: Bonjour started");

			} catch (Exception e) {
				TepraPrintLogger.w("TepraPrintDiscoverPrinter", "", e);
			}
			// Every type gets the same listener object; closeNsdManager removes it again for each
			// type.
			if (types != null) {
				for (int i = 0; i < types.length; i++) {
					if (dns != null) {
						dns.addServiceListener(types[i], serviceListener);
					}
				}
			}
			// Reached after a successful setup and after a logged exception alike, which ends a
			// watchdog restart either way.
			mRestarting = false;

			return null;
		}
	}

    /**
     * Wi-Fi Bonjour & Wi-Fi Direct検索タスク
     */
	public class DiscoverWifiTask extends DiscoverBonjourTask {

		/**
		 * Runs on the main thread after the network task has finished. Wi-Fi Direct scanning
		 * therefore starts after the discovery manager is set up, and only on the initial start,
		 * because restarts use the base task.
		 */
		@Override
		protected void onPostExecute(Object result) {
		    // Wi-Fi Direct検索を開始
	        new DiscoverWifiDirectTask().execute();
		}

	}

	/**
	 * Wi-Fi Direct検索タスク
	 */
	public class DiscoverWifiDirectTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Waits one second. Then, on API 14 and later, it creates the printer-query object and the
		 * Wi-Fi Direct helper once each and starts a peer scan. The helper is given this instance,
		 * and addPeersDevice and removePeersDevice are documented as its support functions.
		 */
		@Override
		protected Object doInBackground(Object... params) {
		    // 1秒待機
            try { Thread.sleep(1000); } catch(Exception e) {}

			// WiFi Dirctクラス
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                if (tepraPrint == null) {
                    tepraPrint = new TepraPrint(_context);
                }

				// A fresh cache for each scan means peers reported in an earlier scan are reported
				// again.
				if (mListCache != null) {
					mListCache.clear();
					mListCache = null;
				}
				mListCache = new ArrayList<String>();

				if (mWifiDirectManager == null) {
					try {
						mWifiDirectManager = new TepraPrintDiscoverPrinterWifiDirect(_context, TepraPrintDiscoverPrinter.this);
					} catch (Exception e) {
						TepraPrintLogger.w("TepraPrintDiscoverPrinter", "", e);
						// If the helper cannot be created, the scan is abandoned. The field stays
						// null, so the next start tries again.
						return null;
					}
				}

				// The helper is reused across starts until stopDiscover sets it to null.
				mWifiDirectManager.startDiscover();

                TepraPrintLogger.d("TepraPrintDiscoverPrinter", "start discover Wi-Fi Direct");
			}
			return null;
		}

	}

	/**
	 * Bluetooth検索タスク
	 */
	public class DiscoverBluetoothTask extends AsyncTask<Object, Object, Object> {
		/**
		 * After a one-second wait, this registers the receiver, reports bonded printers directly
		 * and then starts a scan. If the adapter is missing or switched off, nothing is registered
		 * and no scan starts.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			// 1秒待機
            try { Thread.sleep(1000); } catch(Exception e) {}

			try {
				if (!isBluetoothSupported) {
					TepraPrintLogger.d("TepraPrintDiscoverPrinter", "Bluetooth is not available");
				} else {
					if (btAdapter == null  || !btAdapter.isEnabled()) {
						// Bluetoothが有効になっていない
						TepraPrintLogger.d("TepraPrintDiscoverPrinter", "Bluetooth is not enabled");
					} else {
						IntentFilter filter = new IntentFilter(
	                            BluetoothDevice.ACTION_FOUND);
						// The receiver is registered before the scan starts, so no found event is
						// missed. Both actions go to the same receiver object, which stopDiscover
						// unregisters.
						_context.registerReceiver(receiver, filter);
						filter = new IntentFilter(
	                            BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	                    _context.registerReceiver(receiver, filter);

						// ペアリング済みデバイス
	                    getPairedDevices();

	                    // 近傍デバイス
	                    doDiscovery();

	                    TepraPrintLogger.d("TepraPrintDiscoverPrinter", "start discover Bluetooth");
					}
				}
			} catch (Exception e) {
                TepraPrintLogger.w("TepraPrintDiscoverPrinter", "", e);
			}
			return null;
		}
	}

	// ----------------------------------
	// Bluetooth
	// ----------------------------------
	/**
	 * BluetoothAdapterを取得します。
	 * @return true（BluetoothAdapterの取得が成功）
	 */
	private boolean createAdapter() {
        // Returns false when the adapter lookup throws or the device has no Bluetooth adapter.
        try {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            TepraPrintLogger.w(TAG, "Can not get default bluetooth adapter", e);
            return false;
        }
		if (btAdapter == null) {
		    return false;
		}
		return true;
	}

	/**
	 * ペアリング済みデバイスを取得します。
	 */
	private void getPairedDevices() {
		// Each bonded device with a class that passes isSearchModelForBluetooth is reported at
		// once, without scanning. The receiver ignores bonded devices, so the scan does not report
		// these printers a second time.
		try {

		    // デバイス検索は、Settingsでペア設定したデバイス毎に行います。
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

			// If there are paired devices
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {
					BluetoothClass btcls = device.getBluetoothClass();
		            String btdeviceclass = "Unknown";
		            if (btcls != null) {
		                btdeviceclass = getBTDeviceClass(btcls.getDeviceClass());
		            }
		            TepraPrintLogger.d(TAG, "Bluetooth Bonded Devices: Device name=" + device.getName()
                            + ", MAC address=" + device.getAddress()
                            + ", Device Class=" + btdeviceclass);

		            // A device with no class is logged but never reported.
		            if (btcls != null) {
		                if (listener != null && isSearchModelForBluetooth(device)) {
	                        Map<String, String> printerInfo = makePrinterInfoFromBluetoothDevice(device);
	                        synchronized(lockObject) {
	                    	    listener.onFindPrinter(this, printerInfo);
	                        }
		                }
		            }
				}
			}
		} catch (Exception e) {
			TepraPrintLogger.w(TAG, "Can not get bonded devices", e);
		}
	}

	/**
	 * 対象接続タイプデバイスであるか否かを返します。
	 * @param device デバイス情報
	 * @return 対象接続タイプデバイス時true、その以外false
	 */
	private boolean isSearchModelForBluetooth(BluetoothDevice device) {
		// A device matches only if three conditions hold: its major class is imaging, its full
		// class equals the printer constant, and its name contains one of the configured models.
		// For example, the name "ABC-01" matches the model "ABC". A null or empty name never
		// matches.
		boolean ret = false;

		BluetoothClass btcls = device.getBluetoothClass();
		if (btcls != null) {
			int deviceMajorClass = btcls.getMajorDeviceClass();
			int deviceClass = btcls.getDeviceClass();
			String deviceName = device.getName();
            if (deviceMajorClass == BLUETOOTHCLASS_DEVICE_MAJOR_IMAGING
                    && deviceClass == BLUETOOTHCLASS_DEVICE_PRINTER) {

                if (!TextUtils.isEmpty(deviceName)) {
                    for (int i = 0; i < _models.length; i++) {
                        if (deviceName.indexOf(_models[i]) != -1) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
		}

		return ret;
	}

	/**
	 * デバイス情報を取得します。
	 * @param device デバイス情報
	 * @return デバイス情報
	 */
	private Map<String, String> makePrinterInfoFromBluetoothDevice(BluetoothDevice device) {

		// Bluetooth entries have no host or port; the MAC address goes into the serial number
		// field.
		BluetoothClass btcls = device.getBluetoothClass();
        String btdeviceclass = "Unknown";
        if (btcls != null) {
            btdeviceclass = getBTDeviceClass(btcls.getDeviceClass());
        }

        Map<String, String> printerInfo = new HashMap<String, String>();
		printerInfo.put(PRINTER_INFO_NAME, device.getName() == null ? "Unknown" : device.getName());
        printerInfo.put(PRINTER_INFO_DOMAIN, "local.");
        printerInfo.put(PRINTER_INFO_TYPE, "_pdl-datastream._bluetooth.");
        // Default model, used when the name is null or contains none of the supported-model keys.
        // Otherwise the value for the first key found inside the name, in the map's iteration
        // order, is used for both usbmdl and product.
        String usbMDL = "SR5500P";
		if(device.getName() != null) {
			Map<String, String> map = new TepraPrintProductInformation().getSupportModels();
			Iterator<String> iterator = map.keySet().iterator();
			while(iterator.hasNext()) {
    			String key = iterator.next();
    			if (device.getName().indexOf(key) != -1) {
    				usbMDL = map.get(key);
    				break;
    			}
			}
		}
        printerInfo.put(PRINTER_INFO_USBMDL, usbMDL);
        printerInfo.put(PRINTER_INFO_PRODUCT, usbMDL);
        printerInfo.put(PRINTER_INFO_HOST, "");
        printerInfo.put(PRINTER_INFO_PORT, "");
        printerInfo.put(PRINTER_INFO_SERIAL_NUMBER, device.getAddress());
        printerInfo.put(PRINTER_INFO_DEVICE_CLASS, btdeviceclass);
        printerInfo.put(PRINTER_INFO_DEVICE_STATUS, "");

        TepraPrintLogger.d("TepraPrintDiscoverPrinter", "makePrinterInfoFromBluetoothDevice: " + printerInfo.toString());

        return printerInfo;
	}

	/**
	 * 対象接続タイプデバイスタイプ名称を返します。
     * @param device タイプ
     * @return 対象接続タイプデバイスタイプ名称
	 */
	private String getBTDeviceClass(int device) {
		// Turns a full device class into its constant name for logs and the Device Class field.
		// Any value without a case, including a class that only has a major part, gives UNKNOWN.
		// Callers use "Unknown" when a device has no class at all, so the two spellings tell these
		// cases apart.
		String value = "UNKNOWN";
		switch (device) {
		// そのほかデバイスタイプ
		case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
			value = "AUDIO_VIDEO_CAMCORDER";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
			value = "AUDIO_VIDEO_CAR_AUDIO";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
			value = "AUDIO_VIDEO_HANDSFREE";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
			value = "AUDIO_VIDEO_HEADPHONES";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
			value = "AUDIO_VIDEO_HIFI_AUDIO";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
			value = "AUDIO_VIDEO_LOUDSPEAKER";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
			value = "AUDIO_VIDEO_MICROPHONE";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
			value = "AUDIO_VIDEO_PORTABLE_AUDIO";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
			value = "AUDIO_VIDEO_SET_TOP_BOX";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
			value = "AUDIO_VIDEO_UNCATEGORIZED";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_VCR:
			value = "AUDIO_VIDEO_VCR";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
			value = "AUDIO_VIDEO_VIDEO_CAMERA";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
			value = "AUDIO_VIDEO_VIDEO_CONFERENCING";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
			value = "AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
			value = "AUDIO_VIDEO_VIDEO_GAMING_TOY";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
			value = "AUDIO_VIDEO_VIDEO_MONITOR";
		    break;
		case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
			value = "AUDIO_VIDEO_WEARABLE_HEADSET";
		    break;
		case BluetoothClass.Device.COMPUTER_DESKTOP:
			value = "COMPUTER_DESKTOP";
		    break;
		case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
			value = "COMPUTER_HANDHELD_PC_PDA";
		    break;
		case BluetoothClass.Device.COMPUTER_LAPTOP:
			value = "COMPUTER_LAPTOP";
		    break;
		case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
			value = "COMPUTER_PALM_SIZE_PC_PDA";
		    break;
		case BluetoothClass.Device.COMPUTER_SERVER:
			value = "COMPUTER_SERVER";
		    break;
		case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
			value = "COMPUTER_UNCATEGORIZED";
		    break;
		case BluetoothClass.Device.COMPUTER_WEARABLE:
			value = "COMPUTER_WEARABLE";
		    break;
		case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
			value = "HEALTH_BLOOD_PRESSURE";
		    break;
		case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
			value = "HEALTH_DATA_DISPLAY";
		    break;
		case BluetoothClass.Device.HEALTH_GLUCOSE:
			value = "HEALTH_GLUCOSE";
		    break;
		case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
			value = "HEALTH_PULSE_OXIMETER";
		    break;
		case BluetoothClass.Device.HEALTH_PULSE_RATE:
			value = "HEALTH_PULSE_RATE";
		    break;
		case BluetoothClass.Device.HEALTH_THERMOMETER:
			value = "HEALTH_THERMOMETER";
		    break;
		case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
			value = "HEALTH_UNCATEGORIZED";
		    break;
		case BluetoothClass.Device.HEALTH_WEIGHING:
			value = "HEALTH_WEIGHING";
		    break;
		case BluetoothClass.Device.PHONE_CELLULAR:
			value = "PHONE_CELLULAR";
		    break;
		case BluetoothClass.Device.PHONE_CORDLESS:
			value = "PHONE_CORDLESS";
		    break;
		case BluetoothClass.Device.PHONE_ISDN:
			value = "PHONE_ISDN";
		    break;
		case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
			value = "PHONE_MODEM_OR_GATEWAY";
		    break;
		case BluetoothClass.Device.PHONE_SMART:
			value = "PHONE_SMART";
		    break;
		case BluetoothClass.Device.PHONE_UNCATEGORIZED:
			value = "PHONE_UNCATEGORIZED";
		    break;
		case BluetoothClass.Device.TOY_CONTROLLER:
			value = "TOY_CONTROLLER";
		    break;
		case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
			value = "TOY_DOLL_ACTION_FIGURE";
		    break;
		case BluetoothClass.Device.TOY_GAME:
			value = "TOY_GAME";
		    break;
		case BluetoothClass.Device.TOY_ROBOT:
			value = "TOY_ROBOT";
		    break;
		case BluetoothClass.Device.TOY_UNCATEGORIZED:
			value = "TOY_UNCATEGORIZED";
		    break;
		case BluetoothClass.Device.TOY_VEHICLE:
			value = "TOY_VEHICLE";
		    break;
		case BluetoothClass.Device.WEARABLE_GLASSES:
			value = "WEARABLE_GLASSES";
		    break;
		case BluetoothClass.Device.WEARABLE_HELMET:
			value = "WEARABLE_HELMET";
		    break;
		case BluetoothClass.Device.WEARABLE_JACKET:
			value = "WEARABLE_JACKET";
		    break;
		case BluetoothClass.Device.WEARABLE_PAGER:
			value = "WEARABLE_PAGER";
		    break;
		case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
			value = "WEARABLE_UNCATEGORIZED";
		    break;
		case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
			value = "WEARABLE_WRIST_WATCH";
		    break;
		// The class value that isSearchModelForBluetooth requires for a printer.
		case BLUETOOTHCLASS_DEVICE_PRINTER:
			value = "PRINTER";
		    break;

		default:
			break;
		}
		return value;
	}

	/**
	 * 近傍のBluetoothデバイスを検出します。
	 */
	private void doDiscovery() {
		// A scan already in progress is cancelled first, so each start begins a new scan. A
		// failure is only logged.
		try {
		    if (btAdapter.isDiscovering()) {
		        btAdapter.cancelDiscovery();
		    }
		    btAdapter.startDiscovery();
		} catch (Exception e) {
			TepraPrintLogger.w(TAG, "Can not start discovery", e);
		}
	}

	/**
	 * 発見したデバイスをブロードキャストするレシーバーです。<br>
	 * ACTION_FOUND: デバイスが見つかった<br>
	 * ACTION_DISCOVERY_FINISHED: 発見終了
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Found events for devices that are not bonded go through the same class and name filter
        // as bonded devices, and matches are reported with the same map layout.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // 既にペア済みのデバイスはACTION_FOUNDで取得されても無視する。
                // ※これが無いと、既にペア済みのデバイスが二重に取得されてしまう。
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // 無視
                } else {
                    BluetoothClass btcls = device.getBluetoothClass();
                    String btdeviceclass = "Unknown";
                    if (btcls != null) {
                        btdeviceclass = getBTDeviceClass(btcls.getDeviceClass());
                    }
                    TepraPrintLogger.d(TAG, "BluetoothDevice.ACTION_FOUND: Device name="
                            + device.getName()
                            + ", MAC address=" + device.getAddress()
                            + ", Device Class=" + btdeviceclass);

                    if (btcls != null) {
                        if (listener != null && isSearchModelForBluetooth(device)) {
                            Map<String, String> printerInfo = makePrinterInfoFromBluetoothDevice(device);
                            synchronized(lockObject) {
                                listener.onFindPrinter(TepraPrintDiscoverPrinter.this, printerInfo);
                            }
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The end of a scan is only logged and no new scan is started, so nearby devices
                // are found during a single scan per start.
                TepraPrintLogger.d(TAG, "BluetoothDevice.ACTION_DISCOVERY_FINISHED");
            }
        }
	};

	/**
	 * 対応プロダクトか否か判断する
	 * @param modelName 対応プロダクト名
	 * @return true（対応）
	 */
	private boolean isSearchModelForWifiDirect(String modelName) {

		// The match runs the opposite way to Bluetooth: the model name reported by the device must
		// be a substring of one of the configured models. For example, "ABC" matches a configured
		// "ABC-1". A null or empty model name never matches.
		boolean ret = false;

		if (!TextUtils.isEmpty(modelName)) {
		    for (int i = 0; i < _models.length; i++) {
		        if (_models[i].indexOf(modelName) != -1) {
		            ret = true;
		            break;
		        }
		    }
		}

		return ret;
	}

	/**
     * get Device information
     * @param printerInfo プリンター情報
     * @return デバイス情報
     */
    private synchronized Map<String, String> getDeviceInformation(Map<String, String> printerInfo) {
        // Synchronized because the shared query object is loaded with setPrinterInformation before
        // each query, and two peers must not mix their input and result. Returns null until the
        // Wi-Fi Direct task has created that object.
        Map<String, String> deviceInfo = null;
        if (tepraPrint != null) {
            tepraPrint.setPrinterInformation(printerInfo);
            deviceInfo = tepraPrint.getDeviceInformation();
        }
        return deviceInfo;
    }

	/**
	 * From TepraPrintDiscoverPrinterWifiDirectに伴うサポート関数です。<br>
	 * @param deviceName Device name
	 * @param ipAddress IP address
	 * @param deviceAddress Mac address
	 * @param primaryDeviceType Device Type
	 * @param status Device Status
	 * 
	 */
	protected void addPeersDevice(String deviceName, String ipAddress, String deviceAddress, String primaryDeviceType, int status) {

        TepraPrintLogger.d(TAG, "Wi-Fi Direct: add peers device"
                + " - Device name=" + deviceName
                + ", IP address=" + ipAddress
                + ", MAC address=" + deviceAddress
                + ", Device Type=" + primaryDeviceType
                + ", Device Status=" + status
                );

		// Peers already reported are skipped by MAC address. A new peer is queried for its device
		// information and reported only when the query returns a model that
		// isSearchModelForWifiDirect accepts. A peer that fails this check is not cached, so it is
		// queried again on its next report.
		if (mListCache.contains(deviceAddress)) {
	        // 既にリストに存在している
	    } else {
	        Map<String, String> printerInfo = makePrinterInfoFromWifiP2pDevice(deviceName, ipAddress,
	                deviceAddress, primaryDeviceType, status);

	        // 相手のデバイスが、プリンタームデバイスか判断出来るまでリスト表示を保留する。
			Map<String, String> deviceInfo = getDeviceInformation(printerInfo);

			String modelName = "";
			if (deviceInfo != null) {
				modelName = deviceInfo.get("usbmdl");

				// プリンターなら接続ターゲットの候補にリストアップ
				if (listener != null) {
	                if (isSearchModelForWifiDirect(modelName)) {
						if (!TextUtils.isEmpty(modelName)) {
							// The queried model replaces the model guessed from the device name.
							printerInfo.put("usbmdl", modelName);
						}
	                    synchronized(lockObject) {
                            TepraPrintLogger.d(TAG, "Wi-Fi Direct: notify found printer - " + deviceName + "/" + deviceAddress);
	                    	listener.onFindPrinter(TepraPrintDiscoverPrinter.this, printerInfo);
	                    	// Added under the same lock as the notification, so the cache holds
	                    	// exactly the peers the callback has been told about.
	                    	mListCache.add(deviceAddress);
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * From TepraPrintDiscoverPrinterWifiDirectに伴うサポート関数です。<br>
	 * @param deviceName Device name
	 * @param ipAddress IP address
	 * @param deviceAddress Mac address
	 * @param primaryDeviceType Device Type
	 * @param status Device Status
	 */
	protected void removePeersDevice(String deviceName, String ipAddress, String deviceAddress, String primaryDeviceType, int status) {

        TepraPrintLogger.d(TAG, "Wi-Fi Direct: remove peers device"
                        + " - Device name=" + deviceName
                        + ", IP address=" + ipAddress
                        + ", MAC address=" + deviceAddress
                        + ", Device Type=" + primaryDeviceType
                        + ", Device Status=" + status
                        );

		// Only cached peers, that is ones reported by addPeersDevice, can be removed. The peer is
		// queried again; removal is reported and the entry dropped only when the query still
		// returns an accepted model, and otherwise the entry stays in the cache.
		if (mListCache.contains(deviceAddress)) {
			Map<String, String> printerInfo = makePrinterInfoFromWifiP2pDevice(deviceName, ipAddress,
					deviceAddress, primaryDeviceType, status);

			// 相手のデバイスが、プリンタームデバイスか判断出来るまでリスト表示を保留する。
			Map<String, String> deviceInfo = getDeviceInformation(printerInfo);
			String modelName = "";
			if (deviceInfo != null) {
				modelName = deviceInfo.get("usbmdl");

				// プリンターなら接続ターゲットの候補にリストアップ
				if (listener != null) {
					if (isSearchModelForWifiDirect(modelName)) {
						if (!TextUtils.isEmpty(modelName)) {
							printerInfo.put("usbmdl", modelName);
						}
	                    synchronized(lockObject) {
	                        TepraPrintLogger.d(TAG, "Wi-Fi Direct: notify remove printer - " + deviceName + "/" + deviceAddress);
	                    	listener.onRemovePrinter(TepraPrintDiscoverPrinter.this, printerInfo);
	                    	mListCache.remove(deviceAddress);
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * インスタンス生成
	 * @param deviceName Device name
	 * @param ipAddress IP address
	 * @param deviceAddress  Device Address
	 * @param primaryDeviceType Device Type
	 * @param status Device Status
	 * @return プリンタ情報
	 */
	private Map<String, String> makePrinterInfoFromWifiP2pDevice(String deviceName, String ipAddress,
			String deviceAddress, String primaryDeviceType, int status) {

		// Unlike the Bluetooth map, product holds the raw device name, which may be null. Host
		// holds the peer IP, device class holds the primary device type, and status holds the
		// numeric status as text.
		Map<String, String> printerInfo = new HashMap<String, String>();
		printerInfo.put(PRINTER_INFO_NAME, deviceName == null ? "Unknown" : deviceName);
		printerInfo.put(PRINTER_INFO_DOMAIN, "local.");
		printerInfo.put(PRINTER_INFO_TYPE, "_pdl-datastream._wifidirect.");
		// Default model, used when the name is null or contains none of the supported-model keys.
		String usbMDL = "TEPRA PRO SR5900P";
		if (deviceName != null) {
			Map<String, String> map = new TepraPrintProductInformation().getSupportModels();
			Iterator<String> iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (deviceName.indexOf(key) != -1) {
					usbMDL = map.get(key);
					break;
				}
			}
		}
		printerInfo.put(PRINTER_INFO_USBMDL, usbMDL);
		printerInfo.put(PRINTER_INFO_PRODUCT, deviceName);
		printerInfo.put(PRINTER_INFO_HOST, ipAddress);
		printerInfo.put(PRINTER_INFO_PORT, "");
		printerInfo.put(PRINTER_INFO_SERIAL_NUMBER, deviceAddress);
		printerInfo.put(PRINTER_INFO_DEVICE_CLASS, primaryDeviceType);
		printerInfo.put(PRINTER_INFO_DEVICE_STATUS, String.valueOf(status));

        TepraPrintLogger.d("TepraPrintDiscoverPrinter", "makePrinterInfoFromWifiP2pDevice: " + printerInfo.toString());

		return printerInfo;
	}

	/**
     * プリンター検索を停止します。<br>
     */
    public void stopDiscover() {

        // Blocks the calling thread for up to 10 s while a watchdog restart is in progress.
        TepraPrintLogger.d(TAG, "stopDiscover is called - restarting=" + mRestarting);

        // Set before the timer is cancelled, so a watchdog run that is already executing sees the
        // flag at its checks and ends its restart early.
        mStopDiscover = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Polls every 100 ms until the restart finishes or 10 s pass, so the teardown below does
        // not overlap with a session the restart is still creating.
        long start = System.currentTimeMillis();
        while (mRestarting
                && ((System.currentTimeMillis() - start) <= RESTART_TIMEOUT)) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {}
        }

        TepraPrintLogger.d(TAG, "stopDiscover: stopping...");

        // Cleared before teardown. Every notification path checks the listener for null first, so
        // results that arrive later are dropped.
        listener = null;

        // Wi-Fi Direct検索を停止
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (mWifiDirectManager != null) {
				mWifiDirectManager.stopDiscover();
				mWifiDirectManager = null;
			}
		}

		try {
			// Bluetooth検索を停止
			if (btAdapter != null) {
			    if (btAdapter.isDiscovering()) {
			        btAdapter.cancelDiscovery();
			    }
			    // Cleared after cancelling, so a later start fetches the adapter again through
			    // createAdapter.
			    btAdapter = null;
	        }
		} catch (Exception e) {
		} finally {
			try {
			    // Runs in finally, so it happens even when the adapter was never set. The
			    // exception thrown when the receiver was never registered, for example when
			    // Bluetooth was off, is ignored.
			    _context.unregisterReceiver(receiver);
			} catch (Exception e) {}
		}

        // Bonjour停止の場合
        new AsyncTask<Object, Object, Object>(){
            // The discovery session is closed on a background task, so stopDiscover returns before
            // the session and multicast lock are released.
            @Override
            protected Object doInBackground(Object... params) {
                closeNsdManager();
                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
                TepraPrintLogger.d("TepraPrintDiscoverPrinter", "stopDiscover: NsdManager closed");
            }
        }.execute();

        TepraPrintLogger.d(TAG, "stopDiscover: stopped");
    }

    /**
     * Releases the multicast lock first, then removes this instance's listener for each type,
     * unregisters services and closes the manager. Setting dns to null makes the next discovery
     * task create a new manager and stops serviceAdded from requesting info from a closed one.
     */
    private void closeNsdManager() {
        // マルチキャストの送受信有効を解除する。
        disableMulticastOnWifi();

        if (dns != null) {
            if (types != null) {
                for (int i = 0; i < types.length; i++) {
                    dns.removeServiceListener(types[i], serviceListener);
                }
            }
            dns.unregisterAllServices();
            dns.close();
            dns = null;
        }
    }

	// ------------------------------------------------------------------------
	// private関数
	// ------------------------------------------------------------------------
	/**
	 * 対象プロダクト名比較
	 * @param name プロダクト名
	 * @return 対象プロダクト
	 */
	private boolean isSearchModel(String name) {
		// プロダクト名でのフィルタリング
		boolean ret = false;
		
		// Exact, case-sensitive comparison of the product value from the TXT record against the
		// model list. With no list, every product passes.
		if (_models != null) {
            if (Arrays.asList(_models).contains(name)) {
                ret = true;
            }
        } else {
            ret = true;
        }

		return ret;
	}

    /**
     * サービス発見通知Listener
     */
    private ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent ev) {
            // An added service carries only its name and type. Resolution is requested so that
            // serviceResolved later receives addresses and TXT data.
            TepraPrintLogger.d("TepraPrintDiscoverPrinter", "Service Added: name:" + ev.getName() + " type:" + ev.getType());

            // プリンター発見時は、プロダクト名を取得する。
            if (dns != null) {
                // No request is made once closeNsdManager has set the manager to null.
                dns.requestServiceInfo(ev.getType(), ev.getName(), 1);
            }
        }
        
        @Override
        public void serviceRemoved(ServiceEvent ev) {
            // Removals are reported without the model filter used on resolve, so the callback can
            // receive removals for services it was never told about.
            String host = null;
            // Only the first address is used; host stays null when the event has none.
            InetAddress[] hosts = ev.getInfo().getInetAddresses();
            if (hosts != null && hosts.length > 0) {
                host = hosts[0].getHostAddress();
            }
            
            // プロダクト名で検出
            String productName = "";
            String usbMDL = "";
            // A missing or malformed TXT record leaves both values as empty strings.
            try {
                productName = parseServiceInfo(ev.getInfo().getTextBytes(), "product");
                usbMDL = parseServiceInfo(ev.getInfo().getTextBytes(), "usb_MDL");
            } catch(Exception e) {
            }
            TepraPrintLogger.d("TepraPrintDiscoverPrinter", "Service Removed: name:" + ev.getInfo().getName() + " host:" + host + " port:" + ev.getInfo().getPort() + " type:" + ev.getInfo().getType() + " domain:" + ev.getInfo().getDomain() + " product:" + productName + " usb_MDL:" + usbMDL);

            if (listener != null) {
                Map<String, String> map = new HashMap<String, String>();
                map.put(PRINTER_INFO_NAME, ev.getInfo().getName());
                map.put(PRINTER_INFO_PRODUCT, productName);
                map.put(PRINTER_INFO_USBMDL, usbMDL);
                map.put(PRINTER_INFO_HOST, host);
                map.put(PRINTER_INFO_PORT, String.valueOf(ev.getInfo().getPort()));
                map.put(PRINTER_INFO_TYPE, ev.getInfo().getType());
                map.put(PRINTER_INFO_DOMAIN, ev.getInfo().getDomain());
                map.put(PRINTER_INFO_SERIAL_NUMBER, "");
                map.put(PRINTER_INFO_DEVICE_CLASS, "");
                map.put(PRINTER_INFO_DEVICE_STATUS, "");
                // Unlike the resolve map, this map also gets an entry keyed by the event name with
                // a null value.
                map.put(ev.getName(), null);

                synchronized(lockObject) {
                    listener.onRemovePrinter(TepraPrintDiscoverPrinter.this, map);
                }
            }
        }

        @Override
        public void serviceResolved(ServiceEvent ev) {
            String host = null;
            InetAddress[] hosts = ev.getInfo().getInetAddresses();
            if (hosts != null && hosts.length > 0) {
                host = hosts[0].getHostAddress();
            }
            
            // プロダクト名でフィルタリングする。
            String productName = "";
            String usbMDL = "";
            try {
                productName = parseServiceInfo(ev.getInfo().getTextBytes(), "product");
                usbMDL = parseServiceInfo(ev.getInfo().getTextBytes(), "usb_MDL");
            } catch(Exception e) {
            }
            TepraPrintLogger.d("TepraPrintDiscoverPrinter", "Service Resolved: name:" + ev.getInfo().getName() + " host:" + host + " port:" + ev.getInfo().getPort() + " type:" + ev.getInfo().getType() + " domain:" + ev.getInfo().getDomain() + " product:" + productName + " usb_MDL:" + usbMDL);

            // プロダクト名でフィルタリングする。
            if (listener != null && isSearchModel(productName)) {
                // Only services whose product passes isSearchModel are reported and counted.
                Map<String, String> map = new HashMap<String, String>();
                map.put(PRINTER_INFO_NAME, ev.getInfo().getName());
                map.put(PRINTER_INFO_PRODUCT, productName);
                map.put(PRINTER_INFO_USBMDL, usbMDL);
                map.put(PRINTER_INFO_HOST, host);
                map.put(PRINTER_INFO_PORT, String.valueOf(ev.getInfo().getPort()));
                map.put(PRINTER_INFO_TYPE, ev.getInfo().getType());
                map.put(PRINTER_INFO_DOMAIN, ev.getInfo().getDomain());
                map.put(PRINTER_INFO_SERIAL_NUMBER, "");
                map.put(PRINTER_INFO_DEVICE_CLASS, "");
                map.put(PRINTER_INFO_DEVICE_STATUS, "");

                synchronized(lockObject) {
                    listener.onFindPrinter(TepraPrintDiscoverPrinter.this, map);
                    // Counted under the same lock as the notification. A non-zero count stops the
                    // watchdog from restarting discovery.
                    mNotifyCount++;
                }
            }
        }

        /**
         * TXTレコードから指定キーの値を取得します。
         * @param data TXTレコードのバイト列
         * @param targetKey 取得キー値
         * @return target values
         */
        private String parseServiceInfo(byte[] data, String targetKey) {

            // Returned when the key is absent. If a key appears twice, the later entry overwrites
            // the earlier one in the map, so its value wins.
            String targetValue = "";

            // key/valueの複数取得
            HashMap<String, String> map = new HashMap<String, String>();
            // Walks a TXT record as length-prefixed strings: each entry is one length byte
            // followed by that many bytes, e.g. bytes [5,'a','=','1','2','3'] give key "a" and
            // value "123". Entries without "=" are skipped. Each entry is decoded from its own
            // bytes, so multi-byte characters in one entry do not shift the next.
            for (int i = 0; i < data.length;) {
                int num = (0xff & data[i]);
                // The entry bytes are decoded with the platform's default charset.
                String s = new String(data, i+1, num);
                String key = "";
                String value = "";
                // The split is at the first "=", so a value may itself contain "=". For example,
                // "k=a=b" gives key "k" and value "a=b".
                int index = s.indexOf("=");
                if (index != -1) {
                    key = s.substring(0, index);
                    value = s.substring(index + 1);
                    map.put(key, value);
                }
                // Skips the entry's content bytes and then its length byte, landing on the next
                // entry's length byte.
                i += num;
                i++;
            }

            // 指定キーの値を返す。
            if (map.containsKey(targetKey)) {
                targetValue = map.get(targetKey);
            }

            return targetValue;
        }
    };

}
