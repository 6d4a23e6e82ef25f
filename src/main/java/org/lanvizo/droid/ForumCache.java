package org.lanvizo.droid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether a peer is a forum, so the chat list opens the right screen and draws a square
 * avatar. A forum answer is kept until clear; a not-forum answer expires after its time to live,
 * so a group that becomes a forum is found again.
 */
public class ForumCache {

    private static final String PREFS = "forum_cache";

    // Stored per peer id: FOREVER for a forum, else the time in ms at which "not a forum" expires.
    private static final long FOREVER = -1;

    /** Only chats (ids starting with "-") can be forums; users never are. */
    public static boolean mayBeForum(String id) {
        return id != null && id.startsWith("-");
    }

    /** 0 when unknown or expired, 1 for a forum, 2 for not a forum. */
    public static int get(Context ctx, String id) {
        long v = prefs(ctx).getLong(id, 0);
        if (v == FOREVER) return 1;
        return v > System.currentTimeMillis() ? 2 : 0;
    }

    public static void setForum(Context ctx, String id) {
        put(ctx, id, FOREVER);
    }

    public static void setNotForum(Context ctx, String id, long ttlMs) {
        put(ctx, id, System.currentTimeMillis() + ttlMs);
    }

    public static void clear(Context ctx) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        e.clear();
        Api.apply(e);
    }

    private static void put(Context ctx, String id, long v) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        e.putLong(id, v);
        Api.apply(e);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
