/*
 * Exercises PinActivity under Robolectric. One test relocks a SettingsActivity after it spends
 * more than two seconds stopped; the other covers the keypad's failure count and its 30-second
 * lockout. open and type are shared with SettingsTest, and setUp clears the static count of
 * started screens so each test starts as if no screen were open.
 */
package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The PIN lock: relock after the grace time, and the lockout after five wrong PINs. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private Context ctx;

    /**
     * Asserts the intent targets PinActivity before building an activity from it, so a test fails
     * plainly if another screen was started.
     */
    static PinActivity open(Intent i) {
        assertEquals(PinActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(PinActivity.class, i).setup().get();
    }

    /** Presses the keypad's buttons for each digit, then OK. */
    static void type(PinActivity a, String digits) {
        ViewGroup pad = (ViewGroup) a.findViewById(R.id.pinKeypad);
        // Runs one step past the last digit, where the label becomes the OK key; for "12" it
        // clicks 1, then 2, then OK.
        for (int i = 0; i <= digits.length(); i++) {
            String label = i < digits.length() ? digits.substring(i, i + 1) : "\u2713";
            // Every child of every keypad row is cast to Button and compared by text, so a label
            // on more than one button clicks all of them.
            for (int r = 0; r < pad.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) pad.getChildAt(r);
                for (int k = 0; k < row.getChildCount(); k++) {
                    View b = row.getChildAt(k);
                    if (((Button) b).getText().toString().equals(label)) b.performClick();
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.accepted(ctx);
        // Activities of other tests left the app-wide count of started screens above zero.
        Field f = BaseActivity.class.getDeclaredField("started");
        f.setAccessible(true);
        // The target is null because the field is static.
        f.setInt(null, 0);
    }

    @Test
    public void relocksAfterMoreThanTwoSecondsInTheBackground() throws Exception {
        Pin.set(ctx, "2468");
        // Starts unlocked, as if the PIN had just been entered.
        Pin.unlocked = true;
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(View.VISIBLE, c.get().getWindow().getDecorView().getVisibility());
        c.pause().stop();
        c.restart().resume();
        // A short trip away keeps it unlocked.
        assertTrue(Pin.unlocked);
        c.pause().stop();
        // 2100 ms is just over the two seconds that the earlier short trip stayed within.
        Thread.sleep(2100);
        c.restart().resume();
        assertFalse(Pin.unlocked);
        // While locked, the window's content is hidden and a PinActivity is started on top.
        assertEquals(View.INVISIBLE, c.get().getWindow().getDecorView().getVisibility());
        PinActivity lock = open(Shadows.shadowOf(c.get()).getNextStartedActivity());
        type(lock, "2468");
        assertTrue(Pin.unlocked);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void fiveWrongPinsBlockTheKeypad() {
        Pin.set(ctx, "2468");
        Intent i = new Intent(ctx, PinActivity.class).putExtra("mode", 0);
        PinActivity a = open(i);
        TextView err = (TextView) a.findViewById(R.id.pinError);
        // The two-digit entry is rejected as too short and is not counted as a try: four wrong
        // PINs after it still show pin_wrong, and the fifth brings the block.
        type(a, "12");
        assertEquals(a.getString(R.string.pin_short), err.getText().toString());
        for (int n = 0; n < 4; n++) type(a, "1111");
        assertEquals(a.getString(R.string.pin_wrong), err.getText().toString());
        type(a, "1111");
        assertEquals(a.getString(R.string.pin_blocked, 30), err.getText().toString());
        // Even the right PIN is refused during the lockout.
        type(a, "2468");
        assertFalse(a.isFinishing());
        // The lockout still ends more than 29 s from now, so the accepted digits did not clear it.
        assertTrue(Pin.blockedUntil(ctx) > System.currentTimeMillis() + 29000);
    }
}
