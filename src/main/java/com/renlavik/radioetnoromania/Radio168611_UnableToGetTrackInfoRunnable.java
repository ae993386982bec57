/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class Radio168611_UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio168611 radio;

    Radio168611_UnableToGetTrackInfoRunnable( final Radio168611 radio )
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog( 3 );

        Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
