/*
 * Fills Audio493318's track-info fields when a lookup for one AudioItem finishes, then shows
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * result, or are empty strings when it is null.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoCallbackListener implements TrackInfoCallback {
	final Audio493318 outer;
	final AudioItem item;
	
	TrackInfoCallbackListener(Audio493318 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		outer.removeDialog(3);
		outer.dismissTrackInfoProgressDialog();

		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			// No info: use empty strings rather than null.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The map is rebuilt from the fields just set, so it must follow those assignments.
		outer.populateTrackInfoMap();
		outer.showingTrackInfo = true;
		outer.updateTrackInfo();
	    outer.showDialog(2);
	}
}
