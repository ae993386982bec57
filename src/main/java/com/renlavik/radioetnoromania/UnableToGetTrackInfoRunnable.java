package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio168608 radio;
	
	UnableToGetTrackInfoRunnable(Radio168608 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		// Retrieving info dialog
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
