package org.lanvizo.droid;

import android.content.Context;

import java.io.File;

/** Images fetched from the instance, cached as files in cache/img. */
public class ImageLoader {

    // A cached image older than a week is fetched again.
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    private static File dir(Context ctx) {
        return new File(ctx.getCacheDir(), "img");
    }

    /** The cache file for a name and extension, e.g. "view_-5_12_800" and ".jpg"; makes its folder. */
    public static File cacheFile(Context ctx, String name, String ext) {
        File d = dir(ctx);
        d.mkdirs();
        return new File(d, name + ext);
    }

    /** True for an existing, non-empty file younger than MAX_AGE_MS. */
    public static boolean isFresh(File f) {
        return f.isFile() && f.length() > 0
                && System.currentTimeMillis() - f.lastModified() < MAX_AGE_MS;
    }

    public static void clearDisk(Context ctx) {
        File[] fs = dir(ctx).listFiles();
        for (int i = 0; fs != null && i < fs.length; i++) fs[i].delete();
    }

    /**
     * Called on low memory and when the cache is cleared. No decoded images are held in memory
     * yet, so there is nothing to drop.
     */
    public static void clearMemory() {
    }
}
