package com.renlavik.radioetnoromania;

import android.os.Handler;
import android.os.Looper;

/** Runs its task every half second on the main thread between start and stop. */
public class BlinkTimer {
  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      task.run();
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  public BlinkTimer(Runnable task) {
    this.task = task;
  }

  public void start() {
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, INTERVAL_MILLIS);
  }

  public void stop() {
    handler.removeCallbacks(tick);
  }
}
