/*
 * Fills the activity's track-info fields from one audio item, then refreshes the info pane and
 * opens the info dialog.
 */
package com.mivorio.dev710560.app928037;

final class Audio493309ShowTrackInfoRunnable implements Runnable  {
	final Audio493309 activity;
	final AudioItem item;
	Audio493309ShowTrackInfoRunnable(Audio493309 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// Fallback path that shows the item's own title and description with no stream metadata.
		activity.removeDialog(3);
		activity.cachedStreamInfo();
		activity.trackInfoTitle = item.title;
		// Empty strings overwrite any values kept from an earlier track.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoArtUrl();
		activity.showingTrackInfo = true;
		activity.updateInfoPane();
		activity.showDialog(2);
	}
}
