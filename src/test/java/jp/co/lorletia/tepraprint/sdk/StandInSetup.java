package jp.co.lorletia.tepraprint.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import labelprinter.StandInPrinter;

/** The host's part for the network tests: the phone on 127.0.0.1 and a stand-in printer. */
public class StandInSetup {

    /** Sets the phone's Wi-Fi address to 127.0.0.1. */
    public static void setPhoneOnLoopback() {
        // Only the address is set; the rest of the WifiInfo keeps its defaults.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** A stand-in printer with a fresh page folder, listening on a free port. */
    public static StandInPrinter startPrinter(String usbmdl) throws IOException {
        File folder = Files.createTempDirectory("pages").toFile();
        StandInPrinter printer = new StandInPrinter("Printer-" + usbmdl, usbmdl, "00:11:22:33:44:55", folder);
        // Port 0 picks a free port; read it back with getPort.
        printer.listen(0);
        return printer;
    }

    /** Printer information as Bonjour reports a printer on 127.0.0.1 at this port. */
    public static Map<String, String> networkPrinter(int port, String usbmdl) {
        Map<String, String> info = new HashMap<>();
        info.put("name", "Printer-" + usbmdl);
        // The type ends in "._tcp.local." with domain "local.", as Bonjour reports a network
        // printer.
        info.put("type", "_pdl-datastream._tcp.local.");
        info.put("domain", "local.");
        info.put("host", "127.0.0.1");
        info.put("port", String.valueOf(port));
        info.put("usbmdl", usbmdl);
        return info;
    }
}
