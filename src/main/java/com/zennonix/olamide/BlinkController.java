package com.zennonix.olamide;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every 500 ms on the main thread between start() and stop(). */
public class BlinkController {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** A second start while running changes nothing. */
    public void start() {
        if (running)
            return;
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
