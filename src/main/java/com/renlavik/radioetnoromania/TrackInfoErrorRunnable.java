package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(Radio142480 instance) { outer = instance; }
	@Override public final void run()
	{
		// unsuccessful retrieval of track info
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	private final Radio142480 outer;
}
