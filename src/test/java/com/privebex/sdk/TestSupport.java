/*
 * Test helpers for the SDK tests. await polls a condition while idling the Robolectric main
 * looper, so main-thread work posted by background threads gets run during the wait. Events
 * records each SDK event's name and JSON payload in two parallel lists.
 */
package com.privebex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Waits for io work while running the main looper, and records SDK events. */
public final class TestSupport {

    private TestSupport() {}

    /**
     * Polls done about every 5 ms for up to 10 seconds of wall-clock time, and throws
     * AssertionError if that time runs out or the sleep is interrupted.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs any main-thread tasks posted just before done became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static final class Events implements PriveBexSdkListener {
        /**
         * Copy-on-write lists let events arrive from any thread while the test reads them. Entry i
         * of names and entry i of payloads belong to the same event.
         */
        public final List<String> names = new CopyOnWriteArrayList<>();
        public final List<String> payloads = new CopyOnWriteArrayList<>();

        @Override public void onEvent(String name, String json) {
            names.add(name);
            payloads.add(json);
        }

        /** The payload of the latest event of that name, or null. */
        public String last(String name) {
            int i = names.lastIndexOf(name);
            return i < 0 ? null : payloads.get(i);
        }
    }
}
