/*
 * Queues upload jobs in static state shared with callers and drains them on one background thread
 * that the service starts. enqueue adds a job under the queue lock and starts the service, and
 * both start callbacks reach startWorker, which launches a thread only when workerRunning is
 * false. The worker puts up an ongoing notification for its first job and sends each job's items
 * in order through runJob. It posts every start, progress and finish event to the main thread,
 * where an accepting Listener handles it; finish falls back to a toast and notification when no
 * listener accepts. Once the queue is empty, a posted stop re-checks the queue before leaving the
 * foreground and calling stopSelf.
 */
package org.lanvizo.droid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads queued files one job at a time on a worker thread and stops itself when the queue is empty.
 */
public class UploadService extends Service {

    /**
     * Id of the ongoing upload notification, reposted for each file and by ProgressRelay.
     */
    private static final int NOTIF_ID = 5101;
    /**
     * Results go under their own id, apart from the ongoing upload notification.
     */
    private static final int NOTIF_DONE_ID = 5102;

    /** Seam for UI to observe the worker; the notification covers the case without one anyway */
    public interface Listener {
        /** Events for jobs that are not accepted are dropped */
        boolean accepts(Job job);

        /**
         * index is 1-based; sizeKnown is false when neither the item nor the content resolver gave
         * a positive size.
         */
        void onFileStart(Job job, int index, int total, String name, boolean sizeKnown);

        /**
         * Values are passed on from Api.Progress.update unchanged; total can be zero or negative
         * when the size is unknown.
         */
        void onProgress(Job job, long sent, long total);

        /** leftover = every item not sent */
        void onFinished(Job job, int sentCount, ArrayList<Item> leftover,
                        boolean captionWaiting, Exception error, boolean cancelled);
    }

    /**
     * A size of zero or less means unknown and is resolved at send time by resolveSize; asFile
     * adds the "uncompressed" flag to the request.
     */
    public static class Item {
        public Uri uri;
        public String name;
        public String mime;
        public long size;
        public boolean asFile;
    }

    /**
     * The caption travels only with the first item that uploads; replyId wins over topicId;
     * sProgress is formatted with index, total and name, and sDone with the sent count.
     */
    public static class Job {
        public String peer;
        public final ArrayList<Item> items = new ArrayList<Item>();
        public String caption = "";
        public int topicId;
        public int replyId;
        public String sTitle = "";
        public String sProgress = "";
        public String sDone = "";
        public String sFailed = "";
    }

    /**
     * Bound to the main looper, so every runnable posted from the worker runs on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Also the lock that guards workerRunning and current.
     */
    private static final ArrayList<Job> queue = new ArrayList<Job>();
    private static boolean workerRunning;
    private static Listener listener;
    /**
     * Reset each time a job is taken from the queue, so a cancel raised before that point is
     * dropped.
     */
    private static volatile boolean cancelRequested;
    private static Job current;
    /**
     * Label of the file now being sent, empty between jobs.
     */
    private static String currentLabel = "";

    public static void enqueue(Context ctx, Job job) {
        synchronized (queue) {
            queue.add(job);
        }
        // Called on every enqueue; startWorker ignores the start while a worker thread is running.
        ctx.startService(new Intent(ctx, UploadService.class));
    }

    public static void setListener(Listener l) {
        // Only one listener is held; setting a new one replaces the old.
        listener = l;
    }

    public static void clearListener(Listener l) {
        // Clears only when the caller is still the registered listener, so an older screen cannot
        // remove a newer one.
        if (listener == l) {
            listener = null;
        }
    }

    public static void cancelCurrent() {
        // Read by the item loop in runJob and returned as false from ProgressRelay.update.
        cancelRequested = true;
    }

    /**
     * peer must not be null; checks both the running job and the queued ones under the lock.
     */
    public static boolean isActive(String peer) {
        synchronized (queue) {
            if (current != null && peer.equals(current.peer)) {
                return true;
            }
            for (int i = 0; i < queue.size(); i++) {
                if (peer.equals(queue.get(i).peer)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static String currentLabel() {
        return currentLabel;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startWorker();
        // The queue lives only in memory, so the service is not asked to restart after being
        // killed.
        return START_NOT_STICKY;
    }

    /* Entry point on platforms before onStartCommand */
    @Override
    @SuppressWarnings("deprecation")
    public void onStart(Intent intent, int startId) {
        startWorker();
    }

    private void startWorker() {
        synchronized (queue) {
            // Check and set happen under one lock, so at most one worker thread runs at a time.
            if (workerRunning) {
                return;
            }
            workerRunning = true;
        }
        new Thread(new Runnable() {
            public void run() {
                work();
            }
        }).start();
    }

    private void work() {
        // One Api instance serves every job in this worker run.
        final Api api = Api.load(this);
        boolean first = true;
        while (true) {
            Job job;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    // Cleared in the same locked block as the empty check, so a later enqueue
                    // finds it false and starts a fresh thread.
                    workerRunning = false;
                    current = null;
                    break;
                }
                // Jobs run in FIFO order.
                job = queue.remove(0);
                current = job;
                cancelRequested = false;
            }
            // The foreground notification is raised only for the first job of this worker run;
            // later jobs just update it.
            if (first) {
                first = false;
                Notification n = notification(android.R.drawable.stat_sys_upload, job.sTitle, "", true, -1);
                if (Api.sdkLevel() >= 5) {
                    SvcApi5.fg(this, NOTIF_ID, n);
                } else {
                    SvcLegacy.fg(this, true);
                    notifier().notify(NOTIF_ID, n);
                }
            }
            final Job crashed = job;
            try {
                runJob(api, job);
            } catch (final Throwable t) {
                currentLabel = "";
                UI.post(new Runnable() {
                    public void run() {
                        finish(crashed, 0, new ArrayList<Item>(crashed.items), crashed.caption.length() > 0, new IOException(String.valueOf(t)), false);
                    }
                });
            }
        }
        /* Re-check under lock: another job can have been queued while the last one finished */
        UI.post(new Runnable() {
            public void run() {
                synchronized (queue) {
                    // A newer worker or a queued job means the service is still needed, so
                    // stopping is skipped.
                    if (workerRunning || !queue.isEmpty()) {
                        return;
                    }
                }
                if (Api.sdkLevel() >= 5) {
                    SvcApi5.bg(UploadService.this, true);
                } else {
                    SvcLegacy.fg(UploadService.this, false);
                    notifier().cancel(NOTIF_ID);
                }
                stopSelf();
            }
        });
    }

    /**
     * Stops at the first error or on cancel; leftover begins as a copy of all items and loses each
     * one as it is sent.
     */
    private void runJob(final Api api, final Job job) {
        final int total = job.items.size();
        int sent = 0;
        boolean captionWaiting = job.caption.length() > 0;
        final ArrayList<Item> leftover = new ArrayList<Item>(job.items);
        Exception error = null;
        for (int i = 0; i < total && error == null && !cancelRequested; i++) {
            final int index = i + 1;
            final Item item = job.items.get(i);
            // A stored size of zero or less is looked up through the content resolver; -1 stays
            // unknown.
            final long size = item.size > 0 ? item.size : resolveSize(item.uri);
            // With a pattern such as "%1$d of %2$d: %3$s", the second of five items named a.jpg
            // gives "2 of 5: a.jpg".
            final String label = String.format(job.sProgress, index, total, item.name);
            currentLabel = label;
            UI.post(new Runnable() {
                public void run() {
                    Listener l = listener;
                    if (l != null && l.accepts(job)) {
                        l.onFileStart(job, index, total, item.name, size > 0);
                    }
                }
            });
            notifier().notify(NOTIF_ID, notification(android.R.drawable.stat_sys_upload, job.sTitle, label, true, -1));
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(item.uri);
                // openInputStream can return null, which counts here as a failed item.
                if (in == null) {
                    throw new IOException("cannot open file");
                }
                // Name and value pairs; reply carries replyId, else topicId, else null.
                String[] extra = {
                    "peer", job.peer,
                    "text", captionWaiting ? job.caption : null,
                    "reply", job.replyId > 0 ? String.valueOf(job.replyId) : (job.topicId > 0 ? String.valueOf(job.topicId) : null),
                    "uncompressed", item.asFile ? "1" : null,
                    // Random request nonce
                    "r", String.valueOf(new Random().nextInt(Integer.MAX_VALUE))
                };
                api.upload("sendMedia", extra, "file", item.name, item.mime, in, size, new ProgressRelay(job, label));
                // Cleared only after a successful upload, so a failed first item leaves the
                // caption reported as still waiting.
                captionWaiting = false;
                sent++;
                // Item does not override equals, so this removes this exact object.
                leftover.remove(item);
            } catch (Exception e) {
                // The loop condition then stops the remaining items.
                error = e;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Only batches of two or more, and only outside a topic.
        if (sent > 1 && job.topicId <= 0) {
            rememberBatch(api, job, sent);
        }
        // Captured before posting, because the next job resets cancelRequested.
        final boolean cancelledFinal = cancelRequested;
        final boolean captionFinal = captionWaiting;
        final int sentFinal = sent;
        final Exception errorFinal = error;
        currentLabel = "";
        UI.post(new Runnable() {
            public void run() {
                finish(job, sentFinal, leftover, captionFinal, errorFinal, cancelledFinal);
            }
        });
    }

    /** Best effort: stores the ids of the just-sent media messages as a local group */
    private void rememberBatch(Api api, Job job, int count) {
        // Up to three attempts, 600 ms apart, while the server history lacks enough matching
        // messages.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                // Asks for a dozen more than were sent to allow for other recent media.
                JSONObject resp = api.call("getHistory",
                    "peer", job.peer,
                    "limit", String.valueOf(count + 12),
                    "media", "1",
                    "fields", "messages");
                JSONArray msgs = resp.optJSONArray("messages");
                ArrayList<Integer> ids = new ArrayList<Integer>();
                for (int i = 0; msgs != null && i < msgs.length(); i++) {
                    JSONObject m = msgs.optJSONObject(i);
                    // Keeps outgoing messages that have media.
                    if (m != null && m.optBoolean("out", false) && m.optJSONObject("media") != null) {
                        ids.add(m.optInt("id"));
                    }
                }
                // With count 3 and ids [10, 14, 15, 17], sorting and taking the last three picks
                // 14, 15 and 17.
                if (ids.size() >= count) {
                    Collections.sort(ids);
                    int[] picked = new int[count];
                    for (int i = 0; i < count; i++) {
                        picked[i] = ids.get(ids.size() - count + i);
                    }
                    LocalGroups.remember(this, job.peer, picked);
                    return;
                }
                Thread.sleep(600);
            } catch (Exception ignored) {
                // Any failure, including an interrupted sleep, ends the attempt silently.
                return;
            }
        }
    }

    /* UI thread */
    private void finish(Job job, int sent, ArrayList<Item> leftover, boolean captionWaiting, Exception error, boolean cancelled) {
        Listener l = listener;
        // An accepting listener takes over all result reporting.
        if (l != null && l.accepts(job)) {
            l.onFinished(job, sent, leftover, captionWaiting, error, cancelled);
            return;
        }
        // A cancelled job shows no error; if it sent anything, it falls through to the done
        // message.
        if (error != null && !cancelled) {
            String msg = job.sFailed + ": " + Errors.text(this, error);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            notifier().notify(NOTIF_DONE_ID, notification(android.R.drawable.stat_notify_error,
                    job.sFailed, Errors.text(this, error), false, -1));
        } else if (sent > 0) {
            // With sDone "%d sent" and three items sent, this shows "3 sent".
            String msg = String.format(job.sDone, sent);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            notifier().notify(NOTIF_DONE_ID, notification(android.R.drawable.stat_sys_upload_done,
                    msg, "", false, -1));
        }
    }

    /**
     * Returns -1 when the length is unknown or the descriptor cannot be opened.
     */
    private long resolveSize(Uri uri) {
        try {
            AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd != null) {
                long size = afd.getLength();
                afd.close();
                // getLength reports AssetFileDescriptor.UNKNOWN_LENGTH (-1) when unknown, which
                // also maps to -1.
                return size > 0 ? size : -1;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    private NotificationManager notifier() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int icon, String title, String text, boolean ongoing, int progress) {
        // Tapping the notification opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        return Notifs.make(this, icon, title, text, pi, ongoing, progress);
    }

    /**
     * A new relay per item carries that item's label and throttling state.
     */
    private class ProgressRelay implements Api.Progress {
        private final Job job;
        private final String label;
        private long lastNotify;
        private int lastPercent = -1;

        ProgressRelay(Job job, String label) {
            this.job = job;
            this.label = label;
        }

        public boolean update(final long done, final long total) {
            // For 512 of 2048 bytes this gives 25; min caps at 100, and an unknown total gives -1.
            int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
            long now = System.currentTimeMillis();
            // Posts only when the percentage changes, but on every call when the total is unknown.
            if (percent != lastPercent || total <= 0) {
                lastPercent = percent;
                UI.post(new Runnable() {
                    public void run() {
                        Listener l = listener;
                        if (l != null && l.accepts(job)) {
                            l.onProgress(job, done, total);
                        }
                    }
                });
                // Update the notification at most once per second
                if (now - lastNotify > 1000) {
                    lastNotify = now;
                    notifier().notify(NOTIF_ID, notification(android.R.drawable.stat_sys_upload, job.sTitle,
                            percent >= 0 ? label + " " + percent + "%" : label, true, percent));
                }
            }
            // Returning false after cancelCurrent tells Api the upload is cancelled.
            return !cancelRequested;
        }
    }
}
