package org.lanvizo.droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** Images fetched from the instance, cached as files in cache/img; chat thumbnails also in memory. */
public class ImageLoader {

    // A cached image older than a week is fetched again.
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    /** The newest thumbnails, least recently used dropped first. */
    @SuppressWarnings("serial")
    private static final LinkedHashMap<String, Bitmap> memory =
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) {
                    return size() > 24;
                }
            };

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

    /** Called on low memory and when the cache is cleared: drops the decoded thumbnails. */
    public static void clearMemory() {
        synchronized (memory) {
            memory.clear();
        }
    }

    private static String key(String peer, int msgId, int w, int h) {
        return "thumb_" + peer + "_" + msgId + "_" + w + "x" + h;
    }

    /** A photo's thumbnail of that size if it is in memory, else null. */
    public static Bitmap cachedThumb(String peer, int msgId, int w, int h) {
        synchronized (memory) {
            return memory.get(key(peer, msgId, w, h));
        }
    }

    /**
     * A photo's thumbnail scaled to fit w x h, from memory, the disk cache or file.php's rview;
     * null when it can't be had. It blocks, so it runs on a worker thread.
     */
    public static Bitmap thumb(Context ctx, Api api, String peer, int msgId, int w, int h) {
        String key = key(peer, msgId, w, h);
        Bitmap b = cachedThumb(peer, msgId, w, h);
        if (b != null) return b;
        File f = cacheFile(ctx, key, ".jpg");
        try {
            if (isFresh(f)) b = BitmapFactory.decodeFile(f.getPath());
            if (b == null) {
                byte[] data = api.fetch("file.php?c=" + Api.enc(peer) + "&m=" + msgId
                        + "&p=rview&tw=" + w + "&th=" + h);
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Only bytes that decode are kept on disk.
                if (b != null) {
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                }
            }
        } catch (Exception e) {
            // A failed fetch or write leaves the placeholder, or shows what was decoded.
        } catch (OutOfMemoryError e) {
            b = null;
        }
        if (b != null) {
            synchronized (memory) {
                memory.put(key, b);
            }
        }
        return b;
    }
}
