package org.lanvizo.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Locale;

/** The app's language: automatic (the system's), English or Russian. */
public class Lang {

    private static final String PREFS = "lanvizo";
    private static final String KEY = "lang";
    /** Spinner positions: auto, English, Russian. */
    private static final String[] CODES = {"", "en", "ru"};

    /** The chosen language code, "" for automatic. */
    public static String get(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    /** Sets the activity's resources to the chosen language; call before inflating anything. */
    public static void apply(Activity a) {
        String code = get(a);
        Locale loc = code.length() == 0 ? Resources.getSystem().getConfiguration().locale : new Locale(code);
        Resources r = a.getResources();
        Configuration c = new Configuration(r.getConfiguration());
        c.locale = loc;
        r.updateConfiguration(c, r.getDisplayMetrics());
    }

    /** Recreates the screen, so that it shows the language chosen meanwhile. */
    public static void restart(Activity a) {
        Intent i = a.getIntent();
        a.finish();
        a.startActivity(i);
    }

    public static void setupSpinner(final Activity a, Spinner s) {
        String[] labels = {a.getString(R.string.lang_auto), "English", "Русский"};
        ArrayAdapter<String> ad = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, labels);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(ad);
        String cur = get(a);
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(cur)) s.setSelection(i);
        }
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selection made above reports the current language, which changes nothing.
                if (CODES[position].equals(get(a))) return;
                SharedPreferences.Editor e = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
                e.putString(KEY, CODES[position]);
                e.commit();
                restart(a);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
