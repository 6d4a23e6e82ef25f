/*
 * Keeps the activity's content clear of the system bars and the on-screen keyboard by padding the
 * content view with their insets each time the window reports new ones.
 */
package org.lanvizo.droid;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Pads the content by the system bars and the keyboard; WindowInsets.Type exists from API 30. */
class EdgeInsetsApi30 {

    static void apply(Activity a) {
        View content = a.findViewById(android.R.id.content);
        if (content == null) return;
        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets in) {
                // With both types asked at once, each side gets the larger inset, so an open
                // keyboard sets the bottom padding instead of the navigation bar.
                Insets i = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom);
                return in;
            }
        });
        // Asks for insets now, so the padding is set without waiting for the next change.
        content.requestApplyInsets();
    }
}
