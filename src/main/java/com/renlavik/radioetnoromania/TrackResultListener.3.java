package com.renlavik.radioetnoromania;

/**
 * Forwards track info lookups for one audio item to the owning screen.
 */
final class TrackResultListener implements TrackInfoFetcher.ResultListener {
    final Radio168624 owner;
    final AudioItem item;

    TrackResultListener(Radio168624 ownerarg, AudioItem itemarg) {
        super();
        owner = ownerarg;
        item = itemarg;
    }

    @Override
    public final void onResult(AudioResult result) {
        owner.displayTrackInfo(item, result);
    }

    @Override
    public final void onError(String lastBadHtml, int listenerError) {
        // Only errors -3 and -1 keep the returned HTML on the owner; other codes are ignored.
        if (listenerError == -3 || listenerError == -1)
            owner.lastBadHtml = lastBadHtml;
    }
}
