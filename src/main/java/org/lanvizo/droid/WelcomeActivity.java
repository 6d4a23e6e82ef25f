/*
 * Entry screen for logged-out users: it sends a logged-in user straight to MainActivity, and
 * otherwise shows the app icon and label with a button to LoginActivity. It records the language
 * in force at creation and calls Lang.restart on resume when that setting has changed.
 */
package org.lanvizo.droid;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Start page shown when logged out: app icon, name and a button leading to the login screen.
 */
public class WelcomeActivity extends BaseActivity {

    private String appliedLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lang.apply(this);
        // Read after Lang.apply, so onResume can detect a language changed on another screen.
        appliedLang = Lang.get(this);
        if (Api.load(this).isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.welcome);
        setupHeader(true);
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = AppInfo.applicationInfo(this);
        ((ImageView) findViewById(R.id.imgIcon)).setImageDrawable(pm.getApplicationIcon(ai));
        ((TextView) findViewById(R.id.textName)).setText(pm.getApplicationLabel(ai));
        ((Button) findViewById(R.id.btnStart)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                // Finishing removes this screen, so Back from login does not return here.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return AppMenu.create(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppMenu.select(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A language changed on another screen, for example through the menu, restarts this screen
        // in the new language.
        if (appliedLang != null && !appliedLang.equals(Lang.get(this))) {
            Lang.restart(this);
        }
    }
}
