/*
 * Shows a track's own title and description in the owner's track-info dialog, clearing artist,
 * album, year and shoutcast first, then swapping dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class ShowTrackRunnable implements Runnable {
	final Audio493325 owner;
	final AudioItem item;

	ShowTrackRunnable(Audio493325 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.hideTrackInfoViews();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
