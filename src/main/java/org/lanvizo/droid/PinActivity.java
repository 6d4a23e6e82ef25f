/*
 * A numeric keypad screen that serves three modes chosen by an intent extra: unlocking, setting a
 * new PIN and turning the PIN off. Each key press goes through onKey, which refuses input during a
 * lockout, edits the entered digits and redraws them as dots, and the OK key calls submit. Setting
 * needs two matching entries and stores the PIN through Pin.set. The other modes verify with
 * Pin.check, count failures through Pin.registerFailure and, on success, mark Pin.unlocked and
 * finish.
 */
package org.lanvizo.droid;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PinActivity extends BaseActivity {

    /** What the activity is for. */
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_UNLOCK = 0;
    public static final int MODE_SET = 1;
    public static final int MODE_DISABLE = 2;

    /**
     * Five wrong entries in a row start a 30-second lockout.
     */
    private static final int MAX_TRIES = 5;
    private static final int LOCK_SECONDS = 30;

    private int mode;
    /** When setting, the PIN must be typed twice; this holds the first one. */
    private String firstEntry;

    /**
     * Digits typed so far, which onKey caps at Pin.MAX.
     */
    private final StringBuffer entered = new StringBuffer();
    private TextView textPrompt;
    private TextView textDots;
    private TextView textError;

    @Override
    protected boolean lockable() { return false; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lang.apply(this);
        // A missing extra means unlock mode.
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_UNLOCK);
        setTitle(R.string.pin_title);

        setContentView(R.layout.pin);
        setupHeader(false);
        textPrompt = (TextView) findViewById(R.id.pinPrompt);
        textDots = (TextView) findViewById(R.id.pinDots);
        textError = (TextView) findViewById(R.id.pinError);
        buildKeypad((LinearLayout) findViewById(R.id.pinKeypad));
        showPrompt();
        refresh();
    }

    private void showPrompt() {
        if (mode == MODE_SET) {
            textPrompt.setText(firstEntry == null ? R.string.pin_new : R.string.pin_repeat);
        } else if (mode == MODE_DISABLE) {
            textPrompt.setText(R.string.pin_confirm_off);
        } else {
            textPrompt.setText(R.string.pin_enter);
        }
    }

    private int dp(int v) {
        return Ui.px(this, v);
    }

    /** Three columns of digits, plus backspace and accept. */
    private void buildKeypad(LinearLayout pad) {
        // "<" and "OK" are key codes only. Their buttons show backspace and check-mark symbols,
        // but onKey still receives these codes.
        final String[][] rows = {
                {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"<", "0", "OK"}
        };
        for (int r = 0; r < rows.length; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 3; c++) {
                final String key = rows[r][c];
                Button b = new Button(this);
                b.setText("<".equals(key) ? "\u232B" : ("OK".equals(key) ? "\u2713" : key));
                b.setTextSize(22 * Ui.scale(this));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { onKey(key); }
                });
                // Zero width with weight 1 splits each row into three equal buttons, each 58 dp
                // tall.
                row.addView(b, new LinearLayout.LayoutParams(0, dp(58), 1));
            }
            pad.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void onKey(String key) {
        // During a lockout every key is ignored, backspace included, and the remaining time is
        // shown instead.
        if (blocked()) return;
        textError.setText("");
        if ("<".equals(key)) {
            if (entered.length() > 0) entered.setLength(entered.length() - 1);
        } else if ("OK".equals(key)) {
            submit();
            return;
        } else if (entered.length() < Pin.MAX) {
            entered.append(key);
        }
        refresh();
    }

    private void refresh() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < entered.length(); i++) sb.append("\u25CF ");
        // Shows one dot per digit, separated by spaces. With no digits, a single space is set
        // instead of empty text.
        textDots.setText(sb.length() == 0 ? " " : sb.toString().trim());
    }

    /** True while the keypad should refuse input because of an active lockout. */
    private boolean blocked() {
        long left = Pin.blockedUntil(this) - System.currentTimeMillis();
        if (left > 0) {
            // Rounds the remaining time up to whole seconds, so 1500 ms left shows 2 and 30000 ms
            // shows 30.
            textError.setText(getString(R.string.pin_blocked, (int) ((left + 999) / 1000)));
            return true;
        }
        return false;
    }

    private void submit() {
        String pin = entered.toString();
        // A too-short entry keeps its digits, so more can be added.
        if (pin.length() < Pin.MIN) {
            textError.setText(R.string.pin_short);
            return;
        }

        if (mode == MODE_SET) {
            if (firstEntry == null) {
                // The first entry is held and the prompt switches to the repeat message. Nothing
                // is stored yet.
                firstEntry = pin;
                entered.setLength(0);
                showPrompt();
                refresh();
                return;
            }
            if (firstEntry.equals(pin)) {
                Pin.set(this, pin);
                Pin.unlocked = true;
                Toast.makeText(this, R.string.pin_set_done, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // On a mismatch both entries are discarded and setting starts over.
                firstEntry = null;
                entered.setLength(0);
                showPrompt();
                refresh();
                textError.setText(R.string.pin_mismatch);
            }
            return;
        }

        if (Pin.check(this, pin)) {
            // A correct PIN clears the failure count and any lockout time.
            Pin.resetFailures(this);
            Pin.unlocked = true;
            if (mode == MODE_DISABLE) {
                // Turning the PIN off needs the current PIN first. clear then removes the hash,
                // salt and counters.
                Pin.clear(this);
                Toast.makeText(this, R.string.pin_off_done, Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            entered.setLength(0);
            refresh();
            // The lockout lasts 30000 ms. When this failure starts it, blocked() shows the
            // countdown in place of the wrong-PIN message.
            if (Pin.registerFailure(this, MAX_TRIES, LOCK_SECONDS * 1000L)) {
                blocked();
            } else {
                textError.setText(R.string.pin_wrong);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the unlock screen leaves the app instead of exposing
        // whatever was underneath.
        if (keyCode == KeyEvent.KEYCODE_BACK && mode == MODE_UNLOCK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
