/*
 * Base class for the app's activities. Setting content applies insets (SDK 35+) and content
 * scaling, and onCreate attaches EmojiMap. It also provides a shared header with a title, subtitle
 * and optional menu button, plus an optional chat header. The static started counter tracks this
 * app's started activities across all instances. When it reaches zero the time is saved, and a
 * later start more than 2s afterwards clears Pin.unlocked. onResume then calls recheckLock, which
 * shows the disclaimer, hides the window and opens PinActivity, or reveals the content.
 * initChatHeader fetches peer data on a thread and posts it back, and hdrDestroyed stops late
 * callbacks after destroy.
 */
package org.lanvizo.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class BaseActivity extends Activity {

    /**
     * onStart count minus onStop count over all activities. When one activity opens another, the
     * new one starts before the old one stops, so the count stays above zero.
     */
    private static int started;
    private static long leftAt;
    private static final long GRACE_MS = 2000;

    private boolean hdrForum;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private ImageView headerAvatarView;
    private AvatarLoader headerAvatars;
    private String hdrPeer = "", hdrTitle = "";
    private boolean hdrHasPhoto;
    private CharSequence hdrCountText;
    private CharSequence hdrTyping;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // opt-in for edge-to-edge (SDK 35+): pad content by system bar insets
        if (Api.sdkLevel() >= 35) EdgeInsets.apply(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Ui.scaleContent(this);
    }

    /**
     * Subclasses return false to skip the PIN screen in recheckLock.
     */
    protected boolean lockable() {
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EmojiMap.attach(this);
    }

    // Chat header: tapping it opens the peer info screen;
    // peer type + member/subscriber count come from the backend
    private volatile boolean hdrDestroyed;
    /**
     * headerSubtitle is only found by setupHeader, so setupHeader must run first for the subtitle
     * to be centered here.
     */
    protected void initChatHeader(final Api api, final String peerId, String title, boolean forum) {
        hdrPeer = peerId;
        hdrTitle = title != null ? title : "";
        hdrForum = forum;
        headerAvatarView = (ImageView) findViewById(R.id.headerAvatar);
        TextView t = (TextView) findViewById(R.id.headerTitle);
        if (t != null) t.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        if (headerSubtitle != null) headerSubtitle.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        View.OnClickListener open = new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(BaseActivity.this, ChatInfoActivity.class);
                i.putExtra("id", hdrPeer);
                i.putExtra("title", hdrTitle);
                i.putExtra("forum", hdrForum);
                startActivity(i);
            }
        };
        View box = findViewById(R.id.headerTitleBox);
        if (box != null) box.setOnClickListener(open);
        if (headerAvatarView != null) {
            headerAvatarView.setVisibility(View.VISIBLE);
            headerAvatarView.setOnClickListener(open);
            // Header avatars are 36dp, and square (forum) peers use the rounded shape.
            headerAvatars = new AvatarLoader(this, api, new AvatarLoader.Listener() {
                public boolean isWanted(String id) {
                    return !hdrDestroyed;
                }
                public void onAvatarLoaded(String id) {
                    if (!hdrDestroyed) showHeaderAvatar();
                }
            }, 36);
            // First call runs with hdrHasPhoto false, so only the placeholder shows until getPeer
            // answers.
            showHeaderAvatar();
        }
        new Thread(new Runnable() {
            public void run() {
                boolean photo = false, channel = false;
                int count = 0;
                try {
                    // On any failure, photo and channel stay false and the header keeps its
                    // placeholder.
                    JSONObject p = api.call("getPeer", "id", peerId);
                    photo = p.optBoolean("p", false);
                    channel = p.optBoolean("c", false);
                } catch (Exception e) {
                }
                // Only ids starting with "-" get the count request. Other peers keep count 0 and
                // no subtitle.
                if (peerId.startsWith("-")) {
                    try {
                        count = api.call("getPeerInfo", "id", peerId).optInt("count", 0);
                    } catch (Exception e) {
                    }
                }
                final boolean fPhoto = photo, fChannel = channel;
                final int fCount = count;
                // Results go to the UI thread. A count of 0 leaves the subtitle as it was.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (hdrDestroyed) return;
                        hdrHasPhoto = fPhoto;
                        showHeaderAvatar();
                        if (fCount > 0) {
                            hdrCountText = fChannel
                                    ? Plural.format(BaseActivity.this, fCount, R.string.subscribers_one, R.string.subscribers_few, R.string.subscribers_many)
                                    : Plural.format(BaseActivity.this, fCount, R.string.members_one, R.string.members_few, R.string.members_many);
                            refreshSubtitle();
                        }
                    }
                });
            }
        }).start();
    }

    private void showHeaderAvatar() {
        if (headerAvatars == null || headerAvatarView == null) return;
        headerAvatars.load(headerAvatarView, hdrPeer, hdrTitle, hdrHasPhoto, hdrForum);
    }

    // "typing…" pushed in by a host activity shares the subtitle line with
    // the member/subscriber count
    protected void setHeaderTyping(CharSequence text) {
        // Passing null drops the typing text and shows the count again.
        hdrTyping = text;
        refreshSubtitle();
    }

    private void refreshSubtitle() {
        // Typing text wins over the count while set, in its own color.
        if (hdrTyping != null) {
            setHeaderSubtitle(hdrTyping);
            if (headerSubtitle != null) headerSubtitle.setTextColor(0xFF335BE5);
        } else {
            setHeaderSubtitle(hdrCountText);
            if (headerSubtitle != null) headerSubtitle.setTextColor(0xFFB5C7E0);
        }
    }

    protected void onDestroy() {
        hdrDestroyed = true;
        // Stops the avatar queue; hdrDestroyed already stops posts that are still running.
        if (headerAvatars != null) headerAvatars.shutdown();
        TransferDialog.releaseFor(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // started == 0 limits this to coming back from background, and leftAt > 0 skips the first
        // launch. Leaving at t and returning at t+1500 keeps the app unlocked, while t+5000 locks
        // it, unless Pin.picking is set.
        if (started == 0 && leftAt > 0 && System.currentTimeMillis() - leftAt > GRACE_MS && !Pin.picking) {
            Pin.unlocked = false;
        }
        Pin.picking = false;
        started++;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ImageLoader.clearMemory();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clamped to 0 so an extra onStop cannot leave a negative count.
        started--;
        if (started <= 0) {
            started = 0;
            leftAt = System.currentTimeMillis();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        recheckLock();
    }

    public void recheckLock() {
        View root = getWindow().getDecorView();
        // The disclaimer check comes before the PIN check. With a PIN enabled, the window stays
        // invisible behind it.
        if (Disclaimer.needed(this)) {
            // content stays hidden behind the disclaimer while a PIN is enabled
            root.setVisibility(!Pin.isEnabled(this) ? View.VISIBLE : View.INVISIBLE);
            Disclaimer.show(this);
        } else if (lockable() && !Pin.unlocked && Pin.isEnabled(this)) {
            root.setVisibility(View.INVISIBLE);
            Intent i = new Intent(this, PinActivity.class);
            i.putExtra(PinActivity.EXTRA_MODE, PinActivity.MODE_UNLOCK);
            startActivity(i);
        } else {
            root.setVisibility(View.VISIBLE);
        }
    }

    protected void setupHeader(boolean withMenu) {
        headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerSubtitle = (TextView) findViewById(R.id.headerSubtitle);
        if (headerTitle != null) EmojiMap.setText(headerTitle, getTitle());
        View btn = findViewById(R.id.headerMenu);
        // Activities without the header layout still get their title and subtitle views set above.
        if (btn == null) return; // header layout not used by this activity
        if (withMenu) {
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openOptionsMenu();
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    protected void setHeaderSubtitle(CharSequence text) {
        if (headerSubtitle == null) return;
        // Null or empty text hides the line instead of leaving a blank gap.
        if (text == null || text.length() == 0) {
            headerSubtitle.setVisibility(View.GONE);
        } else {
            headerSubtitle.setText(text);
            headerSubtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the header title in step with setTitle calls.
     */
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (headerTitle != null) EmojiMap.setText(headerTitle, title);
    }
}
