package com.mivorio.dev722938.app833312;

import android.os.Handler;

/**
 * Runs a task at a fixed interval on the thread that created the controller, from start until
 * stop. The screens use it to blink the current time.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running does not add a second series of ticks.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
