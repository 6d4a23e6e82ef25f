/*
 * Shows round or rounded-square avatars for ids. load first paints a memory-cached bitmap, or a
 * colored placeholder with a first letter. When the peer has a photo and loading isn't paused, it
 * queues a background fetch. The fetch reads a disk file younger than a week or downloads from the
 * API, shapes the image to px, stores it in the static memory cache and posts onAvatarLoaded to
 * the handler's thread. pending keeps one queued fetch per id, and failed enforces a one-minute
 * wait after a failed fetch. Each ImageView's tag holds the bitmap it shows, so repeat calls skip
 * setImageBitmap.
 */
package org.lanvizo.droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class AvatarLoader {

    public interface Listener {
        void onAvatarLoaded(String id);
        boolean isWanted(String id);
    }

    /**
     * Static, so it is shared by every loader in the process. Keys carry shape and pixel size, so
     * different sizes of one id coexist.
     */
    private static final LruMap avatars = new LruMap(64);

    private static class LruMap extends LinkedHashMap<String, Bitmap> {
        private final int max;
        LruMap(int max) {
            // Access order moves each get to the end. With size over max, removeEldestEntry then
            // drops the least recently used entry, so the 65th insert evicts one.
            super(32, 0.75f, true);
            this.max = max;
        }
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) {
            return size() > max;
        }
    }

    private final Api api;
    private final Listener listener;
    /**
     * Built with no looper argument, so it binds to the constructing thread's looper. Callbacks
     * are posted there.
     */
    private final Handler handler = new Handler();
    private final LifoExecutor queue = new LifoExecutor(2);
    private final HashSet<String> pending = new HashSet<String>();
    /**
     * Maps an id to the time of its last failed fetch.
     */
    private final HashMap<String, Long> failed = new HashMap<String, Long>();
    private final File dir;
    private final LruMap placeholders = new LruMap(48);
    /**
     * Seven days in milliseconds, 604,800,000. Older disk files are downloaded again.
     */
    private static final long DISK_TTL = 7L * 24 * 60 * 60 * 1000;
    private static final long FAIL_BACKOFF = 60 * 1000L;
    private static final int[] COLORS = {
            0xFFE17076, 0xFFEDA86C, 0xFFA695E7, 0xFF7BC862,
            0xFF6EC9CB, 0xFF65AADD, 0xFFEE7AAE
    };
    private static final int DEFAULT_SIZE_DP = 48;
    /**
     * Side length in pixels of every bitmap this loader produces, derived from the dp size given.
     */
    private final int px;
    /**
     * volatile because setPaused and load may run on different threads.
     */
    private volatile boolean paused;

    public AvatarLoader(Context ctx, Api api, Listener listener, int sizeDp) {
        this.api = api;
        this.listener = listener;
        this.dir = new File(ctx.getFilesDir(), "ava");
        dir.mkdirs();
        this.px = Ui.px(ctx, sizeDp);
    }

    public AvatarLoader(Context ctx, Api api, Listener listener) {
        this(ctx, api, listener, DEFAULT_SIZE_DP);
    }

    public void shutdown() {
        queue.shutdown();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public static void clearDisk(Context ctx) {
        File d = new File(ctx.getFilesDir(), "ava");
        File[] fs = d.listFiles();
        if (fs != null) for (int i = 0; i < fs.length; i++) fs[i].delete();
    }

    public void load(final ImageView view, final String id, String title, boolean hasPhoto) {
        load(view, id, title, hasPhoto, false);
    }

    public void load(final ImageView view, final String id, String title, boolean hasPhoto, final boolean square) {
        // For example, id "42", square, px 96 gives "42#@96", and the round version is "42@96".
        final String key = (square ? id + "#" : id) + "@" + px;
        Bitmap b;
        synchronized (avatars) {
            b = avatars.get(key);
        }
        if (b != null) {
            // Identity comparison against the tag avoids resetting the same bitmap on every
            // rebind.
            if (view.getTag() != b) {
                view.setTag(b);
                view.setImageBitmap(b);
            }
            return;
        }
        // placeholder for now
        Bitmap ph = placeholder(id, title, square);
        if (view.getTag() != ph) {
            view.setTag(ph);
            view.setImageBitmap(ph);
        }
        // The placeholder stays when there is no photo or loading is paused. Nothing is queued.
        if (!hasPhoto || paused) return;
        synchronized (failed) {
            Long t = failed.get(id);
            // Within 60s of a failure, no new fetch is queued; a failure 30s ago returns here.
            if (t != null && System.currentTimeMillis() - t < FAIL_BACKOFF) return;
        }
        synchronized (pending) {
            // add returns false when a fetch for this id is already queued or running.
            if (!pending.add(id)) return;
        }
        queue.execute(new Runnable() {
            public void run() {
                try {
                    // Checked on the worker so stale requests cost no network. The finally block
                    // still clears pending.
                    if (!listener.isWanted(id)) return;
                    Bitmap result = fetch(id, square);
                    if (result != null) {
                        synchronized (avatars) {
                            avatars.put(key, result);
                        }
                        // The view is not touched here. The listener runs on the handler's thread,
                        // and BaseActivity's listener calls load again, which now hits the memory
                        // cache.
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onAvatarLoaded(id);
                            }
                        });
                    } else {
                        // Null covers decode errors, network errors and any Throwable caught in
                        // fetch, so all of them start the backoff.
                        synchronized (failed) {
                            failed.put(id, System.currentTimeMillis());
                        }
                    }
                } finally {
                    synchronized (pending) {
                        pending.remove(id);
                    }
                }
            }
        });
    }

    private Bitmap fetch(String id, boolean square) {
        try {
            // The file name has the id and size but not the shape, so round and square share one
            // file and shaping happens after reading.
            File f = new File(dir, id + "_" + px + ".jpg");
            if (f.exists() && System.currentTimeMillis() - f.lastModified() < DISK_TTL) {
                Bitmap cached = BitmapFactory.decodeFile(f.getPath());
                if (cached != null) {
                    f.setLastModified(System.currentTimeMillis()); // refresh the disk TTL on use
                    return shape(cached, square);
                }
            }
            byte[] data = api.fetch("ava.php?c=" + Api.enc(id) + "&p=r" + px + "&a=1");
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Undecodable data is not written to disk and counts as a failure.
            if (b == null) return null;
            java.io.FileOutputStream out = null;
            try {
                out = new java.io.FileOutputStream(f);
                out.write(data);
            } catch (Exception e) {
                // disk cache is best-effort
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception e) {
                }
            }
            return shape(b, square);
        } catch (Throwable t) {
            return null;
        }
    }

    private void drawShape(Canvas c, Paint p, boolean square) {
        if (square) {
            // Corner radius is 30% of the side, 28.8px for px 96.
            float r = px * 0.3f;
            c.drawRoundRect(new RectF(0, 0, px, px), r, r, p);
        } else {
            c.drawCircle(px / 2f, px / 2f, px / 2f, p);
        }
    }

    /**
     * Scales to px by px, paints through a clamped shader in the chosen shape and recycles both
     * the source and the scaled copy. Callers must not use src afterwards.
     */
    private Bitmap shape(Bitmap src, boolean square) {
        Bitmap scaled = src;
        if (src.getWidth() != px || src.getHeight() != px) {
            scaled = Bitmap.createScaledBitmap(src, px, px, true);
        }
        Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        drawShape(c, p, square);
        if (scaled != src) scaled.recycle();
        src.recycle();
        return out;
    }

    private Bitmap placeholder(String id, String title, boolean square) {
        // The title is part of the key, so a renamed peer gets a new placeholder. The color
        // depends only on the id.
        String key = (square ? "#" : "") + id + "\n" + title;
        synchronized (placeholders) {
            Bitmap cached = placeholders.get(key);
            if (cached != null) return cached;
        }
        Bitmap out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(COLORS[Math.abs(id.hashCode()) % COLORS.length]);
        drawShape(c, p, square);

        p.setColor(0xFFFFFFFF);
        p.setTextSize(px * 0.45f);
        p.setTextAlign(Paint.Align.CENTER);
        // ascent is negative and descent positive. With ascent -40 and descent 10, y is px/2 + 15,
        // which centers the glyph box vertically.
        float y = px / 2f - (p.descent() + p.ascent()) / 2f;
        c.drawText(firstLetter(title), px / 2f, y, p);
        synchronized (placeholders) {
            placeholders.put(key, out);
        }
        return out;
    }

    private static String firstLetter(String title) {
        String t = (title == null) ? "" : title.trim();
        if (t.length() == 0) return "?";
        // A leading high surrogate takes two chars so a supplementary character is not split in
        // half.
        int len = Character.isHighSurrogate(t.charAt(0)) && t.length() > 1 ? 2 : 1;
        return t.substring(0, len).toUpperCase();
    }
}
