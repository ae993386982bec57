/*
 * Runnable that, when run, removes dialog 3 from the given Radio142479 and shows a long toast
 * saying track info could not be fetched.
 */
package com.renlavik.radioetnoromania;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Radio142479 radio;

    ErrorToastRunnable(Radio142479 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
