package org.lanvizo.droid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** The peer info screen, opened from a chat header. */
public class ChatInfoActivity extends BaseActivity {

    private Api api;
    private AvatarLoader avatars;
    private String appliedLang;

    private String peerId = "";
    private String peerTitle = "";
    private boolean forum, hasPhoto;

    private ImageView avatar;
    /**
     * Volatile because the avatar loader's worker thread reads it.
     */
    private volatile boolean destroyed;

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Lang.apply(this);
        appliedLang = Lang.get(this);

        api = Api.load(this);
        String id = getIntent().getStringExtra("id");
        // With no login or no peer id there is nothing to show, so the screen closes at once.
        if (!api.isLoggedIn() || id == null || id.length() == 0) { finish(); return; }
        peerId = id;
        peerTitle = getIntent().getStringExtra("title");
        if (peerTitle == null) peerTitle = "";
        forum = getIntent().getBooleanExtra("forum", false);

        setTitle(R.string.chat_info);
        setContentView(R.layout.chat_info);
        setupHeader(true);

        avatar = (ImageView) findViewById(R.id.infoAvatar);
        avatars = new AvatarLoader(this, api, new AvatarLoader.Listener() {
            public boolean isWanted(String id) { return !destroyed; }
            public void onAvatarLoaded(String id) { if (!destroyed) showAvatar(); }
        }, 96);
        showAvatar();
        EmojiMap.setText((TextView) findViewById(R.id.infoTitle), peerTitle);

        // The id is known at once; the other rows stay hidden until the server fills them.
        findViewById(R.id.infoCount).setVisibility(View.GONE);
        setRow(R.id.rowPhone, R.id.infoPhone, "");
        setRow(R.id.rowUsername, R.id.infoUsername, "");
        setRow(R.id.rowId, R.id.infoId, peerId);
        setRow(R.id.rowAbout, R.id.infoAbout, "");

        findViewById(R.id.btnWrite).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A forum, or a chat that may be one, opens its topics, as the chat list does.
                boolean topics = forum || (ForumCache.mayBeForum(peerId) && ForumCache.get(ChatInfoActivity.this, peerId) != 2);
                Intent i = new Intent(ChatInfoActivity.this, topics ? TopicsActivity.class : ChatActivity.class);
                i.putExtra("id", peerId);
                i.putExtra("title", peerTitle);
                startActivity(i);
            }
        });

        load();
    }

    protected void onDestroy() {
        destroyed = true;
        if (avatars != null) avatars.shutdown();
        super.onDestroy();
    }

    private void showAvatar() {
        // A forum's avatar is a rounded square, as in the chat list.
        avatars.load(avatar, peerId, peerTitle, hasPhoto, forum);
    }

    private void load() {
        new Thread(new Runnable() { public void run() {
            try {
                // The peer's own data: a chat's title, photo and channel flag, or a user's photo.
                JSONObject peers = api.call("getPeers", "id", peerId);
                JSONObject own = peers.optJSONObject(peerId.startsWith("-") ? "chats" : "users");
                JSONObject p = own == null ? null : own.optJSONObject(peerId);
                final JSONObject peer = p != null ? p : new JSONObject();
                final JSONObject info = api.call("getPeerInfo", "id", peerId);
                runOnUiThread(new Runnable() { public void run() {
                    // The thread can outlive the screen, so late results are dropped.
                    if (destroyed) return;
                    show(peer, info);
                }});
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    // A dead session closes the screen; the chat beneath meets it on its next call.
                    if (Errors.isSessionError(e)) { Api.clearSession(ChatInfoActivity.this); finish(); return; }
                    Toast.makeText(ChatInfoActivity.this, Errors.text(ChatInfoActivity.this, e), Toast.LENGTH_LONG).show();
                }});
            }
        }}).start();
    }

    private void show(JSONObject peer, JSONObject info) {
        hasPhoto = peer.optBoolean("p", false);
        // The chat's own title, where it has one: a topic's chat hands over the topic's title.
        String title = Api.str(peer, "t");
        if (title.length() > 0) {
            peerTitle = title;
            EmojiMap.setText((TextView) findViewById(R.id.infoTitle), peerTitle);
        }
        showAvatar();
        int count = info.optInt("count", 0);
        // Users have no count; a zero count leaves the line hidden.
        if (count > 0) {
            TextView t = (TextView) findViewById(R.id.infoCount);
            t.setText(peer.optBoolean("c", false)
                    ? Plural.format(this, count, R.string.subscribers_one, R.string.subscribers_few, R.string.subscribers_many)
                    : Plural.format(this, count, R.string.members_one, R.string.members_few, R.string.members_many));
            t.setVisibility(View.VISIBLE);
        }
        String name = Api.str(info, "name");
        setRow(R.id.rowPhone, R.id.infoPhone, Api.str(info, "phone"));
        setRow(R.id.rowUsername, R.id.infoUsername, name.length() > 0 ? "@" + name : "");
        setRow(R.id.rowAbout, R.id.infoAbout, Api.str(info, "about"));
    }

    // Shows a row with its value, or hides it when the value is empty; a long press copies the
    // value.
    private void setRow(int rowId, int textId, final String value) {
        View row = findViewById(rowId);
        EmojiMap.setText((TextView) findViewById(textId), value);
        row.setVisibility(value.length() > 0 ? View.VISIBLE : View.GONE);
        row.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The text clipboard exists on every API level; newer ones return a subclass.
                ((android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(value);
                Toast.makeText(ChatInfoActivity.this, R.string.copied, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return AppMenu.create(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppMenu.select(this, item)) return true;
        return super.onOptionsItemSelected(item);
    }

    // A language chosen in Settings meanwhile rebuilds the screen, so every string updates.
    protected void onResume() {
        super.onResume();
        if (appliedLang != null && !appliedLang.equals(Lang.get(this))) Lang.restart(this);
    }
}
