package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio168614$18 implements Runnable {
	final Radio168614 radio;

	Radio168614$18(Radio168614 _this) {
		this.radio = _this;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
