package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio72273$18
		implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio72273 outer;

	Radio72273$18(Radio72273 radio72273) {
		outer = radio72273;
	}
}
