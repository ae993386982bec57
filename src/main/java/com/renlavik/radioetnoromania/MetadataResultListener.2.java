package com.renlavik.radioetnoromania;

/**
 * Passes fetched track info to the activity and keeps the raw HTML for response codes -3 and -1.
 */
final class MetadataResultListener implements MetadataFetcher.ResultListener {

    final Radio168612 radio;

    final AudioItem item;

    MetadataResultListener(final Radio168612 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFetchStatus(final String fetchedHtml, final int responseCode) {
        switch(responseCode) {
        // Only these two codes store the HTML; every other code leaves lastFetchedHtml unchanged.
        case -3:
        case -1:
            radio.lastFetchedHtml = fetchedHtml;
            break;
        }
    }

}
