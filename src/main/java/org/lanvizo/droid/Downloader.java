/*
 * Builds download jobs for one or several message parts, shows a progress dialog bound to
 * DownloadService, and supplies the directory and file-name helpers that DownloadService.runJob
 * uses. start and startAll both fill a job via newJob for the localized strings and item for the
 * request path, then pass it to launch. launch checks storage, shows a TransferDialog, installs
 * the service's static listener and enqueues the job.
 */
package org.lanvizo.droid;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/** Stažení souborů z Mpgramu do Download/SkyMPG/. */
public class Downloader {

  private static final String DIR = "SkyMPG";

  /** Stáhne jeden soubor. */
  public static void start(Activity act, Api api, String peer, int msgId, String name, long size) {
    DownloadService.Job job = newJob(act);
    job.items.add(item(peer, msgId, name, size));
    launch(act, job);
  }

  /** Stáhne všechny předané části zprávy jedním jobem. */
  public static void startAll(Activity act, Api api, String peer, ArrayList<MsgItem.Part> parts) {
    DownloadService.Job job = newJob(act);
    for (int i = 0; i < parts.size(); i++) {
      MsgItem.Part p = parts.get(i);
      job.items.add(item(peer, p.id, p.fileName, p.fileSize));
    }
    launch(act, job);
  }

  private static DownloadService.Item item(String peer, int msgId, String name, long size) {
    DownloadService.Item it = new DownloadService.Item();
    // The peer is encoded with Api.enc; the message id is appended as is.
    it.path = "file.php?c=" + Api.enc(peer) + "&m=" + msgId;
    it.name = name;
    it.size = size;
    return it;
  }

  private static DownloadService.Job newJob(Activity act) {
    DownloadService.Job job = new DownloadService.Job();
    job.sTitle = act.getString(R.string.dl_progress);
    // This string must accept index, total and file name as format arguments.
    job.sProgress = act.getString(R.string.upload_progress);
    job.sDone1 = act.getString(R.string.dl_done);
    job.sDoneN = act.getString(R.string.dl_all_done);
    job.sFailed = act.getString(R.string.dl_failed);
    job.sOpen = act.getString(R.string.dl_notif_done);
    job.sMbPerSec = act.getString(R.string.unit_mb) + act.getString(R.string.unit_per_sec);
    job.sKbPerSec = act.getString(R.string.unit_kb) + act.getString(R.string.unit_per_sec);
    return job;
  }

  private static void launch(Activity act, DownloadService.Job job) {
    // Avoids showing a dialog for a job that would fail at once; runJob checks again.
    if (targetDir(act) == null) {
      Toast.makeText(act, R.string.dl_no_storage, Toast.LENGTH_LONG).show();
      return;
    }

    // Zpět dialog jen skryje, stahování běží dál ve službě.
    final TransferDialog td = new TransferDialog(act, R.string.dl_progress);
    td.setBackHides(true);
    td.setKeepOnRelease(true);
    // Cancelling flags the job currently running in the service, not this job specifically.
    td.setOnCancel(new Runnable() { public void run() {
      DownloadService.cancelCurrent();
    }});
    td.show();

    // There is a single static listener slot. A later launch replaces this one; only this job's
    // onFinished closes the dialog and clears the slot.
    DownloadService.setListener(new DownloadService.Listener() {
      public void onFileStart(DownloadService.Job j, int index, int total, String name, boolean hasTotal) { td.begin(name, hasTotal); }
      public void onProgress(DownloadService.Job j, long done, long total) { td.update(done, total); }
      public void onFinished(DownloadService.Job j, int savedCount, Exception error, boolean aborted) {
        // An earlier queued job may finish while this listener is installed; its onFinished must
        // not close this dialog.
        if (j != job) return;
        td.dismiss();
        DownloadService.setListener(null);
      }
    });
    DownloadService.enqueue(act, job);
  }

  /** Smaže rozstažené .part soubory starší než den. */
  static void cleanStale(File dir) {
    File[] fs = dir.listFiles();
    if (fs == null) return;
    // 24 × 3600000 = 86400000 ms, one day back from now.
    long limit = System.currentTimeMillis() - 24 * 3600000L;
    for (int i = 0; i < fs.length; i++)
      if (fs[i].getName().endsWith(".part") && fs[i].lastModified() < limit)
        fs[i].delete();
  }

  /**
   * Veřejná Download/SkyMPG/ na externím úložišti, jinak Download/ v privátním
   * adresáři aplikace; null, když není kam zapisovat.
   */
  static File targetDir(Context ctx) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
    File f = new File(Environment.getExternalStorageDirectory(), "Download/" + DIR);
    // The directory must exist or be created and also be writable.
    if ((f.isDirectory() || f.mkdirs()) && f.canWrite()) return f;
    // API 8+ asks FilesApi8; older systems build an Android/data/<package>/files path on external
    // storage.
    File priv = Api.sdkLevel() >= 8 ? FilesApi8.get(ctx, null)
        : new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + ctx.getPackageName() + "/files");
    if (priv != null) {
      f = new File(priv, "Download");
      if ((f.isDirectory() || f.mkdirs()) && f.canWrite()) return f;
    }
    return null;
  }

  /** Nahradí řídicí znaky a znaky nepovolené v názvech souborů. */
  static String sanitize(String name) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // Example: "a/b:c.txt" becomes "a_b_c.txt".
      sb.append(c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
    }
    name = sb.toString().trim();
    while (name.startsWith(".")) name = name.substring(1);
    // Leading dots are stripped, so "...txt" becomes "txt" and a name of only dots becomes "file".
    return name.length() == 0 ? "file" : name;
  }

  /** image.jpg → image (1).jpg, aby se existující soubor nepřepsal. */
  static File uniqueFile(File dir, String name) {
    File f = new File(dir, name);
    if (!f.exists()) return f;
    int dot = name.lastIndexOf('.');
    // Since sanitize strips leading dots, a dot is only an extension separator past the first
    // character; "notes" gives "notes (1)".
    String base = dot > 0 ? name.substring(0, dot) : name;
    String ext = dot > 0 ? name.substring(dot) : "";
    // Tries up to 999 numbered names, then falls back to a timestamp suffix.
    for (int i = 1; i < 1000; i++) {
      f = new File(dir, base + " (" + i + ")" + ext);
      if (!f.exists()) return f;
    }
    return new File(dir, base + "_" + System.currentTimeMillis() + ext);
  }
}
