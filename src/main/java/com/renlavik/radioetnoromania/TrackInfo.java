package com.renlavik.radioetnoromania;

/** The tags of a recorded file. */
public class TrackInfo {
  public String title;
  public String artist;
  public String album;
  public String year;
}
