package com.renlavik.radioetnoromania;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio168624 owner;

    TrackInfoErrorRunnable(Radio168624 ownerarg) {
        super();
        owner = ownerarg;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
