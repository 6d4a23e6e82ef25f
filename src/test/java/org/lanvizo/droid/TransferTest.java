package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Bob's chat as Alice sees it: downloads into Download/SkyMPG, the photo viewer, uploads; their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferTest {

    /** Alice signed in, storage mounted; Bob's chat, newest first. */
    static JSONArray bobsChat() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Api api = TestSupport.signedIn(RuntimeEnvironment.getApplication(), TestSupport.instance(), "+15550000001");
        return api.call("getHistory", "peer", "1002", "limit", "50", "media", "1", "fields", "messages")
                .getJSONArray("messages");
    }

    static DownloadService service(Activity a) {
        return Robolectric.buildService(DownloadService.class, Shadows.shadowOf(a).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    /** The newest message of Bob's chat whose JSON holds the text. */
    static JSONObject find(String text) throws Exception {
        JSONArray msgs = bobsChat();
        for (int i = 0; ; i++) if (msgs.get(i).toString().contains(text)) return msgs.getJSONObject(i);
    }

    /** Waits until the service stops itself, its queue done. */
    static void stopped(final android.app.Service s) throws Exception {
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() { return Shadows.shadowOf(s).isStoppedBySelf(); }
        });
    }

    @Test
    public void documentAndAlbumLandInTheDownloadFolder() throws Exception {
        JSONArray msgs = bobsChat();
        ArrayList<MsgItem.Part> album = new ArrayList<MsgItem.Part>();
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            if (m.optInt("group") == 0) continue;
            MsgItem.Part p = new MsgItem.Part();
            p.id = m.getInt("id");
            p.fileName = "album " + p.id + ".jpg";
            album.add(p);
        }
        JSONObject doc = find("notes.txt");
        Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Downloader.start(a, Api.load(a), "1002", doc.getInt("id"), "notes.txt", 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        stopped(service(a));
        assertFalse(d.isShowing());
        assertEquals("100%", ((TextView) d.findViewById(R.id.transferPercent)).getText().toString());

        File dir = new File(Environment.getExternalStorageDirectory(), "Download/SkyMPG");
        File notes = new File(dir, "notes.txt");
        assertEquals(doc.getJSONObject("media").getInt("size"), notes.length());
        // The done notification opens the file.
        Notification done = Shadows.shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Downloaded. Tap to open.", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.fromFile(notes), Shadows.shadowOf(done.contentIntent).getSavedIntent().getData());

        Downloader.startAll(a, Api.load(a), "1002", album);
        stopped(service(a));
        for (int i = 0; i < 2; i++) assertTrue(new File(dir, album.get(i).fileName).length() > 100);
    }

    @Test
    public void photoOpensZoomsAndDownloads() throws Exception {
        int id = find("\"w\":640").getInt("id");
        Intent i = new Intent().putExtra("peer", "1002").putExtra("id", id)
                .putExtra("name", "view.jpg").putExtra("size", 0L);
        final ViewerActivity a = Robolectric.buildActivity(ViewerActivity.class, i).setup().get();
        final View status = a.findViewById(R.id.textStatus);
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() { return status.getVisibility() == View.GONE; }
        });
        // The screen is 320 x 470, so the 640 x 480 photo comes fitted into 470 x 470 and cached.
        ZoomImageView img = (ZoomImageView) a.findViewById(R.id.zoomImage);
        assertEquals(470, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        assertTrue(ImageLoader.isFresh(ImageLoader.cacheFile(a, "view_1002_" + id + "_470", ".jpg")));

        float fit = at(img, Matrix.MSCALE_X);
        a.findViewById(R.id.btnZoomIn).performClick();
        assertEquals(fit * 1.5f, at(img, Matrix.MSCALE_X), 0.001f);
        a.findViewById(R.id.btnZoomOut).performClick();
        a.findViewById(R.id.btnZoomOut).performClick();
        assertEquals(fit, at(img, Matrix.MSCALE_X), 0.001f);

        a.findViewById(R.id.btnDownload).performClick();
        stopped(service(a));
        assertTrue(new File(Downloader.targetDir(a), "view.jpg").length() > 1000);

        // Opened again, the photo comes from the cache.
        ViewerActivity again = Robolectric.buildActivity(ViewerActivity.class, i).setup().get();
        final View status2 = again.findViewById(R.id.textStatus);
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() { return status2.getVisibility() == View.GONE; }
        });
        img = (ZoomImageView) again.findViewById(R.id.zoomImage);
        assertEquals(470, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
    }

    /** The upload listener's news: null, empty once a file is sent, then the outcome. */
    static Object[] told;

    static UploadService send(final UploadService.Job job) {
        told = null;
        UploadService.setListener(new UploadService.Listener() {
            public boolean accepts(UploadService.Job j) { return j == job; }
            public void onFileStart(UploadService.Job j, int index, int total, String name, boolean sizeKnown) {}
            public void onProgress(UploadService.Job j, long sent, long total) {
                if (sent == total) told = new Object[0];
            }
            public void onFinished(UploadService.Job j, int sentCount, ArrayList<UploadService.Item> leftover,
                    boolean captionWaiting, Exception error, boolean cancelled) {
                told = new Object[] {sentCount, leftover, captionWaiting, cancelled};
            }
        });
        UploadService.enqueue(RuntimeEnvironment.getApplication(), job);
        return Robolectric.buildService(UploadService.class,
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    /** A job of the chat's two newest photos, saved as files of the app, as the chat queues it. */
    static UploadService.Job job(Context c, JSONArray msgs, String caption) throws Exception {
        UploadService.Job job = new UploadService.Job();
        job.peer = "1002";
        job.caption = caption;
        for (int i = 0; job.items.size() < 2; i++) {
            if (!msgs.getJSONObject(i).toString().contains("photo")) continue;
            File f = new File(c.getFilesDir(), "p" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(f);
            out.write(Api.load(c).fetch("file.php?c=1002&m=" + msgs.getJSONObject(i).getInt("id")));
            out.close();
            UploadService.Item it = new UploadService.Item();
            it.uri = Uri.fromFile(f);
            it.name = f.getName();
            it.size = f.length();
            job.items.add(it);
        }
        return job;
    }

    @Test
    public void uploadedImagesMakeOneAlbumAndCancelKeepsLeftovers() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        stopped(send(job(c, bobsChat(), "Two views")));
        assertEquals(2, told[0]);
        JSONArray m = Api.load(c).call("getHistory", "peer", "1002", "limit", "2", "media", "1",
                "fields", "messages").getJSONArray("messages");
        int last = m.getJSONObject(0).getInt("id"), first = m.getJSONObject(1).getInt("id");
        assertEquals("photo", m.getJSONObject(0).getJSONObject("media").getString("type"));
        assertEquals("Two views", m.getJSONObject(1).getString("text"));
        long key = LocalGroups.keyOf(c, "1002", first);
        assertTrue(key != 0 && key == LocalGroups.keyOf(c, "1002", last));

        // Cancelled while the first file's answer is held back: the second one is left over.
        UploadService.Job job = job(c, m, "Again");
        UploadService s;
        synchronized (TestSupport.instance()) {
            s = send(job);
            TestSupport.waitFor(new TestSupport.Cond() {
                public boolean ok() { return told != null; }
            });
            Thread.sleep(100);
            UploadService.cancelCurrent();
        }
        stopped(s);
        assertEquals(Arrays.asList(1, job.items.subList(1, 2), false, true), Arrays.asList(told));
    }

    @Test
    public void downloadFailureAndCancel() throws Exception {
        int id = find("notes.txt").getInt("id");
        Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Downloader.start(a, Api.load(a), "1002", 99999, "gone.txt", 0);
        stopped(service(a));
        assertEquals("Download failed: File not found", ShadowToast.getTextOfLatestToast());

        // Cancelled while the instance holds its answer back: nothing is saved, no failure told.
        Downloader.start(a, Api.load(a), "1002", id, "late.txt", 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        final TextView name = (TextView) d.findViewById(R.id.transferName);
        DownloadService s;
        synchronized (TestSupport.instance()) {
            s = service(a);
            TestSupport.waitFor(new TestSupport.Cond() {
                public boolean ok() { return name.getText().length() > 0; }
            });
            TestSupport.press(d, AlertDialog.BUTTON_NEGATIVE);
        }
        stopped(s);
        assertFalse(new File(Downloader.targetDir(a), "late.txt").exists());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aSecondDownloadKeepsItsDialogPastTheFirst() throws Exception {
        int id = find("notes.txt").getInt("id");
        Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        DownloadService s;
        AlertDialog second;
        // The first download, held back by the instance, is sent to the background, and a second
        // one is started meanwhile.
        synchronized (TestSupport.instance()) {
            Downloader.start(a, Api.load(a), "1002", id, "first.txt", 0);
            AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
            final TextView name = (TextView) first.findViewById(R.id.transferName);
            s = service(a);
            TestSupport.waitFor(new TestSupport.Cond() {
                public boolean ok() { return name.getText().length() > 0; }
            });
            TestSupport.press(first, AlertDialog.BUTTON_NEUTRAL);
            Downloader.start(a, Api.load(a), "1002", id, "second.txt", 0);
            second = ShadowAlertDialog.getLatestAlertDialog();
        }
        stopped(s);
        // The second dialog followed its own file to the end.
        assertEquals("second.txt", ((TextView) second.findViewById(R.id.transferName)).getText().toString());
        assertFalse(second.isShowing());
    }

    @Test
    public void namesAreSanitizedAndKeptUnique() throws Exception {
        assertEquals("a_b_c_d", Downloader.sanitize("a/b:c\td"));
        assertEquals("file", Downloader.sanitize(" .. "));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        new File(dir, "a.tar.gz").createNewFile();
        new File(dir, ".rc").createNewFile();
        assertEquals("a.tar (1).gz", Downloader.uniqueFile(dir, "a.tar.gz").getName());
        assertEquals(".rc (1)", Downloader.uniqueFile(dir, ".rc").getName());
    }

    static float at(ZoomImageView v, int i) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[i];
    }

    static void touch(ZoomImageView v, int action, float x, float y) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void panStaysInBoundsAndDoubleTapToggles() {
        ZoomImageView v = new ZoomImageView(RuntimeEnvironment.getApplication(), null);
        v.layout(0, 0, 200, 200);
        // A 100 x 50 image fits at scale 2, centred: 200 x 100 from y 50.
        v.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        assertEquals(50, at(v, Matrix.MTRANS_Y), 0.01f);
        v.zoomBy(4);
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 900, 900);
        assertEquals(0, at(v, Matrix.MTRANS_X), 0.01f);
        touch(v, MotionEvent.ACTION_MOVE, -900, -900);
        touch(v, MotionEvent.ACTION_UP, -900, -900);
        // 800 x 400 at scale 8 stops at the right and bottom edges.
        assertEquals(-600, at(v, Matrix.MTRANS_X), 0.01f);
        assertEquals(-200, at(v, Matrix.MTRANS_Y), 0.01f);

        for (int i = 0; i < 4; i++) {
            touch(v, MotionEvent.ACTION_DOWN, 100, 100);
            touch(v, MotionEvent.ACTION_UP, 100, 100);
            // A double tap at scale 8 goes back to fit; the next one zooms in three times.
            assertEquals(new float[] {8, 2, 2, 6}[i], at(v, Matrix.MSCALE_X), 0.01f);
        }
    }
}
