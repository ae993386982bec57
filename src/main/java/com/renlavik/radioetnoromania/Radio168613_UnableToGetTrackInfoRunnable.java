/*
 * Closes dialog 3, then shows a long toast saying track info could not be fetched, using the
 * activity itself as the toast's context.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio168613_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio168613 radio;

	Radio168613_UnableToGetTrackInfoRunnable(Radio168613 radio) {
	this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
