package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Radio168628 activity;
  
  TrackInfoErrorRunnable(Radio168628 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
