package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes Radio168619's progress dialog and says that no track info could be had, when no track was
 * chosen.
 */
final class NoTrackHandler implements Runnable {

    final Radio168619 radio;

    NoTrackHandler(final Radio168619 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
