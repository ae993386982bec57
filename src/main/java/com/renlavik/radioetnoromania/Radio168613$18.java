package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio168613$18 implements Runnable {
	final Radio168613 outer;

	Radio168613$18(Radio168613 radio168613) {
	outer = radio168613;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
