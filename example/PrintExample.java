/*
 * The one short example: find the stand-in printer over Bonjour and print a two-page label on it.
 *
 * Robolectric is the Android host here. The host's part comes first (the phone's Wi-Fi address,
 * the stand-in printer from stubs/ announced over Bonjour, idling the main looper while waiting);
 * then the SDK is used as an app would use it.
 *
 * Run: mvn -B -q test -Dtest=PrintExample   (the pages land in target/example-pages/)
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.co.lorletia.tepraprint.sdk.TepraPrint;
import jp.co.lorletia.tepraprint.sdk.TepraPrintCallback;
import jp.co.lorletia.tepraprint.sdk.TepraPrintDiscoverConnectionType;
import jp.co.lorletia.tepraprint.sdk.TepraPrintDiscoverPrinter;
import jp.co.lorletia.tepraprint.sdk.TepraPrintDiscoverPrinterCallback;
import jp.co.lorletia.tepraprint.sdk.TepraPrintDraw;
import jp.co.lorletia.tepraprint.sdk.android.androidcore.PrintController;
import labelprinter.StandInPrinter;

/**
 * Robolectric supplies the Android classes and a main looper that only runs queued work when the
 * test idles it, which is why waitFor drives it by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    /**
     * One word per page; drawContent indexes it with page - 1 because pages are numbered from 1,
     * so page 1 prints HELLO and page 2 prints LABEL.
     */
    private static final String[] WORDS = { "HELLO", "LABEL" };

    /** Two pages of 160 x 32 dots, a word on each. */
    static class WordLabel implements TepraPrintDraw {
        public int getNumberOfPages() { return WORDS.length; }
        public void beginJob() { }
        public void endJob() { }
        public void beginPage(int page) { }
        public void endPage() { }
        /**
         * Each page is 160 dots along the label and 32 dots across the tape, with a preview of the
         * same height and no margin.
         */
        public int getContentWidthForPage(int page) { return 160; }
        public int getContentHeightForPage(int page) { return 32; }
        public int getPreviewHeightForPage(int page) { return 32; }
        public int getContentMarginForPage(int page) { return 0; }

        public void drawContent(Canvas canvas, int page) {
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(28);
            // With text size 28, the baseline at y = 28 keeps the letters inside the 32-dot
            // height, and x = 4 leaves a small gap before the first letter.
            canvas.drawText(WORDS[page - 1], 4, 28, paint);
        }

        public void drawContentForPreview(Canvas canvas, int page) {
            drawContent(canvas, page);
        }
    }

    /** The host's part: run the main looper until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Deadline of 60 seconds from the first check, on the wall clock.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Runs the main looper's queued tasks; without this, callbacks posted there would
            // never be delivered and the wait would end in the timeout.
            shadowOf(Looper.getMainLooper()).idle();
            // Short pause so other threads can progress between checks, instead of a busy loop.
            Thread.sleep(20);
        }
    }

    @Test
    public void findAndPrint() throws Exception {
        // ---- the host's part ----
        Application app = RuntimeEnvironment.getApplication();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(loopback);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        File pages = new File("target/example-pages");
        pages.mkdirs();
        StandInPrinter printer = new StandInPrinter("Printer-SR5900P", "SR5900P", "00:11:22:33:44:55", pages);
        // The loaded tape width 4 matches ParameterKeyTapeWidth below; CommandFilter reports a
        // tape width mismatch when the status width and that parameter differ.
        printer.loadTape(4, 10000);
        printer.listen(0);
        printer.announce(loopback, "Printer-SR5900P", "TEPRA PRO SR5900P", "SR5900P");

        // ---- 1. find a printer ----
        List<Map<String, String>> found = new CopyOnWriteArrayList<>();
        // Looks only for the raw-port printing service type, and over network connections only.
        TepraPrintDiscoverPrinter discover = new TepraPrintDiscoverPrinter(
                Collections.singletonList("_pdl-datastream._tcp.local."), null,
                EnumSet.of(TepraPrintDiscoverConnectionType.ConnectionTypeNetwork));
        discover.setCallback(new TepraPrintDiscoverPrinterCallback() {
            public void onFindPrinter(TepraPrintDiscoverPrinter d, Map<String, String> info) {
                System.out.println("Found printer: " + info);
                found.add(info);
            }

            public void onRemovePrinter(TepraPrintDiscoverPrinter d, Map<String, String> info) {
                System.out.println("Printer gone: " + info.get("name"));
            }
        });
        discover.startDiscover(app);
        // Discovery stops after the first printer appears; later finds are not needed.
        waitFor("a printer", () -> !found.isEmpty());
        discover.stopDiscover();

        // ---- 2. its status ----
        PrintController controller = new PrintController();
        controller.setCaller(new TepraPrint(app));
        // The first printer found becomes the target of both the status query and the print.
        controller.setPrinterInformation(found.get(0));
        System.out.println("Status: " + controller.fetchPrinterStatus());

        // ---- 3. print a two-page label ----
        boolean[] done = { false };
        controller.setDelegate(new TepraPrintCallback() {
            public void onChangePrintOperationPhase(TepraPrint p, int phase) {
                System.out.println("Print phase: " + phase);
                // Phase 4 means the job is complete, which ends the wait below.
                done[0] = phase == 4;
            }

            public void onSuspendPrintOperation(TepraPrint p, int error, int device) {
                System.out.println("Print suspended: " + error + "/" + device);
            }

            public void onAbortPrintOperation(TepraPrint p, int error, int device) {
                System.out.println("Print aborted: " + error + "/" + device);
            }

            public void onChangeTapeFeedOperationPhase(TepraPrint p, int phase) { }

            public void onAbortTapeFeedOperation(TepraPrint p, int error, int device) { }
        });
        controller.setDrawCallback(new WordLabel());
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("ParameterKeyCopies", 1);
        parameters.put("ParameterKeyTapeWidth", 4);
        controller.doPrint(parameters);
        waitFor("the print job", () -> done[0]);

        // ---- 4. where the pages are ----
        System.out.println("Pages saved in " + pages.getAbsolutePath() + ": " + String.join(", ", pages.list()));
        printer.close();
    }
}
