/*
 * Removes dialog 3 on the outer activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio72274_UnableToGetTrackInfoRunnable implements Runnable {
	
	final Radio72274 outer;

	Radio72274_UnableToGetTrackInfoRunnable(Radio72274 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
