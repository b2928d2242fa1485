/*
 * Listener that replaces dialog 3 with dialog 2 once track info arrives. The shown title and
 * description always come from the item. The reported title only takes part in the null test
 * below.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoCallback implements TrackInfoTask.Listener {
	final Audio493328 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio493328 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// Artist, album and year are copied when any of the four values is non-null, so some of
		// them can still be null.
		if (title != null || album != null || artist != null || year != null) {
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
