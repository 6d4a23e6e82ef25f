/*
 * Checks the About screen from start to licence: the version text mentions 1.0, the last credits
 * row is the licence link, and clicking it opens the licence screen, whose list holds five
 * paragraphs with wrapped lines joined.
 */
package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** About: version and credits, and a licence opened as paragraphs. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void licenceOpensAsParagraphs() throws Exception {
        TestSupport.accepted(RuntimeEnvironment.getApplication());
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.textVersion)).getText().toString().contains("1.0"));
        ViewGroup credits = (ViewGroup) a.findViewById(R.id.credits);
        View last = credits.getChildAt(credits.getChildCount() - 1);
        assertEquals("License: GPL-3.0 \u203A", ((TextView) last).getText().toString());
        last.performClick();
        // The licence screen is built from the intent the click started, so it gets the extras the
        // About screen put in it.
        LicenseActivity l = Robolectric.buildActivity(LicenseActivity.class,
                Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) l.findViewById(R.id.listLicense);
        // The list gets its adapter only some time after the screen is set up, so the test polls
        // for it instead of checking at once.
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() { return list.getAdapter() != null; }
        });
        assertEquals("GPL-3.0", l.getTitle().toString());
        // Five rows, one per paragraph; item 1 is the second paragraph.
        assertEquals(5, list.getAdapter().getCount());
        // The wrapped lines of a paragraph are joined by spaces.
        assertEquals("This app is free software, offered under the terms of the GNU General Public"
                + " License as published by the Free Software Foundation, version 3 of that"
                + " licence (or, at your choice, any later version).", list.getAdapter().getItem(1));
    }
}
