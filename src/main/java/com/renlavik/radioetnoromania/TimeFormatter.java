package com.renlavik.radioetnoromania;

import java.util.Locale;

/** Formats a playback position for the elapsed-time view. */
public class TimeFormatter {
  private TimeFormatter() {
  }

  /** "m:ss", or "h:mm:ss" from one hour on; 65000 ms gives "1:05". */
  public static String format(int millis) {
    int seconds = Math.max(millis, 0) / 1000;
    int hours = seconds / 3600;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
