package com.renlavik.radioetnoromania;

/**
 * Records the last failed URL for response codes -3 and -1 only; other failures are ignored.
 */
final class TrackFetchListener implements TrackFetcher.ResultListener {
    final Radio168627 radio;

    final AudioItem item;

    TrackFetchListener(final Radio168627 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final FetchedTrackInfo trackInfo) {
        Radio168627.showTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onFailure(final String url, final int responseCode) {
        switch (responseCode) {
            // These cases fall through into one assignment; there is no break because nothing
            // follows it.
            case -3:
            case -1:
            radio.lastFailedUrl = url;
        }
    }
}
