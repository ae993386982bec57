package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast saying the track info could not be obtained.
 */
final class Radio72274$18 implements Runnable {
	
	final Radio72274 outer;

	Radio72274$18(Radio72274 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration value of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
