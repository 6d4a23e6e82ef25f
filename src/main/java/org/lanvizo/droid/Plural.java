package org.lanvizo.droid;

import android.content.Context;

/**
 * Plural forms for counters. With plural_rule == 1 the Russian one/few/many
 * rule is used, otherwise only one/many.
 */
public class Plural {

    /**
     * Quantity with thousands grouped by non-breaking spaces: "12 345".
     */
    public static String grouped(int n) {
        // Digits are grouped from the absolute value; the sign is put back in front at the end.
        String s = String.valueOf(Math.abs(n));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A space goes before each digit that has a multiple of three digits after it. For
            // "12345" only i = 2 qualifies, giving "12 345".
            if (i > 0 && (s.length() - i) % 3 == 0) {
                out.append('\u00A0');
            }
            out.append(s.charAt(i));
        }
        return (n < 0 ? "-" : "") + out;
    }

    /** n + noun: "3 подписчика" (one/few/many are string resource ids). */
    public static String format(Context ctx, int n, int one, int few, int many) {
        int res;
        int rule = ctx.getResources().getInteger(R.integer.plural_rule);
        if (rule == 1) {
            // Examples: 1, 21 and 101 take one; 2, 23 and 104 take few; 11–14, 112 and 25 take
            // many.
            int mod10 = n % 10, mod100 = n % 100;
            if (mod10 == 1 && mod100 != 11) res = one;
            else if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) res = few;
            else res = many;
        } else {
            res = n == 1 ? one : many;
        }
        return grouped(n) + " " + ctx.getString(res);
    }

}
