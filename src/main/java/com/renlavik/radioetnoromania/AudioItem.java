package com.renlavik.radioetnoromania;

import android.os.Parcel;
import android.os.Parcelable;

/** One track or stream of a playlist. */
public class AudioItem implements Parcelable {

  /** What an entry of a station's track list is; the names are those of its track types array. */
  public enum Type {
    /** A live stream: it has no end and can be neither downloaded nor set as a sound. */
    LIVE,
    /** A recorded file on a server. */
    FILE,
    /** A file bundled in the app's assets, relative to the playlist's folder. */
    ASSET,
    /** A remote playlist file, which expanding the playlist replaces by its entries. */
    PLAYLIST;

    public boolean isLiveStream() {
      return this == LIVE;
    }

    /** The type a track types array names; anything unknown is a file. */
    static Type of(String name) {
      for (Type type : values()) {
        if (type.name().equalsIgnoreCase(name)) {
          return type;
        }
      }
      return FILE;
    }
  }

  private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

  public String title;
  public String uri;
  public String description;
  public String artist;
  public String album;
  public String year;
  public Type type;

  public AudioItem(String title, String uri, String description, Type type) {
    this.title = title;
    this.uri = uri;
    this.description = description;
    this.type = type;
  }

  /** The item that is no track: it is the same as no other item. */
  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  /** A recorded file on a server can be downloaded into the cache. */
  public boolean isDownloadable() {
    return type == Type.FILE && hasUrl();
  }

  /** Whether the item's address is a web address worth sharing. */
  public boolean hasUrl() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /** The same track: the same address. The empty item is the same as nothing. */
  public boolean isSameAs(AudioItem other) {
    return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    return a != null && a.isSameAs(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(title);
    out.writeString(uri);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
