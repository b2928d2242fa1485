package com.mivorio.dev710560.app928037;

/**
 * Fills the track info dialog from a looked-up result, falling back to blank artist, album and
 * year when none was found.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio493328 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio493328 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed first so it no longer shows once dialog 2 appears.
		activity.removeDialog(3);
		Audio493328.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Never set from the lookup result here, always cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio493328.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio493328.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
