package org.lanvizo.droid;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Shadows;

/** Shared steps of the tests: waiting for worker threads, and the first run's disclaimer. */
class TestSupport {

    interface Cond {
        boolean ok() throws Exception;
    }

    /** Runs the main looper's posted work until the condition holds, for up to ten seconds. */
    static void waitFor(Cond c) throws Exception {
        // Robolectric's clock stands still, so the wait is counted in real sleeps.
        for (int i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (c.ok()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Presses a dialog's button and runs the click that it posts. */
    static void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Marks the disclaimer as accepted, as a user did on an earlier run. */
    static void accepted(Context ctx) {
        ctx.getSharedPreferences("lanvizo", Context.MODE_PRIVATE).edit().putBoolean("disclaimer_ok", true).commit();
    }
}
