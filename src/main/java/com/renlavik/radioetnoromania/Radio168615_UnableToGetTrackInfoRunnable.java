/*
 * Closes dialog 3 on the Radio168615 screen and shows a long toast that the track's info could not
 * be fetched.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio168615_UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio168615 activity;
	
	Radio168615_UnableToGetTrackInfoRunnable(Radio168615 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
