/*
 * Shows the signed-in user's chat list under folder tabs, painting cached chats from disk first
 * and then replacing them with network results. Loads run on background threads and post their
 * results back to the UI thread, where setItems swaps items and indexById together. A generation
 * counter lets results for a folder the user has left discard themselves. Visible rows without a
 * fresh last message queue a getHistory request, skipped during a fling, and each answer updates
 * its row in place and schedules a delayed disk save. Logging out, or a dead session, clears the
 * local caches and opens the login screen.
 */
package org.lanvizo.droid;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Request code for the chat or topics screen; onActivityResult treats a result of 1 under this
     * code as a logout.
     */
    private static final int REQ_CHAT = 1;
    private static final int ID_REFRESH = 3;
    private static final int ID_LOGOUT = 4;

    private Api api;
    private AvatarLoader avatars;
    private String appliedLang;
    private boolean resumedOnce;
    /**
     * Volatile because background threads and posted runnables check it after onDestroy has set
     * it.
     */
    private volatile boolean destroyed;

    private TextView textInfo;
    private ListView listChats;

    private View folderBar;
    private LinearLayout folderRow;

    /**
     * Tab ids are kept as view tags: "" is the all tab, "1" is the archive tab, and any other
     * value is a folder id from the server.
     */
    private String folder = "";               // current folder ("" = all)
    private Folders.Data folderData = new Folders.Data();

    private ChatAdapter adapter;
    private final ArrayList<ChatItem> items = new ArrayList<ChatItem>();
    /**
     * Maps a chat id to its row position. setItems replaces the whole map rather than changing it
     * in place, so worker threads reading it through isWanted always see a complete map.
     */
    private volatile HashMap<String, Integer> indexById = new HashMap<String, Integer>();
    /**
     * Updated by the scroll listener and read by worker threads in isWanted; 0..15 is the assumed
     * range until the first scroll callback arrives.
     */
    private volatile int firstVisible = 0, lastVisible = 15;

    private int loadGen;                      // bumped on folder switch — stale loads ignore themselves
    /**
     * loading blocks a second load while one is running. flinging is true only in the fling scroll
     * state and stops avatar decoding, preview requests and disk saves.
     */
    private boolean loading, flinging;

    private boolean dirty;
    /**
     * True while saveRunnable is posted, so repeated markDirty calls post it only once.
     */
    private boolean saveScheduled;
    // last-message requests; the newest request runs ahead of the backlog
    private final LifoExecutor msgQueue = new LifoExecutor(2);
    /**
     * A single thread, so cache writes run one at a time in the order saveNow queued them.
     */
    private final ExecutorService ioPool = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler();

    private static final long RETRY_MS = 30000, SAVE_DELAY_MS = 3000;
    private static final int QUICK_LIMIT = 30;
    /**
     * Smaller page sizes to retry with, largest first. loadDialogs picks the first entry below the
     * rejected limit, so a rejected 100 goes to 50, 20, 10 and 5, and a rejected 30 goes to 20, 10
     * and 5.
     */
    private static final int[] DIALOG_FALLBACK = {50, 20, 10, 5};

    private static final SimpleDateFormat FMT_TIME = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat FMT_DAY = new SimpleDateFormat("dd.MM");
    private static final SimpleDateFormat FMT_FULL = new SimpleDateFormat("dd.MM.yy");

    /**
     * While a fling runs, this reposts itself every 1.5 s and leaves saveScheduled true, so
     * markDirty adds no second copy; the save happens on the first run after the fling ends.
     */
    private final Runnable saveRunnable = new Runnable() {
        public void run() {
            if (flinging) { ui.postDelayed(this, 1500); return; } // never fight a scroll for flash
            saveScheduled = false;
            saveNow();
        }
    };

    /**
     * View holder stored as each row view's tag, so bind avoids repeated findViewById lookups on
     * recycled rows.
     */
    private static class Holder {
        ImageView avatar;
        TextView title, time, preview, unread;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lang.apply(this); appliedLang = Lang.get(this);
        api = Api.load(this);
        // Without a session the layout is never set and listChats stays null; onPause and
        // requestVisibleMessages check for that null.
        if (!api.isLoggedIn()) { goLogin(); return; }

        setContentView(R.layout.main);
        setupHeader(true);
        textInfo = (TextView) findViewById(R.id.textInfo);
        listChats = (ListView) findViewById(R.id.listChats);
        folderBar = findViewById(R.id.folderBar);
        folderRow = (LinearLayout) findViewById(R.id.folderRow);

        // The loader asks isWanted before doing work for a peer, and on completion redraws the row
        // only if the peer is still in the current list.
        avatars = new AvatarLoader(this, api, new AvatarLoader.Listener() {
            public boolean isWanted(String peerId) { return MainActivity.this.isWanted(peerId); }
            public void onAvatarLoaded(String peerId) {
                if (destroyed) return;
                Integer i = indexById.get(peerId);
                if (i != null) refreshRow(i.intValue());
            }
        });

        adapter = new ChatAdapter();
        listChats.setAdapter(adapter);
        listChats.setSelector(R.drawable.sel_pressed);
        listChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click arriving for a position that a list swap has already
                // removed.
                if (position < 0 || position >= items.size()) return;
                ChatItem c = items.get(position);
                // possible forum unless the cache already knows it as a plain chat
                boolean forum = ForumCache.mayBeForum(c.id)
                        && ForumCache.get(MainActivity.this, c.id) != 2;
                Intent i = new Intent(MainActivity.this,
                        forum ? TopicsActivity.class : ChatActivity.class);
                i.putExtra("id", c.id); i.putExtra("title", c.title);
                startActivityForResult(i, REQ_CHAT);
            }
        });
        listChats.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than fling, including touch scrolling, counts as not flinging
                // and lets requests resume.
                boolean fling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                boolean wasFling = flinging;
                flinging = fling;
                avatars.setPaused(fling); // no decoding while flying — keeps the fling fast
                if (!fling) {
                    // show the loaded avatars/previews in one batch the moment a fling stops
                    if (wasFling) rebindVisible();
                    requestVisibleMessages(); // then resume preview requests
                }
            }
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Stores the visible range for the worker threads; a screen of 10 rows starting at
                // 40 gives 40..49.
                firstVisible = first; lastVisible = first + visible - 1;
            }
        });

        // cached folders and chats come from disk first, then the network refreshes them
        setFolders(Folders.load(this, api.sessionHash()));
        loadFolders();
        // folder is still "" at this point, so the cache read is the all-chats slice.
        ArrayList<ChatItem> cached = ChatCache.load(this, api.sessionHash(), folder);
        if (!cached.isEmpty()) { setItems(cached); textInfo.setVisibility(View.GONE); }

        // A non-empty cache makes this a full load of 100 with no spinner; an empty one starts the
        // quick 30-chat load.
        loadChats();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Requests already running still finish; their rows are marked stale again on the next
        // resume.
        msgQueue.clear(); // drop queued preview requests
        // flush now: the updated chats are in memory, the disk write is scheduled later
        if (listChats != null) { ui.removeCallbacks(saveRunnable); saveScheduled = false; saveNow(); }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Removes saveRunnable and anything else posted on ui. Results posted through
        // runOnUiThread still arrive and check destroyed themselves.
        ui.removeCallbacksAndMessages(null); // no save/request after screen is gone
        if (avatars != null) avatars.shutdown();
        msgQueue.shutdown();
        ioPool.shutdown();
        super.onDestroy();
    }

    private int dp(int v) { return Ui.px(this, v); }

    // ---- folders ----

    private void loadFolders() {
        // A raw thread per call. A Refresh tapped during a load starts another one, and the later
        // answer to arrive wins.
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject o = api.call("getFolders");
                final Folders.Data data = Folders.parse(o);
                // The disk copy lets the next onCreate draw the tabs before the network answers.
                Folders.save(MainActivity.this, api.sessionHash(), data);
                runOnUiThread(new Runnable() { public void run() {
                    if (!destroyed) setFolders(data);
                }});
            } catch (Exception ignored) {} // folders are a nicety
        }}).start();
    }

    /**
     * Rebuilds the tab row from scratch. If the open folder is no longer among the tabs, it falls
     * back to the all tab, which also reloads that list.
     */
    private void setFolders(Folders.Data data) {
        folderData = data;
        folderRow.removeAllViews();
        // With no folders and no archive the bar is hidden and only the all-chats list exists.
        boolean any = !data.list.isEmpty() || data.archive;
        folderBar.setVisibility(any ? View.VISIBLE : View.GONE);
        // The all tab always counts as present, even when the bar is hidden.
        boolean stillThere = folder.length() == 0;
        if (any) {
            addTab("", getString(R.string.folder_all));
            for (int i = 0; i < data.list.size(); i++) {
                Folders.Folder f = data.list.get(i);
                // Untitled folders get a numbered label built from folder_n and their id.
                String title = f.title.length() > 0 ? f.title : getString(R.string.folder_n, f.id);
                addTab(f.id, title);
                if (f.id.equals(folder)) stillThere = true;
            }
            if (data.archive) {
                addTab("1", getString(R.string.folder_archive));
                if ("1".equals(folder)) stillThere = true;
            }
        }
        // Runs before highlightTabs so the highlight reflects the folder after any fallback.
        if (!stillThere) selectFolder("");
        highlightTabs();
    }

    private void addTab(String id, String title) {
        TextView tv = new TextView(this);
        // Title, id tag and weight 1.0 give each tab an equal share of the row's width.
        tv.setText(title.toUpperCase(Locale.getDefault()));
        tv.setTag(id);
        tv.setSingleLine(true);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(14 * Ui.scale(this));
        tv.setTypeface(null, Typeface.BOLD);
        tv.setHeight(dp(40));
        tv.setPadding(dp(16), 0, dp(16), 0);
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { selectFolder((String) v.getTag()); }
        });
        folderRow.addView(tv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    }

    private void highlightTabs() {
        for (int i = 0; i < folderRow.getChildCount(); i++) {
            TextView tv = (TextView) folderRow.getChildAt(i);
            // A tab is selected when its tag equals the current folder id, so "" lights the all
            // tab.
            boolean sel = folder.equals(tv.getTag());
            tv.setBackgroundResource(sel ? R.drawable.tab_selected : R.drawable.tab_normal);
            tv.setTextColor(sel ? 0xFFFFFFFF : 0xFF999999);
        }
    }

    /**
     * Re-selecting the open tab does nothing; another tab replaces the list and starts a load.
     */
    private void selectFolder(String f) {
        if (f.equals(folder)) return;
        // persist the folder being left before its items are replaced
        saveNow();
        folder = f;
        // In-flight loads for the old folder see a different generation when they finish and
        // discard their results; clearing loading lets loadChats start at once for the new folder.
        loadGen++;
        loading = false;
        highlightTabs();
        // never blend two folders — show the cached slice, or nothing
        ArrayList<ChatItem> cached = ChatCache.load(this, api.sessionHash(), f);
        setItems(cached);
        if (!cached.isEmpty()) textInfo.setVisibility(View.GONE);
        // Scrolls to the top so the new folder does not open at the old scroll position.
        listChats.setSelection(0);
        loadChats();
    }

    private void loadChats() {
        // An overlapping call is ignored, including Refresh during a load and a resume during the
        // quick-then-full sequence.
        if (loading) return;
        loading = true;
        boolean cold = items.isEmpty(); // spinner only at first paint, never flash over cache
        if (cold) { textInfo.setTextColor(0xFFFFFFFF); textInfo.setText(R.string.main_loading); textInfo.setVisibility(View.VISIBLE); }
        startLoad(cold);
    }

    // tries the wishful limit, drops to a smaller batch when the server rejects it
    private JSONObject loadDialogs(String f, int limit) throws IOException, Api.ApiException {
        // Network call on the caller's thread, so only worker threads call this. Only the
        // server-array error named by isServerArrayKey triggers a retry; any other error is thrown
        // at once.
        int lim = limit;
        for (;;) {
            try {
                return api.call("getDialogs", "limit", String.valueOf(lim),
                        "f", f.length() > 0 ? f : "0", "fields", "dialogs,users,chats");
            } catch (Api.ApiException e) {
                if (!Errors.isServerArrayKey(e)) throw e;
                int next = -1;
                for (int i = 0; i < DIALOG_FALLBACK.length; i++)
                    if (DIALOG_FALLBACK[i] < lim) { next = DIALOG_FALLBACK[i]; break; }
                // No entry is below the current limit, as after 5 fails, so the original error is
                // passed on.
                if (next < 0) throw e;
                lim = next;
            }
        }
    }

    /**
     * The load runs on a worker thread, so the old-preview snapshot is built here on the UI thread first;
     * the thread only reads that copy, never items.
     */
    private void startLoad(final boolean quick) {
        // Generation, folder and old previews are captured now, so a folder switch during the
        // request cannot change what this load targets.
        final int gen = loadGen;
        final String f = folder;
        final HashMap<String, ChatItem> old = new HashMap<String, ChatItem>();
        // Built on the UI thread because items changes only there; parseDialogs reads this map to
        // keep previews the answer lacks.
        for (int i = 0; i < items.size(); i++) old.put(items.get(i).id, items.get(i));
        new Thread(new Runnable() { public void run() {
            try {
                // quick page loads 30 fast, then a full page of 100 replaces it
                JSONObject o = loadDialogs(f, quick ? QUICK_LIMIT : 100);
                JSONArray raw = o.optJSONArray("dialogs");
                // A quick page that came back full probably has more chats, so a full page of 100
                // follows; a quick page of 12 ends the load.
                final boolean more = quick && raw != null && raw.length() >= QUICK_LIMIT;
                final ArrayList<ChatItem> result = parseDialogs(o, old);
                runOnUiThread(new Runnable() { public void run() {
                    // Drops the result if the activity is gone or a folder switch bumped loadGen
                    // after this load began.
                    if (destroyed || gen != loadGen) return; // folder moved on — drop it
                    setItems(result);
                    if (items.isEmpty()) {
                        textInfo.setTextColor(0xFFAAAAAA);
                        textInfo.setText(R.string.chats_empty);
                        textInfo.setVisibility(View.VISIBLE);
                    } else {
                        textInfo.setVisibility(View.GONE);
                    }
                    // Fresh dialog data is scheduled for a disk save, then visible rows without a
                    // fresh preview get their requests.
                    markDirty();
                    requestVisibleMessages();
                    // loading stays true across the quick-to-full step, so no other load can start
                    // between the two.
                    if (more) startLoad(false); else loading = false;
                }});
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed || gen != loadGen) return;
                    loading = false;
                    // A dead session clears every local cache, and dirty is reset so no pending
                    // save writes the old list back.
                    if (Errors.isSessionError(e)) { // dead session goes straight back to login
                        Api.clearSession(MainActivity.this);
                        AvatarLoader.clearDisk(MainActivity.this);
                        ImageLoader.clearDisk(MainActivity.this);
                        LocalGroups.clear(MainActivity.this);
                        ChatCache.clear(MainActivity.this);
                        Folders.clear(MainActivity.this);
                        PageCache.clearAll(MainActivity.this);
                        ForumCache.clear(MainActivity.this);
                        dirty = false;
                        goLogin();
                        return;
                    }
                    // Other failures keep whatever list is on screen and show the error text in
                    // red above it.
                    textInfo.setTextColor(0xFFFF8080);
                    textInfo.setText(Errors.text(MainActivity.this, e));
                    textInfo.setVisibility(View.VISIBLE);
                }});
            }
        }}).start();
    }

    // one place swaps the list — the index map stays in sync with every view
    private void setItems(ArrayList<ChatItem> list) {
        // The adapter was built over this same list object, so items is cleared and refilled
        // rather than replaced.
        items.clear();
        items.addAll(list);
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        // Each item stores its own position, so finishRequest can find its row and check it is
        // still there.
        for (int i = 0; i < items.size(); i++) { ChatItem c = items.get(i); c.index = i; map.put(c.id, i); }
        // The map is built in full before being published, so readers on other threads never see
        // it half built.
        indexById = map;
        adapter.notifyDataSetChanged();
    }

    // ---- parsing ----

    private ArrayList<ChatItem> parseDialogs(JSONObject o, HashMap<String, ChatItem> old) {
        ArrayList<ChatItem> out = new ArrayList<ChatItem>();
        JSONArray arr = o.optJSONArray("dialogs");
        if (arr == null) return out;
        JSONObject users = o.optJSONObject("users");
        JSONObject chats = o.optJSONObject("chats");
        // a group's last message is from someone whose profile we don't have yet
        users = fillMissingSenders(arr, users);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject d = arr.optJSONObject(i);
            if (d == null) continue;
            String id = Api.str(d, "id");
            // A dialog with an empty id or a secret-chat id is skipped and never reaches the list.
            if (id.length() == 0 || isSecret(id)) continue;  // drop secret chats entirely
            ChatItem c = new ChatItem();
            c.id = id;
            c.title = titleFor(id, users, chats);
            // Ids starting with "-" are groups and are looked up under chats; all other ids are
            // users.
            JSONObject peer = id.startsWith("-")
                    ? (chats != null ? chats.optJSONObject(id) : null)
                    : (users != null ? users.optJSONObject(id) : null);
            c.hasPhoto = peer != null && peer.optBoolean("p", false);
            c.forum = peer != null && peer.optBoolean("f", false); // already in the chat list — no request needed
            c.setUnread(d.optInt("unread", 0));
            c.pinned = d.optBoolean("pin", false);
            c.muted = d.optBoolean("silent", false);
            JSONObject msg = d.optJSONObject("msg");
            // The message may arrive under "msg" or "message"; both are read.
            if (msg == null) msg = d.optJSONObject("message");
            if (msg != null) {
                c.hasMsg = true;
                // msgFresh stops needsMessage from queuing a getHistory for this row.
                c.msgFresh = true; // came with the dialog itself — no getHistory needed
                c.previewPrefix = prefixFor(id, msg, users);
                c.preview = previewFor(msg);
                c.time = formatTime(msg.optLong("date", 0));
            } else {
                // no message in the answer: keep the preview already on screen
                ChatItem prev = old.get(id);
                // A fallback preview is not marked fresh, so the row still requests its last
                // message once it is visible.
                if (prev != null && prev.hasMsg) {
                    c.hasMsg = true;
                    c.previewPrefix = prev.previewPrefix;
                    c.preview = prev.preview;
                    c.time = prev.time;
                }
            }
            c.buildLine();
            out.add(c);
        }
        return out;
    }

    // secret chats have ids below -2_000_000_000_000
    private static boolean isSecret(String id) {
        // For example, "-2000000000001" is a secret chat and "-2000000000000" is not; an id that
        // is not a number never counts as secret.
        try { return Long.parseLong(id) < -2_000_000_000_000L; }
        catch (NumberFormatException e) { return false; }
    }

    private String titleFor(String id, JSONObject users, JSONObject chats) {
        if (id.startsWith("-")) {
            JSONObject chat = chats != null ? chats.optJSONObject(id) : null;
            if (chat != null) { String t = Api.str(chat, "t"); if (t.length() > 0) return t; }
            // A group missing from chats, or with an empty title, shows its raw id.
            return id; // raw id until chat info loads
        }
        JSONObject user = users != null ? users.optJSONObject(id) : null;
        if (user != null) {
            // First and last name joined with a space and trimmed, so a user with only a first
            // name shows that name alone.
            String name = (Api.str(user, "fn") + " " + Api.str(user, "ln")).trim();
            if (name.length() > 0) return name;
            String link = Api.str(user, "name");
            if (link.length() > 0) return "@" + link;
        }
        // A user with no profile, or with neither a name nor a username, is shown with the
        // chat_deleted label.
        return getString(R.string.chat_deleted);
    }

    // fetches profiles of group message senders missing from users
    private JSONObject fillMissingSenders(JSONArray dialogs, JSONObject users) {
        // Only incoming group messages with a positive sender id absent from users count; a set
        // keeps each sender once.
        HashSet<String> missing = new HashSet<String>();
        for (int i = 0; i < dialogs.length(); i++) {
            JSONObject d = dialogs.optJSONObject(i);
            JSONObject msg = d == null ? null : d.optJSONObject("msg");
            if (msg == null || !Api.str(d, "id").startsWith("-")) continue;
            String from = Api.str(msg, "from_id");
            if (from.length() > 0 && !from.startsWith("-")
                    && (users == null || users.optJSONObject(from) == null)) missing.add(from);
        }
        if (missing.isEmpty()) return users;
        try {
            StringBuffer ids = new StringBuffer();
            int n = 0;
            // At most 100 ids go into one comma-separated getPeers call, and senders past that
            // keep no name in the prefix.
            for (String id : missing) { if (n++ >= 100) break; if (ids.length() > 0) ids.append(','); ids.append(id); }
            JSONObject extra = api.call("getPeers", "id", ids.toString()).optJSONObject("users");
            if (extra != null) {
                // The fetched profiles are merged into the users object from the answer, or into a
                // new one when the answer had none.
                if (users == null) users = new JSONObject();
                Iterator<?> keys = extra.keys();
                while (keys.hasNext()) { String k = (String) keys.next(); users.put(k, extra.get(k)); }
            }
        } catch (Exception ignored) {}
        return users;
    }

    /**
     * Uses the first name, falls back to the last name and then to "@" plus the username, and
     * returns "" when the sender is unknown.
     */
    private static String senderName(JSONObject users, String fromId) {
        JSONObject u = users == null ? null : users.optJSONObject(fromId);
        if (u == null) return "";
        String name = Api.str(u, "fn");
        if (name.length() == 0) name = Api.str(u, "ln");
        if (name.length() == 0 && Api.str(u, "name").length() > 0) name = "@" + Api.str(u, "name");
        return name;
    }

    // line which goes before the actual preview
    // you: \ group sender: \ private chat nothing
    private String prefixFor(String dialogId, JSONObject msg, JSONObject users) {
        if (msg == null) return "";
        // An outgoing message gets the "you" prefix in any chat.
        if (msg.optBoolean("out", false)) return getString(R.string.preview_you) + " ";
        if (dialogId.startsWith("-")) {
            String from = Api.str(msg, "from_id");
            // Negative sender ids, where a group or channel sends the message, get no name prefix.
            if (from.length() > 0 && !from.startsWith("-")) {
                String name = senderName(users, from);
                if (name.length() > 0) return name + ": ";
            }
        }
        return "";
    }

    private String previewFor(JSONObject msg) {
        if (msg == null) return "";
        // Line breaks become spaces so the preview fits on one line; text always wins over a media
        // label.
        String text = Api.str(msg, "text").replace('\n', ' ').trim();
        if (text.length() > 0) return text;
        JSONObject media = msg.optJSONObject("media");
        if (media != null) {
            String type = Api.str(media, "type");
            int res;
            if ("photo".equals(type)) res = R.string.preview_photo;
            else if ("document".equals(type)) {
                // Voice is checked before audio, so a document with both flags shows as voice.
                if (media.optBoolean("voice", false)) res = R.string.preview_voice;
                else if (media.optBoolean("audio", false)) res = R.string.preview_audio;
                else res = R.string.preview_file;
            } else if ("webpage".equals(type)) res = R.string.preview_link;
            else if ("geo".equals(type)) res = R.string.preview_location;
            else if ("poll".equals(type)) res = R.string.preview_poll;
            else res = R.string.preview_media;
            return getString(res);
        }
        // A message with no text and no media but with an "act" field gets the service label;
        // anything else falls back to the generic media label.
        if (msg.has("act")) return getString(R.string.preview_service);
        return getString(R.string.preview_media);
    }

    /**
     * synchronized because the shared SimpleDateFormat instances are not thread-safe, and this
     * runs on the load thread and on msgQueue workers. Example: a date today gives "HH:mm", an
     * earlier day this year gives "dd.MM", a date in another year gives "dd.MM.yy". A date of 0 or
     * less gives "".
     */
    private static synchronized String formatTime(long seconds) {
        if (seconds <= 0) return "";
        // The server date is in seconds and Date takes milliseconds, hence the factor of 1000.
        Date date = new Date(seconds * 1000L);
        Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
        then.setTime(date);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            if (now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
                return FMT_TIME.format(date);
            return FMT_DAY.format(date);
        }
        return FMT_FULL.format(date);
    }

    // ---- requests ----
    // a row is wanted while it is within three rows of the visible range

    private boolean isWanted(String peerId) {
        // Reads only the volatile map and range fields, so worker threads can call it. With 10..20
        // visible, rows 7 to 23 are wanted.
        Integer pos = indexById.get(peerId);
        if (pos == null) return false;
        int p = pos.intValue();
        return p >= firstVisible - 3 && p <= lastVisible + 3;
    }

    private boolean needsMessage(ChatItem c) {
        // True only for a row with no fresh message, no request in flight, and no failure in the
        // last 30 seconds; a row that failed at time t can retry after t plus 30 s.
        return !c.msgFresh && !c.msgRequested && System.currentTimeMillis() - c.failAt > RETRY_MS;
    }

    private void requestVisibleMessages() {
        // getFirstVisiblePosition and getLastVisiblePosition are read here and not the fields,
        // because this runs on the UI thread where the list itself can be asked.
        if (listChats == null || flinging) return; // a fling fetches nothing from the network
        int first = listChats.getFirstVisiblePosition(), last = listChats.getLastVisiblePosition();
        for (int i = first; i <= last && i < items.size(); i++)
            if (i >= 0 && needsMessage(items.get(i))) requestLastMessage(items.get(i));
    }

    private void requestLastMessage(final ChatItem c) {
        // Set before queuing so getView and requestVisibleMessages do not queue the same row
        // twice.
        c.msgRequested = true;
        msgQueue.execute(new Runnable() { public void run() {
            // flung or dropped off-screen while queued
            // no work past the moment it stopped mattering
            if (!isWanted(c.id)) { finishRequest(c, null, false); return; }
            try {
                JSONObject res = api.call("getHistory", "peer", c.id, "limit", "1", "media", "1",
                        "fields", "messages,users,chats");
                JSONArray msgs = res.optJSONArray("messages");
                JSONObject msg = msgs != null && msgs.length() > 0 ? msgs.optJSONObject(0) : null;
                // A chat with no messages counts as answered, so it is not requested again until
                // the next resume.
                if (msg == null) { finishRequest(c, null, true); return; }
                String prefix = prefixFor(c.id, msg, res.optJSONObject("users"));
                finishRequest(c, new String[]{prefix, previewFor(msg), formatTime(msg.optLong("date", 0))}, true);
            } catch (Exception e) {
                // failure keeps the old preview and allows a retry after a back-off
                finishRequest(c, null, false);
                // Posted after finishRequest, so on the UI thread the row's in-flight flag clears
                // before the failure time is set.
                markFailed(c);
            }
        }});
    }

    private void markFailed(final ChatItem c) {
        // Written on the UI thread, where needsMessage reads it.
        runOnUiThread(new Runnable() { public void run() { c.failAt = System.currentTimeMillis(); } });
    }

    private void finishRequest(final ChatItem c, final String[] result, final boolean fresh) {
        runOnUiThread(new Runnable() { public void run() {
            // Cleared before the destroyed check, so the flag never stays stuck on.
            c.msgRequested = false;
            if (destroyed) return;
            if (fresh) c.msgFresh = true; // answered — no more requests until the next resume
            if (result != null) {
                c.previewPrefix = result[0];
                c.preview = result[1];
                c.time = result[2];
                c.hasMsg = true;
                c.buildLine();
                // the row may have scrolled away or the folder changed meanwhile
                if (c.index < 0 || c.index >= items.size() || items.get(c.index) != c) return;
                refreshRow(c.index);
                markDirty(); // a failed request writes nothing
            }
        }});
    }

    // ---- rendering ----

    private void refreshRow(int pos) {
        // Redraws one row only if it is on screen; the child index is the position minus the first
        // visible position.
        if (listChats == null || pos < 0 || pos >= items.size()) return;
        int first = listChats.getFirstVisiblePosition(), last = listChats.getLastVisiblePosition();
        if (pos < first || pos > last) return;
        View child = listChats.getChildAt(pos - first);
        if (child != null) bind(child, items.get(pos));
    }

    // after a fling: rebind all visible rows in one pass
    private void rebindVisible() {
        // Called after a fling so all avatars and previews loaded meanwhile appear together.
        int first = listChats.getFirstVisiblePosition(), last = listChats.getLastVisiblePosition();
        for (int i = first; i <= last && i < items.size(); i++) {
            View child = listChats.getChildAt(i - first);
            if (child != null && i >= 0) bind(child, items.get(i));
        }
    }

    private void bind(View v, ChatItem c) {
        Holder h = (Holder) v.getTag();
        // square avatar for forums: from the chat list flag or a cached forum answer
        if (!c.squareChecked) {
            // Checked once per item and stored, so the forum cache is not asked on every rebind.
            c.square = c.forum
                    || (ForumCache.mayBeForum(c.id) && ForumCache.get(MainActivity.this, c.id) == 1);
            c.squareChecked = true;
        }
        avatars.load(h.avatar, c.id, c.title, c.hasPhoto, c.square);
        EmojiMap.setText(h.title, c.title);
        h.time.setText(c.time);
        h.time.setTextColor(c.unread > 0 ? 0xFF5C9CFF : 0xFF888888);
        EmojiMap.setText(h.preview, c.line);
        if (c.unread > 0) {
            h.unread.setText(c.unreadText);
            h.unread.setBackgroundResource(c.muted ? R.drawable.badge_muted : R.drawable.badge);
            h.unread.setVisibility(View.VISIBLE);
        } else {
            // The badge stays in the layout as INVISIBLE with default text, so a recycled row
            // never shows an old count.
            h.unread.setText("0");
            h.unread.setBackgroundResource(R.drawable.badge);
            h.unread.setVisibility(View.INVISIBLE);
        }
    }

    // ---- cache ----

    // loaded previews are written to disk a few seconds later

    private void markDirty() {
        // Any number of changes within three seconds lead to one save.
        dirty = true;
        if (!saveScheduled) {
            saveScheduled = true;
            ui.postDelayed(saveRunnable, SAVE_DELAY_MS);
        }
    }

    private void saveNow() {
        // Skipped when nothing changed since the last save, as in a second onPause with no new
        // data.
        if (!dirty) return;
        dirty = false;
        final String saveFolder = folder; // captured so a folder switch doesn't change the target
        try {
            // Serialised on the UI thread, where items is only changed, so the background write
            // gets a fixed snapshot of the list.
            final String json = ChatCache.toJson(items, api.sessionHash());
            // off the UI thread
            ioPool.execute(new Runnable() { public void run() {
                ChatCache.write(MainActivity.this, json, saveFolder);
            }});
        } catch (Exception ignored) {}
    }

    // ---- menu ----

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        AppMenu.create(menu);
        menu.add(0, ID_REFRESH, 2, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(0, ID_LOGOUT, 3, R.string.btn_logout).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads both chats and folders; the chat load is ignored if one is already
        // running.
        if (item.getItemId() == ID_REFRESH) { loadChats(); loadFolders(); return true; }
        if (item.getItemId() == ID_LOGOUT) { logout(); return true; }
        if (AppMenu.select(this, item)) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the chat screen logged us out: clear local data and go back to login
        if (requestCode == REQ_CHAT && resultCode == 1) {
            AvatarLoader.clearDisk(this);
            ImageLoader.clearDisk(this);
            LocalGroups.clear(this);
            ChatCache.clear(this);
            Folders.clear(this);
            PageCache.clearAll(this);
            ForumCache.clear(this);
            dirty = false;
            goLogin();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // language changed meanwhile: restart before doing anything else
        if (appliedLang != null && !appliedLang.equals(Lang.get(this))) {
            Lang.restart(this);
            return;
        }
        // allow fresh requests after returning from a chat
        for (int i = 0; i < items.size(); i++) {
            // Clears flags left by requests that onPause dropped from the queue, since those will
            // never call finishRequest.
            items.get(i).msgRequested = false;
            // from a chat last message should be refreshed on return, otherwise no refresh
            if (resumedOnce) items.get(i).msgFresh = false;
        }
        // The first resume follows onCreate, which has already started a load, so only later
        // resumes reload the list.
        if (resumedOnce) loadChats();
        resumedOnce = true;
        requestVisibleMessages();
    }

    private void logout() {
        // The pending save is dropped, and saveScheduled stays set so that markDirty posts none
        // while the caches are cleared; the old chat list is not written back.
        ui.removeCallbacks(saveRunnable);
        // Nothing clears saveScheduled again, so markDirty never posts another save before the
        // activity finishes.
        saveScheduled = true;
        new Thread(new Runnable() { public void run() {
            // The server logout may fail, as when offline; the local session and caches are
            // cleared either way.
            try { api.call("logout"); } catch (Exception ignored) {}
            Api.clearSession(MainActivity.this);
            AvatarLoader.clearDisk(MainActivity.this);
            ImageLoader.clearDisk(MainActivity.this);
            LocalGroups.clear(MainActivity.this);
            ChatCache.clear(MainActivity.this);
            Folders.clear(MainActivity.this);
            PageCache.clearAll(MainActivity.this);
            ForumCache.clear(MainActivity.this);
            runOnUiThread(new Runnable() { public void run() {
                dirty = false;
                goLogin();
            }});
        }}).start();
    }

    private void goLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    // ---- list adapter ----

    private class ChatAdapter extends ArrayAdapter<ChatItem> {
        /**
         * Backed directly by items, so changes to items appear after notifyDataSetChanged.
         */
        ChatAdapter() { super(MainActivity.this, 0, items); }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // A new row is inflated and scaled only when there is no view to reuse; the holder
                // is attached once and reused.
                v = Ui.scaleTree(getLayoutInflater().inflate(R.layout.chat_item, null));
                Holder h = new Holder();
                h.avatar = (ImageView) v.findViewById(R.id.imgAvatar);
                h.title = (TextView) v.findViewById(R.id.textTitle);
                h.time = (TextView) v.findViewById(R.id.textTime);
                h.preview = (TextView) v.findViewById(R.id.textPreview);
                h.unread = (TextView) v.findViewById(R.id.textUnread);
                v.setTag(h);
            }
            ChatItem c = getItem(position);
            bind(v, c);
            // while flinging nothing is fetched: the cheap work above ran, the network didn't
            if (!flinging && needsMessage(c)) requestLastMessage(c);
            return v;
        }
    }
}
