/*
 * Robolectric test of Bonjour discovery against two StandInPrinter instances announced on
 * loopback, one of model SR5900P and one of model XY100. The first report must be the SR5900P
 * printer, with its announced name, host, port, product and model. The test then checks that the
 * report count does not grow during a later time window, that closing the printer leads to a
 * removal report, and that stopDiscover leaves no Wi-Fi lock held.
 */
package jp.co.lorletia.tepraprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import labelprinter.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class BonjourDiscoveryTest {

    @Test
    public void findsSupportedPrinterOnceAndSeesItLeave() throws Exception {
        StandInSetup.setPhoneOnLoopback();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // a name of multi-byte characters, which the stand-in announces in its TXT record before product
        StandInPrinter printer = new StandInPrinter("東京本社 3階", "SR5900P", "00:11:22:33:44:55", null);
        // Port 0 takes a free port, read back later with getPort for the port assertion.
        printer.listen(0);
        // The announced service name, product and model must come back as name, product and
        // usbmdl; the printer's own multi-byte name is not the reported name.
        printer.announce(loopback, "Printer-SR5900P", "TEPRA PRO SR5900P", "SR5900P");
        // A second printer of model XY100 from StandInSetup, listening on its own free port.
        StandInPrinter other = StandInSetup.startPrinter("XY100");
        other.announce(loopback, "Printer-XY100", "OTHER PRINTER XY100", "XY100");

        List<Map<String, String>> found = new CopyOnWriteArrayList<>();
        List<Map<String, String>> removed = new CopyOnWriteArrayList<>();
        // Discovery looks only for the service type that StandInPrinter announces.
        TepraPrintDiscoverPrinter discover = new TepraPrintDiscoverPrinter(Collections.singletonList(StandInPrinter.SERVICE_TYPE));
        discover.setCallback(new TepraPrintDiscoverPrinterCallback() {
            @Override public void onFindPrinter(TepraPrintDiscoverPrinter d, Map<String, String> info) { found.add(info); }
            @Override public void onRemovePrinter(TepraPrintDiscoverPrinter d, Map<String, String> info) { removed.add(info); }
        });
        // The timed waits below are measured from this moment rather than from when the first
        // report arrived.
        long start = System.currentTimeMillis();
        discover.startDiscover(RuntimeEnvironment.getApplication());

        assertTrue(RecordingCallback.await(() -> !found.isEmpty(), 15000));
        Map<String, String> info = found.get(0);
        assertEquals("Printer-SR5900P", info.get("name"));
        assertEquals("127.0.0.1", info.get("host"));
        // The port is reported as a decimal string.
        assertEquals(String.valueOf(printer.getPort()), info.get("port"));
        assertEquals("TEPRA PRO SR5900P", info.get("product"));
        assertEquals("SR5900P", info.get("usbmdl"));

        // no new report past the watchdog's tick at 8 s, in the few seconds a restart takes to find it again
        RecordingCallback.await(() -> false, 7000 - (System.currentTimeMillis() - start));
        // If the first report came at 3 s, the wait above lasted until 7 s and this one lasts 9 s
        // more, until 16 s; if the time has already passed, a negative span returns at once.
        int reports = found.size();
        RecordingCallback.await(() -> false, 16000 - (System.currentTimeMillis() - start));
        assertEquals(reports, found.size());

        printer.close();
        // Closing the SR5900P printer must produce a removal report naming it within 15 seconds.
        assertTrue(RecordingCallback.await(() -> !removed.isEmpty(), 15000));
        assertEquals("Printer-SR5900P", removed.get(0).get("name"));

        discover.stopDiscover();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // After stopDiscover the shadow WifiManager must hold no active lock within 15 seconds.
        assertTrue(RecordingCallback.await(() -> shadowOf(wifi).getActiveLockCount() == 0, 15000));
        other.close();
    }
}
