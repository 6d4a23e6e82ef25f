/*
 * Robolectric tests drive the chat screen's attachment flow against a fresh InstanceServer that
 * each test starts and stops. image registers a content URI whose PNG stream can be held on a
 * latch. pickGallery goes through the attach tray and the picker's result, and sendAndRunUpload
 * sends the caption and runs UploadService by hand. The ChatTest helpers read ChatTest's static
 * ctx and server, so setUp must fill those fields before any ChatTest.open call. Latches let the
 * cancel and hide tests act while an upload is mid-read.
 */
package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/** The chat's attachments: the tray, uploads as one album, cancel, and opening and downloading files. */
@RunWith(RobolectricTestRunner.class)
public class AttachTest {

    /**
     * Assigns ChatTest's static fields because ChatTest.chat, open, pick and send read them. Port
     * 0 lets the system choose a free port. Clearing LocalGroups keeps batches remembered in
     * earlier tests from merging this test's messages into albums.
     */
    @Before
    public void setUp() throws Exception {
        ChatTest.ctx = RuntimeEnvironment.getApplication();
        ChatTest.server = standin.InstanceServer.start(0);
        TestSupport.signedIn(ChatTest.ctx, ChatTest.server, "+15550000001");
        LocalGroups.clear(ChatTest.ctx);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void tearDown() {
        // Each test started its own server in setUp, so each one stops it here.
        ChatTest.server.stop();
    }

    /** A content URI whose stream is a small PNG; the gate, when given, holds its first read. */
    static Uri image(String name, final CountDownLatch gate) throws IOException {
        // The 40x30 image is encoded once, and every call of the supplier wraps the same bytes in
        // a new stream, so the URI can be read more than once.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] bytes = png.toByteArray();
        Uri u = Uri.parse("content://test.pictures/" + name);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(u, new Supplier<InputStream>() { public InputStream get() {
                    // Only the array form of read is held back: with a gate, every such read waits
                    // until the latch reaches zero, and with null the reads pass straight through.
                    return new FilterInputStream(new ByteArrayInputStream(bytes)) {
                        public int read(byte[] b, int off, int len) throws IOException {
                            try { if (gate != null) gate.await(); } catch (InterruptedException e) {}
                            return super.read(b, off, len);
                        }
                    };
                }});
        return u;
    }

    /** Picks the tray's gallery row and answers the picker with the URIs. */
    static void pickGallery(ChatActivity a, Uri... uris) {
        // Needs at least one URI, because uris[0] starts the ClipData and the rest are added as
        // items. The picker must ask for ACTION_GET_CONTENT with multiple selection allowed, and
        // Pin.picking must be set while it is out.
        a.findViewById(R.id.btnAttach).performClick();
        ChatTest.pick(a, R.string.attach_gallery);
        Intent asked = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(Pin.picking);
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        data.setClipData(clip);
        // The result is delivered to the same intent that was started, so the activity's result
        // handling matches it to its request.
        Shadows.shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data);
    }

    static void sendAndRunUpload(ChatActivity a, String caption) {
        ChatTest.send(a, caption);
        // Robolectric only records a started service, so the recorded intent is taken and the
        // service is built from it. onCreate and onStartCommand then run with flags 0 and startId
        // 1. The intent is consumed from the queue, so each call takes the next one.
        Intent svc = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UploadService.class, svc).create().startCommand(0, 1);
    }

    @Test
    public void twoPickedImagesArriveAsOneAlbum() throws Exception {
        final ChatActivity a = ChatTest.open(ChatTest.chat("1002"));
        pickGallery(a, image("one.png", null), image("two.png", null));
        ViewGroup tray = (ViewGroup) a.findViewById(R.id.attachTray);
        // One tray row per picked image, and the first row's label reads "Photos".
        assertEquals(2, tray.getChildCount());
        assertEquals("Photos", ((TextView) tray.getChildAt(0).findViewById(R.id.attachText)).getText().toString());

        sendAndRunUpload(a, "Two new photos");
        // The upload finishes off the main thread, so the test polls until the last message
        // carries parts and the caption as its body.
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            MsgItem m = ChatTest.last(a);
            return m.parts != null && m.body.toString().equals("Two new photos");
        }});
        assertEquals(2, ChatTest.last(a).parts.size());
        assertTrue(ChatTest.last(a).parts.get(1).image);
        // A finished upload empties the tray.
        assertEquals(0, tray.getChildCount());
    }

    @Test
    public void cancelledUploadKeepsItsLeftoversAndCaption() throws Exception {
        final ChatActivity a = ChatTest.open(ChatTest.chat("1002"));
        // One count releases the gate, so only slow.png's reads wait for it; next.png reads
        // freely.
        CountDownLatch gate = new CountDownLatch(1);
        pickGallery(a, image("slow.png", gate), image("next.png", null));
        sendAndRunUpload(a, "Keep me");
        final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            return ((TextView) d.findViewById(R.id.transferName)).getText().toString().equals("1 of 2: slow.png");
        }});
        // Cancel is pressed while the first read is still held. Counting down afterwards lets the
        // held read return, so the upload can end.
        TestSupport.press(d, AlertDialog.BUTTON_NEGATIVE);
        gate.countDown();
        final ViewGroup tray = (ViewGroup) a.findViewById(R.id.attachTray);
        // Both images return to the tray, the caption returns to the input, and the chat's last
        // message is still the seeded "On my way", so no part was posted.
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return tray.getChildCount() == 2; } });
        assertEquals("Keep me", ((EditText) a.findViewById(R.id.editMessage)).getText().toString());
        assertEquals("On my way", ChatTest.last(a).body.toString());
    }

    @Test
    public void aHiddenUploadDoesNotCloseTheNextOnesDialog() throws Exception {
        final ChatActivity a = ChatTest.open(ChatTest.chat("1002"));
        // Two latches let each upload finish at a chosen moment, in a chosen order.
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
        pickGallery(a, image("first.png", first));
        sendAndRunUpload(a, "");
        // The neutral button hides the first upload's dialog while that upload stays blocked on
        // its latch.
        TestSupport.press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        pickGallery(a, image("second.png", second));
        sendAndRunUpload(a, "");
        final AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        final int before = ChatTest.items(a).size();
        first.countDown();
        // Releasing the first upload adds its message, and the second upload's dialog must still
        // be showing after that. Only releasing the second upload closes it.
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return ChatTest.items(a).size() > before; } });
        assertTrue(shown.isShowing());
        second.countDown();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return !shown.isShowing(); } });
    }

    @Test
    public void trayLimitRemoveFilesAndNoGalleryApp() throws Exception {
        ChatActivity a = ChatTest.open(ChatTest.chat("1002"));
        // Eleven images are one more than the tray holds, so one is refused with a toast.
        Uri[] many = new Uri[11];
        for (int i = 0; i < many.length; i++) many[i] = image("p" + i + ".png", null);
        pickGallery(a, many);
        ViewGroup tray = (ViewGroup) a.findViewById(R.id.attachTray);
        assertEquals(10, tray.getChildCount());
        assertEquals("You can attach at most 10 files", ShadowToast.getTextOfLatestToast());
        // Tapping a tray row removes it, so 10 rows become 9.
        tray.getChildAt(3).performClick();
        assertEquals(9, tray.getChildCount());

        a.findViewById(R.id.btnAttach).performClick();
        ChatTest.pick(a, R.string.attach_files);
        Intent asked = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), asked.getComponent().getClassName());
        Shadows.shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/report.pdf")));
        assertEquals("report.pdf", ((TextView) tray.getChildAt(9).findViewById(R.id.attachText)).getText().toString());
        a.findViewById(R.id.btnAttach).performClick();
        assertEquals("You can attach at most 10 files", ShadowToast.getTextOfLatestToast());

        tray.getChildAt(0).performClick();
        // With checkActivities on, Robolectric fails startActivity when no activity resolves the
        // intent, so after one row is freed the gallery choice falls back to the "No app" toast.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.btnAttach).performClick();
        ChatTest.pick(a, R.string.attach_gallery);
        assertEquals("No app to pick photos or videos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoOpensTheViewerAndFilesDownload() throws Exception {
        // External storage is reported as mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatActivity a = ChatTest.open(ChatTest.chat("1002"));
        MsgItem photo = ChatTest.find(a, "Look at this view");
        ((ViewGroup) ChatTest.row(a, photo).findViewById(R.id.mediaBox)).getChildAt(0).performClick();
        // Tapping the first item of the photo's media box starts ViewerActivity with the peer and
        // the message id as extras.
        Intent view = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("1002", view.getStringExtra(ViewerActivity.EXTRA_PEER));
        assertEquals(photo.id, view.getIntExtra(ViewerActivity.EXTRA_ID, 0));

        MsgItem notes = null;
        // Scans every item and keeps the last one whose file name is notes.txt.
        for (int i = 0; i < ChatTest.items(a).size(); i++)
            if (ChatTest.items(a).get(i).fileName.equals("notes.txt")) notes = ChatTest.items(a).get(i);
        ChatTest.row(a, notes).findViewById(R.id.btnDownload).performClick();
        Intent svc = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), svc.getComponent().getClassName());
        // Download-all on the album "Two more" also starts DownloadService. getNextStartedService
        // hands out the next recorded intent, so this one is separate from the single download's.
        ChatTest.row(a, ChatTest.find(a, "Two more")).findViewById(R.id.btnDownloadAll).performClick();
        svc = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), svc.getComponent().getClassName());
    }
}
