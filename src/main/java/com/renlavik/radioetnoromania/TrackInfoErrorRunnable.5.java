package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio168623 owner;
	
	public TrackInfoErrorRunnable(Radio168623 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
