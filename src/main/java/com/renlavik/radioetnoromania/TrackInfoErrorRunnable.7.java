package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast; any track info fields are left as they were.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio168627 radio;

    TrackInfoErrorRunnable(final Radio168627 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
