/*
 * Records, per peer, which message ids belong together in one group, keyed by the negated first id
 * of the group, and keeps this in shared preferences. load builds an in-memory map for a peer from
 * a stored string on first use and caches it. remember changes that cached map in place, trims it
 * and has save write it back. All public methods are synchronized on the class, which also guards
 * the shared cache.
 */
package org.lanvizo.droid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class LocalGroups {

    private static final String PREFS = "lanvizo_groups";
    /**
     * Cap on distinct groups kept per peer. Past it, remember drops one whole group, so 41 groups
     * go back to 40.
     */
    private static final int KEEP = 40;
    private static final HashMap<String, HashMap<Integer, Long>> cache =
            new HashMap<String, HashMap<Integer, Long>>();

    public static synchronized long keyOf(Context ctx, String peer, int msgId) {
        // An unknown id gives 0.
        Long k = load(ctx, peer).get(msgId);
        return k == null ? 0 : k.longValue();
    }

    public static synchronized long remember(Context ctx, String peer, int[] ids) {
        HashMap<Integer, Long> map = load(ctx, peer);
        // ids must hold at least one element. Example: ids {105, 106, 107} all map to key -105,
        // which is also returned.
        long key = -(long) ids[0];
        for (int i = 0; i < ids.length; i++) map.put(ids[i], key);

        if (distinctKeys(map) > KEEP) {
            // keys are negated first ids, so the oldest group has the largest key
            long oldest = Long.MIN_VALUE;
            for (Long v : map.values()) if (v > oldest) oldest = v;
            for (Iterator<Long> it = map.values().iterator(); it.hasNext();) {
                // it.next() is unboxed to compare with the long value, so every id of that group
                // is removed.
                if (it.next() == oldest) it.remove();
            }
        }
        save(ctx, peer, map);
        return key;
    }

    private static int distinctKeys(HashMap<Integer, Long> map) {
        return new HashSet<Long>(map.values()).size();
    }

    private static HashMap<Integer, Long> load(Context ctx, String peer) {
        HashMap<Integer, Long> map = cache.get(peer);
        if (map != null) return map;
        map = new HashMap<Integer, Long>();

        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = sp.getString(peer, "");
        String[] groups = raw.split(";");
        for (int g = 0; g < groups.length; g++) {
            String group = groups[g];
            int colon = group.indexOf(':');
            // A missing colon, or a colon at index 0 with no key before it, skips the entry.
            if (colon <= 0) continue;
            try {
                Long key = Long.valueOf(group.substring(0, colon));
                String[] ids = group.substring(colon + 1).split(",");
                for (int i = 0; i < ids.length; i++) {
                    map.put(Integer.valueOf(ids[i]), key);
                }
            } catch (NumberFormatException ignored) {}
        }
        cache.put(peer, map);
        return map;
    }

    /**
     * Writes "key:id,id;key:id". For example, key -105 with ids 105 and 106 gives "-105:105,106".
     * Group order follows HashMap iteration.
     */
    private static void save(Context ctx, String peer, HashMap<Integer, Long> map) {
        HashMap<Long, StringBuffer> byKey = new HashMap<Long, StringBuffer>();
        for (Map.Entry<Integer, Long> e : map.entrySet()) {
            StringBuffer sb = byKey.get(e.getValue());
            if (sb == null) { sb = new StringBuffer(); byKey.put(e.getValue(), sb); }
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey().intValue());
        }
        StringBuffer out = new StringBuffer();
        for (Map.Entry<Long, StringBuffer> e : byKey.entrySet()) {
            if (out.length() > 0) out.append(';');
            out.append(e.getKey().longValue()).append(':').append(e.getValue());
        }
        SharedPreferences.Editor ed =
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        ed.putString(peer, out.toString());
        Api.apply(ed);
    }

    public static synchronized void clear(Context ctx) {
        // Drops the cache too, so the next load rereads the now empty preferences.
        cache.clear();
        SharedPreferences.Editor e =
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.clear();
        Api.apply(e);
    }
}
