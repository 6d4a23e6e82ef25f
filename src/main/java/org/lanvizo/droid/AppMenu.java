/*
 * Builds the two-entry options menu (settings, about) and maps a selected item to the activity it
 * opens.
 */
package org.lanvizo.droid;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

public class AppMenu {

    private static final int ID_SETTINGS = 1;
    private static final int ID_ABOUT = 2;

    /**
     * Order values 0 and 1 put Settings before About. Returning true makes the menu show.
     */
    public static boolean create(Menu menu) {
        menu.add(0, ID_SETTINGS, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, ID_ABOUT, 1, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }

    /**
     * Returns false for any other id so the caller's default menu handling still runs.
     */
    public static boolean select(Activity a, MenuItem item) {
        switch (item.getItemId()) {
            case ID_SETTINGS:
                a.startActivity(new Intent(a, SettingsActivity.class));
                return true;
            case ID_ABOUT:
                a.startActivity(new Intent(a, AboutActivity.class));
                return true;
            default:
                return false;
        }
    }
}
