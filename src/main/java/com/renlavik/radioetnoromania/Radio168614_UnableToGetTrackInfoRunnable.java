/*
 * On run, dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast, with
 * the activity as context.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio168614_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio168614 radio;

	Radio168614_UnableToGetTrackInfoRunnable(Radio168614 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
