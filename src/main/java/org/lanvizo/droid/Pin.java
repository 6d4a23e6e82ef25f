/*
 * Stores an optional app PIN in shared preferences as the hex SHA-256 of a random hex salt joined
 * to the PIN, and tracks failed attempts. set writes a fresh salt and hash, and check recomputes
 * the hash with the stored salt and compares the two. registerFailure, blockedUntil and
 * resetFailures keep a failure count and a lockout end time in the same preferences file. clear
 * removes all four keys, which also disables the PIN, since isEnabled only tests for the hash.
 */
package org.lanvizo.droid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** An optional PIN that locks the app: salted hash, SecureRandom salt,
 *  constant-time compare, and a short lockout after repeated failures. */
public class Pin {

    private static final String PREFS = "lanvizo";
    private static final String KEY_HASH = "pin_hash";
    private static final String KEY_SALT = "pin_salt";
    private static final String KEY_FAILS = "pin_fails";
    private static final String KEY_BLOCK = "pin_block";

    /**
     * Length bounds in digits, enforced by the entry screen rather than by set or check.
     */
    public static final int MIN = 4;
    public static final int MAX = 8;

    /**
     * Process-wide flags. unlocked is set true by the entry screen after a correct or newly set
     * PIN.
     */
    public static boolean unlocked;
    public static boolean picking;

    public static boolean isEnabled(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_HASH, null) != null;
    }

    public static boolean check(Context ctx, String pin) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String hash = sp.getString(KEY_HASH, null);
        String salt = sp.getString(KEY_SALT, "");
        // No stored hash means no PIN, so every attempt fails.
        if (hash == null) return false;
        try {
            // Both sides are 64-character hex strings, and MessageDigest.isEqual compares them
            // without stopping at the first difference.
            return MessageDigest.isEqual(
                    hash.getBytes("UTF-8"), hash(salt, pin).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /** Sets a new PIN, replacing any previous one. */
    public static void set(Context ctx, String pin) {
        // 8 random bytes become a 16-character salt, so the same PIN hashes differently after each
        // set.
        byte[] rnd = new byte[8];
        new SecureRandom().nextBytes(rnd);
        String salt = hex(rnd);
        SharedPreferences.Editor e =
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putString(KEY_SALT, salt);
        e.putString(KEY_HASH, hash(salt, pin));
        Api.apply(e);
    }

    public static void clear(Context ctx) {
        SharedPreferences.Editor e =
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.remove(KEY_HASH);
        e.remove(KEY_SALT);
        e.remove(KEY_FAILS);
        e.remove(KEY_BLOCK);
        Api.apply(e);
    }

    /* ---- lockout after repeated failures ---- */

    /** Until when typing is refused, in epoch millis. 0 means not blocked. */
    public static long blockedUntil(Context ctx) {
        // The stored time is not cleared when it passes, so callers compare it with the current
        // time.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_BLOCK, 0);
    }

    /** Counts a failed attempt. Returns true if it started a lockout. */
    public static boolean registerFailure(Context ctx, int maxTries, long lockMs) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Example with maxTries 5: failures one to four only store the count. The fifth straight
        // failure resets the count to 0, sets the block to now plus lockMs and returns true.
        int fails = sp.getInt(KEY_FAILS, 0) + 1;
        SharedPreferences.Editor e = sp.edit();
        if (fails >= maxTries) {
            e.putInt(KEY_FAILS, 0);
            e.putLong(KEY_BLOCK, System.currentTimeMillis() + lockMs);
        } else {
            e.putInt(KEY_FAILS, fails);
        }
        // Written with commit, so the new count and block time are stored before this returns.
        e.commit();
        return fails >= maxTries;
    }

    public static void resetFailures(Context ctx) {
        SharedPreferences.Editor e =
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.remove(KEY_FAILS);
        e.remove(KEY_BLOCK);
        Api.apply(e);
    }

    /**
     * Salt and PIN are joined as "salt:pin" and encoded as UTF-8 before hashing.
     */
    private static String hash(String salt, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest((salt + ":" + pin).getBytes("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e); // SHA-256 always exists
        }
    }

    private static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xff;
            // Two lowercase hex digits per byte, high nibble first, so byte 0xA3 gives "a3".
            sb.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xf, 16));
        }
        return sb.toString();
    }
}
