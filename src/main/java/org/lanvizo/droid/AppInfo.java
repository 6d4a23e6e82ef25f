/*
 * Reads the app's version name and ApplicationInfo from the PackageManager. The version is cached
 * in a static field under the class lock. A null versionName is cached as "?", while a failed
 * lookup returns "?" without caching, so the next call tries again.
 */
package org.lanvizo.droid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppInfo {

    private static String cached;

    public static synchronized String versionName(Context ctx) {
        if (cached != null) return cached;
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            cached = v != null ? v : "?";
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
        return cached;
    }

    public static ApplicationInfo applicationInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).applicationInfo;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback so callers such as the About icon lookup still get an object, with only
            // packageName filled in.
            ApplicationInfo ai = new ApplicationInfo();
            ai.packageName = ctx.getPackageName();
            return ai;
        }
    }
}
