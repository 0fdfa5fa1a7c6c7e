package com.prinolix.suaraburung.cendrawasih;

import android.os.Handler;

/**
 * Runs a task at a fixed interval while running is set; the owner posts tick to start it and removes it to stop.
 */
public class Blinker {

    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable tick;

    public Blinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposts only while running is set. Clearing it lets the current tick finish and
                // then stops, at 500 ms per tick.
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}
