package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio72276 radio;
    
    TrackInfoErrorRunnable(Radio72276 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
