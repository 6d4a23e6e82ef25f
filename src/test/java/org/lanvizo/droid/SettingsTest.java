/*
 * Drives SettingsActivity under Robolectric. Choosing a language restarts settings, and the
 * welcome screen beneath it restarts when it resumes. The PIN button sets a PIN through
 * PinActivity and later turns it off there. The cache button shows and clears the size of files
 * under the cache directory. StartTest's launch and nextStarted and PinTest's open and type are
 * reused, and started activities are read through Robolectric shadows.
 */
package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Settings: language, PIN set and turned off, cache size and clear. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestSupport.accepted(RuntimeEnvironment.getApplication());
    }

    @Test
    public void languageSwitchRestartsOpenScreensInRussian() {
        WelcomeActivity welcome = StartTest.launch();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        ((Spinner) a.findViewById(R.id.spinLang)).setSelection(2);
        // The selection callback is posted to the main looper, so idling runs it before the
        // checks.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // Settings restarts itself; the intent it started is built into a new activity, which
        // shows the Russian title.
        Intent again = Shadows.shadowOf(a).getNextStartedActivity();
        SettingsActivity ru = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
        assertEquals("Настройки", ((TextView) ru.findViewById(R.id.headerTitle)).getText().toString());

        // The welcome page under it restarts when it comes back.
        Shadows.shadowOf(welcome).getNextStartedActivity();
        // onResume is called directly; the welcome page sees the changed language, finishes and
        // starts a fresh WelcomeActivity.
        welcome.onResume();
        assertTrue(welcome.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), StartTest.nextStarted(welcome));
    }

    @Test
    public void pinIsSetAndTurnedOff() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        // With no PIN set, the button starts PinActivity for a new PIN, typed twice to confirm.
        a.findViewById(R.id.btnPin).performClick();
        PinActivity set = PinTest.open(Shadows.shadowOf(a).getNextStartedActivity());
        PinTest.type(set, "1234");
        PinTest.type(set, "1234");
        assertTrue(set.isFinishing());
        assertTrue(Pin.isEnabled(a));

        // Pausing and resuming refreshes the PIN state text.
        c.pause().resume();
        assertEquals(a.getString(R.string.pin_state_on), ((TextView) a.findViewById(R.id.textPinState)).getText().toString());
        // With a PIN on, the button starts PinActivity again, and the current PIN turns the lock
        // off.
        a.findViewById(R.id.btnPin).performClick();
        PinActivity off = PinTest.open(Shadows.shadowOf(a).getNextStartedActivity());
        PinTest.type(off, "1234");
        assertTrue(off.isFinishing());
        assertFalse(Pin.isEnabled(a));
        assertEquals(a.getString(R.string.pin_off_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheSizeIsShownAndCleared() throws Exception {
        final File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img/x.jpg");
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        // 3000 zero bytes, which the button shows as 3 KB.
        out.write(new byte[3000]);
        out.close();
        final SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final Button b = (Button) a.findViewById(R.id.btnClearCache);
        // The size appears only after it has been counted, so the test waits for the text instead
        // of reading it at once.
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() { return b.getText().toString().equals("Clear cache (3 KB)"); }
        });
        b.performClick();
        TestSupport.waitFor(new TestSupport.Cond() {
            // Waiting for the button to be enabled as well as showing 0 KB means the clear has
            // ended, not just that the label changed.
            public boolean ok() { return b.isEnabled() && b.getText().toString().equals("Clear cache (0 KB)"); }
        });
        // The file itself is deleted, not only the shown size reset.
        assertFalse(f.exists());
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
    }
}
