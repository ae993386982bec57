package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast (duration 1).
 */
final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(Radio168610 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1)
        .show();
  }

  private final Radio168610 radio;
}
