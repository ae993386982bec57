package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class Radio168615$18 implements Runnable
{
	final Radio168615 this$0;
	
	Radio168615$18(Radio168615 radio168615)
	{
		this.this$0 = radio168615;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
