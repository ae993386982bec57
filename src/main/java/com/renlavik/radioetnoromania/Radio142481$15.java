package com.renlavik.radioetnoromania;

final class Radio142481$15 implements MetadataFetchTask.ResultListener
{
  final Radio142481 radio;
  final AudioItem item;

  Radio142481$15(Radio142481 paramRadio142481, AudioItem paramAudioItem)
  {
    this.radio = paramRadio142481;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(AudioResult paramAudioResult)
  {
    this.radio.showTrackInfo(this.item, paramAudioResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the response text; every other code is dropped.
    if (paramInt != -3 && paramInt != -1)
      return;
    // Keeps the raw response that failed so the activity can look at it later.
    this.radio.lastBadHtml = paramString;
  }
}
