package org.lanvizo.droid;

import android.view.View;

/** Sets a view's content description. */
class UiApi4 {
    /**
     * Applies to this view only; the text is passed through unchanged.
     */
    static void setContentDescription(View v, CharSequence desc) {
        v.setContentDescription(desc);
    }
}
