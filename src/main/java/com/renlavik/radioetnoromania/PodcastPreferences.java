package com.renlavik.radioetnoromania;

import android.content.Context;

/** The user's playback preferences. */
public class PodcastPreferences {
  private PodcastPreferences() {
  }

  /** Tracks are streamed; there is no other player type. */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
