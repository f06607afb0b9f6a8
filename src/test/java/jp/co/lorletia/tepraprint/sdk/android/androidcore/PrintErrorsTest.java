/*
 * Runs print jobs through PrintController over TCP to a StandInPrinter on the loopback address,
 * then checks the phase, suspend and abort events that RecordingCallback records and the pages the
 * printer saved. Each test changes the printer's tape, cover or reserve before or during a job.
 * Tests that suspend then restore that state, clear the events and call resumeOfPrint, so the
 * later assertions see only the resumed job.
 */
package jp.co.lorletia.tepraprint.sdk.android.androidcore;

import static jp.co.lorletia.tepraprint.sdk.android.androidcore.NetworkJobsTest.pageCount;
import static jp.co.lorletia.tepraprint.sdk.android.androidcore.NetworkJobsTest.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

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

/** What a job tells the app when the printer is in the way, against the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintErrorsTest {

    private StandInPrinter printer;
    /**
     * One recorder is shared by every controller a test builds, so tests clear its events before
     * reusing it.
     */
    private RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() throws IOException {
        StandInSetup.setPhoneOnLoopback();
        printer = StandInSetup.startPrinter("SR5900P");
        // Width 4 matches the width every job asks for except the mismatch case, and 10000 dots
        // leaves room for the short pages printed here.
        printer.loadTape(4, 10000);
    }

    @After
    public void tearDown() throws IOException {
        // Closing the printer closes its listening socket and every connection it still serves.
        printer.close();
    }

    private PrintController controller(String usbmdl, int pages, int length) {
        PrintController controller = new PrintController();
        controller.setCaller(new TepraPrint(RuntimeEnvironment.getApplication()));
        controller.setDelegate(callback);
        controller.setPrinterInformation(StandInSetup.networkPrinter(printer.getPort(), usbmdl));
        Rect[] rects = new Rect[pages];
        // The same Rect is drawn on every page: a 10 by 32 block at the start of a page that is
        // length long and 32 high.
        Arrays.fill(rects, new Rect(0, 0, 10, 32));
        controller.setDrawCallback(new RectangleDraw(length, 32, rects));
        return controller;
    }

    /** Prints a 3-page label with one page of tape left, and returns what the app was told. */
    private String runOutOfTape(PrintController controller) {
        // StandInPrinter prints a page only when its raster rows fit in the tape left; the first
        // page that does not fit sets tapeEnd, which reads as no tape until the next loadTape.
        printer.loadTape(4, 150);
        controller.doPrint(parameters(1, 4));
        // Waits for either a suspend or phase 4, so the same helper returns both for a model that
        // suspends and for one that aborts and finishes.
        RecordingCallback.await(() -> callback.events.stream().anyMatch(e -> e.startsWith("suspend") || e.equals("phase:4")), 60000);
        return String.join(" ", callback.events);
    }

    @Test
    public void suspendsWhenTapeRunsOutAndResumesAfterReload() {
        PrintController controller = controller("SR5900P", 3, 100);
        assertEquals("phase:1 phase:2 suspend:-5,2", runOutOfTape(controller));
        assertEquals(1, pageCount(printer));

        // loadTape clears tapeEnd.
        printer.loadTape(4, 1000);
        callback.events.clear();
        controller.resumeOfPrint();
        callback.await("phase:4");

        assertEquals(Arrays.asList("phase:1", "phase:2", "phase:3", "phase:4"), callback.events);
        // Three pages in all: the one printed before the tape ran out and the two printed after
        // the resume.
        assertEquals(3, pageCount(printer));
    }

    @Test
    public void abortsWhereTheModelCannotResume() {
        // Same tape shortage, but with SR5500P as the reported model the job aborts instead of
        // suspending, and it still ends with phase 4.
        assertEquals("phase:1 phase:2 abort:-5,-11 phase:4", runOutOfTape(controller("SR5500P", 3, 100)));
        assertEquals(1, pageCount(printer));
    }

    @Test
    public void cancelEndsALongJobEarly() {
        PrintController controller = controller("SR5900P", 1, 2000);
        printer.loadTape(4, 1000000);
        controller.doPrint(parameters(99, 4));
        // The cancel waits until at least one page is out, so it stops a running job rather than
        // one not yet started.
        assertTrue(RecordingCallback.await(() -> pageCount(printer) > 0, 60000));
        controller.cancelPrint();
        callback.await("phase:4");

        assertTrue(pageCount(printer) < 99);
        assertTrue(callback.events.stream().noneMatch(e -> e.startsWith("abort")));
    }

    /** Prints one page and returns what the app was told. */
    private String print(Map<String, Object> parameters) {
        callback.events.clear();
        controller("SR5900P", 1, 50).doPrint(parameters);
        callback.await("phase:4");
        return String.join(" ", callback.events);
    }

    @Test
    public void abortsOnCoverOpenAndTapeWidthMismatch() {
        printer.setCoverOpen(true);
        // The first job meets an open cover; the second asks for width 6 while width 4 is loaded.
        // Neither job prints a page.
        assertEquals("phase:1 abort:-5,-4 phase:4", print(parameters(1, 4)));
        printer.setCoverOpen(false);
        assertEquals("phase:1 abort:-5,-9 phase:4", print(parameters(1, 6)));
        assertEquals(0, pageCount(printer));
    }

    @Test
    public void waitsForAnotherConnectionOnlyWhenAsked() {
        // This second connection takes the printer's reserve first, so StandInPrinter refuses the
        // reserve to the controller's connection and reports another user in its status.
        DeviceConnection other = new DeviceConnectionPort9100TCP(StandInSetup.networkPrinter(printer.getPort(), "SR5900P"));
        assertEquals(DeviceAccessStatus.DeviceAccessStatusConnectionSuccess, other.accessManager.requestAccess());
        assertEquals("phase:1 abort:-5,-6 phase:4", print(parameters(1, 4)));

        callback.events.clear();
        PrintController controller = controller("SR5900P", 1, 50);
        Map<String, Object> parameters = parameters(1, 4);
        parameters.put("ParameterKeyOtherUsingWaitingRequired", true);
        controller.doPrint(parameters);
        callback.await("suspend:-7,-6");
        // The reserve is freed before resumeOfPrint so that the resumed job can take it.
        other.accessManager.releaseAccess();
        controller.resumeOfPrint();
        callback.await("phase:4");

        assertEquals(Arrays.asList("phase:1", "suspend:-7,-6", "phase:2", "phase:3", "phase:4"), callback.events);
        assertEquals(1, pageCount(printer));
    }
}
