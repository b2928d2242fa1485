/*
 * Fills the owner's track-info fields when loading finishes, taking the title and description from
 * the item and the rest from the loaded info, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app928037;

final class TrackInfoLoadedListener implements com.mivorio.dev710560.app928037.TrackInfoListener {
	final Audio493325 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio493325 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.infoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Here hideTrackInfoViews runs after updateTrackInfoViews, the reverse of the order in
		// ShowTrackRunnable.
		owner.hideTrackInfoViews();
		owner.showDialog(2);
	}
}
