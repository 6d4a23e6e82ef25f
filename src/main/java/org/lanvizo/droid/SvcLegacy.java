package org.lanvizo.droid;

import android.app.Service;

import java.lang.reflect.Method;

/**
 * Legacy implementation: calls setForeground through reflection and ignores any failure.
 */
class SvcLegacy {

    static void fg(Service svc, boolean v) {
        try {
            Method m = Service.class.getMethod("setForeground", boolean.class);
            // Any failure, including a missing method, is swallowed, so this never throws.
            m.invoke(svc, v);
        } catch (Throwable t) {
        }
    }
}
