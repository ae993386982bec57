/*
 * A Runnable that fills the Radio142480 track-info fields from the item's own title and
 * description, blanks the rest, then swaps dialog 3 for dialog 2.
 */
package com.renlavik.radioetnoromania;

final class TrackInfoFallbackTask implements Runnable
{
	TrackInfoFallbackTask(Radio142480 instance, AudioItem item) {
		outer = instance;
		this.item = item;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.stopTrackInfoProgress();
		// no track info: show only the item's own title and description
		outer.mTrackInfoTitle = item.title;
		outer.mTrackInfoArtist = "";
		outer.mTrackInfoAlbum = "";
		outer.mTrackInfoYear = "";
		outer.mTrackInfoShoutcast = "";
		outer.mTrackInfoDescription = item.description;
		// Applied before the dialog is shown, so it opens with these values.
		outer.applyTrackInfoFields();
		outer.mShowingTrackInfo = true;
		outer.showDialog(2);
	}
	private final Radio142480 outer;
	private final AudioItem item;
}
