/*
 * Runnable that removes dialog 3 from the given Radio72272 and shows a long toast saying track
 * info could not be obtained.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    TrackInfoErrorToast(Radio72272 radio) {
        this.radio = radio;
    }

    final Radio72272 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
