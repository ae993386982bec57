package com.renlavik.radioetnoromania;

/**
 * Hands a live stream's status to Radio168619's track info dialog; for error codes -1 and -3 it
 * keeps the error's text in lastBadHtml.
 */
final class LiveMetadataCallback implements MetadataFetchTask.ResultListener {

    final Radio168619 radio;

    final AudioItem item;

    LiveMetadataCallback(final Radio168619 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String text, final int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = text;
        }
    }
}
