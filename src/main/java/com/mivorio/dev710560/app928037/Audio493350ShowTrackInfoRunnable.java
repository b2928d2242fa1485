/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, genre and
 * comment blank, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class Audio493350ShowTrackInfoRunnable implements Runnable {
	final Audio493350 activity;
	final AudioItem item;
	
	Audio493350ShowTrackInfoRunnable(Audio493350 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();			
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
