package com.renlavik.radioetnoromania;

/** Hears the tags that a track's info lookup found: null where it found none. */
public interface TrackInfoCallback {
  void onTrackInfo(TrackInfo info);
}
