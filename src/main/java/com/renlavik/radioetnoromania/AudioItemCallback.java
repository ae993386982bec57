/*
 * Carries the outcome of one audio item's metadata fetch back to the radio: a result is shown as
 * that item's track info, and some error responses are kept on the radio.
 */
package com.renlavik.radioetnoromania;

final class AudioItemCallback implements MetadataFetchTask.ResultListener {
    final Radio72268 radio;
    final AudioItem item;
    
    AudioItemCallback(Radio72268 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the response
        if (code != -3 && code != -1) {
            return;
        }
        radio.lastBadHtml = response;
    }
    
    @Override
    public final void onResult(AudioResult result) {
        // Passes the item stored at construction, so the info shown belongs to this request.
        radio.showTrackInfo(item, result);
    }
}
