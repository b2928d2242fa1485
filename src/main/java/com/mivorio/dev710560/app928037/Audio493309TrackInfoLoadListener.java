/*
 * Fills the Audio493309 activity's track info fields once a lookup for one item finishes, then
 * shows dialog 2. Dialog 3 is removed first, and dialog 2 opens last, after showingTrackInfo is
 * set and updateInfoPane has run.
 */
package com.mivorio.dev710560.app928037;

final class Audio493309TrackInfoLoadListener implements TrackInfoCallback {
	final Audio493309 activity;
	final AudioItem item;
	Audio493309TrackInfoLoadListener(Audio493309 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cachedStreamInfo();

		activity.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with empty artist, album and year; the title and
		// description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.setTrackInfoArtUrl();
		activity.showingTrackInfo = true;
		activity.updateInfoPane();
		activity.showDialog(2);
	}
}
