package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class TrackInfoErrorTask implements Runnable {

	final Radio72275 radio;

	TrackInfoErrorTask(final Radio72275 activity) {
		this.radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
