/*
 * Reads the title, artist, album and year tags of the audio at the given address with a
 * MediaMetadataRetriever, then hands them to the callback in onPostExecute, or null when reading
 * failed.
 */
package com.renlavik.radioetnoromania;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a recorded file on a server. */
public class HttpInfoTask extends TrackInfoTask<String, TrackInfo> {
  private final TrackInfoCallback callback;

  public HttpInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... addresses) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The header map is empty; any RuntimeException while opening the source or reading its tags
      // yields a null result.
      retriever.setDataSource(addresses[0], new HashMap<String, String>());
      return tags(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      release(retriever);
    }
  }

  /** The title, artist, album and year tags that the retriever read. */
  static TrackInfo tags(MediaMetadataRetriever retriever) {
    TrackInfo info = new TrackInfo();
    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return info;
  }

  /**
   * Errors from release are swallowed, since this runs in a finally block where a throw would
   * replace the returned result.
   */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (Exception e) {
      // Nothing is left to free.
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
