package com.renlavik.radioetnoromania;

/**
 * Hands a fetched track info back to the activity; failure codes -1 and -3 keep the raw text for
 * later use.
 */
final class TrackResultListener implements TrackInfoFetcher.ResultListener {
    final Radio142479 radio;
    final AudioItem track;

    TrackResultListener(Radio142479 radio2, AudioItem audioItem) {
        radio = radio2;
        track = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        Radio142479.access$3100(radio, track, trackInfo2);
    }

    @Override
    public final void onFailure(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                // Failure text is kept only for codes -3 and -1; other codes are ignored.
                radio.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
