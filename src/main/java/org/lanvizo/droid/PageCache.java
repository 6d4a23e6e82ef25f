package org.lanvizo.droid;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * The last shown page of each chat, kept as files in cache/pages: one JSON file per session hash,
 * peer and topic, holding the page's messages, users and chats as getHistory gives them.
 */
public class PageCache {

    private static File file(Context ctx, String hash, String peer, int topic) {
        return new File(new File(ctx.getCacheDir(), "pages"), hash + "_" + peer + "_" + topic + ".json");
    }

    /** The stored page, or null when there is none or it can't be read. */
    public static synchronized JSONObject load(Context ctx, String hash, String peer, int topic) {
        try {
            return new JSONObject(ChatCache.readFile(file(ctx, hash, peer, topic)));
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void save(Context ctx, String hash, String peer, int topic, String json) {
        try {
            ChatCache.writeFile(file(ctx, hash, peer, topic), json);
        } catch (IOException ignored) {
            // The page is only a head start for the next opening.
        }
    }

    /** Deletes every cached page, e.g. on logout. */
    public static synchronized void clearAll(Context ctx) {
        File[] fs = new File(ctx.getCacheDir(), "pages").listFiles();
        for (int i = 0; fs != null && i < fs.length; i++) fs[i].delete();
    }
}
