/*
 * Replaces the activity's track info with the values held by one AudioItem, then removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

/** Shows the track info dialog with only the item's own title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio493352 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio493352 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio493352.resetTrackInfo(this.activity);
		Audio493352.updateTrackInfoState(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Fields the item cannot supply are set to empty strings, so no value from a previously
		// shown track remains.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio493352.refreshTrackInfoViews(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
