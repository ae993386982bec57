/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio168607_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio168607 radio;

	Radio168607_UnableToGetTrackInfoRunnable(Radio168607 radioParam) {
		this.radio = radioParam;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
