package com.renlavik.radioetnoromania;

/**
 * Forwards metadata results for one audio item to the activity.
 */
final class MetadataResultListener implements MetadataFetcher.ResultListener {
    final Radio72269 radio;
    final AudioItem item;
    MetadataResultListener(Radio72269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String information, int rawBytesReceived) {
        // Only error codes -3 and -1 keep the received text as lastBadHtml; other errors are
        // ignored.
        if (rawBytesReceived == -3 || rawBytesReceived == -1) {
            radio.lastBadHtml = information;
        }
    }
}
