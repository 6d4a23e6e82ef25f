package org.lanvizo.droid;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** Uses Notification.Builder, so this class is only loaded on API 11+. */
class Notif11 {

    static Notification build(Context ctx, int icon, String title, String text,
                              PendingIntent pi, boolean ongoing, int progress) {
        Notification.Builder b = new Notification.Builder(ctx);
        b.setSmallIcon(icon);
        b.setContentTitle(title);
        b.setContentText(text);
        b.setContentIntent(pi);
        // An ongoing notification stays put and isn't dismissed by a tap; others cancel when
        // tapped.
        b.setOngoing(ongoing);
        b.setAutoCancel(!ongoing);
        b.setWhen(System.currentTimeMillis());
        // A negative progress shows no bar. setProgress exists only from API 14.
        if (ongoing && progress >= 0 && Api.sdkLevel() >= 14) b.setProgress(100, progress, false);

        // build() exists from API 16; getNotification() is used before that.
        if (Api.sdkLevel() >= 16) return b.build();
        return b.getNotification();
    }
}
