package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Runnable that dismisses the progress dialog and reports that track
 * information could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Radio168622 radio;

	TrackInfoErrorRunnable(Radio168622 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast is shown, whatever state it was in.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
