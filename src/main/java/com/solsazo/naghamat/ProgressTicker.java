package com.solsazo.naghamat;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMillis on the main thread while running is set.
 */
final class ProgressTicker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    ProgressTicker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running)
                    handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
