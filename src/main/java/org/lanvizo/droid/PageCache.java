package org.lanvizo.droid;

import android.content.Context;

import java.io.File;

/** The last shown page of each chat, kept as files in cache/pages. */
public class PageCache {

    /** Deletes every cached page, e.g. on logout. */
    public static synchronized void clearAll(Context ctx) {
        File[] fs = new File(ctx.getCacheDir(), "pages").listFiles();
        for (int i = 0; fs != null && i < fs.length; i++) fs[i].delete();
    }
}
