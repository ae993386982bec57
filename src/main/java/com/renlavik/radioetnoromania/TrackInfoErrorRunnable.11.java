package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user through a long toast that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio72270 radio;

    TrackInfoErrorRunnable(Radio72270 radio) {
	this.radio = radio;
    }

    @Override
    final public void run() {
	radio.removeDialog(3);
	Toast.makeText(radio, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
