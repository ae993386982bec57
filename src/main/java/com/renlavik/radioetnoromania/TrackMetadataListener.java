/*
 * Hands a metadata fetch result for one item to the radio's showTrackInfo; on error codes -1 or -3
 * it only stores the returned HTML in lastTrackInfoHtml, and it ignores every other code.
 */
package com.renlavik.radioetnoromania;

final class TrackMetadataListener
implements MetadataFetchTask.ResultListener {
  TrackMetadataListener(Radio168610 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(AudioResult trackInfo) {
    radio.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if(errorCode == -3
      || errorCode == -1) {
      radio.lastTrackInfoHtml = html;
    }
  }

  private final Radio168610 radio;
  private final AudioItem item;
}
