package org.lanvizo.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Progress dialog with an indeterminate or precise bar, a percentage and a live speed.
 * Progress callbacks arrive on a worker thread; post() hops them onto the UI thread.
 */
public class TransferDialog implements Api.Progress {

    /** open transfer dialogs — so releaseFor() can find an activity's dialogs */
    private static final ArrayList<TransferDialog> active = new ArrayList<TransferDialog>();

    /**
     * Weak, so a running transfer does not hold a closed activity. post() and formatSpeed() do
     * nothing once it is gone.
     */
    private final WeakReference<Activity> owner;
    private AlertDialog dialog;
    private TextView textName, textPercent, textSpeed;
    private ProgressBar bar;

    /** set on cancel — update() returns false once set */
    public volatile boolean cancelled;

    // speed tracking
    private long  lastTime, lastBytes;
    private float speed;

    private int     lastPercent = -1;   // last rendered percentage (-1 = indeterminate)
    private boolean speedDirty;         // true once a new speed sample is ready to render
    private boolean keepOnRelease;
    private boolean backHides;

    /** runs when the user cancels (Cancel button or Back) */
    private Runnable onCancel;

    public TransferDialog(Activity act, int title) {
        owner = new WeakReference<Activity>(act);

        View v = Ui.scaleTree(act.getLayoutInflater().inflate(R.layout.transfer_dialog, null));
        textName    = (TextView) v.findViewById(R.id.transferName);
        textPercent = (TextView) v.findViewById(R.id.transferPercent);
        textSpeed   = (TextView) v.findViewById(R.id.transferSpeed);
        bar         = (ProgressBar) v.findViewById(R.id.transferBar);

        dialog = new AlertDialog.Builder(act)
            .setTitle(title)
            .setView(v)
            .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { cancelled = true; if (onCancel != null) onCancel.run(); }
            })
            .create();

        // Back key: by default cancel the transfer; if backHides, only hide the dialog
        // and leave the transfer running.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                // Hiding drops the dialog from active, so releaseFor() neither cancels nor
                // detaches it, and the transfer keeps going.
                if (backHides) { synchronized (active) { active.remove(TransferDialog.this); } }
                else { cancelled = true; if (onCancel != null) onCancel.run(); }
            }
        });
        // Removed again by dismiss(), by hiding, or through releaseFor().
        synchronized (active) { active.add(this); }
    }

    /** keep this transfer running when releaseFor() drops the dialog */
    public void setKeepOnRelease(boolean v) { keepOnRelease = v; }

    /** runs when the user cancels the transfer */
    public void setOnCancel(Runnable r) { onCancel = r; }

    /** enable the "send to background" option — a neutral button that hides without cancelling */
    public void setBackHides(boolean v) {
        backHides = v;
        Activity a = owner.get();
        // The neutral button is added only when enabling, and only while the dialog and activity
        // exist.
        if (v && dialog != null && a != null) {
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, a.getString(R.string.btn_background),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { synchronized (active) { active.remove(TransferDialog.this); } }
                });
        }
    }

    /** Post a UI action from a worker thread. Silently no-ops if the activity is gone. */
    public void post(Runnable r) {
        Activity a = owner.get();
        if (a != null) a.runOnUiThread(r);
    }

    /** Show the dialog (call on the UI thread). */
    public void show() { if (dialog != null) dialog.show(); }

    /** Dismiss the dialog and remove it from the active set. */
    public void dismiss() {
        synchronized (active) { active.remove(this); }
        // Removal from active comes first, so a failing dismiss still unregisters the dialog.
        if (dialog != null) try { dialog.dismiss(); } catch (Exception e) {}
    }

    /** Dismiss & drop every transfer dialog owned by this activity. */
    public static void releaseFor(Activity act) {
        // Detach the views so nothing leaks. A transfer kept on release is not cancelled;
        // its UI updates are guarded against the nulled views.
        ArrayList<TransferDialog> mine = new ArrayList<TransferDialog>();
        // Collect under the lock and act outside it: dismiss() takes the same lock and removes
        // from active.
        synchronized (active) {
            for (int i = 0; i < active.size(); i++) if (active.get(i).owner.get() == act) mine.add(active.get(i));
        }
        for (int i = 0; i < mine.size(); i++) {
            TransferDialog t = mine.get(i);
            // A kept transfer is not cancelled, so update() keeps returning true.
            if (!t.keepOnRelease) t.cancelled = true;
            t.dismiss(); t.dialog = null;
            // Nulling bar is what the posted UI runnables test, so they skip the detached views.
            t.textName = null; t.textPercent = null; t.textSpeed = null; t.bar = null;
        }
    }

    /** Reset for a new transfer (bar mode, labels); the UI part is posted. Call update() afterwards. */
    public void begin(final String name, final boolean sizeKnown) {
        // Under the lock because update() reads these fields on the worker thread.
        synchronized (this) { lastTime = 0; lastBytes = 0; speed = 0; lastPercent = -1; speedDirty = false; }
        post(new Runnable() { public void run() {
            if (bar == null) return;
            textName.setText(name);
            bar.setIndeterminate(!sizeKnown);
            bar.setProgress(0);
            textPercent.setText("");
            textSpeed.setText("");
        }});
    }

    /**
     * Progress callback — runs on the worker thread (Api.Progress). The speed is sampled at
     * most every 500 ms and smoothed; the UI is only updated when the percentage or the speed
     * changed. Returns false to cancel.
     */
    public boolean update(long done, long total) {
        final int percent; final String speedText;
        synchronized (this) {
            long now = SystemClock.uptimeMillis();
            // The first call only sets the baseline. No speed appears until 500 ms have passed.
            if (lastTime == 0) { lastTime = now; lastBytes = done; }
            long dt = now - lastTime;
            if (dt >= 500) {
                // E.g. 300000 bytes in 600 ms gives 500000 B/s.
                float inst = ((float) (done - lastBytes)) * 1000f / dt;   // bytes/sec
                // The first sample is taken as is, then 60% old plus 40% new. E.g. 500000 and
                // 250000 give 400000.
                speed = (speed == 0) ? inst : speed * 0.6f + inst * 0.4f; // light smoothing
                lastTime = now; lastBytes = done;
                speedDirty = true;
            }
            // Capped at 100. An unknown total (0 or less) gives -1, and the bar is then left
            // alone. E.g. 512 of 2048 gives 25.
            percent = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
            // Posting is skipped when neither value changed, which limits UI-thread traffic.
            // Cancel is still reported.
            if (percent == lastPercent && !speedDirty) return !cancelled;
            lastPercent = percent;
            speedDirty = false;
            speedText = speed > 0 ? formatSpeed(speed) : "";
        }
        post(new Runnable() { public void run() {
            if (bar == null) return;   // released between the post and now
            if (percent >= 0) { bar.setProgress(percent); textPercent.setText(percent + "%"); }
            textSpeed.setText(speedText);
        }});
        return !cancelled;
    }

    // Speed text from the app's own strings: MB/s from 1 MB/s up, else KB/s.
    private String formatSpeed(float bytesPerSec) {
        Activity a = owner.get();
        if (a == null) return "";
        String per = a.getString(R.string.unit_per_sec);
        // E.g. 1572864 B/s gives 15 tenths, shown as 1.5 MB. 512 B/s is raised to 1 KB rather than
        // shown as 0.
        if (bytesPerSec >= 1024f * 1024f)
            return ((int) (bytesPerSec * 10f / (1024f * 1024f))) / 10.0 + " " + a.getString(R.string.unit_mb) + per;
        return Math.max(1, (int) (bytesPerSec / 1024f)) + " " + a.getString(R.string.unit_kb) + per;
    }
}
