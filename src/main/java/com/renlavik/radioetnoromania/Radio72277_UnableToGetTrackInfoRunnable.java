/*
 * Closes dialog 3 on the Radio72277 screen and shows a long toast that the track's info could not
 * be fetched.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio72277_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio72277 activity;

	Radio72277_UnableToGetTrackInfoRunnable(Radio72277 radio) {
		activity = radio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
