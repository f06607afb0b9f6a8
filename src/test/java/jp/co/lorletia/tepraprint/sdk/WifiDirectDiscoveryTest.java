/*
 * Robolectric test of Wi-Fi Direct discovery under the network connection type. Once discovery has
 * registered for connection changes, the test broadcasts a formed group whose owner is loopback,
 * then a peer list with one connected and one available printer. It expects exactly one report,
 * for the connected peer, carrying the group owner address as host. An empty peer list must then
 * remove that printer, and stopDiscover must unregister the receiver. A StandInPrinter listens on
 * loopback throughout.
 */
package jp.co.lorletia.tepraprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import labelprinter.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectDiscoveryTest {

    /**
     * Builds a peer with a name, an address, a fixed primaryDeviceType and a connection status;
     * the status alone separates the two printer peers below.
     */
    private static WifiP2pDevice peer(String name, String address, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.primaryDeviceType = "3-0050F204-1";
        device.status = status;
        return device;
    }

    /**
     * Wraps the devices in a PEERS_CHANGED intent; with no devices the list is empty, which reads
     * as every peer leaving.
     */
    private static Intent peers(WifiP2pDevice... devices) {
        WifiP2pDeviceList list = new WifiP2pDeviceList();
        for (WifiP2pDevice device : devices) {
            list.update(device);
        }
        return new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, list);
    }

    @Test
    public void reportsConnectedGroupOwnerAndSeesItLeave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInSetup.setPhoneOnLoopback();
        File folder = Files.createTempDirectory("pages").toFile();
        StandInPrinter printer = new StandInPrinter("Printer-SR5900P", "SR5900P", "00:11:22:33:44:55", folder);
        // Listens on the fixed port 9100 rather than a free port from listen(0); no port is passed
        // anywhere else in this test.
        printer.listen(9100);

        List<Map<String, String>> found = new CopyOnWriteArrayList<>();
        List<Map<String, String>> removed = new CopyOnWriteArrayList<>();
        // Only ConnectionTypeNetwork is requested, and the test expects Wi-Fi Direct peers to be
        // reported under it.
        TepraPrintDiscoverPrinter discover = new TepraPrintDiscoverPrinter(null, null, EnumSet.of(TepraPrintDiscoverConnectionType.ConnectionTypeNetwork));
        discover.setCallback(new TepraPrintDiscoverPrinterCallback() {
            @Override public void onFindPrinter(TepraPrintDiscoverPrinter d, Map<String, String> info) { found.add(info); }
            @Override public void onRemovePrinter(TepraPrintDiscoverPrinter d, Map<String, String> info) { removed.add(info); }
        });
        discover.startDiscover(app);
        Intent connection = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // The broadcasts below must not be sent before this receiver exists, or nothing would
        // receive them.
        assertTrue(RecordingCallback.await(() -> shadowOf(app).hasReceiverForIntent(connection), 15000));

        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        // The group owner address becomes the reported host, 127.0.0.1.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        app.sendBroadcast(connection.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        WifiP2pDevice printerPeer = peer("TEPRA PRO SR5900P_0001", "02:00:00:00:00:01", WifiP2pDevice.CONNECTED);
        // Both peers share the model, but only the CONNECTED one may be reported, which the later
        // check that found holds one entry confirms.
        app.sendBroadcast(peers(printerPeer, peer("TEPRA PRO SR5900P_0002", "02:00:00:00:00:02", WifiP2pDevice.AVAILABLE)));

        assertTrue(RecordingCallback.await(() -> !found.isEmpty(), 15000));
        // The model SR5900P comes from the peer's name, and Serial Number is the peer's device
        // address.
        assertEquals("_pdl-datastream._wifidirect.", found.get(0).get("type"));
        assertEquals("127.0.0.1", found.get(0).get("host"));
        assertEquals("SR5900P", found.get(0).get("usbmdl"));
        assertEquals("02:00:00:00:00:01", found.get(0).get("Serial Number"));

        // An empty list makes the connected peer leave, and its removal carries the same device
        // address.
        app.sendBroadcast(peers());
        assertTrue(RecordingCallback.await(() -> !removed.isEmpty(), 15000));
        assertEquals("02:00:00:00:00:01", removed.get(0).get("Serial Number"));
        // Neither the AVAILABLE peer nor the empty list may have added a report.
        assertEquals(1, found.size());

        discover.stopDiscover();
        // After stopDiscover no receiver remains for connection changes.
        assertFalse(shadowOf(app).hasReceiverForIntent(connection));
        printer.close();
    }
}
