package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.InstanceServer;

/** A forum's topics, reached from the chat list, and a group that is no forum. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    /** Taps the chat with that title and returns the intent it started. */
    static Intent open(MainActivity a, String title) {
        ListView list = (ListView) a.findViewById(R.id.listChats);
        int pos = ChatListTest.position(list, title);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        new ChatListTest().tearDown();
    }

    @Test
    public void forumShowsTopicsAndGroupOpensItsChat() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        InstanceServer s = ChatListTest.fresh();
        MainActivity a = ChatListTest.loaded(ctx, s);
        // Bob writes in the oldest topic, which moves it up to the first place after the pinned one.
        Api bob = new Api();
        bob.setBaseUrl(s.baseUrl());
        bob.setUser(s.signIn("+15550000002"));
        bob.call("sendMessage", "peer", "-2003", "text", "Notes are up", "reply", "3");

        Intent i = open(a, "Book Club");
        assertEquals(TopicsActivity.class.getName(), i.getComponent().getClassName());
        TopicsActivity t = Robolectric.buildActivity(TopicsActivity.class, i).setup().get();
        final ListView list = (ListView) t.findViewById(R.id.listChats);
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            return list.getAdapter().getCount() == 3
                    && ChatListTest.text(list.getAdapter().getView(1, null, list), R.id.textPreview).length() > 0;
        } });
        String[] titles = {"General", "Announcements", "Sci-fi"};
        String[] previews = {"Carol: Next meeting on Monday", "Bob: Notes are up", "You: I'm in!"};
        for (int k = 0; k < 3; k++) {
            View v = list.getAdapter().getView(k, null, list);
            assertEquals(titles[k], ChatListTest.text(v, R.id.textTitle));
            assertEquals(previews[k], ChatListTest.text(v, R.id.textPreview));
        }
        assertEquals("1", ChatListTest.text(list.getAdapter().getView(0, null, list), R.id.textUnread));
        assertEquals(1, ForumCache.get(ctx, "-2003"));
        list.performItemClick(null, 2, 2);
        Intent chat = Shadows.shadowOf(t).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("-2003", chat.getStringExtra("id"));
        assertEquals("Sci-fi", chat.getStringExtra("title"));
        assertEquals(2, chat.getIntExtra("topic", 0));

        // A group is tried as a forum once; the answer opens its plain chat, and the list then
        // opens the chat directly.
        i = open(a, "Dev Team");
        assertEquals(TopicsActivity.class.getName(), i.getComponent().getClassName());
        final TopicsActivity g = Robolectric.buildActivity(TopicsActivity.class, i).setup().get();
        TestSupport.waitFor(new TestSupport.Cond() { public boolean ok() {
            return Shadows.shadowOf(g).peekNextStartedActivity() != null;
        } });
        chat = Shadows.shadowOf(g).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("-2001", chat.getStringExtra("id"));
        assertEquals("Dev Team", chat.getStringExtra("title"));
        assertFalse(chat.hasExtra("topic"));
        assertEquals(2, ForumCache.get(ctx, "-2001"));
        // Back from the plain chat, the topics screen closes too.
        Shadows.shadowOf(g).receiveResult(chat, Activity.RESULT_CANCELED, null);
        assertTrue(g.isFinishing());
        assertEquals(ChatActivity.class.getName(), open(a, "Dev Team").getComponent().getClassName());
    }
}
