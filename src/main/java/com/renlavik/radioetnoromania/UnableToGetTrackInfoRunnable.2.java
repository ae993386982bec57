package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio168625 this$0;

	UnableToGetTrackInfoRunnable(Radio168625 radio168625) {
		this.this$0 = radio168625;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
