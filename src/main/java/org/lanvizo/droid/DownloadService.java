/*
 * Runs queued download jobs on one background thread inside a started service, mirroring progress
 * in an ongoing notification and reporting each file start, progress step and job result to one
 * static listener on the main thread. enqueue adds a job to the shared static queue and starts the
 * service, whose start callbacks call startWorker; a thread is spawned only when none is running,
 * checked under the queue lock. The worker takes jobs in order, enters foreground before the first
 * one, and runJob fetches each item through Api with a Relay that throttles updates and carries
 * cancellation back. When the queue empties the worker clears its flag and posts a stop to the
 * main thread, skipped if new work arrived.
 */
package org.lanvizo.droid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stažení médií na pozadí. Jedno pracovní vlákno bere joby z fronty,
 * služba běží s foreground notifikací, dokud je co stahovat.
 *
 * Použití:
 *   DownloadService.setListener(l);
 *   DownloadService.enqueue(ctx, job);
 */
public class DownloadService extends Service {

  /**
   * Every callback is posted to the main looper; onFinished comes from runJob, or from work with
   * savedCount 0 when runJob throws.
   */
  public interface Listener {
    void onFileStart(Job job, int index, int total, String name, boolean hasTotal);
    void onProgress(Job job, long done, long total);
    void onFinished(Job job, int savedCount, Exception error, boolean aborted);
  }

  /**
   * size of 0 or less means unknown; Relay then relies on the server's total.
   */
  public static class Item { public String path; public String name; public long size; }

  /** Lokalizované řetězce jdou s jobem. */
  public static class Job {
    public final ArrayList<Item> items = new ArrayList<Item>();
    /**
     * sProgress is formatted with index, total and file name, sDone1 with a file path, sDoneN with
     * a count and a directory path.
     */
    public String sTitle = "", sProgress = "", sDone1 = "", sDoneN = "",
                  sFailed = "", sOpen = "", sMbPerSec = "", sKbPerSec = "";
  }

  /**
   * NOTIF_ID is the one ongoing notification shared by foreground mode and progress updates;
   * finished files get their own ids from NOTIF_DONE_BASE.
   */
  private static final int NOTIF_ID = 5201;
  private static final int NOTIF_DONE_BASE = 5300;
  private static final Handler UI = new Handler(Looper.getMainLooper());

  /**
   * queue and workerRunning are only touched under the queue lock; cancelRequested is volatile
   * because the UI thread sets it while the worker reads it.
   */
  private static final ArrayList<Job> queue = new ArrayList<Job>();
  private static boolean workerRunning;
  private static volatile boolean cancelRequested;
  private static Listener listener;
  private static int doneCounter;   // id samostatných oznámení o dokončení

  /**
   * The job is queued before startService, so either a running worker picks it up or the new start
   * spawns one; repeated starts are harmless.
   */
  public static void enqueue(Context ctx, Job job) {
    synchronized (queue) { queue.add(job); }
    ctx.startService(new Intent(ctx, DownloadService.class));
  }

  public static void setListener(Listener l) { listener = l; }

  /** Přeruší právě běžící stahování. */
  public static void cancelCurrent() { cancelRequested = true; }

  public IBinder onBind(Intent i) { return null; }

  public int onStartCommand(Intent intent, int flags, int startId) {
    startWorker();
    return START_NOT_STICKY;
  }

  /** Starší systémy volají onStart místo onStartCommand. */
  public void onStart(Intent intent, int startId) { startWorker(); }

  /**
   * Testing and setting the flag under the lock pairs with work clearing it under the same lock
   * when the queue is empty, so no job is left without a worker.
   */
  private void startWorker() {
    synchronized (queue) {
      if (workerRunning) return;   // už běží — jen se přidala práce do fronty
      workerRunning = true;
    }
    new Thread(new Runnable() { public void run() { work(); } }).start();
  }

  private void work() {
    Api api = Api.load(this);
    boolean foreground = false;
    while (true) {
      final Job job;
      synchronized (queue) {
        // Clearing cancelRequested on dequeue means a cancel issued between jobs is dropped and
        // only affects the job running at that moment.
        if (queue.isEmpty()) { workerRunning = false; break; }
        job = queue.remove(0);
        cancelRequested = false;
      }
      // Foreground is entered once per worker run, through SvcApi5 on API 5+ or SvcLegacy plus a
      // manual notify on older systems.
      if (!foreground) {
        foreground = true;
        Notification n = Notifs.make(this, android.R.drawable.stat_sys_download,
            job.sTitle, "", openApp(), true, -1);
        if (Api.sdkLevel() >= 5) SvcApi5.fg(this, NOTIF_ID, n);
        else { SvcLegacy.fg(this, true); notifier().notify(NOTIF_ID, n); }
      }
      try {
        runJob(api, job);
      } catch (final Throwable t) {   // vlákno nesmí skončit bez zprávy pro UI
        UI.post(new Runnable() { public void run() {
          Listener l = listener;
          if (l != null) l.onFinished(job, 0,
              new IOException(String.valueOf(t)), false);
        }});
      }
    }
    // Službu zastavíme na hlavním vlákně, pokud mezitím nepřišla další práce.
    UI.post(new Runnable() { public void run() {
      synchronized (queue) {
        // A new worker may have started after this one quit; stopping here would drop the
        // foreground state that worker relies on.
        if (workerRunning || !queue.isEmpty()) return;   // mezitím přišla další práce
      }
      if (Api.sdkLevel() >= 5) SvcApi5.bg(DownloadService.this, true);
      else { SvcLegacy.fg(DownloadService.this, false); notifier().cancel(NOTIF_ID); }
      stopSelf();
    }});
  }

  private void runJob(Api api, final Job job) {
    int count = 0;
    final int total = job.items.size();
    int saved = 0;
    File dir = Downloader.targetDir(this);
    Exception error = null;
    File last = null;
    // A missing directory fails the whole job before any item; otherwise leftover .part files are
    // cleared first.
    if (dir == null) error = new IOException(getString(R.string.dl_no_storage));
    else Downloader.cleanStale(dir);
    // The loop ends on the last item, the first exception or a cancel.
    for (count = 0; dir != null && count < total && error == null && !cancelRequested; count++) {
      Item it = job.items.get(count);
      final int idx = count + 1;
      // Sanitizing then picking a free name keeps existing files from being overwritten.
      File f = Downloader.uniqueFile(dir, Downloader.sanitize(it.name));
      // With one item only the file name is shown; with several, sProgress gets e.g. 2, 3 and the
      // name.
      final String shown = total > 1
          ? String.format(job.sProgress, idx, total, f.getName()) : f.getName();
      final boolean hasSize = it.size > 0;
      UI.post(new Runnable() { public void run() {
        Listener l = listener;
        if (l != null) l.onFileStart(job, idx, total, shown, hasSize);
      }});
      notifier().notify(NOTIF_ID, Notifs.make(this, android.R.drawable.stat_sys_download,
          shown, "", openApp(), true, -1));
      try {
        // A false result ends the job without counting the file or setting an error; the final
        // post still reports what was saved.
        if (!api.download(it.path, f, new Relay(job, shown, it.size))) break;
        saved++;
        last = f;
        notifyDone(f, job);
      } catch (Exception e) { error = e; }
    }
    final int fSaved = saved;
    final Exception fErr = error;
    // Read once after the loop so the callback and both toasts agree.
    final boolean aborted = cancelRequested;
    final File fLast = last, fDir = dir;
    UI.post(new Runnable() { public void run() {
      Listener l = listener;
      if (l != null) l.onFinished(job, fSaved, fErr, aborted);
      // One saved file toasts its full path; more toast the count and directory.
      if (fSaved > 0) {
        String msg = (fSaved == 1 && fLast != null)
            ? String.format(job.sDone1, fLast.getPath())
            : String.format(job.sDoneN, fSaved, fDir == null ? "" : fDir.getPath());
        Toast.makeText(DownloadService.this, msg, Toast.LENGTH_LONG).show();
      }
      // An error after a cancel gets no failure toast.
      if (fErr != null && !aborted) {
        String em = fErr.getMessage() != null ? fErr.getMessage() : fErr.getClass().getName();
        Toast.makeText(DownloadService.this, job.sFailed + ": " + em, Toast.LENGTH_LONG).show();
      }
    }});
  }

  /** Samostatné oznámení o stažení — tapnutím otevře soubor systémem. */
  private void notifyDone(File f, Job job) {
    String name = f.getName();
    String ext = "";
    int dot = name.lastIndexOf('.');
    // Only the text after the last dot counts, and only when something follows it: "Photo.JPG"
    // gives "jpg", "notes." gives "".
    if (dot >= 0 && dot < name.length() - 1) ext = name.substring(dot + 1).toLowerCase();
    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    Intent view = new Intent(Intent.ACTION_VIEW);
    view.setDataAndType(Uri.fromFile(f), mime != null ? mime : "*/*");
    view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Ids cycle through 50 slots, 5300 to 5349, so the 51st file replaces the first notice; the
    // request code equals the id so each PendingIntent keeps its own file under
    // FLAG_UPDATE_CURRENT.
    int id = NOTIF_DONE_BASE + (doneCounter++ % 50);
    PendingIntent pi = PendingIntent.getActivity(this, id, view,
        PendingIntent.FLAG_UPDATE_CURRENT);
    notifier().notify(id, Notifs.make(this, android.R.drawable.stat_sys_download_done,
        name, job.sOpen, pi, false, -1));
  }

  private NotificationManager notifier() {
    return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
  }

  private PendingIntent openApp() {
    Intent i = new Intent(this, MainActivity.class);
    return PendingIntent.getActivity(this, 0, i, 0);
  }

  /** Zprostředkovatel průběhu stahování zpět na UI vlákno. */
  private class Relay implements Api.Progress {
    /**
     * One Relay per item; update runs on the worker thread, so its fields need no locking.
     */
    private final Job job;
    private final String label;
    private final long knownSize;
    private long lastNotify, lastTime, lastBytes;
    private float speed;   // B/s, klouzavý průměr
    private int lastPercent = -1;

    Relay(Job job, String label, long knownSize) {
      this.job = job; this.label = label; this.knownSize = knownSize;
    }

    public boolean update(final long done, long totalFromServer) {
      // The server's total wins; knownSize covers a missing one.
      final long total = totalFromServer > 0 ? totalFromServer : knownSize;
      long now = SystemClock.uptimeMillis();
      // The first call only sets the baseline, so speed stays 0 until 700 ms have passed.
      if (lastTime == 0) { lastTime = now; lastBytes = done; }
      long dt = now - lastTime;
      if (dt >= 700) {   // okno měření rychlosti
        float inst = (done - lastBytes) * 1000f / dt;
        // Exponential smoothing: a previous 1000 B/s and a window of 2000 B/s give 600 + 800 =
        // 1400 B/s.
        speed = speed == 0 ? inst : speed * 0.6f + inst * 0.4f;
        lastTime = now; lastBytes = done;
      }

      // Průběh jde na UI jen při změně procent, bez známé velikosti vždy.
      int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
      // Example: 512 of 2048 bytes is 25, posted once until it reaches 26.
      if (percent != lastPercent || percent < 0) {
        lastPercent = percent;
        final long fDone = done, fTotal = total;
        UI.post(new Runnable() { public void run() {
          Listener l = listener;
          if (l != null) l.onProgress(job, fDone, fTotal);
        }});
      }

      if (now - lastNotify > 1000) {   // notifikaci max 1×/s
        lastNotify = now;
        String speedTxt = speed > 0 ? formatSpeed(speed) : "";
        // With a size the text is the percent, plus a dot and the speed once one is measured;
        // without, only the speed.
        String text = percent >= 0
            ? percent + "%" + (speedTxt.length() > 0 ? " \u00b7 " + speedTxt : "") : speedTxt;
        notifier().notify(NOTIF_ID, Notifs.make(DownloadService.this,
            android.R.drawable.stat_sys_download, label, text, openApp(), true, percent));
      }
      // Returning false signals the cancel back to the download call.
      return !cancelRequested;
    }

    private String formatSpeed(float bps) {
      if (bps >= 1048576) {
        // Truncated to one decimal: 1572864 B/s gives 15 / 10.0 = 1.5.
        double mb = ((int) (bps * 10 / 1048576)) / 10.0;
        return mb + " " + job.sMbPerSec;
      }
      // Rates under 1024 B/s still show 1, never 0.
      int kb = Math.max(1, (int) (bps / 1024));
      return kb + " " + job.sKbPerSec;
    }
  }
}
