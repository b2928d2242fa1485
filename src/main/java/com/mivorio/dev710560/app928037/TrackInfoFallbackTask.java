/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the item's own title and
 * description. It sets artist, album, year and shoutcast to empty strings before refreshing the
 * views.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoFallbackTask implements Runnable {
	final Audio493316 activity;
	final AudioItem item;

	TrackInfoFallbackTask(Audio493316 activity2, AudioItem item2) {
		activity = activity2;
		item = item2;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
