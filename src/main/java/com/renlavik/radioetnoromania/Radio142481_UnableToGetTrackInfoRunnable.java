/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast, without
 * changing any track-info fields.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio142481_UnableToGetTrackInfoRunnable implements Runnable
{
  final Radio142481 radio;

  Radio142481_UnableToGetTrackInfoRunnable(Radio142481 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
