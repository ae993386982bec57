/*
 * Passes a metadata result for the item to showTrackInfo and records some error messages.
 */
package com.renlavik.radioetnoromania;

final class TrackLoadCallback implements MetadataFetchTask.ResultListener {
    final Radio72276 radio;
    final AudioItem item;
    
    TrackLoadCallback(Radio72276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        radio.lastBadHtml = message;
    }
}
