package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable
{	
	final Radio168609 owner;
	
	TrackInfoErrorTask(Radio168609 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
