package com.renlavik.radioetnoromania;

/**
 * Result callback for a track lookup. It shows the result for the item it was created with.
 */
final class TrackFetchListener implements ResultListener {
    @Override
    public final void onResult(AudioResult pResult) {
        radio.showTrackInfo(item, pResult);
    }

    TrackFetchListener(Radio72272 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    }

    final Radio72272 radio;
    final AudioItem item;

    @Override
    public final void onError(String pHtml, int pCode) {
        switch (pCode) {
        default:
            break;

        case -2:
        case -4:
        case -5:
            break;

        // Only codes -1 and -3 keep the returned HTML on the radio. All other codes are ignored.
        case -3:
        case -1:
            radio.lastBadHtml = pHtml;
            break;
        }
    }
}
