package org.lanvizo.droid;

import android.view.MotionEvent;

/** Multi-touch reads of the first two pointers; getPointerCount and getX(int) exist from API 5. */
class MotionApi5 {

    static int count(MotionEvent ev) {
        return ev.getPointerCount();
    }

    /** Distance between the first two pointers. */
    static float dist(MotionEvent ev) {
        float dx = ev.getX(0) - ev.getX(1), dy = ev.getY(0) - ev.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    static float midX(MotionEvent ev) {
        return (ev.getX(0) + ev.getX(1)) / 2;
    }

    static float midY(MotionEvent ev) {
        return (ev.getY(0) + ev.getY(1)) / 2;
    }
}
