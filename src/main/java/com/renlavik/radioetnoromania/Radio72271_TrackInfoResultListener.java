/*
 * Passes a metadata fetch result for one item to the outer Radio72271's showTrackInfo; on error it
 * records the message in lastBadUrl only for error types -1 and -3 and ignores every other type.
 */
package com.renlavik.radioetnoromania;

final class Radio72271_TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final Radio72271 outer;
	final AudioItem item;
	
	Radio72271_TrackInfoResultListener(Radio72271 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorType) {
	
		switch(errorType) {
		case -1:
		case -3:
			outer.lastBadUrl = message;
		}
	}
	
	
}
