package com.renlavik.radioetnoromania;

/**
 * Opens the info dialog with only the item's own title and description when no lookup result is
 * available.
 */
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
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	private final Radio142480 outer;
	private final AudioItem item;
}
