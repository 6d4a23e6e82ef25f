/*
 * Builds a status-bar notification for any API level. From 11 it delegates to Notif11.build. Below
 * that it fills an old-style Notification itself and ignores progress.
 */
package org.lanvizo.droid;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.lang.reflect.Method;

/** Builds notifications, using the Builder on API 11+ and the old
 *  constructor below that. */
class Notifs {

    static Notification make(Context ctx, int icon, String title, String text,
                             PendingIntent pi, boolean ongoing, int progress) {
        if (Api.sdkLevel() >= 11) {
            return Notif11.build(ctx, icon, title, text, pi, ongoing, progress);
        }
        Notification n = new Notification(icon, title, System.currentTimeMillis());
        // Ongoing notifications stay put, and others clear when tapped.
        n.flags |= ongoing ? Notification.FLAG_ONGOING_EVENT : Notification.FLAG_AUTO_CANCEL;
        // the old form, called by reflection
        try {
            Method m = Notification.class.getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            // If this reflective call fails, the notification is returned without its content text
            // and tap intent.
            m.invoke(n, ctx, title, text, pi);
        } catch (Exception ignored) {}
        return n;
    }
}
