package org.lanvizo.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/** The notice shown on every screen until the user accepts it once; exit closes the screen. */
public class Disclaimer {

    private static final String PREFS = "lanvizo";
    private static final String KEY = "disclaimer_ok";

    /** The dialog now shown, so that a second resume does not stack another one. */
    private static AlertDialog shown;

    public static boolean needed(Context ctx) {
        return !ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void show(final Activity a) {
        if (shown != null && shown.isShowing() && shown.getOwnerActivity() == a) return;
        String msg = a.getString(R.string.about_disclaimer) + "\n\n" + a.getString(R.string.warning_new_accounts);
        // Android before 5 gets one more warning.
        if (Api.sdkLevel() < 21) msg += "\n\n" + a.getString(R.string.warn_android5);
        AlertDialog d = new AlertDialog.Builder(a)
                .setTitle(R.string.warn_title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.warn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor e = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
                        e.putBoolean(KEY, true);
                        e.commit();
                        shown = null;
                        // Shows the content, or the PIN screen when a PIN is set.
                        if (a instanceof BaseActivity) ((BaseActivity) a).recheckLock();
                    }
                })
                .setNegativeButton(R.string.warn_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        shown = null;
                        a.finish();
                    }
                })
                .create();
        d.setOwnerActivity(a);
        shown = d;
        d.show();
    }
}
