package org.lanvizo.droid;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Shadows;

import standin.InstanceServer;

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

    private static InstanceServer shared;

    /**
     * The stand-in instance that the tests share, on a free port; its state goes on from test to
     * test. A test that needs a fresh one, or port 8080, starts and stops its own.
     */
    static InstanceServer instance() throws Exception {
        if (shared == null) shared = InstanceServer.start(0);
        return shared;
    }

    /** Saves a session of the account with that phone, as a finished login does. */
    static Api signedIn(Context ctx, InstanceServer server, String phone) {
        accepted(ctx);
        Api api = Api.load(ctx);
        api.setBaseUrl(server.baseUrl());
        api.setUser(server.signIn(phone));
        api.save(ctx);
        return api;
    }

    /** Marks the disclaimer as accepted, as a user did on an earlier run. */
    static void accepted(Context ctx) {
        ctx.getSharedPreferences("lanvizo", Context.MODE_PRIVATE).edit().putBoolean("disclaimer_ok", true).commit();
    }
}
