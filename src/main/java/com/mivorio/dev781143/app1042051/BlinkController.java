/*
 * Runs the toggle on the main thread every 500 ms: start() posts the first tick after one
 * interval, and each tick runs the toggle and then posts itself again, until stop() removes the
 * pending tick.
 */
package com.mivorio.dev781143.app1042051;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle twice a second, to make a view blink, until stopped.
 */
class BlinkController {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkController(final Runnable toggle) {
        tick = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        // Clearing first keeps a second start() from queueing two ticks at once, which would
        // double the blink rate.
        stop();
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
