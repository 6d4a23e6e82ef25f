/*
 * Drives LoginActivity under Robolectric against InstanceServer instances: the shared one from
 * TestSupport.instance(), or one a test starts itself into own when it needs a captcha, an
 * instance password or a fixed port. The static helpers type into fields, click buttons and then
 * wait on the activity's private busy flag, so each assertion sees the screen after the request
 * has ended. The tests walk the phone, code, cloud password, captcha and QR panels and check the
 * status line's error text. They end in reachesChatList, which requires the activity to finish,
 * MainActivity to start next and the saved Api to be logged in.
 */
package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import standin.InstanceServer;

/** Login by phone and by QR against the stand-in, and the answers and errors on the way. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Phone numbers the server sends codes for, read back with lastCode; in these tests BOB's
     * login passes through the password panel while ALICE's goes straight from code to chat list.
     */
    private static final String ALICE = "+15550000001", BOB = "+15550000002";

    /**
     * Server a test started itself; tearDown stops it, and a test that stops it earlier sets it to
     * null so it is not stopped twice.
     */
    private InstanceServer own;

    /** The text of the instance list's row for localhost:8080, as the spinner draws it. */
    static String row(LoginActivity a) {
        // Builds a new view for position 0 from the adapter rather than reading the spinner's
        // shown view, so the text follows the adapter's current data after each refresh.
        Spinner s = (Spinner) a.findViewById(R.id.spinInstances);
        return ((TextView) s.getAdapter().getView(0, null, s)).getText().toString();
    }

    static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.textStatus)).getText().toString();
    }

    /** Clicks a view, then waits until the request it started has ended. */
    static void click(final LoginActivity a, int id) throws Exception {
        // The wait only covers the request if the click has already set busy when performClick
        // returns; otherwise the condition holds at once.
        a.findViewById(id).performClick();
        // busy is private, so it is read through reflection on every check of the condition.
        final Field busy = LoginActivity.class.getDeclaredField("busy");
        busy.setAccessible(true);
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() throws Exception {
                return !busy.getBoolean(a);
            }
        });
    }

    static void back(LoginActivity a) {
        // Calls onKeyDown directly with a back key-down event, so the activity's own back handling
        // runs without dispatching a key.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The login screen with the custom row chosen and that URL typed. */
    static LoginActivity open(String url) {
        // setup() takes the activity through create, start and resume; the next line selects
        // position HOSTS.length, the row just past the listed hosts, which these tests use as the
        // custom-URL row.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((Spinner) a.findViewById(R.id.spinInstances)).setSelection(Instances.HOSTS.length);
        set(a, R.id.editInstance, url);
        return a;
    }

    static void phone(LoginActivity a, String phone) throws Exception {
        // Each click waits for its request, so the phone panel is open before the number is typed.
        click(a, R.id.btnPhone);
        set(a, R.id.editPhone, phone);
        click(a, R.id.btnPhoneGo);
    }

    static void code(LoginActivity a, String code) throws Exception {
        set(a, R.id.editCode, code);
        click(a, R.id.btnCode);
    }

    /**
     * Waits for the activity to finish, then checks that the next activity it started was
     * MainActivity and that the Api loaded from the context is logged in.
     */
    static void reachesChatList(final LoginActivity a) throws Exception {
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() {
                return a.isFinishing();
            }
        });
        assertEquals(MainActivity.class.getName(), StartTest.nextStarted(a));
        assertTrue(Api.load(a).isLoggedIn());
    }

    @Before
    public void setUp() {
        TestSupport.accepted(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Only own is stopped; servers from TestSupport.instance() stay running for other tests.
        if (own != null) own.stop();
    }

    @Test
    public void logsInByPhoneToTheChatList() throws Exception {
        InstanceServer s = TestSupport.instance();
        LoginActivity a = open(s.baseUrl());
        phone(a, ALICE);
        assertTrue(shown(a, R.id.panelCode));
        // lastCode reads the code the server issued for ALICE, so the test types the code a user
        // would receive.
        code(a, s.lastCode(ALICE));
        reachesChatList(a);
        // The URL typed in open is the one the stored Api keeps.
        assertEquals(s.baseUrl(), Api.load(a).getBaseUrl());
    }

    @Test
    public void logsInByQrToTheChatList() throws Exception {
        InstanceServer s = TestSupport.instance();
        LoginActivity a = open(s.baseUrl());
        click(a, R.id.btnQr);
        // Time of the first opening; the later sleep is measured from here.
        long shownAt = System.currentTimeMillis();
        assertTrue(shown(a, R.id.panelQr));
        assertNotNull(((ImageView) a.findViewById(R.id.imgQr)).getDrawable());
        // Cancelled and opened again within 3 s: the first poll comes 3 s after the second
        // opening, none from the first.
        Thread.sleep(1000);
        click(a, R.id.btnQrCancel);
        click(a, R.id.btnQr);
        assertTrue(s.approveQr(s.qrToken(), ALICE));
        // At 3.5 s after the first opening, that opening's poll would have been due at 3 s, while
        // the second opening, about 2.5 s old, has not polled yet. Finding the activity still open
        // shows that the cancelled poll never ran, and reachesChatList then waits for the second
        // opening's poll to see the approval.
        Thread.sleep(shownAt + 3500 - System.currentTimeMillis());
        // idle runs every task already due on the main looper, so a poll scheduled before now has
        // run by the next check.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        reachesChatList(a);
    }

    @Test
    public void cloudPasswordWrongThenRight() throws Exception {
        InstanceServer s = TestSupport.instance();
        LoginActivity a = open(s.baseUrl());
        phone(a, BOB);
        code(a, s.lastCode(BOB));
        assertTrue(shown(a, R.id.panelPassword));
        set(a, R.id.editPassword, "hunter");
        click(a, R.id.btnPassword);
        // A wrong password leaves the password panel up, with the message in the status line.
        assertEquals("Wrong password", status(a));
        assertTrue(shown(a, R.id.panelPassword));
        set(a, R.id.editPassword, "hunter2");
        click(a, R.id.btnPassword);
        reachesChatList(a);
    }

    @Test
    public void captchaAskedThenAnswered() throws Exception {
        // Port 0 lets the system pick a free port; with captcha on, the phone step stops at the
        // captcha panel instead of the code panel.
        own = InstanceServer.start(0);
        own.setCaptcha(true);
        LoginActivity a = open(own.baseUrl());
        phone(a, ALICE);
        assertTrue(shown(a, R.id.panelCaptcha));
        assertEquals(a.getString(R.string.captcha_title), ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
        assertNotNull(((ImageView) a.findViewById(R.id.imgCaptcha)).getDrawable());
        set(a, R.id.editCaptcha, own.lastCaptcha());
        click(a, R.id.btnCaptcha);
        assertTrue(shown(a, R.id.panelCode));
    }

    @Test
    public void wrongAndExpiredCodesThenResent() throws Exception {
        InstanceServer s = TestSupport.instance();
        LoginActivity a = open(s.baseUrl());
        phone(a, ALICE);
        String first = s.lastCode(ALICE);
        // Appending a digit gives a code that is not the one issued.
        code(a, first + "0");
        assertEquals(a.getString(R.string.err_code_invalid), status(a));
        assertTrue(shown(a, R.id.panelCode));
        click(a, R.id.btnResend);
        assertEquals(a.getString(R.string.code_resent), status(a));
        // After a resend, the first code is reported as expired rather than invalid.
        code(a, first);
        assertEquals(a.getString(R.string.err_code_expired), status(a));
        // A second resend goes with the hash that the first one gave, and ends the code before it.
        String second = s.lastCode(ALICE);
        click(a, R.id.btnResend);
        code(a, second);
        assertEquals(a.getString(R.string.err_code_expired), status(a));
        code(a, s.lastCode(ALICE));
        reachesChatList(a);
    }

    @Test
    public void missingOrInvalidPhoneStaysOnThePhonePanel() throws Exception {
        LoginActivity a = open(TestSupport.instance().baseUrl());
        phone(a, "");
        assertEquals(a.getString(R.string.err_no_phone), status(a));
        // Five digits are rejected as an invalid number; phone() clicks btnPhone again first, and
        // the phone panel must still be the one shown.
        phone(a, "12345");
        assertEquals(a.getString(R.string.err_phone_invalid), status(a));
        assertTrue(shown(a, R.id.panelPhone));
    }

    @Test
    public void instancePasswordMissingAndWrongInWords() throws Exception {
        // Server with an instance password: the phone step is tried with none, then a wrong one,
        // then the right one.
        own = InstanceServer.start(0);
        own.setPassword("s3cret");
        LoginActivity a = open(own.baseUrl());
        phone(a, ALICE);
        assertEquals(a.getString(R.string.err_ipw_required), status(a));
        // Returns from the phone panel to the main panel, so the next phone() call starts again
        // from btnPhone.
        back(a);
        set(a, R.id.editInstancePassword, "secret");
        phone(a, ALICE);
        assertEquals(a.getString(R.string.err_ipw_wrong), status(a));
        back(a);
        set(a, R.id.editInstancePassword, "s3cret");
        phone(a, ALICE);
        assertTrue(shown(a, R.id.panelCode));
    }

    @Test
    public void noInstanceChosenOrUnreachable() throws Exception {
        // An empty URL fails before any request, with err_no_instance.
        LoginActivity a = open("");
        phone(a, ALICE);
        assertEquals(a.getString(R.string.err_no_instance), status(a));
        // Binding port 0 and closing the socket at once leaves a local port with no listener.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        back(a);
        set(a, R.id.editInstance, "http://localhost:" + closed.getLocalPort());
        phone(a, ALICE);
        // The status is err_network, a colon and a space, then detail text that varies, so only
        // the prefix is checked; the full status is the failure message.
        assertTrue(status(a), status(a).startsWith(a.getString(R.string.err_network) + ": "));
    }

    @Test
    public void codeToQrThenCancelAndBack() throws Exception {
        InstanceServer s = TestSupport.instance();
        LoginActivity a = open(s.baseUrl());
        phone(a, ALICE);
        // From the code panel the text link switches to the QR panel; cancelling returns to the
        // main panel, not the code panel.
        click(a, R.id.textCodeToQr);
        assertTrue(shown(a, R.id.panelQr));
        click(a, R.id.btnQrCancel);
        assertTrue(shown(a, R.id.panelMain));
        click(a, R.id.btnPhone);
        back(a);
        assertTrue(shown(a, R.id.panelMain));
        // Back on the main panel finishes login and starts WelcomeActivity.
        back(a);
        assertTrue(a.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), StartTest.nextStarted(a));
    }

    @Test
    public void instanceListShowsLocalhost8080OnlineThenOffline() throws Exception {
        // Fixed port 8080 so the localhost:8080 row of the instance list points at this server;
        // the row text is the host, three spaces, then a ping time in ms or the offline label.
        own = InstanceServer.start(8080);
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() {
                return row(a).matches("localhost:8080   \\d+ " + a.getString(R.string.ping_ms));
            }
        });
        // own is cleared on the next line so tearDown does not stop the server a second time.
        own.stop();
        own = null;
        // textRecheck pings again; the row turns to the offline label once the stopped server is
        // noticed.
        a.findViewById(R.id.textRecheck).performClick();
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() {
                return row(a).equals("localhost:8080   " + a.getString(R.string.ping_offline));
            }
        });
    }
}
