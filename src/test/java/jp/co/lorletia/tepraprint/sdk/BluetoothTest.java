/*
 * Robolectric tests of Bluetooth discovery and printing. Before each test the shadow adapter is
 * enabled and the connect and scan permissions are granted. The first test seeds bonded devices,
 * starts discovery, waits until a receiver exists for ACTION_FOUND and a report has come in, then
 * broadcasts a nearby printer and checks that it is reported and that stopDiscover ends the
 * adapter's scan. The second test connects a StandInPrinter to an RFCOMM socket's shadow streams
 * and runs one print job through PrintController, checking the phase events and the saved page
 * file.
 */
package jp.co.lorletia.tepraprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Rect;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.lorletia.tepraprint.sdk.android.androidcore.PrintController;
import labelprinter.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Takes the adapter's remote device for the address and sets its name, device class and bond
     * state through the shadow; every test device is marked BOND_NONE, including the ones placed
     * in the bonded set.
     */
    private BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        return device;
    }

    @Test
    public void reportsBondedAndNearbyPrinters() {
        // Only the first device has both a TEPRA PRO name and class 0x0680; the second differs
        // only in class and the third only in name, so the single report asserted below shows that
        // both must match.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:00:00:00:00:01", "TEPRA PRO SR5500P_0001", 0x0680),
                device("00:00:00:00:00:02", "TEPRA PRO SR5500P_0002", 0x0404),
                device("00:00:00:00:00:03", "Office printer", 0x0680))));
        List<Map<String, String>> found = new CopyOnWriteArrayList<>();
        // Only ConnectionTypeBluetooth is requested.
        TepraPrintDiscoverPrinter discover = new TepraPrintDiscoverPrinter(null, null, EnumSet.of(TepraPrintDiscoverConnectionType.ConnectionTypeBluetooth));
        discover.setCallback(new TepraPrintDiscoverPrinterCallback() {
            @Override public void onFindPrinter(TepraPrintDiscoverPrinter d, Map<String, String> info) { found.add(info); }
            @Override public void onRemovePrinter(TepraPrintDiscoverPrinter d, Map<String, String> info) { }
        });
        discover.startDiscover(app);
        Intent foundIntent = new Intent(BluetoothDevice.ACTION_FOUND);
        // The wait needs the receiver as well as a first report, because a broadcast sent before
        // registration would reach no receiver; up to 15 seconds while the main looper is idled.
        assertTrue(RecordingCallback.await(() -> shadowOf(app).hasReceiverForIntent(foundIntent) && !found.isEmpty(), 15000));

        // usbmdl is the model part of the name, SR5500P from "TEPRA PRO SR5500P_0001", and Serial
        // Number is the device address.
        assertEquals(1, found.size());
        assertEquals("TEPRA PRO SR5500P_0001", found.get(0).get("name"));
        assertEquals("_pdl-datastream._bluetooth.", found.get(0).get("type"));
        assertEquals("SR5500P", found.get(0).get("usbmdl"));
        assertEquals("00:00:00:00:00:01", found.get(0).get("Serial Number"));

        // An unbonded device seen during the scan reaches the SDK through this broadcast and must
        // be reported as a second entry, with model SR5900P taken from its name.
        app.sendBroadcast(foundIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:04", "TEPRA PRO SR5900P_0004", 0x0680)));
        assertTrue(RecordingCallback.await(() -> found.size() == 2, 5000));
        assertEquals("SR5900P", found.get(1).get("usbmdl"));

        // The scan started by startDiscover is running, and stopDiscover must cancel it.
        assertTrue(adapter.isDiscovering());
        discover.stopDiscover();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void printsOverRfcomm() throws Exception {
        File folder = Files.createTempDirectory("pages").toFile();
        // The printer saves each printed page into folder, so the final page count comes from
        // listing the files in it.
        StandInPrinter printer = new StandInPrinter("TEPRA PRO SR5500P_0001", "SR5500P", "00:00:00:00:00:01", folder);
        // Tape width 4 is the same value the job passes as ParameterKeyTapeWidth.
        printer.loadTape(4, 1000);
        // The socket is made for the address that the printer information below gives as Serial
        // Number.
        BluetoothSocket socket = adapter.getRemoteDevice("00:00:00:00:00:01")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The printer reads what the job writes to the socket and answers through the socket's
        // input stream.
        printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        // Printer information in the shape discovery reports for a Bluetooth printer, built by
        // hand so that no scan is needed.
        Map<String, String> info = new HashMap<>();
        info.put("name", "TEPRA PRO SR5500P_0001");
        info.put("type", "_pdl-datastream._bluetooth.");
        info.put("usbmdl", "SR5500P");
        info.put("Serial Number", "00:00:00:00:00:01");
        RecordingCallback callback = new RecordingCallback();
        PrintController controller = new PrintController();
        controller.setCaller(new TepraPrint(app));
        controller.setDelegate(callback);
        controller.setPrinterInformation(info);
        // One page of 40 by 24 dots, with a black block 10 dots wide and the full height at its
        // left edge.
        controller.setDrawCallback(new RectangleDraw(40, 24, new Rect(0, 0, 10, 24)));
        Map<String, Object> parameters = new HashMap<>();
        // Only the tape width is set; no copies or other keys are passed.
        parameters.put("ParameterKeyTapeWidth", 4);
        controller.doPrint(parameters);
        // Blocks until phase 4 arrives, for up to the 60 seconds that RecordingCallback.await
        // allows.
        callback.await("phase:4");

        // The list must be exactly these four, so any suspend or abort event fails the test.
        assertEquals(Arrays.asList("phase:1", "phase:2", "phase:3", "phase:4"), callback.events);
        // One page and one copy must give exactly one saved file.
        assertEquals(1, folder.list().length);
    }
}
