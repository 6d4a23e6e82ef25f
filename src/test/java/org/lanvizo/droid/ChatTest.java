/*
 * Robolectric tests of ChatActivity against an InstanceServer started fresh for each test, signed
 * in as Alice. The static helpers double as AttachTest's toolkit. chat builds the intent, open
 * waits for the first page, items, find, last and row read the adapter, act and pick drive
 * long-press dialogs, send types and sends, waitSent waits for the instance to confirm, and poll
 * advances the main looper. The static ctx and server that the helpers read are reassigned in
 * every setUp, so a helper is only valid after setUp has run.
 */
package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import standin.InstanceServer;

/** The chat screen: reading, writing, older and newer messages, typing, emoji and albums. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Static so the static helpers and AttachTest can reach them.
     */
    static InstanceServer server;
    static Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // A fresh instance: these tests send, edit, delete and pin.
        server = InstanceServer.start(0);
        TestSupport.signedIn(ctx, server, "+15550000001");
        // Cleared so that only batches remembered in this test merge messages into albums.
        LocalGroups.clear(ctx);
        // As on a phone: a list whose first page comes before its window positions it as asked.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Intent chat(String peer) {
        return new Intent(ctx, ChatActivity.class).putExtra("id", peer).putExtra("title", "Chat");
    }

    /** Opens a chat and waits for its first page from the instance. */
    static ChatActivity open(Intent i) throws Exception {
        // textEmpty gets a text once the first page has been handled, whether or not it held
        // messages, so that is the wait condition.
        final ChatActivity a = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            return ((TextView) a.findViewById(R.id.textEmpty)).getText().length() > 0;
        }});
        return a;
    }

    static ArrayList<MsgItem> items(ChatActivity a) {
        ListAdapter ad = ((ListView) a.findViewById(R.id.listMessages)).getAdapter();
        ArrayList<MsgItem> out = new ArrayList<MsgItem>();
        // Every adapter item is cast to MsgItem.
        for (int i = 0; i < ad.getCount(); i++) out.add((MsgItem) ad.getItem(i));
        return out;
    }

    static MsgItem find(ChatActivity a, String body) {
        ArrayList<MsgItem> all = items(a);
        // Returns the first message whose body text matches, or null, which the delete test uses
        // to see a message gone.
        for (int i = 0; i < all.size(); i++) if (all.get(i).body.toString().equals(body)) return all.get(i);
        return null;
    }

    static MsgItem last(ChatActivity a) {
        ArrayList<MsgItem> all = items(a);
        return all.get(all.size() - 1);
    }

    /** The row as the list draws it. */
    static View row(ChatActivity a, MsgItem it) {
        ListView list = (ListView) a.findViewById(R.id.listMessages);
        // A null convertView makes the adapter bind a fresh row for the item, not the view that is
        // on screen.
        return list.getAdapter().getView(items(a).indexOf(it), null, list);
    }

    /** Long-presses a message and picks an action from its dialog. */
    static void act(ChatActivity a, MsgItem it, int label) {
        row(a, it).findViewById(R.id.bubble).performLongClick();
        pick(a, label);
    }

    static void pick(ChatActivity a, int label) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks every entry whose text equals the label. Idling the main looper afterwards runs
        // the work that the click posted before the caller asserts.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (a.getString(label).equals(lv.getAdapter().getItem(i))) lv.performItemClick(null, i, i);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(ChatActivity a, String text) {
        ((EditText) a.findViewById(R.id.editMessage)).setText(text);
        a.findViewById(R.id.btnSend).performClick();
    }

    static void waitSent(final ChatActivity a, final String body) throws Exception {
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            MsgItem m = find(a, body);
            // The message counts as sent only when it is no longer pending and carries an id above
            // 0, which the instance gave it.
            return m != null && !m.pending && m.id > 0;
        }});
    }

    static void poll() {
        // Advances the main looper's clock by 3 seconds so that scheduled polling runs.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void openChatFromTheListReadAndSend() throws Exception {
        // Bob pins a message: the chat has a service line besides its seed.
        Api bob = new Api();
        bob.setBaseUrl(server.baseUrl());
        bob.setUser(server.signIn("+15550000002"));
        // Bob pins message 7 in his chat with 1001, Alice, which adds a service line to the chat's
        // end.
        bob.call("pinMessage", "peer", "1001", "id", "7");

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView chats = (ListView) main.findViewById(R.id.listChats);
        final int[] pos = {-1};
        // The list loads asynchronously, so the test polls until a row for peer 1002 appears and
        // keeps its position.
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            for (int i = 0; i < chats.getAdapter().getCount(); i++)
                if (((ChatItem) chats.getAdapter().getItem(i)).id.equals("1002")) pos[0] = i;
            return pos[0] >= 0;
        }});
        chats.performItemClick(null, pos[0], 0);
        ChatActivity a = open(Shadows.shadowOf(main).getNextStartedActivity());
        assertEquals("Bob Brown", ((TextView) a.findViewById(R.id.headerTitle)).getText().toString());

        ArrayList<MsgItem> all = items(a);
        // The first message always starts a date group.
        assertTrue(all.get(0).showDate);
        assertEquals("Yesterday", find(a, "Look at this view").dateLabel);
        assertTrue(find(a, "Look at this view").showDate);
        assertEquals("Today", find(a, "Details at https://example.org/plan").dateLabel);
        // A reply's quote holds the text of the message it answers.
        assertEquals("Details at https://example.org/plan", find(a, "Got it, thanks").quote);
        assertEquals("Forwarded from Carol", find(a, "Meeting moved to 5 pm").fwd);
        MsgItem album = find(a, "Two more");
        assertEquals(2, album.parts.size());
        assertEquals(2, ((LinearLayout) row(a, album).findViewById(R.id.mediaBox)).getChildCount());
        // Their thumbnails come from the instance into the disk cache.
        final File img = new File(ctx.getCacheDir(), "img");
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            // The album's two thumbnails are written under the cache's img directory, so at least
            // two files appear there.
            return img.list() != null && img.list().length >= 2;
        }});
        MsgItem plan = find(a, "Details at https://example.org/plan");
        assertTrue(plan.hasLinks);
        assertEquals("\u2764", plan.reactEmoji[0]);
        assertEquals(1, plan.reactNum[0]);
        // Measured again narrower than its reaction and time together, the row wraps again.
        ReactFlow flow = (ReactFlow) row(a, plan).findViewById(R.id.reactBox);
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        flow.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), any);
        int oneRow = flow.getMeasuredHeight();
        // The narrow width fits the padding and the first child only, so anything after it has to
        // start a second line, and the height grows past one row.
        int narrow = flow.getPaddingLeft() + flow.getChildAt(0).getMeasuredWidth() + flow.getPaddingRight();
        flow.measure(View.MeasureSpec.makeMeasureSpec(narrow, View.MeasureSpec.EXACTLY), any);
        assertTrue(flow.getMeasuredHeight() > oneRow);
        assertTrue(find(a, "Great, see you there").edited);
        MsgItem pin = last(a);
        assertTrue(pin.service && pin.pinEvent);
        TextView svc = (TextView) row(a, pin).findViewById(R.id.textService);
        // The service line names the pinner, and the pinned bar becomes visible.
        assertEquals("Bob Brown pinned a message", svc.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pinnedBar).getVisibility());

        send(a, "Hello from the test");
        // A sent message shows as pending straight away and becomes final when the instance
        // confirms it.
        assertTrue(last(a).pending);
        waitSent(a, "Hello from the test");
        assertTrue(last(a).out);
    }

    @Test
    public void replyCopyEditDeleteAndPin() throws Exception {
        ChatActivity a = open(chat("1002"));
        EditText input = (EditText) a.findViewById(R.id.editMessage);

        // Another's message offers no edit or delete.
        row(a, find(a, "Meeting moved to 5 pm")).findViewById(R.id.bubble).performLongClick();
        // The dialog for another's message holds 3 entries, without edit or delete.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        pick(a, R.string.msg_reply);
        assertEquals(View.VISIBLE, a.findViewById(R.id.replyBar).getVisibility());
        send(a, "See you");
        waitSent(a, "See you");
        assertEquals("Meeting moved to 5 pm", find(a, "See you").quote);
        // Sending the reply hides the reply bar.
        assertEquals(View.GONE, a.findViewById(R.id.replyBar).getVisibility());

        act(a, find(a, "See you"), R.string.msg_copy);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("See you", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // find(a, "") picks the first message with an empty body, which has nothing to copy.
        act(a, find(a, ""), R.string.msg_copy);
        assertEquals("Nothing to copy", ShadowToast.getTextOfLatestToast());

        act(a, find(a, "See you"), R.string.msg_edit);
        // Edit loads the body into the input and reuses the reply bar with "Editing message".
        assertEquals("See you", input.getText().toString());
        assertEquals("Editing message", ((TextView) a.findViewById(R.id.replyText)).getText().toString());
        send(a, "See you soon");
        waitSent(a, "See you soon");
        assertTrue(find(a, "See you soon").edited);

        act(a, find(a, "See you soon"), R.string.msg_delete);
        // Delete asks for confirmation first; its positive button removes the message.
        TestSupport.press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        final ChatActivity fa = a;
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return find(fa, "See you soon") == null; } });

        act(a, find(a, "Meeting moved to 5 pm"), R.string.msg_pin);
        final TextView pinned = (TextView) a.findViewById(R.id.pinnedText);
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            // Pinning adds a pin event at the end and sets the pinned bar's text.
            return last(fa).pinEvent && pinned.getText().toString().equals("Meeting moved to 5 pm");
        }});
        assertEquals("Message pinned", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnPinnedClose).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.pinnedBar).getVisibility());
    }

    @Test
    public void olderPageAtTheTopAndTheCachedPageFirst() throws Exception {
        // Thirty new messages from 1002 fill the first page, so none of the seed shows until the
        // older page is loaded.
        for (int i = 1; i <= 30; i++) server.sendAs("1002", "1001", "Note " + i);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, chat("1002")).setup();
        final ChatActivity a = c.get();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return items(a).size() == 30; } });
        assertEquals("Note 1", items(a).get(0).body.toString());

        ((ListView) a.findViewById(R.id.listMessages)).setSelection(0);
        // Scrolling to the top loads the older page, bringing the list to 40 with the seed's first
        // message at the top.
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return items(a).size() == 40; } });
        assertEquals("Hi Alice! Long time no see.", items(a).get(0).body.toString());

        // Left, the chat keeps its newest page for the next opening, which shows it before the network.
        c.pause();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            return PageCache.load(ctx, Api.load(ctx).sessionHash(), "1002", 0) != null;
        }});
        // With the instance's API off, the 30 messages of the reopened chat can only come from the
        // page cache. They show right after setup, newest last.
        server.setApiDisabled(true);
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, chat("1002")).setup().get();
        assertEquals(30, items(again).size());
        assertEquals("Note 30", last(again).body.toString());
    }

    @Test
    public void anotherAccountsTypingAndMessageArrive() throws Exception {
        ChatActivity a = open(chat("1002"));
        final TextView sub = (TextView) a.findViewById(R.id.headerSubtitle);
        server.typing("1002", "1001", "typing");
        poll();
        // The subtitle shows "typing…" after the poll picks up the typing event.
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return sub.getText().toString().equals("typing…"); } });

        server.sendAs("1002", "1001", "Are you there?");
        poll();
        final ChatActivity fa = a;
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            // The new message arrives, and the typing subtitle is hidden.
            return last(fa).body.toString().equals("Are you there?") && sub.getVisibility() == View.GONE;
        }});

        // In a group the typing one is named.
        ChatActivity group = open(chat("-2001"));
        final TextView gsub = (TextView) group.findViewById(R.id.headerSubtitle);
        server.typing("1003", "-2001", "voice");
        poll();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            // In a group the subtitle names the sender and the kind of action.
            return gsub.getText().toString().equals("Carol is recording a voice message…");
        }});
        assertEquals("Carol", find(group, "Also, the demo is ready").sender);
    }

    @Test
    public void aForumTopicShowsAndTakesOnlyItsOwnMessages() throws Exception {
        ChatActivity a = open(chat("-2003").putExtra("topic", 2));
        // Only topic 2's 2 messages are shown, and the message sent from here is added to them,
        // making 3.
        assertEquals(2, items(a).size());
        assertEquals("Starting Dune this week", items(a).get(0).body.toString());
        send(a, "Finished it");
        waitSent(a, "Finished it");
        assertEquals(3, items(a).size());
    }

    @Test
    public void deadSessionEndsTheChatWithResult1() throws Exception {
        server.endSessions("+15550000001");
        final ChatActivity a = Robolectric.buildActivity(ChatActivity.class, chat("1002")).setup().get();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return a.isFinishing(); } });
        // The screen ends with result code 1 and clears the saved login.
        assertEquals(1, Shadows.shadowOf(a).getResultCode());
        assertFalse(Api.load(ctx).isLoggedIn());
    }

    @Test
    public void emojiPanelInsertsBackspacesAndRemembers() throws Exception {
        ChatActivity a = open(chat("1002"));
        EditText input = (EditText) a.findViewById(R.id.editMessage);
        a.findViewById(R.id.btnEmoji).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.emojiPanel).getVisibility());
        LinearLayout tabs = (LinearLayout) a.findViewById(R.id.emojiTabs);
        GridView grid = (GridView) a.findViewById(R.id.emojiGrid);
        // Ten tabs: the first holds recent emoji and the others open categories or act as keys.
        assertEquals(10, tabs.getChildCount());

        // Nothing recent yet: the first category shows.
        grid.performItemClick(null, 1, 1);
        // Tab 7 switches the category, and its item 0 is appended to the input.
        tabs.getChildAt(7).performClick();
        grid.performItemClick(null, 0, 0);
        assertEquals("\uD83D\uDE02\u2764\uFE0F", input.getText().toString());
        // Tab 9 deletes the last emoji whole, its two chars at once, and leaves the first one's
        // surrogate pair.
        tabs.getChildAt(9).performClick();
        assertEquals("\uD83D\uDE02", input.getText().toString());

        tabs.getChildAt(0).performClick();
        // The recent tab now holds the two picks, the latest first.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("\u2764\uFE0F", ((EmojiMap.Pick) grid.getAdapter().getItem(0)).text);
    }

    @Test
    public void albumsMergeByServerGroupAndLocalKeys() throws Exception {
        MsgItem a = new MsgItem(), b = new MsgItem(), c = new MsgItem();
        a.id = 1; a.body = "a"; a.image = true;
        b.id = 2; b.body = "";
        c.id = 3; c.body = "b"; c.time = "10:00"; c.downloadable = true;
        a.merge(b);
        a.merge(c);
        // Bodies are joined with newlines and the empty one is skipped, so "a", "" and "b" give
        // "a\nb". The id, time and download flag come from the last part merged.
        assertEquals("a\nb", a.body.toString());
        assertEquals(3, a.id);
        assertEquals("10:00", a.time);
        assertTrue(a.downloadable);
        assertEquals(3, a.parts.size());
        assertTrue(a.parts.get(0).image);

        // Ids sent as one batch share a key, the negated first id; an id sent again moves.
        assertEquals(-10, LocalGroups.remember(ctx, "1002", new int[] {10, 11}));
        LocalGroups.remember(ctx, "-5", new int[] {1, 2});
        LocalGroups.remember(ctx, "-5", new int[] {3, 2});
        assertEquals(-1, LocalGroups.keyOf(ctx, "-5", 1));
        // Id 2 was sent again in {3, 2}, so it moved to the group keyed -3, while 1 keeps -1. An
        // id never remembered gives 0.
        assertEquals(-3, LocalGroups.keyOf(ctx, "-5", 2));
        assertEquals(0, LocalGroups.keyOf(ctx, "-5", 4));
        // At most 40 groups stay; the oldest, with the largest key, goes first.
        for (int i = 0; i < 39; i++) LocalGroups.remember(ctx, "-5", new int[] {100 + i});
        // Two groups plus 39 new ones make 41, one over the limit of 40, so the group keyed -1
        // goes and id 1 reads 0 again.
        assertEquals(0, LocalGroups.keyOf(ctx, "-5", 1));
        assertEquals(-100, LocalGroups.keyOf(ctx, "-5", 100));

        // Alice's last two messages of the seed, remembered as one batch, show as one album.
        ChatActivity chat = open(chat("1002"));
        // Relies on the batch {10, 11} remembered for "1002" earlier in this test, since setUp
        // cleared LocalGroups.
        MsgItem merged = find(chat, "Great, see you there\nOn my way");
        assertEquals(2, merged.parts.size());
        assertNull(find(chat, "On my way"));
    }

    @Test
    public void photoAndFileAlbumShowsTheFileLabelAndIsQuotedByIt() throws Exception {
        // Remembering ids 3 and 4 as one batch makes the photo and the file one album.
        LocalGroups.remember(ctx, "1002", new int[] {3, 4});
        ChatActivity a = open(chat("1002"));
        MsgItem album = find(a, "Look at this view");
        assertEquals(2, album.parts.size());
        // The album row shows the file's label and size.
        assertEquals("File, 1 KB", ((TextView) row(a, album).findViewById(R.id.fileInfo)).getText().toString());

        // A reply to it points at its last part, the file with no text: the instance's copy quotes its label.
        act(a, album, R.string.msg_reply);
        send(a, "Nice one");
        waitSent(a, "Nice one");
        // A second screen opened on the same chat reads the instance's copy of the reply, whose
        // quote is the file's label "File".
        assertEquals("File", find(open(chat("1002")), "Nice one").quote);
    }
}
