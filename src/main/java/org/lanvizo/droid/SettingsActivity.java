/*
 * Settings screen that applies the chosen language, offers a PIN button and shows the cache size
 * on a button that clears the cache. The PIN button opens PinActivity in one of two modes.
 * onResume reads the PIN state again each time, so the label and state text match what PinActivity
 * left behind. The cache size is counted on a worker thread. Clearing also runs on a worker thread
 * and then calls refreshCacheSize, which is the only place that enables the button again.
 */
package org.lanvizo.droid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends BaseActivity {

    private TextView textPinState;
    private Button   btnPin;
    private Button   btnClearCache;

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Lang.apply(this);
        setTitle(R.string.settings);
        setContentView(R.layout.settings);
        setupHeader(false);
        Lang.setupSpinner(this, (Spinner) findViewById(R.id.spinLang));

        textPinState = (TextView) findViewById(R.id.textPinState);
        btnPin       = (Button)   findViewById(R.id.btnPin);
        btnPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, PinActivity.class);
                // MODE_DISABLE when a PIN is already on, which matches the "disable" label set in
                // onResume. MODE_SET sets a new PIN.
                i.putExtra(PinActivity.EXTRA_MODE, Pin.isEnabled(SettingsActivity.this) ? PinActivity.MODE_DISABLE : PinActivity.MODE_SET);
                startActivity(i);
            }
        });

        btnClearCache = (Button) findViewById(R.id.btnClearCache);
        btnClearCache.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { clearCache(); }
        });
    }

    private void refreshCacheSize() {
        // Shows a "…" placeholder in the label while the size is counted off the UI thread.
        btnClearCache.setText(getString(R.string.btn_clear_cache, "…"));
        new Thread(new Runnable() { public void run() {
            final String size = CacheStore.format(SettingsActivity.this, CacheStore.size(SettingsActivity.this));
            runOnUiThread(new Runnable() { public void run() {
                // The activity may be closing by the time the worker posts back, so the button is
                // left untouched then.
                if (isFinishing()) return;
                btnClearCache.setText(getString(R.string.btn_clear_cache, size));
                // Enabling the button here undoes the disable in clearCache, but only once a fresh
                // size is shown.
                btnClearCache.setEnabled(true);
            }});
        }}).start();
    }

    private void clearCache() {
        // Disabled so a second tap cannot start another clear while one runs; it stays off until
        // the recount finishes.
        btnClearCache.setEnabled(false);
        new Thread(new Runnable() { public void run() {
            CacheStore.clear(SettingsActivity.this);
            runOnUiThread(new Runnable() { public void run() {
                if (isFinishing()) return;
                Toast.makeText(SettingsActivity.this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
                // Recount after clearing, so the label shows the new size.
                refreshCacheSize();
            }});
        }}).start();
    }

    protected void onResume() {
        super.onResume();
        // Read on every resume because returning from PinActivity may have changed the state.
        boolean on = Pin.isEnabled(this);
        textPinState.setText(on ? R.string.pin_state_on : R.string.pin_state_off);
        btnPin.setText(on ? R.string.btn_pin_disable : R.string.btn_pin_set);
        refreshCacheSize();
    }
}
