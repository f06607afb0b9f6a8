package jp.co.lorletia.tepraprint.sdk.android.androidcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.lorletia.tepraprint.sdk.RecordingCallback;
import jp.co.lorletia.tepraprint.sdk.RectangleDraw;
import jp.co.lorletia.tepraprint.sdk.StandInSetup;
import jp.co.lorletia.tepraprint.sdk.TepraPrint;
import labelprinter.StandInPrinter;

/** Each job over TCP against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    private StandInPrinter printer;
    private TepraPrint tepraPrint;
    /**
     * Shared by every controller within one test; a fresh one is made for each test instance.
     */
    private RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() throws IOException {
        StandInSetup.setPhoneOnLoopback();
        printer = StandInSetup.startPrinter("SR5900P");
        printer.loadTape(4, 10000);
        tepraPrint = new TepraPrint(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws IOException {
        printer.close();
    }

    /** A controller for the stand-in, as an app makes one. */
    private PrintController controller(int port) {
        PrintController controller = new PrintController();
        controller.setCaller(tepraPrint);
        controller.setDelegate(callback);
        controller.setPrinterInformation(StandInSetup.networkPrinter(port, "SR5900P"));
        return controller;
    }

    /**
     * Both values go in as Integer; the tests add other keys with Long and Short values.
     */
    static Map<String, Object> parameters(int copies, int tapeWidth) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("ParameterKeyCopies", copies);
        parameters.put("ParameterKeyTapeWidth", tapeWidth);
        return parameters;
    }

    /**
     * File names are zero-padded to three digits, so number 3 reads page-003.png.
     */
    static BufferedImage page(StandInPrinter printer, int number) throws IOException {
        return ImageIO.read(new File(printer.getFolder(), String.format("page-%03d.png", number)));
    }

    static int pageCount(StandInPrinter printer) {
        // Counts every file in the folder, so only page files may be saved there.
        return printer.getFolder().list().length;
    }

    static int closedPort() throws IOException {
        // Binds a free port and closes it at once, so connecting to the returned port is expected
        // to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static boolean isBlack(BufferedImage image, int x, int y) {
        // Alpha is masked off, so only an RGB of 0 counts as black.
        return (image.getRGB(x, y) & 0xFFFFFF) == 0;
    }

    @Test
    public void printSendsEveryCopyOfEveryPage() throws IOException {
        PrintController controller = controller(printer.getPort());
        // Page 1 is black on its left 20 columns; page 2 is black on columns 40 to 59 across rows
        // 8 to 23.
        controller.setDrawCallback(new RectangleDraw(60, 32, new Rect(0, 0, 20, 32), new Rect(40, 8, 60, 24)));

        Map<String, Object> parameters = parameters(2, 4);
        // Density as a Long and tape cut as a Short; the job must still succeed with these boxed
        // types.
        parameters.put("ParameterKeyDensity", 3L);
        parameters.put("ParameterKeyTapeCut", (short) 2);
        controller.doPrint(parameters);
        callback.await("phase:4");

        assertEquals(Arrays.asList("phase:1", "phase:2", "phase:3", "phase:4"), callback.events);
        // 2 copies of 2 pages give 4 saved pages.
        assertEquals(4, pageCount(printer));
        // The first three job setting bytes equal tape width 4, density 3 and tape cut 2, in that
        // order.
        assertArrayEquals(new byte[] {4, 3, 2}, Arrays.copyOf(printer.getJobSettings(), 3));
        // Copies arrive as whole sets: copy 0 is pages 1 and 2, copy 1 is pages 3 and 4.
        for (int copy = 0; copy < 2; copy++) {
            BufferedImage first = page(printer, 1 + copy * 2);
            BufferedImage second = page(printer, 2 + copy * 2);
            assertEquals(60, first.getWidth());
            assertEquals(32, first.getHeight());
            // Point (10,16) lies in page 1's block and (50,16) in page 2's; (50,2) is above page
            // 2's rows 8 to 23, so it stays white.
            assertTrue(isBlack(first, 10, 16));
            assertFalse(isBlack(first, 50, 16));
            assertFalse(isBlack(second, 10, 16));
            assertTrue(isBlack(second, 50, 16));
            assertFalse(isBlack(second, 50, 2));
        }
    }

    @Test
    public void tapeFeedFeedsAndCuts() throws IOException {
        // The two arguments are counted separately by the printer, one feed under false and one
        // under true.
        controller(printer.getPort()).doTapeFeed(0);
        callback.await("feed:4");
        controller(printer.getPort()).doTapeFeed(1);
        // The list already holds one feed:4 from the first job, so the wait is for a later second
        // one.
        RecordingCallback.await(() -> callback.events.lastIndexOf("feed:4") > callback.events.indexOf("feed:4"), 60000);

        // Each feed job reports phases 1, 2 and 4, without phase 3.
        assertEquals(Arrays.asList("feed:1", "feed:2", "feed:4", "feed:1", "feed:2", "feed:4"), callback.events);
        assertEquals(1, printer.getFeeds(false));
        assertEquals(1, printer.getFeeds(true));

        // a printer that refuses the connection, as one that another user holds does
        callback.events.clear();
        // The refused connection must abort with -7 and -6, the codes of
        // PrintCoreErrorStatusOtherUsing and OperationModeOtherUsing, and still end with phase 4.
        controller(closedPort()).doTapeFeed(0);
        callback.await("feed:4");
        assertEquals(Arrays.asList("feed:1", "feedabort:-7,-6", "feed:4"), callback.events);
    }

    @Test
    public void statusComesFromThePrinter() throws IOException {
        PrintController controller = controller(printer.getPort());
        // An idle printer with width 4 tape reports status 0, error 0, width 4 and operation
        // status 0.
        Map<String, Integer> status = controller.fetchPrinterStatus();
        assertEquals(0, (int) status.get(PrintController.LabelWriterStatusKeyStatus));
        assertEquals(0, (int) status.get(PrintController.LabelWriterStatusKeyError));
        assertEquals(4, (int) status.get(PrintController.LabelWriterStatusKeyTapeWidth));
        assertEquals(0, (int) status.get(PrintController.LabelWriterStatusKeyOperationStatus));

        printer.setCoverOpen(true);
        // An open cover gives -4, the code of OperationModeCoverOpen.
        assertEquals(-4, controller.getDeviceErrorFromStatus(controller.fetchPrinterStatus()));

        // A refused connection gives operation status -6 in the map instead of throwing.
        assertEquals(-6, (int) controller(closedPort()).fetchPrinterStatus().get(PrintController.LabelWriterStatusKeyOperationStatus));
    }

    @Test
    public void deviceInformationComesFromThePrinter() throws IOException {
        // a name of multi-byte characters, its entry longer than 127 bytes
        String name = String.join("", java.util.Collections.nCopies(6, "ラベルプリンター"));
        // The name is 48 characters; this printer shares the setup printer's folder and is closed
        // by try-with-resources.
        try (StandInPrinter named = new StandInPrinter(name, "SR5900P", "00:11:22:33:44:55", printer.getFolder())) {
            named.listen(0);
            // Device information is read through tepraPrint itself, using the printer information
            // set on it.
            tepraPrint.setPrinterInformation(StandInSetup.networkPrinter(named.getPort(), "SR5900P"));
            Map<String, String> info = tepraPrint.getDeviceInformation();
            assertEquals(name, info.get("name"));
            assertEquals("SR5900P", info.get("usbmdl"));
            assertEquals("00:11:22:33:44:55", info.get("Serial Number"));
        }
    }

    @Test
    public void batteryTypeIsSetOnThePrinter() {
        // The value is read back through a new controller, so 2 must be kept outside the
        // controller that set it.
        controller(printer.getPort()).setBatteryType(2);
        assertEquals(2, controller(printer.getPort()).getBatteryType());
    }
}
