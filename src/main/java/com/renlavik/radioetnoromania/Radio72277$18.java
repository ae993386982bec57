package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio72277$18 implements Runnable {
	final Radio72277 this$0;

	Radio72277$18(Radio72277 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast in place of the track info.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
