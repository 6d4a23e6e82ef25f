/*
 * Robolectric tests of MainActivity's chat list, started through StartTest.launch, and of the
 * caches it relies on. ChatCache is keyed by session hash and folder, Folders by session hash, and
 * ForumCache by peer. fresh() keeps its server in a static field that tearDown stops and clears.
 * loaded signs Alice in and waits for all 32 chats, and position, row, text, count and tabs read
 * what the list's adapter binds. fill and assertLeft set up and check the state that a dead
 * session or a logout must clear.
 */
package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;

import standin.InstanceServer;

/** The chat list: from the start, its folders and archive, its caches and its ways out. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    private static final String ALICE = "+15550000001";

    private Context ctx;
    /**
     * Static so the static fresh() can set it. Tests that never call fresh leave it null, and
     * tearDown skips the stop.
     */
    private static InstanceServer server;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        server = null;
    }

    /** A stand-in of its own, whose seed no other test has changed; stopped after the test. */
    static InstanceServer fresh() throws Exception {
        server = InstanceServer.start(0);
        return server;
    }

    /** The chat list as the app's start opens it for a saved session. */
    static MainActivity start() {
        // Needs a saved session, because the start screen is expected to route straight to
        // MainActivity. The returned activity is built from the routed intent.
        Intent i = Shadows.shadowOf(StartTest.launch()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /**
     * Alice's chat list, loaded whole. The quick page of 30 comes back full, so a page of 100
     * follows, which the instance refuses and 50 then brings: 32 chats, the secret one dropped.
     */
    static MainActivity loaded(Context ctx, InstanceServer s) throws Exception {
        TestSupport.signedIn(ctx, s, ALICE);
        final MainActivity a = start();
        // The list fills asynchronously, so the test waits for all 32 rows.
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return count(a) == 32; } });
        return a;
    }

    /** The position of the chat with that title, or -1. */
    static int position(ListView list, String title) {
        // Binds each position afresh with a null convertView and compares the title text, so the
        // result is the first match in adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text(list.getAdapter().getView(i, null, list), R.id.textTitle).equals(title)) return i;
        return -1;
    }

    /** The row of the chat with that title as the list binds it. */
    static View row(MainActivity a, String title) {
        ListView list = (ListView) a.findViewById(R.id.listChats);
        // Expects the title to be present, because position returns -1 otherwise.
        return list.getAdapter().getView(position(list, title), null, list);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int count(MainActivity a) {
        return ((ListView) a.findViewById(R.id.listChats)).getAdapter().getCount();
    }

    static int tabs(MainActivity a) {
        return ((ViewGroup) a.findViewById(R.id.folderRow)).getChildCount();
    }

    @Test
    public void startShowsChatsFoldersAndArchive() throws Exception {
        final MainActivity a = loaded(ctx, fresh());
        ListView list = (ListView) a.findViewById(R.id.listChats);
        // Dev Team comes first in the loaded list.
        assertEquals("Dev Team", text(list.getAdapter().getView(0, null, list), R.id.textTitle));
        View dev = row(a, "Dev Team");
        // Group previews carry the sender's name, and one's own messages carry "You: ".
        assertEquals("Carol: Also, the demo is ready", text(dev, R.id.textPreview));
        assertEquals("2", text(dev, R.id.textUnread));
        assertEquals(View.VISIBLE, dev.findViewById(R.id.textUnread).getVisibility());
        assertEquals("You: On my way", text(row(a, "Bob Brown"), R.id.textPreview));
        View news = row(a, "Daily News");
        assertEquals("Sports: the home team wins", text(news, R.id.textPreview));
        // The muted channel's unread badge uses the badge_muted drawable.
        assertEquals(R.drawable.badge_muted,
                Shadows.shadowOf(news.findViewById(R.id.textUnread).getBackground()).getCreatedFromResId());
        assertEquals("Hello from contact 1", text(row(a, "Contact 1"), R.id.textPreview));
        // With no unread messages the badge is INVISIBLE rather than GONE, so it still takes its
        // place in the row.
        assertEquals(View.INVISIBLE, row(a, "@eve").findViewById(R.id.textUnread).getVisibility());

        // Tabs: all, the folder Work and the archive.
        assertEquals(View.VISIBLE, a.findViewById(R.id.folderBar).getVisibility());
        ViewGroup tabs = (ViewGroup) a.findViewById(R.id.folderRow);
        assertEquals(3, tabs.getChildCount());
        // The folder title "Work" shows in capitals on its tab.
        assertEquals("WORK", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        // Changing folder reloads asynchronously: Work holds 3 chats and the archive holds 1.
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return count(a) == 3; } });
        assertTrue(position(list, "Book Club") >= 0 && position(list, "Bob Brown") >= 0);
        tabs.getChildAt(2).performClick();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return count(a) == 1; } });
        assertEquals("You: Count me in", text(row(a, "Old Friends"), R.id.textPreview));
    }

    /** A session of a closed port, with its list and folders cached. */
    private Api offline() throws Exception {
        // Opening and closing a socket on port 0 yields a port with nothing listening, so every
        // request from this session fails with a network error.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        TestSupport.accepted(ctx);
        Api api = Api.load(ctx);
        api.setBaseUrl("http://localhost:" + closed.getLocalPort() + "/");
        api.setUser("token");
        api.save(ctx);
        return api;
    }

    private static ArrayList<ChatItem> oneChat(String id, String title) {
        ChatItem c = new ChatItem();
        // A muted chat with unread count 2 and a preview split into prefix and text. The
        // round-trip test reads them back as line "Carol: cached" and unreadText "2".
        c.id = id; c.title = title; c.previewPrefix = "Carol: "; c.preview = "cached";
        c.hasMsg = true; c.muted = true; c.setUnread(2);
        ArrayList<ChatItem> list = new ArrayList<ChatItem>();
        list.add(c);
        return list;
    }

    private static Folders.Data work() {
        Folders.Data d = new Folders.Data();
        Folders.Folder f = new Folders.Folder();
        f.id = "2"; f.title = "Work";
        d.list.add(f);
        // One folder plus the archive flag makes three tabs: all, Work and the archive.
        d.archive = true;
        return d;
    }

    @Test
    public void cachedListAndFoldersShowBeforeTheNetworkAnswers() throws Exception {
        String hash = offline().sessionHash();
        // Folder "" is the key of the unfiltered list that the start screen shows.
        ChatCache.write(ctx, ChatCache.toJson(oneChat("-2001", "Dev Team"), hash), "");
        Folders.save(ctx, hash, work());
        final MainActivity a = start();
        // Checked right after start, with no wait, so the cached row and tabs come from disk
        // before any network answer.
        assertEquals(1, count(a));
        assertEquals("Carol: cached", text(row(a, "Dev Team"), R.id.textPreview));
        assertEquals(3, tabs(a));
        // The network fails; the cached list stays, with the error above it.
        final TextView info = (TextView) a.findViewById(R.id.textInfo);
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            return info.getText().toString().startsWith("Network error");
        } });
        // After the failure the cached row is still the only one.
        assertEquals(1, count(a));
    }

    @Test
    public void refreshShowsNewMessagesAndPreviewRequestsReadNothing() throws Exception {
        // The cached row is written under this session's hash, so the start screen shows it first.
        String hash = TestSupport.signedIn(ctx, fresh(), ALICE).sessionHash();
        // The cached row asks getHistory for its last message; the chat stays unread.
        ChatCache.write(ctx, ChatCache.toJson(oneChat("-2001", "Dev Team"), hash), "");
        final MainActivity a = start();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return count(a) == 32; } });
        // The new message from 1004 arrives only on the instance. The list learns of it through
        // Refresh, menu item 3.
        server.sendAs("1004", "1001", "Refresh me");
        // With a list on screen Refresh asks for 100 chats at once and steps down to 50.
        Shadows.shadowOf(a).clickMenuItem(3);
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            return text(row(a, "Dave Dunn"), R.id.textPreview).equals("Refresh me");
        } });
        // The chat with the new message moves to position 1 with unread 2, and Dev Team still
        // shows 2 unread although its preview was requested.
        assertEquals(1, position((ListView) a.findViewById(R.id.listChats), "Dave Dunn"));
        assertEquals("2", text(row(a, "Dave Dunn"), R.id.textUnread));
        assertEquals("2", text(row(a, "Dev Team"), R.id.textUnread));
        assertEquals(32, count(a));
    }

    @Test
    public void cachesRoundTripPerSessionAndFolder() throws Exception {
        ChatCache.write(ctx, ChatCache.toJson(oneChat("-2002", "Daily News"), "h1"), "2");
        // The cache is read back under the same hash and folder it was written with.
        ArrayList<ChatItem> back = ChatCache.load(ctx, "h1", "2");
        assertEquals(1, back.size());
        ChatItem c = back.get(0);
        assertEquals("-2002 Daily News Carol: cached 2 true true",
                c.id + " " + c.title + " " + c.line + " " + c.unreadText + " " + c.muted + " " + c.hasMsg);
        // Another hash, or the unfiltered folder "", finds nothing, so entries are kept apart per
        // session and per folder.
        assertTrue(ChatCache.load(ctx, "h2", "2").isEmpty());
        assertTrue(ChatCache.load(ctx, "h1", "").isEmpty());
        Folders.save(ctx, "h1", work());
        Folders.Data d = Folders.load(ctx, "h1");
        assertEquals("2 Work true", d.list.get(0).id + " " + d.list.get(0).title + " " + d.archive);
        // An unknown hash gives empty folders with the archive flag off.
        assertTrue(Folders.load(ctx, "h2").list.isEmpty());
        assertFalse(Folders.load(ctx, "h2").archive);
    }

    @Test
    public void forumCacheAnswersAndExpiry() {
        // mayBeForum is true for "-2003" and false for "1002".
        assertTrue(ForumCache.mayBeForum("-2003"));
        assertFalse(ForumCache.mayBeForum("1002"));
        // get answers 0 for unknown, 1 for a forum and 2 for not a forum.
        assertEquals(0, ForumCache.get(ctx, "-2001"));
        ForumCache.setNotForum(ctx, "-2001", 60000);
        assertEquals(2, ForumCache.get(ctx, "-2001"));
        // An expired "not a forum" is unknown again, so the peer is tried once more.
        ForumCache.setNotForum(ctx, "-2001", 0);
        assertEquals(0, ForumCache.get(ctx, "-2001"));
        ForumCache.setForum(ctx, "-2003");
        assertEquals(1, ForumCache.get(ctx, "-2003"));
        // clear drops the forum answers as well.
        ForumCache.clear(ctx);
        assertEquals(0, ForumCache.get(ctx, "-2003"));
    }

    /** Cached data of every kind that leaving a session clears. */
    private File[] fill(String hash) throws Exception {
        ChatCache.write(ctx, ChatCache.toJson(oneChat("-2001", "Dev Team"), hash), "");
        Folders.save(ctx, hash, work());
        ForumCache.setForum(ctx, "-2003");
        // One file each under the cache's img and pages directories and the files area's ava
        // directory; assertLeft expects all three gone.
        File[] files = {new File(ctx.getCacheDir(), "img/a.jpg"), new File(ctx.getFilesDir(), "ava/a.jpg"),
                new File(ctx.getCacheDir(), "pages/a.json")};
        for (int i = 0; i < files.length; i++) ChatCache.writeFile(files[i], "x");
        return files;
    }

    private void assertLeft(MainActivity a, String hash, File[] files) {
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(Api.load(ctx).isLoggedIn());
        assertTrue(ChatCache.load(ctx, hash, "").isEmpty());
        assertTrue(Folders.load(ctx, hash).list.isEmpty());
        assertEquals(0, ForumCache.get(ctx, "-2003"));
        for (int i = 0; i < files.length; i++) assertFalse(files[i].exists());
    }

    @Test
    public void deadSessionAndLogoutLeaveForLoginWithCachesCleared() throws Exception {
        InstanceServer s = fresh();
        String hash = TestSupport.signedIn(ctx, s, ALICE).sessionHash();
        File[] files = fill(hash);
        // The session is ended on the instance before the list starts, so its first request meets
        // a dead session.
        s.endSessions(ALICE);
        final MainActivity a = start();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return a.isFinishing(); } });
        assertLeft(a, hash, files);

        // Logout from the options menu ends the session on the instance as well.
        final MainActivity b = loaded(ctx, s);
        // loaded signed in again, so the new session's hash is read anew for fill and assertLeft.
        hash = Api.load(ctx).sessionHash();
        // Waiting for the three tabs lets the folders arrive before fill writes the caches.
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return tabs(b) == 3; } });
        files = fill(hash);
        // Menu item 4 is Logout.
        Shadows.shadowOf(b).clickMenuItem(4);
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() { return b.isFinishing(); } });
        assertLeft(b, hash, files);
        // No session of Alice's is left on the instance for endSessions to end.
        assertEquals(0, s.endSessions(ALICE));
    }
}
