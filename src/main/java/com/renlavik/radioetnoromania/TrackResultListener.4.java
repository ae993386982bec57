package com.renlavik.radioetnoromania;

/**
 * Forwards metadata fetch results for one item to the activity.
 */
final class TrackResultListener
  implements MetadataFetchTask.ResultListener
{
  final Radio168628 activity;
  final AudioItem item;
  
  TrackResultListener(Radio168628 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(AudioResult result)
  {
    Radio168628.access$3100(this.activity, this.item, result);
  }
  
  @Override
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 keep the response for later display; other errors are ignored.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.activity.lastBadHtml = response;
  }
}
