/*
 * Receives the result of a metadata fetch for one track on Radio142481. A result goes to
 * showTrackInfo, while an error with code -1 or -3 stores its text in lastBadHtml.
 */
package com.renlavik.radioetnoromania;

final class Radio142481_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
  final Radio142481 radio;
  final AudioItem item;

  Radio142481_TrackInfoResultListener(Radio142481 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(AudioResult result)
  {
    this.radio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String text, int code)
  {
    if (code != -3 && code != -1)
      return;
    this.radio.lastBadHtml = text;
  }
}
