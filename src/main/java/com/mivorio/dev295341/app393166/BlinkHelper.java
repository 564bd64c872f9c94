package com.mivorio.dev295341.app393166;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task twice a second, on the main thread, from start() until stop(); the task toggles
 * what blinks.
 */
final class BlinkHelper {

    private static final long PERIOD = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    BlinkHelper(final Runnable task) {
        this.blink = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.post(blink);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(blink);
    }
}
