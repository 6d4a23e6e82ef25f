package org.lanvizo.droid;

import android.content.Context;

import java.io.File;

/** Size and clearing of what the app caches: the cache dir (images, pages, lists) and avatars. */
public class CacheStore {

    private static File[] dirs(Context ctx) {
        return new File[] {ctx.getCacheDir(), new File(ctx.getFilesDir(), "ava")};
    }

    public static long size(Context ctx) {
        long n = 0;
        File[] d = dirs(ctx);
        for (int i = 0; i < d.length; i++) n += size(d[i]);
        return n;
    }

    private static long size(File f) {
        File[] list = f.listFiles();
        if (list == null) return f.isFile() ? f.length() : 0;
        long n = 0;
        for (int i = 0; i < list.length; i++) n += size(list[i]);
        return n;
    }

    /** Kilobytes below one megabyte, else megabytes with one decimal. */
    public static String format(Context ctx, long bytes) {
        if (bytes < 1024 * 1024) return ctx.getString(R.string.cache_size_kb, (int) ((bytes + 1023) / 1024));
        return ctx.getString(R.string.cache_size_mb, bytes / (1024f * 1024f));
    }

    public static void clear(Context ctx) {
        File[] d = dirs(ctx);
        for (int i = 0; i < d.length; i++) clearDir(d[i]);
        ImageLoader.clearMemory();
    }

    private static void clearDir(File dir) {
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            clearDir(list[i]);
            list[i].delete();
        }
    }
}
