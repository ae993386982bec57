package com.renlavik.radioetnoromania;

/** What a stream server's status line tells of a live stream. */
public class AudioResult {
  private static final AudioResult EMPTY = new AudioResult();

  /** 1 while the station is on the air, 0 while it is off. */
  public int status;
  public int currentListeners;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  /** In kbit/s. */
  public int bitrate;
  String songTitle = "";

  /** The result of a failed or unreadable lookup: it tells nothing. */
  public static AudioResult empty() {
    return EMPTY;
  }

  /** The title of the song on the air, "" when none. */
  public String getSongTitle() {
    return songTitle;
  }
}
