package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and reports failure with a long toast, without opening dialog 2.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio72268 radio;
    
    TrackInfoErrorRunnable(Radio72268 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
            radio.removeDialog(3);
            Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
            toast.show();
    }
}
