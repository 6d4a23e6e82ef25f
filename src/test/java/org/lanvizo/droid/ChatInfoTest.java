/*
 * Robolectric tests of ChatInfoActivity, opened from TopicsActivity's header, from a forum topic's
 * ChatActivity header, or from an intent built like a header tap. The open helper waits until the
 * about row is visible, which marks the instance's answer as shown. text, shown and written read
 * views and check where Write leads. With no setUp, each test signs in with TestSupport.instance()
 * before it builds any screen.
 */
package org.lanvizo.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Chat info: from a chat's header, the peer's avatar, title, count and rows; copy; Write. */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The intent a chat header's tap gives (BaseActivity.initChatHeader). */
    private Intent header(String id, String title) {
        // forum is false here, so only the first test's intent, which TopicsActivity's header
        // makes, opens a forum's info.
        return new Intent(ctx, ChatInfoActivity.class).putExtra("id", id).putExtra("title", title).putExtra("forum", false);
    }

    private static ChatInfoActivity open(Intent i) throws Exception {
        // setup() runs the activity through create, start and resume before the wait.
        final ChatInfoActivity a = Robolectric.buildActivity(ChatInfoActivity.class, i).setup().get();
        // Every seeded peer has an about text, so its row tells that the answer arrived.
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() { return a.findViewById(R.id.rowAbout).getVisibility() == View.VISIBLE; }
        });
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Intent written(Activity a, Class<?> screen, String id) {
        // Pops the next started activity, so each call checks the intent that this Write tap
        // produced. The returned intent lets callers check further extras, such as the title.
        a.findViewById(R.id.btnWrite).performClick();
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getStringExtra("id"));
        return i;
    }

    @Test
    public void headerOpensInfoOfForumUserAndGroupThenWrite() throws Exception {
        TestSupport.signedIn(ctx, TestSupport.instance(), "+15550000001");
        TopicsActivity topics = Robolectric.buildActivity(TopicsActivity.class,
                new Intent(ctx, TopicsActivity.class).putExtra("id", "-2003").putExtra("title", "Book Club")).setup().get();
        topics.findViewById(R.id.headerTitleBox).performClick();
        Intent i = Shadows.shadowOf(topics).getNextStartedActivity();
        assertEquals(ChatInfoActivity.class.getName(), i.getComponent().getClassName());
        // A forum's header marks the intent with forum true.
        assertTrue(i.getBooleanExtra("forum", false));
        ChatInfoActivity forum = open(i);
        // The screen's own header shows the fixed chat-info title, and the chat's title moves to
        // infoTitle.
        assertEquals(ctx.getString(R.string.chat_info), text(forum, R.id.headerTitle));
        assertEquals("Book Club", text(forum, R.id.infoTitle));
        assertEquals("3 members", text(forum, R.id.infoCount));
        assertEquals("-2003", text(forum, R.id.infoId));
        assertEquals("One book a month.", text(forum, R.id.infoAbout));
        // Neither the phone row nor the username row is shown for a forum.
        assertFalse(shown(forum, R.id.rowPhone));
        assertFalse(shown(forum, R.id.rowUsername));
        written(forum, TopicsActivity.class, "-2003");
        // From a topic's chat, whose header holds the topic's title, the forum's own title shows and is written to.
        ChatActivity sciFi = Robolectric.buildActivity(ChatActivity.class, new Intent(ctx, ChatActivity.class)
                .putExtra("id", "-2003").putExtra("title", "Sci-fi").putExtra("topic", 2)).setup().get();
        // The topic's chat is opened with title "Sci-fi" and topic 2, yet its info shows and
        // writes to "Book Club", the forum's title.
        sciFi.findViewById(R.id.headerTitleBox).performClick();
        ChatInfoActivity ofTopic = open(Shadows.shadowOf(sciFi).getNextStartedActivity());
        assertEquals("Book Club", text(ofTopic, R.id.infoTitle));
        assertEquals("Book Club", written(ofTopic, TopicsActivity.class, "-2003").getStringExtra("title"));

        // A user: phone, username and id, no count; a long press copies the phone.
        ChatInfoActivity bob = open(header("1002", "Bob Brown"));
        assertEquals("Bob Brown", text(bob, R.id.infoTitle));
        assertEquals("+15550000002", text(bob, R.id.infoPhone));
        assertEquals("@bobby", text(bob, R.id.infoUsername));
        assertEquals("1002", text(bob, R.id.infoId));
        // infoCount is hidden for a user.
        assertFalse(shown(bob, R.id.infoCount));
        assertTrue(bob.findViewById(R.id.rowPhone).performLongClick());
        // The phone is read back through the older android.text.ClipboardManager text API.
        assertEquals("+15550000002", ((android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(ctx.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        assertEquals("Bob Brown", written(bob, ChatActivity.class, "1002").getStringExtra("title"));

        // A group counts members through Plural, a channel subscribers; neither has a phone.
        ChatInfoActivity dev = open(header("-2001", "Dev Team"));
        // Compares against Plural's own output for 3, so the choice among the three string
        // resources is Plural's and is not fixed here.
        assertEquals(Plural.format(dev, 3, R.string.members_one, R.string.members_few, R.string.members_many), text(dev, R.id.infoCount));
        assertFalse(shown(dev, R.id.rowPhone));
        ChatInfoActivity news = open(header("-2002", "Daily News"));
        // The channel's count is grouped with a no-break space, so 1234 reads as "1 234".
        assertEquals("1\u00A0234 subscribers", text(news, R.id.infoCount));
    }

    @Test
    public void deadSessionOrNoIdClosesTheScreen() throws Exception {
        Api api = TestSupport.signedIn(ctx, TestSupport.instance(), "+15550000001");
        // With no id extra, the screen finishes right after setup.
        assertTrue(Robolectric.buildActivity(ChatInfoActivity.class, new Intent(ctx, ChatInfoActivity.class)).setup().get().isFinishing());

        // Saving the user "ended" makes the next request meet a dead session. The screen then
        // finishes asynchronously, and the saved session is no longer logged in.
        api.setUser("ended");
        api.save(ctx);
        final ChatInfoActivity a = Robolectric.buildActivity(ChatInfoActivity.class, header("1002", "Bob Brown")).setup().get();
        TestSupport.waitFor(new TestSupport.Cond() {
            public boolean ok() { return a.isFinishing(); }
        });
        assertFalse(Api.load(ctx).isLoggedIn());
    }
}
