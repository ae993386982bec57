package com.renlavik.radioetnoromania;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info, whose result reaches a listener on the main thread; the
 * screens keep the running one so they can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
