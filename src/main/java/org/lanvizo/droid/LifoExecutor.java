/*
 * Runs submitted tasks on a fixed set of daemon worker threads, newest first. execute pushes onto
 * a shared list guarded by that list's own monitor, and each worker's loop pops from its end.
 * shutdown empties the list and wakes every waiting worker so it returns.
 */
package org.lanvizo.droid;

import java.util.ArrayList;

/** A tiny last-in first-out executor: the most recently queued task runs next.
 *  Tasks still waiting at shutdown are dropped. */
public class LifoExecutor {

    private final ArrayList<Runnable> stack = new ArrayList<Runnable>();
    private boolean stopped;

    public LifoExecutor(int threads) {
        for (int i = 0; i < threads; i++) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() { loop(); }
            });
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.start();
        }
    }

    public void execute(Runnable r) {
        synchronized (stack) {
            // After shutdown, new tasks are silently dropped.
            if (stopped) return;
            stack.add(r);
            stack.notify();
        }
    }

    /** Drops everything still waiting. */
    public void clear() {
        synchronized (stack) {
            stack.clear();
        }
    }

    public void shutdown() {
        synchronized (stack) {
            stopped = true;
            stack.clear();
            stack.notifyAll();
        }
    }

    private void loop() {
        for (;;) {
            Runnable r;
            synchronized (stack) {
                while (stack.isEmpty() && !stopped) {
                    // An interrupt ends only this worker.
                    try { stack.wait(); } catch (InterruptedException e) { return; }
                }
                if (stopped) return;
                // Taking the last element gives the last-in first-out order.
                r = stack.remove(stack.size() - 1);
            }
            // A failing task is swallowed, so the worker keeps running.
            try { r.run(); } catch (Throwable ignored) {}
        }
    }
}
