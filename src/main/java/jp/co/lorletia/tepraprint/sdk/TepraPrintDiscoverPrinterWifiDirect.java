/*
 * Runs Wi-Fi Direct peer discovery and turns each peer-list broadcast into add and remove calls on
 * a TepraPrintDiscoverPrinter. startDiscover registers a receiver for connection and peer changes,
 * then asks the framework to discover peers; stopDiscover undoes both. Connection broadcasts set
 * the cached group owner address, which later peer broadcasts use as the IP of connected peers.
 * Each peer snapshot is compared with the previous one on a single-thread executor.
 */
package jp.co.lorletia.tepraprint.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wi-Fi Directのピア検索を行い、TepraPrintDiscoverPrinterに通知するクラスです｡<br>
 */
public class TepraPrintDiscoverPrinterWifiDirect {

    /** クラス名 */
    private final String TAG = getClass().getSimpleName();

    private Context _context;
    private TepraPrintDiscoverPrinter _discoverPrinter;
    private WifiP2pManager _manager;
    private WifiP2pManager.Channel _channel;
    /** グループオーナーのIPアドレス (グループ未形成時は空) */
    private volatile String _groupOwnerAddress = "";
    /** 通知済みピア (MACアドレス/状態 -> Device name, IP address, MAC address, Device Type, Device Status) */
    private Map<String, String[]> _peers = new HashMap<String, String[]>();
    /** プリンターへの問い合わせはメインスレッド以外で順に行う */
    private ExecutorService _executor = Executors.newSingleThreadExecutor();

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param discoverPrinter 通知先
     * @throws IllegalStateException Wi-Fi Directが無い場合
     */
    public TepraPrintDiscoverPrinterWifiDirect(Context context, TepraPrintDiscoverPrinter discoverPrinter) {
        _context = context;
        _discoverPrinter = discoverPrinter;
        // A null manager means the service is absent; throwing here means later calls never see a
        // null manager.
        _manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (_manager == null) {
            throw new IllegalStateException("Wi-Fi Direct is not supported");
        }
        _channel = _manager.initialize(context, context.getMainLooper(), null);
    }

    /**
     * ピア検索を開始します｡
     */
    public void startDiscover() {
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // The receiver is registered before discovery starts, so no broadcast that discovery
        // causes can arrive before it is listening.
        _context.registerReceiver(receiver, filter);

        // 権限が無い場合などは例外になる。その場合も受信したピアは通知する
        try {
            _manager.discoverPeers(_channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    TepraPrintLogger.d(TAG, "discoverPeers: success");
                }

                @Override
                public void onFailure(int reason) {
                    TepraPrintLogger.w(TAG, "discoverPeers: failure reason=" + reason);
                }
            });
        } catch (RuntimeException e) {
            TepraPrintLogger.w(TAG, "discoverPeers: failure", e);
        }
    }

    /**
     * ピア検索を停止します｡
     */
    public void stopDiscover() {
        // Android throws if the receiver is not registered, so this must follow a startDiscover.
        _context.unregisterReceiver(receiver);
        try {
            _manager.stopPeerDiscovery(_channel, null);
        } catch (RuntimeException e) {
            TepraPrintLogger.w(TAG, "stopPeerDiscovery: failure", e);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                // Only a formed group with a known owner yields an address; otherwise the address
                // is cleared, so peers stop receiving a stale one.
                if (info != null && info.groupFormed && info.groupOwnerAddress != null) {
                    _groupOwnerAddress = info.groupOwnerAddress.getHostAddress();
                } else {
                    _groupOwnerAddress = "";
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                // Each broadcast carries the whole list, so a fresh map is built and then compared
                // against the previous one.
                final Map<String, String[]> peers = new HashMap<String, String[]>();
                if (list != null) {
                    for (WifiP2pDevice device : list.getDeviceList()) {
                        // Only a connected peer gets the group owner's address as its IP; every
                        // other peer gets an empty string.
                        String ip = device.status == WifiP2pDevice.CONNECTED ? _groupOwnerAddress : "";
                        // Because the status is part of the key, a peer that moves from invited to
                        // connected is reported removed and then added with its IP.
                        peers.put(device.deviceAddress + "/" + device.status, new String[] {
                                device.deviceName, ip, device.deviceAddress, device.primaryDeviceType, String.valueOf(device.status) });
                    }
                }
                // Handing the snapshot to the single-thread executor keeps the comparison off the
                // main thread and runs it in broadcast order.
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updatePeers(peers);
                    }
                });
            }
        }
    };

    /**
     * 無くなったピアと新しいピアをTepraPrintDiscoverPrinterに通知します｡状態が変わったピアは両方に当たります｡
     * @param peers 現在のピア
     */
    private void updatePeers(Map<String, String[]> peers) {
        // Removals are reported before additions, so the old entry of a peer that changed status
        // goes first.
        for (Map.Entry<String, String[]> peer : _peers.entrySet()) {
            if (!peers.containsKey(peer.getKey())) {
                String[] p = peer.getValue();
                _discoverPrinter.removePeersDevice(p[0], p[1], p[2], p[3], Integer.parseInt(p[4]));
            }
        }
        for (Map.Entry<String, String[]> peer : peers.entrySet()) {
            if (!_peers.containsKey(peer.getKey())) {
                String[] p = peer.getValue();
                _discoverPrinter.addPeersDevice(p[0], p[1], p[2], p[3], Integer.parseInt(p[4]));
            }
        }
        _peers = peers;
    }
}
