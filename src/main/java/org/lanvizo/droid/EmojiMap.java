/*
 * Turns text containing emoji into spans drawn as bundled PNG images, and supplies the data for an
 * emoji picker. The index asset is parsed once into a key-to-id map plus a table of every char
 * that occurs in a key. addSpans and setText use that table to reject most text quickly, then
 * match the longest known sequence at each position. Each EmojiSpan loads its image through two
 * LRU caches, one for decoded originals and one for copies scaled to the line height. Picker
 * categories and the recent list resolve ids through the same map, so each of those calls runs
 * ensure first.
 */
package org.lanvizo.droid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

// Maps emoji codepoint strings to bitmaps in assets/emoji/<id>.png.
public class EmojiMap {
    /**
     * Variation selector 16, which requests emoji presentation; match skips it when building keys
     * and only uses it to satisfy entries marked as needing it.
     */
    private static final int FE0F = 0xFE0F;

    // At most this many emoji count as an emoji-only message.
    public static final int MAX_ONLY = 10;

    private static Context appContext;
    /**
     * Key is the emoji as a Java string (UTF-16, FE0F removed), value is the asset id used in the
     * PNG file name.
     */
    private static final HashMap<String, Integer> ids = new HashMap<String, Integer>(8192);
    private static final HashSet<String> needsFe0f = new HashSet<String>();
    /**
     * One flag per UTF-16 char value that occurs in any key, so match can stop at the first char
     * that cannot continue any emoji.
     */
    private static final boolean[] seen = new boolean[0x10000];
    /**
     * Longest key in chars; it bounds how far match looks ahead.
     */
    private static int maxLen = 0;

    private static boolean loaded = false;

    public static void attach(Context ctx) {
        if (appContext == null) appContext = ctx.getApplicationContext();
    }

    // Parses the map on first use.
    private synchronized static void ensure() {
        // Both paths need appContext, so nothing loads until attach has been called once.
        if (loaded || appContext == null) return;
        // Set before parsing, so a failed or partial load is never retried; whatever was read
        // before an exception stays usable.
        loaded = true;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                appContext.getAssets().open("emoji/index.txt"), "UTF-8"), 8192);
            String line;
            while ((line = r.readLine()) != null) {
                int t1 = line.indexOf('\t');
                if (t1 <= 0) continue;
                int t2 = line.indexOf('\t', t1 + 1);
                // A malformed hex or id throws, which jumps to the catch below and stops parsing
                // the remaining lines.
                String key = keyFromHex(line.substring(0, t1));
                int id = Integer.parseInt(t2 < 0 ? line.substring(t1 + 1)
                    : line.substring(t1 + 1, t2));
                ids.put(key, id);
                // Marked entries only match exactly when followed by FE0F.
                if (t2 >= 0 && t2 + 1 < line.length() && line.charAt(t2 + 1) == 't') {
                    needsFe0f.add(key);
                }
                if (key.length() > maxLen) maxLen = key.length();
                for (int i = 0; i < key.length(); i++) {
                    seen[key.charAt(i)] = true;
                }
            }
            r.close();
            // FE0F is marked too, so text that starts with it is not rejected by the first seen
            // check in match.
            seen[FE0F] = true;
        } catch (Exception e) {
            // Missing map only disables emoji rendering.
        }
    }

    /**
     * Fills eight category lists from the picker asset; each line is category, tab, id, tab, hex
     * key.
     */
    private synchronized static void ensurePicker() {
        if (pickerLoaded || appContext == null) return;
        pickerLoaded = true;
        // The lists exist before reading, so category indexes 0 to 7 are valid even if the file is
        // missing.
        for (int i = 0; i < 8; i++) categories.add(new ArrayList<Pick>());
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                appContext.getAssets().open("emoji/picker.txt"), "UTF-8"), 8192);
            String line;
            while ((line = r.readLine()) != null) {
                int t1 = line.indexOf('\t');
                int t2 = t1 < 0 ? -1 : line.indexOf('\t', t1 + 1);
                if (t2 < 0) continue;
                int cat = Integer.parseInt(line.substring(0, t1));
                Pick pk = new Pick();
                pk.id = Integer.parseInt(line.substring(t1 + 1, t2));
                pk.text = keyFromHex(line.substring(t2 + 1));
                // Lines naming a category outside 0..7 are dropped.
                if (cat >= 0 && cat < categories.size()) {
                    categories.get(cat).add(pk);
                }
            }
            r.close();
        } catch (Exception e) {
            // A missing or broken picker file leaves the categories as far as read.
        }
    }

    /**
     * Turns dash-separated hex codepoints into a string, for example "0023-20E3" gives '#'
     * followed by U+20E3; empty segments such as in "A--B" are skipped.
     */
    private static String keyFromHex(String hex) {
        StringBuilder sb = new StringBuilder(hex.length() / 3 + 2);
        int n = hex.length();
        for (int i = 0; i < n; ) {
            int j = hex.indexOf('-', i);
            if (j < 0) j = n;
            if (j > i) sb.appendCodePoint(Integer.parseInt(hex.substring(i, j), 16));
            i = j + 1;
        }
        return sb.toString();
    }

    /**
     * Cheap prefilter by char: any high surrogate and several BMP symbol ranges count; it only
     * decides whether the map is worth loading.
     */
    private static boolean emojiish(char c) {
        if (c < 0xA9) return false;
        if (c >= 0xD800 && c <= 0xDBFF) return true; // high surrogates
        return c == 0xA9 || c == 0xAE || c == 0x203C || c == 0x2049 || c == 0x2122
            || c == 0x2139 || c == FE0F || c == 0x20E3
            || (c >= 0x2190 && c <= 0x21FF) || (c >= 0x2300 && c <= 0x23FF)
            || c == 0x24C2 || (c >= 0x25A0 && c <= 0x25FF)
            || (c >= 0x2600 && c <= 0x27BF) || (c >= 0x2900 && c <= 0x297F)
            || (c >= 0x2B00 && c <= 0x2BFF) || c == 0x3030 || c == 0x303D
            || c == 0x3297 || c == 0x3299;
    }

    /**
     * Loads the map only when an emoji-like char is present; returns false when the map failed to
     * load, so callers skip span work.
     */
    public static boolean maybeHas(CharSequence s) {
        if (s == null) return false;
        for (int i = 0, n = s.length(); i < n; i++) {
            if (emojiish(s.charAt(i))) {
                ensure();
                return !ids.isEmpty();
            }
        }
        return false;
    }

    // Longest emoji at i; skin-tone modifiers (D83C DFFB-DFFF) are dropped
    // for a fallback lookup of the bare sequence.
    private static int match(CharSequence s, int i, int n, int[] idOut) {
        char c = s.charAt(i);
        if (c < 0x80) {
            // Keycap sequences: digit, '#' or '*', optional FE0F, then U+20E3.
            if (c == '#' || c == '*' || (c >= '0' && c <= '9')) {
                int j = i + 1;
                if (j < n && s.charAt(j) == FE0F) j++;
                if (j < n && s.charAt(j) == 0x20E3) {
                    Integer id = ids.get(String.valueOf(c) + "\u20E3");
                    if (id != null) {
                        idOut[0] = id;
                        return j + 1 - i;
                    }
                }
            }
            return 0;
        }
        // The first char must occur in some key; FE0F passes because it is marked seen.
        if (!seen[c]) return 0;
        StringBuilder exact = new StringBuilder(16);
        StringBuilder bare = new StringBuilder(16);
        // The lookahead allows eight chars beyond the longest key so FE0F and skin-tone surrogates
        // between key chars still fit.
        int limit = Math.min(n, i + maxLen + 8); // + variation/skin tone/flag glue
        int bestEnd = 0, bestId = -1, fallbackEnd = 0, fallbackId = -1;
        for (int j = i; j < limit; ) {
            char ch = s.charAt(j);
            boolean fe = (ch == FE0F);
            if (!fe) {
                if (ch < 0x80 || !seen[ch]) break;
                exact.append(ch);
                // A skin tone is D83C followed by DFFB..DFFF; the D83C was already appended to
                // bare, so it is removed and the low surrogate is not added.
                if (ch >= 0xDFFB && ch <= 0xDFFF && j > i && s.charAt(j - 1) == 0xD83C) {
                    bare.setLength(bare.length() - 1); // skin tone rides as surrogates
                } else {
                    bare.append(ch);
                }
            }
            j++;
            Integer id = ids.get(exact.toString());
            if (id != null) {
                // For a marked key like U+263A, reading 263A alone is not accepted; when the next
                // char is FE0F, exact is unchanged, fe is true, and the match ends after the FE0F.
                boolean needs = needsFe0f.contains(exact.toString());
                if (!needs || fe) { bestEnd = j; bestId = id; }
            }
            // The bare key differs only after a skin tone was dropped; its hit is kept as a
            // fallback.
            if (bare.length() != exact.length()) {
                Integer bid = ids.get(bare.toString());
                if (bid != null) { fallbackEnd = j; fallbackId = bid; }
            }
        }
        // The fallback wins only when it covers more text than the exact match, so a toned emoji
        // without its own image still shows the base image.
        if (fallbackEnd > bestEnd) { bestEnd = fallbackEnd; bestId = fallbackId; }
        if (bestEnd == 0) return 0;
        idOut[0] = bestId;
        return bestEnd - i;
    }

    // Replaces recognized emoji with EmojiSpans (text stays underneath, so
    // selection and copy keep working).
    public static void addSpans(Spannable sp) {
        // maybeHas also loads the map, so match below can rely on it.
        if (!maybeHas(sp)) return;
        int n = sp.length();
        int[] idOut = new int[1];
        for (int i = 0; i < n; )
        {
            int len = match(sp, i, n, idOut);
            if (len > 0) {
                // Don't double up if something already set an emoji span here.
                if (sp.getSpans(i, i + len, EmojiSpan.class).length == 0) {
                    sp.setSpan(new EmojiSpan(idOut[0]), i, i + len,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Loads the original bitmap now, so drawing only has to scale it.
                    bitmap(idOut[0]);
                }
                i += len;
            } else i++;
        }
    }

    // Number of emoji if the text consists only of emoji and whitespace,
    // bounded in length and count; otherwise 0.
    public static int onlyEmojiCount(Spanned sp) {
        int len = sp.length();
        // Texts over 80 chars are never treated as emoji-only.
        if (len == 0 || len > 80) return 0;
        EmojiSpan[] spans = sp.getSpans(0, len, EmojiSpan.class);
        if (spans.length == 0 || spans.length > MAX_ONLY) return 0;
        // Coverage: everything outside the spans must be whitespace.
        int covered = 0;
        for (int i = 0; i < spans.length; i++) {
            covered += sp.getSpanEnd(spans[i]) - sp.getSpanStart(spans[i]);
        }
        // Quick reject: more than 12 uncovered chars cannot all be acceptable padding for such a
        // short message.
        if (len - covered > 12) return 0;
        // Checks every char: each must be whitespace or lie inside some emoji span.
        for (int i = 0; i < len; i++) {
            if (!Character.isWhitespace(sp.charAt(i)) &&
                    sp.getSpans(i, i + 1, EmojiSpan.class).length == 0) return 0;
        }
        return spans.length;
    }

    // Appends FE0F to emoji whose entry only matches with it.
    public static String forceImage(String e) {
        // Empty text or text that already contains FE0F comes back unchanged.
        if (e == null || e.length() == 0 || e.indexOf(FE0F) >= 0) return e;
        ensure();
        if (needsFe0f.contains(e)) return e + "\uFE0F";
        return e;
    }

    // Sets the text, with emoji spans where emoji are found.
    public static void setText(TextView tv, CharSequence text) {
        // Ensures the map can load even if attach was never called elsewhere.
        attach(tv.getContext());
        if (maybeHas(text)) {
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            addSpans(sb);
            tv.setText(sb);
        } else {
            tv.setText(text);
        }
    }

    // ---- bitmaps and the picker ----

    private static final int ORIGINAL_CACHE = 96;
    /**
     * Limits of the two LRU caches; each map is access-ordered, and removeEldestEntry drops the
     * least recently used entry once the size passes the limit.
     */
    private static final int SCALED_CACHE = 160;
    // Decoded originals and scaled copies are kept in separate LRU caches.
    @SuppressWarnings("serial")
    private static final LinkedHashMap<Integer, Bitmap> originals =
        new LinkedHashMap<Integer, Bitmap>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> e) {
                return size() > ORIGINAL_CACHE;
            }
        };
    @SuppressWarnings("serial")
    private static final LinkedHashMap<Integer, Bitmap> scaledCache =
        new LinkedHashMap<Integer, Bitmap>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> e) {
                return size() > SCALED_CACHE;
            }
        };

    /**
     * Returns the decoded PNG for an id from the originals cache, decoding the asset on a miss;
     * returns null without a context or on a failed decode.
     */
    public static Bitmap bitmap(int id) {
        Integer k = id;
        synchronized (originals) {
            Bitmap b = originals.get(k);
            if (b != null) return b;
        }
        // The decode runs outside the lock so slow IO does not block other lookups.
        if (appContext == null) return null;
        Bitmap b = null;
        try {
            InputStream in = appContext.getAssets().open("emoji/" + id + ".png");
            try { b = BitmapFactory.decodeStream(in); } finally { in.close(); }
        } catch (Exception e) {}
        if (b != null) {
            synchronized (originals) { originals.put(k, b); }
        }
        return b;
    }

    // Pre-scaled copies keyed by line height, so drawing never scales. id fits
    // into 24 bits, the pixel size into 8.
    private static Bitmap scaled(int id, int px) {
        // Packs id and size into one key; for id 5 and 32 px the key is 5 * 256 + 32 = 1312.
        Integer k = id << 8 | (px & 0xFF);
        synchronized (scaledCache) {
            Bitmap b = scaledCache.get(k);
            if (b != null) return b;
        }
        Bitmap src = bitmap(id);
        if (src == null) return null;
        // When the source already has the target width it is cached as is, with no scaled copy.
        Bitmap b = (src.getWidth() == px) ? src
            : Bitmap.createScaledBitmap(src, px, px, true);
        synchronized (scaledCache) { scaledCache.put(k, b); }
        return b;
    }

    /**
     * Bumped by each prefetch; a running prefetch thread compares its own value against it before
     * every decode.
     */
    private static volatile int prefetchGen = 0;

    // Decodes the first count bitmaps of list in the background; a newer call
    // stops an older one.
    public static void prefetch(final ArrayList<Pick> list, final int count) {
        final int gen = ++prefetchGen;
        Thread t = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < list.size() && i < count; i++) {
                    if (gen != prefetchGen) return; // superseded, stop
                    bitmap(list.get(i).id);
                }
            }
        });
        // Runs at low priority so decoding picker images yields to the UI thread.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // Line height of the paint, clamped to 8..255; emoji are drawn this size.
    private static int lineHeight(Paint paint) {
        // ascent is negative; for ascent -28.3 and descent 7.2 this gives 8 - (-29) = 37 px.
        int ascent = (int) Math.floor(paint.ascent());
        return Math.max(8, Math.min(255, (int) Math.ceil(paint.descent()) - ascent));
    }

    /**
     * Draws one matched emoji as a square of the line height in place of its chars; the chars
     * themselves remain in the text.
     */
    public static class EmojiSpan extends ReplacementSpan {
        private final int id;

        EmojiSpan(int id) { this.id = id; }
        /**
         * Scaled bitmap and the size it was made for, so each draw skips the cache lookup until
         * the text size changes.
         */
        private Bitmap cached;
        private int cachedSize;

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt fm) {
            // The width equals the line height; fm is left unchanged, so the line keeps the font's
            // own metrics.
            return lineHeight(paint);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            int h = lineHeight(paint);
            if (cached == null || cachedSize != h) {
                cached = scaled(id, h);
                cachedSize = h;
            }
            if (cached == null) return;
            // Puts the bitmap top on the ascent line above the baseline y, so it spans ascent to
            // descent.
            canvas.drawBitmap(cached, x, y + (int) Math.floor(paint.ascent()), null);
        }
    }

    // ---- picker data ----

    public static class Pick { public int id; public String text; }

    // Picker categories, loaded from emoji/picker.txt on first use.
    private static final ArrayList<ArrayList<Pick>> categories =
        new ArrayList<ArrayList<Pick>>();
    private static boolean pickerLoaded = false;

    /**
     * Returns the shared list for a valid index, so callers see the same list object on each call;
     * other indexes get a new empty list.
     */
    public static ArrayList<Pick> category(int idx) {
        ensure();
        ensurePicker();
        return idx >= 0 && idx < categories.size() ? categories.get(idx)
            : new ArrayList<Pick>();
    }

    // Id for a hex key, ignoring FE0F; -1 if unknown.
    public static int idOf(String hex) {
        ensure();
        // Drops "-FE0F" parts so the hex matches keys, which are stored without FE0F.
        Integer id = ids.get(keyFromHex(hex.replace("-FE0F", "")));
        return id == null ? -1 : id;
    }

    private static final int MAX_RECENT = 40;

    /**
     * Reads the space-separated hex keys saved by addRecent, newest first; entries whose emoji is
     * no longer in the map are skipped.
     */
    public static ArrayList<Pick> recent(Context ctx) {
        ensure();
        ArrayList<Pick> out = new ArrayList<Pick>();
        String raw = ctx.getSharedPreferences("emoji", Context.MODE_PRIVATE)
            .getString("recent", "");
        for (int i = 0; i < raw.length(); ) {
            int j = raw.indexOf(' ', i);
            if (j < 0) j = raw.length();
            if (j > i) {
                String text = keyFromHex(raw.substring(i, j));
                // The text keeps any FE0F for display, but the id lookup uses it stripped.
                Integer id = ids.get(text.replace("\uFE0F", ""));
                if (id != null) {
                    Pick p = new Pick();
                    p.id = id; p.text = text;
                    out.add(p);
                }
            }
            i = j + 1;
        }
        return out;
    }

    /**
     * Moves the pick to the front, removing an earlier equal entry, and saves at most 40 entries.
     */
    public static void addRecent(Context ctx, Pick p) {
        ArrayList<Pick> list = recent(ctx);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).text.equals(p.text)) { list.remove(i); break; }
        }
        list.add(0, p);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size() && i < MAX_RECENT; i++) {
            if (sb.length() > 0) sb.append(' ');
            String t = list.get(i).text;
            for (int k = 0; k < t.length(); ) {
                int cp = t.codePointAt(k);
                if (k > 0) sb.append('-');
                // Writes each codepoint as uppercase hex joined by dashes, the same form recent
                // parses back with keyFromHex.
                sb.append(Integer.toHexString(cp).toUpperCase());
                k += Character.charCount(cp);
            }
        }
        SharedPreferences.Editor e = ctx
            .getSharedPreferences("emoji", Context.MODE_PRIVATE).edit();
        e.putString("recent", sb.toString());
        Api.apply(e);
    }
}
