/*
 * Runnable that replaces dialog 3 with dialog 2. It fills the activity's track info from the
 * item's title and description and blanks the other fields.
 */
package com.mivorio.dev710560.app928037;

final class ShowItemRunnable implements Runnable {
	final Audio493328 activity;
	final AudioItem item;
	
	ShowItemRunnable(Audio493328 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The flag is set before showDialog(2) is called.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
