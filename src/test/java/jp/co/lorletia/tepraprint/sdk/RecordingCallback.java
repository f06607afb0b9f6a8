package jp.co.lorletia.tepraprint.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Records what a job tells the app, one "kind:values" line an event. */
public class RecordingCallback implements TepraPrintCallback {

    /**
     * Copy-on-write, since callbacks add while the test thread reads.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Tests compare the whole list, so both the order and the count of events matter.
     */
    @Override public void onChangePrintOperationPhase(TepraPrint p, int phase) { events.add("phase:" + phase); }
    @Override public void onSuspendPrintOperation(TepraPrint p, int e, int d) { events.add("suspend:" + e + "," + d); }
    @Override public void onAbortPrintOperation(TepraPrint p, int e, int d) { events.add("abort:" + e + "," + d); }
    @Override public void onChangeTapeFeedOperationPhase(TepraPrint p, int phase) { events.add("feed:" + phase); }
    @Override public void onAbortTapeFeedOperation(TepraPrint p, int e, int d) { events.add("feedabort:" + e + "," + d); }

    /** Waits until the event comes, idling the main looper meanwhile. */
    public void await(String event) {
        // This gives up after 60 s without failing; the assert that follows reports it.
        await(() -> events.contains(event), 60000);
    }

    /** Idles the main looper until the condition holds or the time is up; true when it holds. */
    public static boolean await(BooleanSupplier condition, long millis) {
        // Wall-clock deadline. With millis of zero or less, it returns true if the condition
        // already holds, and false otherwise.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Tasks posted to the main looper, broadcasts included, run only when idled here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets background threads move on between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return true;
    }
}
