/*
 * Reads the tags of the first bundled asset it is given and hands them, or null when reading
 * fails, to the callback. The offset and length keep the retriever inside that asset's part of the
 * shared file.
 */
package com.renlavik.radioetnoromania;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a file bundled in the app's assets. */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final TrackInfoCallback callback;

  public AssetFetchTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
      return HttpInfoTask.tags(retriever);
    } catch (RuntimeException e) {
      // An empty argument list also lands here, since the index error is a RuntimeException.
      return null;
    } finally {
      HttpInfoTask.release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
