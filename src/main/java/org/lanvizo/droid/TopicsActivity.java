/*
 * Lists the forum topics of the peer given in the "id" extra, loaded by getForumTopics on a worker
 * thread and sorted pinned-first, then by newest message id. Preview text is filled in afterwards
 * on the same worker thread, first by one batched request and then by one search per topic still
 * lacking a preview. If the peer returns no topics or the API rejects the call, ForumCache records
 * the peer as not a forum for a time span and the plain chat opens instead; this screen finishes
 * when that chat returns. A session error or a REQ_REDIRECT result from a chat is passed to the
 * caller as result code REQ_REDIRECT. Worker posts check the volatile destroyed flag, and items is
 * only changed on the UI thread.
 */
package org.lanvizo.droid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicsActivity extends BaseActivity {

    /**
     * Menu item id for Refresh.
     */
    private static final int ID_REFRESH = 3;
    /**
     * Maximum number of topics requested per load; there is no paging.
     */
    private static final int LIMIT      = 50;

    private static final int REQ_REDIRECT = 1;   // plain chat opened instead of the topic list
    /**
     * Request code for a tapped topic; its result only matters when it is REQ_REDIRECT.
     */
    private static final int REQ_TOPIC    = 2;

    private String peerId    = "";
    private String peerTitle = "";

    private Api        api;
    private AvatarLoader avatars;
    /**
     * Language in effect at creation; onResume compares it with the current one.
     */
    private String     appliedLang;

    private TextView textInfo;
    private ListView listTopics;

    private TopicAdapter adapter;
    /**
     * Backing list shared with the adapter, replaced as a whole by loadTopics on the UI thread.
     */
    private final ArrayList<TopicItem> items = new ArrayList<TopicItem>();

    /**
     * Set by loadTopics and cleared on every completion path, so Refresh cannot start a second
     * request while one runs.
     */
    private boolean loading;
    /**
     * Volatile because worker threads read it, for example in the fillPreviews loop, while
     * onDestroy sets it on the UI thread.
     */
    private volatile boolean destroyed;

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Lang.apply(this);
        appliedLang = Lang.get(this);

        api = Api.load(this);
        String id = getIntent().getStringExtra("id");
        // Without a session or a peer id there is nothing to show; the return keeps the rest of
        // onCreate from running without a layout.
        if (!api.isLoggedIn() || id == null || id.length() == 0) { finish(); return; }
        peerId = id;
        peerTitle = getIntent().getStringExtra("title");
        if (peerTitle == null) peerTitle = "";
        if (peerTitle.length() > 0) setTitle(peerTitle);

        setContentView(R.layout.main);
        setupHeader(true);
        initChatHeader(api, peerId, peerTitle, true);

        textInfo   = (TextView) findViewById(R.id.textInfo);
        listTopics = (ListView) findViewById(R.id.listChats);

        // The listener answers false to isWanted and ignores load events; rows ask for their
        // avatars from getView.
        avatars = new AvatarLoader(this, api, new AvatarLoader.Listener() {
            public boolean isWanted(String id) { return false; }
            public void onAvatarLoaded(String id) {}
        });

        adapter = new TopicAdapter();
        listTopics.setAdapter(adapter);
        listTopics.setSelector(R.drawable.sel_pressed);
        listTopics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Ignores positions outside items.
                if (pos < 0 || pos >= items.size()) return;
                TopicItem t = items.get(pos);
                startActivityForResult(chatIntent(t.topicId, t.title), REQ_TOPIC);
            }
        });

        loadTopics();
    }

    protected void onDestroy() {
        destroyed = true;
        // avatars is null when onCreate finished early.
        if (avatars != null) avatars.shutdown();
        super.onDestroy();
    }

    private Intent chatIntent(int topicId, String title) {
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("id", peerId);
        i.putExtra("title", title);
        // Topic id 0 means the plain chat, so no "topic" extra is added.
        if (topicId > 0) i.putExtra("topic", topicId);
        return i;
    }

    private void loadTopics() {
        if (loading) return;
        loading = true;
        // The loading text appears only on the first load; a refresh keeps the current rows
        // visible.
        if (items.isEmpty()) {
            textInfo.setTextColor(0xFFAAAAAA);
            textInfo.setText(R.string.main_loading);
            textInfo.setVisibility(View.VISIBLE);
        }
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject res = api.call("getForumTopics", "peer", peerId, "limit", String.valueOf(LIMIT));
                JSONArray arr = res.optJSONArray("res");
                // A missing or empty list marks the peer as not a forum for a week; notForum
                // clears loading on the UI thread.
                if (arr == null || arr.length() == 0) { notForum(DateUtils.WEEK_IN_MILLIS); return; }

                final ArrayList<TopicItem> list = parseTopics(arr);
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    loading = false;
                    // A non-empty topic list confirms the peer as a forum in ForumCache.
                    ForumCache.setForum(TopicsActivity.this, peerId);
                    items.clear(); items.addAll(list);
                    adapter.notifyDataSetChanged();
                    textInfo.setVisibility(View.GONE);
                }});
                // Runs on this worker thread after the rows are posted, so titles appear first and
                // previews follow.
                fillPreviews(list);
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    loading = false;
                    // Session error: clear the session, hand REQ_REDIRECT back to the caller as
                    // the result code and close.
                    if (Errors.isSessionError(e)) { Api.clearSession(TopicsActivity.this); setResult(REQ_REDIRECT); finish(); return; }
                    if (e instanceof Api.ApiException) {
                        // API error → treat as not a forum and open the plain chat
                        String m = e.getMessage(); boolean sure = m != null && m.toUpperCase().indexOf("FORUM") >= 0;
                        // A message containing "FORUM" in any case caches the verdict for a week;
                        // otherwise it lasts 1800000 ms, which is 30 minutes.
                        ForumCache.setNotForum(TopicsActivity.this, peerId, sure ? DateUtils.WEEK_IN_MILLIS : 1800000L);
                        redirectToChat();
                        return;
                    }
                    // Any other error is shown in red, and loading is already cleared so Refresh
                    // can retry.
                    textInfo.setTextColor(0xFFFF8080);
                    textInfo.setText(Errors.text(TopicsActivity.this, e));
                    textInfo.setVisibility(View.VISIBLE);
                }});
            }
        }}).start();
    }

    /**
     * Called from the worker thread; ttl is in milliseconds.
     */
    private void notForum(final long ttl) {
        runOnUiThread(new Runnable() { public void run() {
            if (destroyed) return;
            loading = false;
            ForumCache.setNotForum(TopicsActivity.this, peerId, ttl);
            redirectToChat();
        }});
    }

    // open the plain, topic-less chat for this peer
    private void redirectToChat() {
        // When that chat returns, onActivityResult finishes this screen as well.
        startActivityForResult(chatIntent(0, peerTitle), REQ_REDIRECT);
    }

    private ArrayList<TopicItem> parseTopics(JSONArray arr) {
        ArrayList<TopicItem> list = new ArrayList<TopicItem>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t == null) continue;
            TopicItem it = new TopicItem();
            it.topicId = t.optInt("id", 0);
            // Entries without a positive id are skipped.
            if (it.topicId <= 0) continue;
            // Per-topic key used for avatars, for example peer "42" and topic 7 give "42_7".
            it.id = peerId + "_" + it.topicId;
            it.title = Api.str(t, "title");
            // An untitled topic is labelled by its id, for example "#7".
            if (it.title.length() == 0) it.title = "#" + it.topicId;
            // "top" holds the topic's latest message id, used for sorting and for fetching the
            // preview.
            it.lastId = t.optInt("top", 0);
            it.setUnread(t.optInt("unread", 0));
            it.pinned = t.optBoolean("pinned", false);
            it.closed = t.optBoolean("closed", false);
            it.buildLine();
            list.add(it);
        }
        // pinned first, then newest activity
        Collections.sort(list, new Comparator<TopicItem>() { public int compare(TopicItem a, TopicItem b) {
            if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
            // Compares instead of subtracting; a pinned topic with lastId 5 still precedes an
            // unpinned one with 120, and among unpinned ones 120 comes before 95.
            return a.lastId > b.lastId ? -1 : (a.lastId == b.lastId ? 0 : 1);
        }});
        return list;
    }

    // apply one message as a topic's preview; true if it had a real date
    private static boolean applyMessage(Context c, TopicItem it, JSONObject m, JSONObject users) {
        // A missing message or a date of 0 leaves hasMsg false, so the topic falls through to the
        // per-topic search.
        if (m == null || m.optLong("date", 0) <= 0) return false;
        it.previewPrefix = Preview.prefix(c, true, m, users);
        it.preview = Preview.text(c, m);
        it.time = Preview.time(m.optLong("date", 0));
        it.hasMsg = true;
        it.buildLine();
        return true;
    }

    private void refreshRows() {
        runOnUiThread(new Runnable() { public void run() {
            if (destroyed) return;
            // items holds the same TopicItem objects that the worker just changed, so a redraw is
            // enough to show new previews.
            adapter.notifyDataSetChanged();
        }});
    }

    // One batched getMessages call for the last messages of all topics, then one searchMessages
    // call per topic whose preview is still missing.
    private void fillPreviews(final ArrayList<TopicItem> list) {
        // 1) batch: the last message of every topic, in one request
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).lastId <= 0) continue;
            // Builds a comma-joined id list, for example lastIds 120, 0 and 95 give "120,95".
            if (ids.length() > 0) ids.append(',');
            ids.append(list.get(i).lastId);
        }
        if (ids.length() > 0) {
            try {
                JSONObject res = api.call("getMessages", "peer", peerId, "id", ids.toString(), "media", "1", "fields", "messages,users,chats");
                JSONArray msgs = res.optJSONArray("messages");
                JSONObject users = res.optJSONObject("users");
                if (msgs != null) {
                    HashMap<Integer, JSONObject> byId = new HashMap<Integer, JSONObject>();
                    // Indexing by message id lets each topic find its own message in any response
                    // order; an absent id yields null, which applyMessage rejects.
                    for (int i = 0; i < msgs.length(); i++) { JSONObject m = msgs.optJSONObject(i); if (m != null) byId.put(m.optInt("id", 0), m); }
                    for (int i = 0; i < list.size(); i++) { TopicItem it = list.get(i); applyMessage(this, it, byId.get(it.lastId), users); }
                }
            } catch (Exception e) { /* fall through to per-topic search */ }
            // Redraws even when the batch failed, since some rows may already have been updated.
            refreshRows();
        }
        // 2) topics still without a preview — search the newest message by their topic id
        for (int i = 0; i < list.size() && !destroyed; i++) {
            TopicItem it = list.get(i);
            if (it.hasMsg) continue;
            try {
                JSONObject res = api.call("searchMessages", "peer", peerId, "top_msg_id", String.valueOf(it.topicId), "limit", "1", "media", "1", "fields", "messages,users,chats");
                JSONArray msgs = res.optJSONArray("messages");
                // Redraws only when a dated message was actually applied.
                if (msgs != null && msgs.length() > 0 && applyMessage(this, it, msgs.optJSONObject(0), res.optJSONObject("users"))) refreshRows();
            } catch (Exception e) { /* leave blank */ }
        }
    }

    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Checked before the request code, so REQ_REDIRECT from either a topic chat or the plain
        // chat is passed up.
        if (res == REQ_REDIRECT) { setResult(REQ_REDIRECT); finish(); return; }   // pass the result on to the caller
        if (req == REQ_REDIRECT) { finish(); return; }                              // back from the plain chat → leave topics
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        AppMenu.create(menu);
        menu.add(0, ID_REFRESH, 2, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh reloads the topics but is ignored while a load runs.
        if (id == ID_REFRESH) { loadTopics(); return true; }
        if (AppMenu.select(this, item)) return true;
        return super.onOptionsItemSelected(item);
    }

    // language changed in Settings → rebuild this screen so every string updates
    protected void onResume() {
        super.onResume();
        // Compares with the language recorded in onCreate.
        if (appliedLang != null && !appliedLang.equals(Lang.get(this))) Lang.restart(this);
    }

    // adapter ---------------------------------------------------------------

    private class TopicAdapter extends ArrayAdapter<TopicItem> {

        /**
         * Backed directly by items, so notifyDataSetChanged after changing items is enough;
         * resource 0 is unused because getView inflates its own layout.
         */
        TopicAdapter() { super(TopicsActivity.this, 0, items); }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Holder h;
            // A row is inflated and scaled only when there is no recycled view; the Holder in its
            // tag caches the child lookups.
            if (v == null) {
                v = Ui.scaleTree(getLayoutInflater().inflate(R.layout.chat_item, null));
                h = new Holder();
                h.avatar  = (ImageView) v.findViewById(R.id.imgAvatar);
                h.title   = (TextView) v.findViewById(R.id.textTitle);
                h.time    = (TextView) v.findViewById(R.id.textTime);
                h.preview = (TextView) v.findViewById(R.id.textPreview);
                h.unread  = (TextView) v.findViewById(R.id.textUnread);
                v.setTag(h);
            } else {
                h = (Holder) v.getTag();
            }

            TopicItem t = getItem(position);
            // Keyed by the per-topic id, so each topic row gets its own avatar.
            avatars.load(h.avatar, t.id, t.title, false);
            EmojiMap.setText(h.title, t.title);
            h.time.setText(t.time);
            // The time is blue for topics with unread messages and grey otherwise.
            h.time.setTextColor(t.unread > 0 ? 0xFF5C9CFF : 0xFF888888);
            EmojiMap.setText(h.preview, t.line);
            if (t.unread > 0) {
                h.unread.setText(t.unreadText);
                h.unread.setBackgroundResource(R.drawable.badge);
                h.unread.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so rows with and without a
                // count line up; text and background are reset for recycled views.
                h.unread.setText("0");
                h.unread.setBackgroundResource(R.drawable.badge);
                h.unread.setVisibility(View.INVISIBLE);
            }
            return v;
        }
    }

    // a topic row: a ChatItem plus its numeric topic id and latest message id
    private static class TopicItem extends ChatItem {
        /**
         * Positive for every listed topic; 0 tells chatIntent to open the plain chat.
         */
        int topicId;
        /**
         * Latest message id in the topic, or 0 when unknown.
         */
        int lastId;
        boolean closed;
    }

    /**
     * View holder kept in each row's tag.
     */
    private static class Holder {
        ImageView avatar;
        TextView title, time, preview, unread;
    }
}
