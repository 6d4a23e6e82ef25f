/*
 * Robolectric tests that launch WelcomeActivity as the launcher would and drive the first run
 * through it: the disclaimer dialog, the Start button leading to Login, the exit button closing
 * the screen, a saved session skipping ahead to the chat list, and the menu. The launch and
 * nextStarted helpers are shared by every test; dialog buttons are pressed through TestSupport.
 * One test starts a local InstanceServer so the login screen can reach a live instance.
 */
package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import standin.InstanceServer;

/** The start: Welcome as the launcher opens it, the disclaimer, Login, the chat list and the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static WelcomeActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
        return Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
    }

    /**
     * The class name of the activity the given screen asked to start, read from Robolectric's
     * record of started intents.
     */
    static String nextStarted(Activity a) {
        return Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunShowsDisclaimerThenStartOpensLogin() {
        WelcomeActivity a = launch();
        assertEquals("Lanvizo", ((TextView) a.findViewById(R.id.textName)).getText().toString());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        TestSupport.press(d, AlertDialog.BUTTON_POSITIVE);
        a.findViewById(R.id.btnStart).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(a));
        assertTrue(a.isFinishing());

        // Accepted once, the disclaimer is not shown again.
        launch();
        // After acceptance the second launch opens no dialog of its own, so the latest dialog is
        // still the one accepted above.
        assertTrue(ShadowDialog.getLatestDialog() == d);
    }

    @Test
    public void startReachesLoginWithTheInstanceOnline() throws Exception {
        // Port 8080 matches the only host in Instances.HOSTS, so the login screen's row for it can
        // reach this server.
        InstanceServer s = InstanceServer.start(8080);
        try {
            WelcomeActivity a = launch();
            TestSupport.press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
            a.findViewById(R.id.btnStart).performClick();
            Intent i = Shadows.shadowOf(a).getNextStartedActivity();
            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
            // The row fills in only once the instance answers, so the test polls until it reads
            // the host followed by a time in milliseconds.
            TestSupport.waitFor(new TestSupport.Cond() {
                public boolean ok() {
                    return LoginTest.row(login).matches("localhost:8080   \\d+ ms");
                }
            });
        } finally {
            // Stopped in finally so the port is freed even when the wait fails.
            s.stop();
        }
    }

    @Test
    public void disclaimerExitClosesTheScreen() {
        WelcomeActivity a = launch();
        TestSupport.press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        // Exit stores nothing, so the notice is still needed on the next start.
        assertTrue(Disclaimer.needed(a));
    }

    @Test
    public void savedSessionGoesStraightToTheChatList() {
        // A login saved through Api before the launch makes Welcome forward straight to
        // MainActivity and finish.
        Api api = Api.load(RuntimeEnvironment.getApplication());
        api.setBaseUrl("http://localhost:8080");
        api.setUser("token");
        api.save(RuntimeEnvironment.getApplication());
        WelcomeActivity a = launch();
        assertEquals(MainActivity.class.getName(), nextStarted(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        TestSupport.accepted(RuntimeEnvironment.getApplication());
        WelcomeActivity a = launch();
        Shadows.shadowOf(a).clickMenuItem(1);
        assertEquals(SettingsActivity.class.getName(), nextStarted(a));
        Shadows.shadowOf(a).clickMenuItem(2);
        assertEquals(AboutActivity.class.getName(), nextStarted(a));
    }
}
