package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a toast that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio72269 radio;
    TrackInfoErrorRunnable(Radio72269 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
