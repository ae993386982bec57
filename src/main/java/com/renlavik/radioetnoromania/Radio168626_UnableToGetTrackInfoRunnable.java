/*
 * Dismisses dialog 3 and shows a long toast saying track info was unavailable; no other owner
 * state changes.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio168626_UnableToGetTrackInfoRunnable implements Runnable {

	private final Radio168626 owner;

	Radio168626_UnableToGetTrackInfoRunnable(final Radio168626 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// dialog 3: fetching track info
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
