/*
 * Removes the track-info progress dialog (id 3) and shows a long toast saying the track info could
 * not be obtained.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio72273_UnableToGetTrackInfoRunnable
		implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio72273 outer;

	Radio72273_UnableToGetTrackInfoRunnable(Radio72273 activity) {
		outer = activity;
	}
}
