/*
 * Closes dialog 3 and shows a long toast, using the outer Radio72271 as its context, saying the
 * track info could not be fetched.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio72271_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio72271 outer;
	
	Radio72271_UnableToGetTrackInfoRunnable(Radio72271 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
    		Toast.LENGTH_LONG).show();
	}
}
