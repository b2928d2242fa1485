/*
 * Callback that replaces dialog 3 with dialog 2, filling the track fields from the item's title
 * and description plus the result's artist, album and year. Unlike the fallback task, it calls
 * prepareTrackInfo after updating the views.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio493316 activity;
	final AudioItem item;

	TrackInfoReadyCallback(Audio493316 activity2, AudioItem item2) {
		activity = activity2;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}
}
