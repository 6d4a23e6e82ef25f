/*
 * Thin wrappers that move a service into the foreground with a notification id and back out,
 * optionally removing the notification.
 */
package org.lanvizo.droid;

import android.app.Notification;
import android.app.Service;

/**
 * API 5+ implementation of the foreground calls.
 */
class SvcApi5 {

    static void fg(Service svc, int id, Notification n) {
        svc.startForeground(id, n);
    }

    static void bg(Service svc, boolean removeNotification) {
        svc.stopForeground(removeNotification);
    }
}
