/*
 * Checks under Robolectric for helpers that screens share: Plural's one, few and many forms in
 * English and Russian, Pin's salted hash and failure lockout, and Ui.scale for three screen sizes
 * set through qualifiers.
 */
package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The rules that settings, the PIN lock and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private String members(int n) {
        return Plural.format(ctx, n, R.string.members_one, R.string.members_few, R.string.members_many);
    }

    @Test
    public void englishPluralHasOneAndMany() {
        assertEquals("1 member", members(1));
        assertEquals("2 members", members(2));
        // The thousands are grouped with a no-break space.
        assertEquals("12\u00A0345 members", members(12345));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianPluralHasOneFewMany() {
        // Russian picks the form by the last digits: 21 ends in 1 and takes the one form, 3 takes
        // the few form, and 12 and 111 end in 11 to 14 and take the many form.
        assertEquals("21 участник", members(21));
        assertEquals("3 участника", members(3));
        assertEquals("12 участников", members(12));
        assertEquals("111 участников", members(111));
    }

    @Test
    public void pinIsSaltedAndLocksOutAfterMaxTries() {
        Pin.set(ctx, "1234");
        // Reads the stored hash straight from preferences; setting the same PIN again stores a
        // different value, which shows a fresh salt on each set.
        String first = ctx.getSharedPreferences("lanvizo", Context.MODE_PRIVATE).getString("pin_hash", null);
        Pin.set(ctx, "1234");
        assertNotEquals(first, ctx.getSharedPreferences("lanvizo", Context.MODE_PRIVATE).getString("pin_hash", null));
        assertTrue(Pin.check(ctx, "1234"));
        assertFalse(Pin.check(ctx, "4321"));

        // With a maximum of 3 and a 1000 ms lockout, the first two failures return false and leave
        // blockedUntil at 0; the third returns true and sets it in the future.
        for (int i = 0; i < 2; i++) assertFalse(Pin.registerFailure(ctx, 3, 1000));
        assertEquals(0, Pin.blockedUntil(ctx));
        assertTrue(Pin.registerFailure(ctx, 3, 1000));
        assertTrue(Pin.blockedUntil(ctx) > System.currentTimeMillis());
        // The count starts over after a lockout.
        assertFalse(Pin.registerFailure(ctx, 3, 1000));
        Pin.resetFailures(ctx);
        assertEquals(0, Pin.blockedUntil(ctx));
        Pin.clear(ctx);
        assertFalse(Pin.check(ctx, "1234"));
    }

    private float freshScale() throws Exception {
        Field f = Ui.class.getDeclaredField("cached");
        f.setAccessible(true);
        // -1 clears a value cached by an earlier test, so scale is computed again for this test's
        // qualifiers.
        f.setFloat(null, -1f);
        return Ui.scale(ctx);
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void scaleGrowsWithTheSmallerSide() throws Exception {
        // A 600 dp smaller side gives 1.375; in the tests below a 420 dp side gives exactly 1 and
        // a 1200 dp side is held at 1.6.
        assertEquals(1.375f, freshScale(), 0.001f);
    }

    @Test
    @Config(qualifiers = "w420dp-h700dp")
    public void scaleNearOneStaysOne() throws Exception {
        assertEquals(1f, freshScale(), 0f);
    }

    @Test
    @Config(qualifiers = "w1200dp-h1600dp")
    public void scaleIsCapped() throws Exception {
        assertEquals(1.6f, freshScale(), 0f);
    }
}
